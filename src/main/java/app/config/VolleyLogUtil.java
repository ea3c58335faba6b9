package app.config;

import com.android.volley.VolleyLog;

/**
 * Turns Volley's own debug log on or off with the requests' debug flag.
 */
public class VolleyLogUtil {

    public static void init() {
        VolleyLog.DEBUG = ProtoBase.isDebug();
    }
}
