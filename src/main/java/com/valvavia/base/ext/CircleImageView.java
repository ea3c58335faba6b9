/*
 * Clips the image's normal drawing to a circle, so corners outside it stay transparent.
 */
package com.valvavia.base.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to the largest circle centred in it.
 */
public class CircleImageView extends ImageView {

    private final Path clipPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        clipPath.reset();
        // In a 200x100 view the circle has radius 50 and is centred at (100, 50).
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // Saving and restoring the canvas keeps the clip from reaching drawing done after this
        // view.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
