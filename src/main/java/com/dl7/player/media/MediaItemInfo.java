/*
 * Holds a playable item's name, address and whether it is selected; all three can be changed after
 * construction, and nothing here checks for null or empty strings.
 */
package com.dl7.player.media;

/**
 * 视频节目
 */

public final class MediaItemInfo {
    private String url;
    private String name;
    private boolean isSelected;

    /**
     * 说明
     *
     * @param name     节目名称
     * @param url      视频地址
     * @param selected 是否被选择
     */
    public MediaItemInfo(String name, String url, boolean selected) {
        this.name = name;
        this.url = url;
        this.isSelected = selected;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Only updates this item's flag; no other item is touched.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }
}
