/*
 * Owns one lazily created Volley RequestQueue, built from the Context stored by init, and an
 * ImageLoader over that queue. init must run before any call that creates the queue, because
 * getRequestQueue reads that static context.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Helper class for managing Volley requests
 *
 */
public class VolleyManager
{
    public static final String TAG = "e";
    private static VolleyManager     instance;
    private static Context      context;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleyManager()
    {
    }

    public static synchronized VolleyManager getInstance()
    {

        if (instance == null) {
            instance = new VolleyManager();
        }
        return instance;
    }

    public static void init(Context context){
        VolleyManager.context = context;
        if (instance == null) {
            instance = new VolleyManager();
        }
    }

    public <T> void addRequest(Request<T> request)
    {
        // Every request gets a tag so cancelAll can find it. addRequest always uses TAG, and
        // addRequestWithTag uses TAG when the given tag is empty.
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    public <T> void addRequestWithTag(Request<T> request, String tag)
    {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    // Cancels all pending requests by the specified TAG, it is important
    // to specify a TAG so that the pending/ongoing requests can be cancelled.
    public void cancelAll(Object tag)
    {
        // Before the queue exists there is nothing to cancel, so this does nothing.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Returns true whether or not a cache was actually cleared, including when no queue exists
     * yet.
     */
    public boolean clearCache()
    {
        if (requestQueue != null) {
            requestQueue.getCache().clear();
        }
        return true;
    }

    public ImageLoader getImageLoader()
    {
        getRequestQueue();
        if (imageLoader == null) {
            // The getRequestQueue call above makes sure requestQueue is set. The loader gets its
            // own new BitmapLruCache, not the shared getInstance one.
            imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
        }
        return this.imageLoader;
    }

    public RequestQueue getRequestQueue()
    {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }


}
