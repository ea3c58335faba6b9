/*
 * Parses an SRT file into a list of timed cues and looks up the cue for a position. The list is
 * static and volatile: a load builds a new list and swaps it in whole, so getSubtitleAt on another
 * thread sees either the old or the new cues.
 */
package com.dl7.player.subtitle;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads an SRT subtitle file and finds the cue for a playback position.
 */
public class SubtitleUtils {
    /** Sent to the handler once a file is loaded; it starts the analysis thread. */
    public static final int MSG_SUBTITLE_LOADED = 287454020;
    /**
     * Groups 1 to 4 are the start time, 5 to 8 the end; a comma or a dot may come before the
     * milliseconds, and spaces around the arrow are allowed.
     */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
    /**
     * Empty before any load, so getSubtitleAt returns null until a file is parsed.
     */
    private static volatile List<AnalysisInfo> cues = Collections.emptyList();

    /**
     * Downloads and parses the file; blocking, so call it off the main thread. On success the cues
     * replace the previous ones and MSG_SUBTITLE_LOADED is sent to handler.
     */
    public static boolean loadSubtitleFromUrl(String url, Handler handler) {
        List<AnalysisInfo> parsed = new ArrayList<>();
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                Matcher timing = null;
                List<String> text = new ArrayList<>();
                for (String line; (line = reader.readLine()) != null; ) {
                    // Drops a byte order mark and the line's whitespace, so the first timing line
                    // still matches and blank lines become empty.
                    line = line.replace("\uFEFF", "").trim();
                    Matcher m = TIMING.matcher(line);
                    if (m.find()) {
                        // A new timing line closes the cue before it, even when no blank line came
                        // between.
                        addCue(parsed, timing, text);
                        timing = m;
                        text = new ArrayList<>();
                    } else if (timing != null && !line.isEmpty()) {
                        text.add(line);
                    } else if (line.isEmpty()) {
                        // A blank line closes the current cue, and text that follows before the
                        // next timing line is ignored.
                        addCue(parsed, timing, text);
                        timing = null;
                    }
                }
                // Closes the last cue when the file does not end with a blank line.
                addCue(parsed, timing, text);
            }
        } catch (IOException | RuntimeException e) {
            // On any failure the earlier cues stay and no message is sent.
            return false;
        }
        // A file without a single complete cue also leaves the earlier cues in place.
        if (parsed.isEmpty()) {
            return false;
        }
        cues = parsed;
        handler.sendEmptyMessage(MSG_SUBTITLE_LOADED);
        return true;
    }

    private static void addCue(List<AnalysisInfo> parsed, Matcher timing, List<String> text) {
        // A timing line with no text lines after it yields no cue.
        if (timing == null || text.isEmpty()) {
            return;
        }
        StringBuilder info = new StringBuilder();
        for (int i = 1; i < text.size(); i++) {
            info.append(i > 1 ? "\n" : "").append(text.get(i));
        }
        parsed.add(new AnalysisInfo(toMillis(timing, 1), toMillis(timing, 5), text.get(0), info.toString()));
        text.clear();
    }

    private static int toMillis(Matcher m, int group) {
        // For 01:02:03,456 this is ((1*60+2)*60+3)*1000+456 = 3723456 ms.
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    /** The cue shown at posMs, or null between cues. */
    public static AnalysisInfo getSubtitleAt(int posMs) {
        for (AnalysisInfo cue : cues) {
            // The end is exclusive; with overlapping cues the first in file order wins, found by a
            // linear scan.
            if (posMs >= cue.startPosition && posMs < cue.getEndPosition()) {
                return cue;
            }
        }
        return null;
    }
}
