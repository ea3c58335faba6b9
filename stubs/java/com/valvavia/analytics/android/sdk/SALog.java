// Stand-in for the analytics SDK's log helper: writes to logcat.
package com.valvavia.analytics.android.sdk;

import android.util.Log;

public class SALog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
