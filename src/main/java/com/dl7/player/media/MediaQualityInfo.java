/*
 * Describes one quality choice of a stream with an index, a description, a selected flag and its
 * address; every field has a getter and setter, and no value is checked.
 */
package com.dl7.player.media;

/**
 * 媒体清晰度信息
 */

public final class MediaQualityInfo {
    private int index;
    private String desc;                // 清晰度描述
    private boolean isSelect;
    private String url;

    /**
     * 说明
     *
     * @param index     编号
     * @param desc      清晰度描述
     * @param isSelect  是否被选择
     * @param url       视频地址
     */
    public MediaQualityInfo(int index, String desc, boolean isSelect, String url) {
        this.index = index;
        this.desc = desc;
        this.isSelect = isSelect;
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public int getIndex() {
        return index;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSelected() {
        return isSelect;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Changes only this entry's flag; other quality entries are not touched here.
     */
    public void setSelected(boolean selected) {
        isSelect = selected;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Prints index, description and the selected flag; the address is not included.
     */
    @Override
    public String toString() {
        return "MediaQualityInfo{" +
                "index=" + index +
                ", desc='" + desc + '\'' +
                ", isSelect=" + isSelect +
                '}';
    }
}
