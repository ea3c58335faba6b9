/*
 * Answers whether a file extension falls in one of four server-given groups: pdf, text, playable
 * video and video that cannot be played.
 */
package com.valvavia.base.entity;

import java.util.List;

/**
 * The server's file-type table: lists of extensions without the dot, matched ignoring case.
 */
public class SystemFileTypeInfo extends InfoBase {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<String> pdf;
        private List<String> txt;
        private List<String> videoEnable;
        private List<String> videoDisable;

        /**
         * Each is* method just asks contains() about its own list, so a group missing from the
         * answer always gives false.
         */
        public boolean isPDF(String ext) {
            return contains(pdf, ext);
        }

        public boolean isTxt(String ext) {
            return contains(txt, ext);
        }

        public boolean isVideoEnable(String ext) {
            return contains(videoEnable, ext);
        }

        public boolean isVideoDisable(String ext) {
            return contains(videoDisable, ext);
        }

        private static boolean contains(List<String> list, String ext) {
            // A null list or a null extension gives false instead of throwing.
            if (list == null || ext == null)
                return false;
            for (String item : list) {
                // Case is ignored, so "MKV" matches a listed "mkv".
                if (ext.equalsIgnoreCase(item))
                    return true;
            }
            return false;
        }
    }
}
