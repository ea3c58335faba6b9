/*
 * Holds the server's newest-version answer: an update kind, a version string, a download url, an
 * md5 string and a note.
 */
package com.telritra.update.entity;

import com.valvavia.base.entity.InfoBase;

/**
 * The latest version as the server reports it. flag tells the kind of update.
 */
public class PanGetVersion extends InfoBase {
    /**
     * Four named codes, 0 to 3, that getFlag() can be compared against.
     */
    public static final int NO_UPDATE = 0;
    public static final int SMALL_UPDATE = 1;
    public static final int BIG_UPDATE = 2;
    public static final int FORCE_UPDATE = 3;

    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Read only through getters; nothing here checks or converts the values.
     */
    public static class Data {
        private int flag;
        private String version;
        private String url;
        private String md5;
        private String note;

        public int getFlag() {
            return flag;
        }

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }

        public String getNote() {
            return note;
        }
    }
}
