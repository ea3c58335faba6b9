package lib.net;

import org.xutils.HttpManager;
import org.xutils.x;

/**
 * The app's entry to xUtils 3 HTTP requests.
 */
public class Http {

    public static HttpManager manager() {
        return x.http();
    }
}
