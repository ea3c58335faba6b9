package support.core.init;

import android.app.Application;

import app.config.VolleyManager;

/**
 * Start-up of the app's request layer: gives Volley the application context.
 */
public class AppInitializer {

    public static void init(Application app) {
        VolleyManager.init(app);
    }
}
