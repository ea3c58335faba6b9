/*
 * Response wrapper that extends InfoBase with one nested Data record describing a playable video:
 * its m3u8 playlist URL, name, bitrate id, status, sequence and playback position values. Data is
 * a plain bean with one getter and setter per field and no checks, so each field holds whatever
 * was last set, or the Java default (0, 0f or null) if never set. Nothing here computes or
 * converts values; any meaning of the numbers is decided by the code that fills and reads them.
 */
package com.valvavia.base.entity;

public class FSGetVideo extends InfoBase {
    /**
     * getData returns null until setData has been called, so callers reading nested fields need to
     * handle a null Data.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Setters store values exactly as given without range checks, so negative durations, offsets
     * or bandwidth pass through unchanged.
     */
    public static class Data {

        private int bitrateId;
        private String m3u8Url;
        private String name;
        private int pilot = 0;
        private String seq;
        private int status;
        private long playDuration;
        private long viewOffsetMills;
        private float progress;
        private long bandwidth;
        private String subtitlesSwitch;

        public long getBandwidth() {
            return bandwidth;
        }

        public int getBitrateId() {
            return bitrateId;
        }

        public String getM3u8Url() {
            return m3u8Url;
        }

        public String getName() {
            return name;
        }

        public int getPilot() {
            return pilot;
        }

        public long getPlayDuration() {
            return playDuration;
        }

        public float getProgress() {
            return progress;
        }

        public String getSeq() {
            return seq;
        }

        public int getStatus() {
            return status;
        }

        public String getSubtitlesSwitch() {
            return subtitlesSwitch;
        }

        public long getViewOffsetMills() {
            return viewOffsetMills;
        }

        public void setBandwidth(long bandwidth) {
            this.bandwidth = bandwidth;
        }

        public void setBitrateId(int bitrateId) {
            this.bitrateId = bitrateId;
        }

        public void setM3u8Url(String m3u8Url) {
            this.m3u8Url = m3u8Url;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPilot(int pilot) {
            this.pilot = pilot;
        }

        public void setPlayDuration(long playDuration) {
            this.playDuration = playDuration;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public void setSeq(String seq) {
            this.seq = seq;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setSubtitlesSwitch(String subtitlesSwitch) {
            this.subtitlesSwitch = subtitlesSwitch;
        }

        public void setViewOffsetMills(long viewOffsetMills) {
            this.viewOffsetMills = viewOffsetMills;
        }


    }

}
