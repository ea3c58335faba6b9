// Stand-in for the Baidu Cloud media player SDK's BDCloudTrackInfo: one track of the stand-in
// BDCloudMediaPlayer, read from the HLS playlist.
package com.baidu.cloud.media.player.misc;

public class BDCloudTrackInfo implements ITrackInfo {
    private final int trackType;
    private final String language;

    public BDCloudTrackInfo(int trackType, String language) {
        this.trackType = trackType;
        this.language = language;
    }

    @Override
    public int getTrackType() {
        return trackType;
    }

    public String getLanguage() {
        return language;
    }
}
