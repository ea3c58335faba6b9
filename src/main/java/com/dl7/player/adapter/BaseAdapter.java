/*
 * Gives the player's RecyclerView adapters a shared base: a log tag taken from the class name, a
 * layout inflater, an item width worked out from the display width, and focus scale animations.
 * Subclasses must set handler before either animate method runs, because both post their work
 * through it.
 */
package com.dl7.player.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valvavia.base.util.ScreenUtils;

public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected String tag;
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Stays null until a subclass constructor sets it.
     */
    protected Handler handler;
    protected float itemWidth = 0.0f;

    float focusScale = 1.00f;
    /**
     * Rows without focus shrink to about 93% of full size, and rows with focus go back to 1.0.
     */
    float unfocusScale = 0.9322f;
    long animDuration = 100;

    public BaseAdapter(Context context)
    {
        this.tag = getClass().getSimpleName();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // This calls an overridable method from the constructor, so an override runs before the
        // subclass's own fields are set.
        this.itemWidth = computeItemWidth(this.context);
    }

    protected float computeItemWidth(Context context)
    {
        // Takes fixed pixel amounts that add up to 258 off the display width, so a display 1920
        // pixels wide gives 1662.
        return ScreenUtils.getDisplayWidth(context) - 96 - 120 - 42;
    }


    protected void animateScale(final View view, final boolean focused)
    {
        // The animation is posted to the handler's queue rather than started inline.
        handler.post(new Runnable()
        {
            public void run()
            {
                if (focused) {
                    view.animate().scaleX(focusScale).scaleY(focusScale).setDuration(animDuration).start();
                } else {
                    view.animate().scaleX(unfocusScale).scaleY(unfocusScale).setDuration(animDuration).start();
                }
            }
        });
    }

    /**
     * Uses a 10 ms duration, which makes a freshly bound row snap almost at once to its resting
     * scale.
     */
    protected void animateScaleQuick(final View view, final boolean focused)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                if (focused) {
                    view.animate().scaleX(focusScale).scaleY(focusScale).setDuration(10).start();
                } else {
                    view.animate().scaleX(unfocusScale).scaleY(unfocusScale).setDuration(10).start();
                }
            }
        });
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
