/*
 * Relays the outcome of a Volley image load to an Android Handler: a loaded bitmap is sent as
 * message 17 with the bitmap in obj, an error as empty message 18, and nothing is sent when no
 * handler is set.
 */
package app.config;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * This class is used to notify a user with a Handler whether a Bitmap (image) has been downloaded successfully.
 *
 */
public class BitmapHandlerListener implements ImageLoader.ImageListener
{
    public Handler handler;

    public BitmapHandlerListener(Handler handler)
    {
        this.handler = handler;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        if (this.handler != null) {
            handler.sendEmptyMessage(18);
        }
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
    {
        if (this.handler != null) {
            Bitmap bitmap = response.getBitmap();

            // A response that carries no bitmap sends nothing; only one with a bitmap produces a
            // message.
            if (bitmap != null) {
                Message msg = new Message();
                msg.what = 17;
                msg.obj = bitmap;
                handler.sendMessage(msg);
            }
        }
    }
}
