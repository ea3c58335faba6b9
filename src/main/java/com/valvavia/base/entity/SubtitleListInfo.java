/*
 * Holds the subtitle files of one video as the server lists them, each with a name, file id,
 * selection marker and url.
 */
package com.valvavia.base.entity;

import java.util.ArrayList;

/**
 * The subtitle files of one video.
 */
public class SubtitleListInfo extends InfoBase {
    private ArrayList<SubtitleInfo> data;

    public ArrayList<SubtitleInfo> getData() {
        return data;
    }

    /**
     * All fields are plain strings with getters only; nothing here checks or parses them.
     */
    public static class SubtitleInfo {
        private String name;
        private String subtitlesFileId;
        /**
         * "1" marks the selected subtitle.
         */
        private String selection;
        private String url;

        public String getName() {
            return name;
        }

        public String getSubtitlesFileId() {
            return subtitlesFileId;
        }

        public String getSelection() {
            return selection;
        }

        public String getUrl() {
            return url;
        }
    }
}
