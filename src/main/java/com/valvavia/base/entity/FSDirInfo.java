package com.valvavia.base.entity;

import java.util.ArrayList;

/**
 * One page of a file list: a directory, the recent views or the favourites.
 */
public class FSDirInfo extends InfoBase {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * True on the first page, which replaces the shown list.
         */
        private boolean first;
        private boolean hasNext;
        private ArrayList<FileItem> fileList;
        /**
         * Index 0 is the current directory and the last entry is the root.
         */
        private ArrayList<crumbs> crumbsList;

        public boolean isFirst() {
            return first;
        }

        public boolean isHasNext() {
            return hasNext;
        }

        public ArrayList<FileItem> getFileList() {
            return fileList;
        }

        public ArrayList<crumbs> getCrumbsList() {
            return crumbsList;
        }

        public static class crumbs {
            private String name;
            private String dirId;

            public String getName() {
                return name;
            }

            public String getDirId() {
                return dirId;
            }
        }
    }
}
