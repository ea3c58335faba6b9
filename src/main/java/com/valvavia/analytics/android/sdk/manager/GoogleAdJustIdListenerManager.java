/*
 * Singleton registry that passes the googleAdId and adJustAdId values from
 * AnalyticsStaticConstants to registered listeners once both are present. Callers add listeners
 * and call notify after either value changes. Notify does nothing until both are non-empty, and
 * each qualifying call delivers to every listener again.
 */
package com.valvavia.analytics.android.sdk.manager;

import android.text.TextUtils;

import com.valvavia.analytics.android.sdk.data.AnalyticsStaticConstants;

import java.util.ArrayList;
import java.util.List;

public class GoogleAdJustIdListenerManager {
    private List<IGoogleAdJustAllGetListener> iGoogleAdJustAllGetListeners = new ArrayList<>();

    private static class GoogleAdJustIdListenerManagerHolder {
        private static final GoogleAdJustIdListenerManager sInstance = new GoogleAdJustIdListenerManager();
    }

    public static GoogleAdJustIdListenerManager getInstance() {
        return GoogleAdJustIdListenerManagerHolder.sInstance;
    }

    private GoogleAdJustIdListenerManager() {

    }

    public void addOnGoogleAdJustAllGetListener(IGoogleAdJustAllGetListener iGoogleAdJustAllGetListener) {
        try {
            // Null listeners and listeners already registered (compared by equals) are ignored, so
            // each listener is stored once and called once per notification.
            if (iGoogleAdJustAllGetListener != null && !iGoogleAdJustAllGetListeners.contains(iGoogleAdJustAllGetListener)) {
                iGoogleAdJustAllGetListeners.add(iGoogleAdJustAllGetListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyOnGoogleAdJustAllGetListener() {
        try {
            // TextUtils.isEmpty treats null and the empty string alike, so either unset value
            // blocks delivery entirely.
            if (!TextUtils.isEmpty(AnalyticsStaticConstants.adJustAdId)
                    && !TextUtils.isEmpty(AnalyticsStaticConstants.googleAdId)) {
                if (iGoogleAdJustAllGetListeners != null) {
                    for (IGoogleAdJustAllGetListener iGoogleAdJustAllGetListener : iGoogleAdJustAllGetListeners) {
                        if (iGoogleAdJustAllGetListener != null) {
                            iGoogleAdJustAllGetListener.onGoogle_Adjust_All_Get(AnalyticsStaticConstants.googleAdId, AnalyticsStaticConstants.adJustAdId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
