/*
 * Holds one subtitle choice, whose checked flag can change, and can be cloned to edit a copy.
 */
package com.dl7.player.model;

/**
 * A subtitle row: name, id and whether it is checked.
 */
public class SubtitleItem implements Cloneable {
    private String name;
    private String id;
    private boolean checked;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public SubtitleItem clone() {
        try {
            // Object.clone copies the fields, so a clone can change checked without touching the
            // original.
            return (SubtitleItem) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reachable, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
