/*
 * Builds string paths for app folders and files under a static, mutable baseDir that defaults to a
 * fixed folder at the external storage root. The setters replace baseDir, so every later getter
 * call follows the new root. No directory is created here.
 */
package com.valvavia.base.util;

import android.os.Environment;

import com.valvavia.base.app.BaseApplication;

import java.io.File;

public class StoragePaths {

    public final static String RESULT_FILE = "result.xml";
    public final static String REPORT_FILE = "report.xml";
    public final static String PRO_CONFIG_FILE = "proCfg.xml";

    public final static String SEPARATOR = File.separator;
    /**
     * Evaluated once at class load, so a later change in external storage does not affect it.
     */
    public final static String EXTERNAL_ROOT = Environment
            .getExternalStorageDirectory().getAbsolutePath();

    /**
     * Always ends with a separator, so getters append names directly; for example, a baseDir of
     * /x/ gives /x/Log.
     */
    public static String baseDir = EXTERNAL_ROOT + SEPARATOR + "cyveto" + SEPARATOR;

    public static final String getDownloadsDir() {
        return baseDir + "downloads";
    }

    /**
     * The given root gets the same fixed folder name plus downloads appended, for example
     * R/<folder>/downloads.
     */
    public static final String getSdDownloadsDir(String downloadPath) {
        return downloadPath + SEPARATOR + "cyveto" + SEPARATOR + "downloads";
    }


    /**
     * Produces root/Android/data/<package>/downloads for this app's own package name.
     */
    public static final String getAppDownloadsDir(String downloadPath) {
        String pkg = BaseApplication.getInstance().getPackageName();

        return downloadPath + "/Android/data/" + pkg + SEPARATOR + "downloads";
    }

    /**
     * joinPath("a", "b", "c") returns "a/b/c"; no separators are trimmed or deduplicated.
     */
    public static final String joinPath(String a, String b, String c) {
        return a + SEPARATOR + b + SEPARATOR + c;
    }

    public static final String getLicenseFile() {
        return baseDir + "license.xml";
    }

    public static final String getLogDir() {
        return baseDir + "Log";
    }

    public static final String getPicDir() {
        return baseDir + "Pic";
    }

    public static final String getProjectDefaultDir() {
        return baseDir + "Project" + SEPARATOR + "Project_default";
    }

    public static final String getPreviewsDir() {
        return baseDir + "previews";
    }

    /**
     * This directory path and the TxtTmp one end with a separator, while the other directory
     * getters do not, so callers must join names accordingly.
     */
    public static final String getScriptDir() {
        return baseDir + "Script" + SEPARATOR;
    }

    public static final String getShareDir() {
        return baseDir + "Share";
    }

    public static final String getStatementsDir() {
        return baseDir + "Statements";
    }

    public static final String getSysConfigFile() {
        return baseDir + "sysCfg.xml";
    }

    public static final String getTmpDir() {
        return baseDir + "Tmp";
    }

    public static final String getTxtTmpDir() {
        return baseDir + "TxtTmp" + SEPARATOR;
    }

    public static final String getVersionInfoFile() {
        return baseDir + "versionInfo.xml";
    }

    /**
     * The path is placed under EXTERNAL_ROOT; setBaseDirUnderStorage("data") gives
     * EXTERNAL_ROOT/data/.
     */
    public final static void setBaseDirUnderStorage(String path) {
        baseDir = EXTERNAL_ROOT + SEPARATOR + path + SEPARATOR;
    }

    /**
     * The separator is appended unconditionally, so a path that already ends in one produces a
     * doubled separator.
     */
    public final static void setBaseDir(String path) {
        baseDir = path + SEPARATOR;
    }
}
