package com.dl7.player.subtitle;

/**
 * One subtitle cue: shown from startPosition to endPosition (ms). name is its first text line,
 * info the lines after it ("" when there are none).
 */
public class AnalysisInfo {
    final int startPosition;
    private final int endPosition;
    private final String name;
    private final String info;

    AnalysisInfo(int startPosition, int endPosition, String name, String info) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.name = name;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public int getEndPosition() {
        return endPosition;
    }
}
