// Stand-in for the analytics SDK's utilities: only the main-process check.
package com.valvavia.analytics.android.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

public class SensorsDataUtils {

    /**
     * True when this process is named mainProcessName (the package name when that is empty).
     */
    public static boolean isMainProcess(Context context, String mainProcessName) {
        String main = TextUtils.isEmpty(mainProcessName) ? context.getPackageName() : mainProcessName;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return main.equals(info.processName);
            }
        }
        return true;
    }
}
