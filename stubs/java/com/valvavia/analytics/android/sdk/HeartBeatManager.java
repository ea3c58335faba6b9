// Stand-in for the analytics SDK's heartbeat manager: keeps the foreground state and sends no
// heartbeat.
package com.valvavia.analytics.android.sdk;

import android.content.Context;

public class HeartBeatManager {

    private static final HeartBeatManager INSTANCE = new HeartBeatManager();
    private boolean foreground;

    public static HeartBeatManager getInstance() {
        return INSTANCE;
    }

    public void foreground(Context context, boolean sessionTimeOut) {
        foreground = true;
    }

    public void background() {
        foreground = false;
    }
}
