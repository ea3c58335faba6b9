package com.dl7.player.model;

/**
 * An audio track of the playing video: its index into the player's track list, its language and
 * whether it is the selected one.
 */
public class AudioTrackItem {
    private int trackIndex;
    private String language;
    private boolean selected;

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
