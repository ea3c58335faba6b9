// Stand-in for the analytics SDK's activity lifecycle callbacks: only the session check that
// ProcessLifecycleOwnerManager calls. No session is tracked, so none has timed out.
package com.valvavia.analytics.android.sdk;

public class SensorsDataActivityLifecycleCallbacks {

    public boolean isSessionTimeOutWithBefore() {
        return false;
    }
}
