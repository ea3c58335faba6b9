package com.dl7.player.media;

/**
 * A main menu row: its label (清晰度, 倍速, 字幕, 音轨) and the current value shown beside it.
 */
public class MainMenuItem {
    private final String label;
    private final String value;

    public MainMenuItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
