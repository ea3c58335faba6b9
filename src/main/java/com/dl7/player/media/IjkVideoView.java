package com.dl7.player.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.media.player.misc.ITrackInfo;

/**
 * The video view over the Baidu Cloud player. The source opens asynchronously; a seek or start
 * issued before it is prepared is remembered and applied then. The OnInfoListener hears, on the
 * main thread, the player's own info (3 rendering start, 701/702 buffering, 10002 audio start)
 * and 333 prepared, 334 reopened after an interruption, 331 interrupted (the source failed to
 * open) and 336 at the end of media; getInterruptPosition() gives where playback stopped.
 * Position and playing state may be read from any thread, also after release.
 */
public class IjkVideoView extends FrameLayout {
    private static final int INFO_INTERRUPTED = 331;
    private static final int INFO_PREPARED = 333;
    private static final int INFO_RECONNECTED = 334;
    private static final int INFO_ENDED = 336;

    private Uri uri;
    private volatile BDCloudMediaPlayer player;
    private volatile boolean prepared;
    private volatile int pendingSeek = -1;
    private boolean startWanted;
    private boolean interrupted;
    private int interruptPosition;
    private float speed = 1.0f;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    /** Opens the same source again. */
    public void reopen() {
        openVideo();
    }

    /** Opens the source again only if the player was released. */
    public void restore() {
        if (player == null && uri != null) {
            openVideo();
        }
    }

    private void openVideo() {
        release();
        final BDCloudMediaPlayer mp = new BDCloudMediaPlayer();
        mp.setOnPreparedListener(p -> onPrepared(mp));
        mp.setOnInfoListener((p, what, extra) -> notifyInfo(what));
        mp.setOnCompletionListener(p -> {
            interruptPosition = (int) mp.getDuration();
            notifyInfo(INFO_ENDED);
        });
        mp.setOnErrorListener((p, what, extra) -> {
            interruptPosition = getCurrentPosition();
            interrupted = true;
            notifyInfo(INFO_INTERRUPTED);
            return true;
        });
        mp.setDataSource(uri.toString());
        player = mp;
        mp.prepareAsync();
    }

    private void onPrepared(BDCloudMediaPlayer mp) {
        prepared = true;
        mp.setSpeed(speed);
        if (pendingSeek >= 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        notifyInfo(INFO_PREPARED);
        if (interrupted) {
            interrupted = false;
            notifyInfo(INFO_RECONNECTED);
        }
        if (startWanted && player == mp) {
            mp.start();
        }
    }

    private boolean notifyInfo(int what) {
        return onInfoListener != null && onInfoListener.onInfo(player, what, 0);
    }

    public void start() {
        restore();
        startWanted = true;
        BDCloudMediaPlayer mp = player;
        if (mp != null && prepared) {
            mp.start();
        }
    }

    public void pause() {
        startWanted = false;
        BDCloudMediaPlayer mp = player;
        if (mp != null && prepared) {
            mp.pause();
        }
    }

    public void seekTo(int positionMs) {
        BDCloudMediaPlayer mp = player;
        if (mp != null && prepared) {
            mp.seekTo(positionMs);
        } else {
            pendingSeek = positionMs;
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        BDCloudMediaPlayer mp = player;
        if (mp != null && prepared) {
            mp.setSpeed(speed);
        }
    }

    public boolean isPlaying() {
        BDCloudMediaPlayer mp = player;
        return mp != null && prepared && mp.isPlaying();
    }

    /** Before prepare this is the remembered seek target, or 0. */
    public int getCurrentPosition() {
        BDCloudMediaPlayer mp = player;
        if (mp != null && prepared) {
            return (int) mp.getCurrentPosition();
        }
        return Math.max(pendingSeek, 0);
    }

    /** -1 until the source is open. */
    public int getDuration() {
        BDCloudMediaPlayer mp = player;
        return mp != null && prepared ? (int) mp.getDuration() : -1;
    }

    /** The playlist is read whole on prepare, so nothing is left to buffer. */
    public int getBufferPercentage() {
        return prepared ? 100 : 0;
    }

    public int getInterruptPosition() {
        return interruptPosition;
    }

    /** Nothing is drawn, so there is no render view to choose. */
    public void setRender(int render) {
    }

    /** Nothing is drawn, so no frame needs turning. */
    public boolean isRotationNeeded() {
        return false;
    }

    public void setVideoRotation(int degree) {
    }

    /** Releases the player; the source stays, so start() opens it again. */
    public void stopPlayback(boolean ignored) {
        release();
    }

    public void reset() {
        release();
    }

    public void release() {
        BDCloudMediaPlayer mp = player;
        player = null;
        prepared = false;
        startWanted = false;
        pendingSeek = -1;
        if (mp != null) {
            mp.release();
        }
    }

    public ITrackInfo[] getTrackInfo() {
        BDCloudMediaPlayer mp = player;
        return mp != null && prepared ? mp.getTrackInfo() : null;
    }

    public int getSelectedTrack(int trackType) {
        BDCloudMediaPlayer mp = player;
        return mp != null && prepared ? mp.getSelectedTrack(trackType) : -1;
    }

    public void selectTrack(int track) {
        BDCloudMediaPlayer mp = player;
        if (mp != null && prepared) {
            mp.selectTrack(track);
        }
    }

    public void deselectTrack(int track) {
        BDCloudMediaPlayer mp = player;
        if (mp != null && prepared) {
            mp.deselectTrack(track);
        }
    }
}
