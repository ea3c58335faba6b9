/*
 * Builds string paths for a downloaded update package and its temporary file, either in internal
 * app storage or in the external cache, and reads the running package's version name and code.
 * Nothing here creates or checks files; callers get plain path strings.
 */
package com.valvavia.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valvavia.base.app.BaseApplication;

import java.io.File;

public class AppUpdateFiles {
    private static final String TAG = "a0";

    public static final int MODE_DEFAULT  = 0;
    public static final int MODE_SUFFIXED = 1;

    public static final String APP_PACKAGE = "com.cyveto.pan";


    /**
     * Any mode other than MODE_SUFFIXED behaves like MODE_DEFAULT. With a files dir of F,
     * MODE_DEFAULT gives the base F, so getApkPath returns F.apk beside the directory, while
     * MODE_SUFFIXED gives F/1 and getApkPath returns F/1.apk inside it.
     */
    private static String getBasePath(Context ctx, int mode) {
        String result = ctx.getApplicationContext().getFilesDir().getAbsolutePath();

        if(mode == MODE_SUFFIXED) {
            result += File.separator + "1";
        }

        return result;
    }

    public static int checkPackage() {
        // the comparison result is ignored; always returns 1
        BaseApplication.getInstance().getApplicationInfo().packageName.equals(APP_PACKAGE);
        return 1;
    }

    public static String getApkPath(Context ctx, int mode) {
       return getBasePath(ctx, mode) + ".apk";
    }

    public static String getTmpPath(Context ctx, int mode) {
        return getBasePath(ctx, mode) + ".tmp";
    }

    /**
     * Requires external storage to be available, because getExternalCacheDir returns null
     * otherwise and the getPath call would throw.
     */
    public static String getExternalTmpDir(Context ctx) {
        return ctx.getExternalCacheDir().getPath() + File.separator + "tmp";
    }

    public static String getTmpApkPath(Context ctx) {
        return getExternalTmpDir(ctx) + "/tmp.apk";
    }

    /**
     * Falls back to the string "unknown" if the package manager cannot find this app's own package
     * name.
     */
    public static String getVersionName() {
        try {
            PackageInfo pInfo = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * Returns 0 as the fallback when the lookup fails, so callers cannot tell it apart from a real
     * version code of 0.
     */
    public static int getVersionCode() {
        try {
            PackageInfo pInfo = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
