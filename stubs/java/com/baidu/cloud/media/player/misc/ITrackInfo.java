// Stand-in for the Baidu Cloud media player SDK's ITrackInfo: a track's type (1 video, 2 audio).
package com.baidu.cloud.media.player.misc;

public interface ITrackInfo {
    int getTrackType();
}
