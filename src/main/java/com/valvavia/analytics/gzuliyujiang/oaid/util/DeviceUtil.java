/*
 * Reads the device's Android ID from secure settings and caches package lookups from the package
 * manager, keeping both in static fields shared by every caller. getAndroid queries settings only
 * while the cached ID is empty. setAndroidId lets a caller supply an ID, which is stored only when
 * the cached one is empty or fails isValidAndroidId. getPackageInfo remembers the result for each
 * package name, including a miss, so each name reaches the package manager once.
 */
package com.valvavia.analytics.gzuliyujiang.oaid.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class DeviceUtil {
    private static PackageInfo packageInfo;
    private static String androidId;
    private static HashMap<String, PackageInfo> packageMap = new HashMap<>();

    /**
     * Returns the ID only if it passes isValidAndroidId, else an empty string. A cached but
     * rejected ID is not queried again, and any exception while reading also yields an empty
     * string.
     */
    public static String getAndroid(Context context) {
        if (!TextUtils.isEmpty(androidId)) {
            return isValidAndroidId(androidId) ? androidId : "";
        }
        try {
            Log.i("AppTrack SDK", "method call com.valvavia.analytics.gzuliyujiang.oaid.util.utilDeviceUtil.getAndroid");
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return isValidAndroidId(androidId) ? androidId : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static PackageInfo getPackageInfo(Context mContext, String packageName, int flag) {
        synchronized (Object.class) {
            // The cache is keyed by package name only, so a later call with a different flag gets
            // whatever the first call stored.
            if (packageMap.containsKey(packageName)) {
                packageInfo = packageMap.get(packageName);
            } else {
                try {
                    packageInfo = mContext.getPackageManager().getPackageInfo(packageName, flag);
                    packageMap.put(packageName, packageInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package is cached as null, so repeat lookups return null without
                    // asking the package manager again.
                    packageMap.put(packageName, null);
                    packageInfo = null;
                }
            }
            return packageInfo;
        }
    }

    private static boolean isValidAndroidId(String androidId) {
        // Rejects empty text, "null" in any casing, and a fixed list of literal values.
        return !(TextUtils.isEmpty(androidId)) && !"null".equalsIgnoreCase(androidId) && !"NULL".equals(androidId) && !"0".equals(androidId) && !"0123456789abcdef".equals(androidId) && !"9774d56d682e549c".equals(androidId) && !"0000000000000000".equals(androidId);
    }

    /**
     * A valid cached ID is never replaced, and an invalid value is ignored.
     */
    public static void setAndroidId(String value) {
        if (TextUtils.isEmpty(androidId) || !isValidAndroidId(androidId)) {
            if (DeviceUtil.isValidAndroidId(value)) {
                DeviceUtil.androidId = value;
            }
        }
    }
}
