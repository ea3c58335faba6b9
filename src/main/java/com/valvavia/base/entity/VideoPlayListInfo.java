/*
 * Describes one playable video variant (bandwidth, duration, id, name, resolution, size, url, a
 * default flag and a finish value) as a Serializable bean. compareTo sorts instances by descending
 * bandwidth, and a static helper renders byte counts as whole megabytes, which getSizeString wraps
 * in parentheses. toString lists every field except size and the default flag.
 */
package com.valvavia.base.entity;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class VideoPlayListInfo implements Serializable, Comparable<VideoPlayListInfo> {
    /**
     * Fixed so that serialized instances stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 4259969184199534571L;
    /**
     * Fields have package-private access, so classes in this package can read and write them
     * directly without going through the setters.
     */
    long bandwidth;
    int duration;
    String id;
    String name;
    String resolution;
    long size;
    String url;
    boolean bDefault = false;

    /**
     * Anything below 1024*1024 bytes, including 0 or negative values, reports "1MB"; larger values
     * are divided by 1024 twice and rounded to no decimals, e.g. 5,767,168 bytes is 5.5 and prints
     * "6MB".
     */
    public static String getVideoFileSizeWithByte(double fileS) {
        if (fileS < 1024d * 1024d) {
            return "1MB";
        }
        return String.format("%.0f", fileS / 1024d / 1024d) + "MB";
    }

    public long getBandwidth() {
        return bandwidth;
    }

    public int getDuration() {
        return duration;
    }

    public int getFinish() {
        return finish;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getResolution() {
        return resolution;
    }

    public long getSize() {
        return size;
    }

    /**
     * Formats the size passed in, not the size field; e.g. getSizeString(3145728) gives "(3MB)".
     */
    public String getSizeString(long size) {
        return "(" + getVideoFileSizeWithByte(size) + ")";
    }

    public String getUrl() {
        return url;
    }

    public boolean isDefault() {
        return bDefault;
    }

    public void setBandwidth(long bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDefault(boolean bDefault) {
        this.bDefault = bDefault;
    }

    @Override
    public String toString() {
        return "video info [name=" + getName() + ", bandwidth=" + getBandwidth() + ", resolution=" + getResolution()
                + ", duration=" + getDuration() + ", finish=" + getFinish() + ", id=" + getId() + ", url=" + getUrl() + "]";
    }

    /**
     * from larger to smaller
     */
    @Override
    public int compareTo(@NonNull VideoPlayListInfo another) {
        // Equal bandwidths tie at 0, otherwise the larger one sorts first; e.g. sorting bandwidths
        // 1000, 4000, 2000 with this order yields 4000, 2000, 1000.
        if (this.getBandwidth() == another.getBandwidth()) {
            return 0;
        }
        if (this.getBandwidth() - another.getBandwidth() >= 0) {
            return -1;
        }
        return 1;
    }
    /**
     * Declared after the methods but, like the other fields, set to 0 at construction; getFinish,
     * setFinish and toString all use it.
     */
    int finish = 0;

}
