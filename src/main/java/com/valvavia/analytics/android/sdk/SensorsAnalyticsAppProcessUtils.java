/*
 * Holds a process-wide foreground flag that stays false until setAnalyticsIsAppForeground runs.
 * Each set logs the new value, and reads are package-private.
 */
package com.valvavia.analytics.android.sdk;

import android.util.Log;

public class SensorsAnalyticsAppProcessUtils {

    private static boolean isAppForeground = false;

    static boolean isAnalyticsIsAppForeground() {
        return isAppForeground;
    }

    public static void setAnalyticsIsAppForeground(boolean appForeground) {
        isAppForeground = appForeground;
        Log.i("AppProcessUtils", "isAppForeground = " + isAppForeground);
    }
}
