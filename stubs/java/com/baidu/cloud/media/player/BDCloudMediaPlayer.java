// Stand-in for the Baidu Cloud media player SDK's BDCloudMediaPlayer: a plain player that renders
// nothing. prepareAsync fetches the HLS media playlist over HTTP off the main thread (from a master
// playlist it follows the first variant), takes the duration from the sum of #EXTINF and the audio
// tracks from #EXT-X-MEDIA:TYPE=AUDIO lines. While started, the position advances on
// SystemClock.uptimeMillis() at the set speed. Prepared, info, completion and error reach the
// listeners on the main thread.
package com.baidu.cloud.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.cloud.media.player.misc.BDCloudTrackInfo;
import com.baidu.cloud.media.player.misc.ITrackInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps its play state in basePosition, baseTime and speed under the object's lock. Each start,
 * seek or speed change cancels and re-posts one completion task on the main handler, timed for
 * when the clock-derived position reaches the duration. Unlike a real player, which decodes
 * segments and can fail while it plays, this one never downloads a segment, so its error listener
 * is called only when prepareAsync cannot read a playlist.
 */
public class BDCloudMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    private static final int MEDIA_INFO_BUFFERING_START = 701;
    private static final int MEDIA_INFO_BUFFERING_END = 702;
    private static final int MEDIA_INFO_AUDIO_RENDERING_START = 10002;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int TRACK_VIDEO = 1;
    private static final int TRACK_AUDIO = 2;
    private static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"?([^\",]*)");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDCloudTrackInfo> tracks = new ArrayList<>();
    private String dataSource;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private volatile boolean released;
    private boolean prepared;
    private boolean renderingStarted;
    private boolean started;
    private long durationMs;
    private int selectedAudio = -1;
    private float speed = 1.0f;
    /** Position at baseTime (uptime ms); while started the position runs on from there. */
    private long basePosition;
    private long baseTime;
    private final Runnable completion = () -> {
        synchronized (this) {
            if (!started || released) {
                return;
            }
            basePosition = durationMs;
            started = false;
        }
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    };

    /** The stand-in needs no application id. */
    public static void setAppId(String appId) {
    }

    /** The stand-in needs no access key. */
    public static void setAK(String accessKey) {
    }

    public void setDataSource(String url) {
        dataSource = url;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void prepareAsync() {
        final String url = dataSource;
        new Thread(() -> {
            List<BDCloudTrackInfo> audio = new ArrayList<>();
            int[] defaultAudio = {-1};
            long duration;
            try {
                duration = load(url, audio, defaultAudio);
            } catch (IOException | RuntimeException e) {
                duration = -1;
            }
            final long total = duration;
            mainHandler.post(() -> onLoaded(total, audio, defaultAudio[0]));
        }, "BDCloudMediaPlayer-prepare").start();
    }

    /** Reads a media playlist, or the first variant of a master playlist; returns the duration in ms. */
    private static long load(String url, List<BDCloudTrackInfo> audio, int[] defaultAudio) throws IOException {
        double seconds = 0;
        boolean media = false;
        boolean streamInf = false;
        String variant = null;
        for (String line : fetch(url)) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                media = true;
            } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                Matcher m = LANGUAGE.matcher(line);
                if (line.contains("DEFAULT=YES") && defaultAudio[0] < 0) {
                    defaultAudio[0] = audio.size();
                }
                audio.add(new BDCloudTrackInfo(TRACK_AUDIO, m.find() ? m.group(1) : "und"));
            } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                streamInf = true;
            } else if (streamInf && variant == null && !line.isEmpty() && !line.startsWith("#")) {
                variant = new URL(new URL(url), line).toString();
            }
        }
        if (!media && variant != null) {
            return load(variant, audio, defaultAudio);
        }
        if (!media) {
            throw new IOException("no #EXTINF in " + url);
        }
        return Math.round(seconds * 1000);
    }

    private static List<String> fetch(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private void onLoaded(long duration, List<BDCloudTrackInfo> audio, int defaultAudio) {
        if (released) {
            return;
        }
        if (duration < 0) {
            if (onErrorListener != null) {
                onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        synchronized (this) {
            durationMs = duration;
            tracks.add(new BDCloudTrackInfo(TRACK_VIDEO, "und"));
            tracks.addAll(audio);
            selectedAudio = audio.isEmpty() ? -1 : 1 + Math.max(defaultAudio, 0);
            prepared = true;
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    public synchronized void start() {
        if (!prepared || started || released) {
            return;
        }
        baseTime = SystemClock.uptimeMillis();
        started = true;
        scheduleCompletion();
        if (!renderingStarted) {
            renderingStarted = true;
            postInfo(MEDIA_INFO_VIDEO_RENDERING_START);
            postInfo(MEDIA_INFO_AUDIO_RENDERING_START);
        }
    }

    public synchronized void pause() {
        basePosition = getCurrentPosition();
        started = false;
        mainHandler.removeCallbacks(completion);
    }

    /** A seek while playing buffers: 701, then 702 once the new position is reached. */
    public synchronized void seekTo(long positionMs) {
        if (!prepared) {
            return;
        }
        basePosition = Math.max(0, Math.min(positionMs, durationMs));
        baseTime = SystemClock.uptimeMillis();
        if (started) {
            scheduleCompletion();
            postInfo(MEDIA_INFO_BUFFERING_START);
            postInfo(MEDIA_INFO_BUFFERING_END);
        }
    }

    public synchronized void setSpeed(float newSpeed) {
        basePosition = getCurrentPosition();
        baseTime = SystemClock.uptimeMillis();
        speed = newSpeed;
        if (started) {
            scheduleCompletion();
        }
    }

    public synchronized long getCurrentPosition() {
        if (!started) {
            return basePosition;
        }
        return Math.min(durationMs, basePosition + (long) ((SystemClock.uptimeMillis() - baseTime) * speed));
    }

    public synchronized long getDuration() {
        return durationMs;
    }

    public synchronized boolean isPlaying() {
        return started;
    }

    public synchronized ITrackInfo[] getTrackInfo() {
        return tracks.toArray(new ITrackInfo[0]);
    }

    /** Index into getTrackInfo() of the selected track of that type, or -1. */
    public synchronized int getSelectedTrack(int trackType) {
        if (trackType == TRACK_AUDIO) {
            return selectedAudio;
        }
        return !tracks.isEmpty() && tracks.get(0).getTrackType() == trackType ? 0 : -1;
    }

    public synchronized void selectTrack(int index) {
        if (index >= 0 && index < tracks.size() && tracks.get(index).getTrackType() == TRACK_AUDIO) {
            selectedAudio = index;
        }
    }

    public synchronized void deselectTrack(int index) {
        if (index == selectedAudio) {
            selectedAudio = -1;
        }
    }

    public synchronized void release() {
        released = true;
        started = false;
        mainHandler.removeCallbacks(completion);
    }

    private void scheduleCompletion() {
        mainHandler.removeCallbacks(completion);
        mainHandler.postDelayed(completion, (long) Math.ceil((durationMs - basePosition) / speed));
    }

    private void postInfo(final int what) {
        mainHandler.post(() -> {
            if (!released && onInfoListener != null) {
                onInfoListener.onInfo(this, what, 0);
            }
        });
    }
}
