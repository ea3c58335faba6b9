package tools.core;

import android.app.Application;

import org.xutils.x;

/**
 * Start-up of the app's tool libraries.
 */
public class AppTools {

    public static class Installer {

        /**
         * Initialises xUtils 3 (HTTP manager and database) with the application.
         */
        public static void install(Application app) {
            x.Ext.init(app);
        }
    }
}
