package app.config;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Application-wide Cache for images
 *
 */
public class BitmapLruCache extends LruCache<String, android.graphics.Bitmap> implements ImageLoader.ImageCache
{
    // LruCache offers the advantage of a size limit rather than a limit on the number of entries.
    private static BitmapLruCache instance = new BitmapLruCache();

    /**
     * The size comes from the current heap limit.
     */
    public BitmapLruCache()
    {
        this(computeCacheSize());
    }

    // Returns one eighth of the maximum heap size, in kilobytes.
    public static int computeCacheSize()
    {
        // maxMemory() is in bytes, so dividing by 1024 * 8 gives kilobytes and takes one eighth in
        // one step. For example, a 256 MiB heap gives 268435456 / 8192 = 32768 KB. The unit
        // matches sizeOf().
        return  (int) (Runtime.getRuntime().maxMemory() / (1024 * 8));
    }

    public static BitmapLruCache getInstance()
    {
        return instance;
    }

    public BitmapLruCache(int maxSize)
    {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(String url)
    {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap)
    {
        put(url, bitmap);
    }

    // Builds the cache key for an image requested without width or height limits.
    public String buildKey(String url)
    {
        StringBuilder keyBuilder = new StringBuilder(url.length() + 12);
        keyBuilder.append("#W").append(0).append("#H").append(0).append(url);
        return keyBuilder.toString();
    }

    // Measure item size in kilobytes rather than units which is more practical for a bitmap cache.
    @Override
    protected int sizeOf(String key, android.graphics.Bitmap bitmap)
    {
        // Integer division rounds down, so a bitmap under 1 KB counts as zero toward the limit.
        // For example, 400 row bytes * 100 rows = 40000 bytes, which gives 39.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }
}
