/*
 * Draws a faint full ring and a bright quarter arc; while waiting, each draw moves the arc on and
 * asks for the next draw, so the arc keeps turning.
 */
package com.valvavia.base.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A waiting spinner: a quarter arc turning around a faint ring.
 */
public class BhuWattingView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;
    private boolean waiting;

    public BhuWattingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // Alpha 0x40 makes the ring about a quarter opaque white.
        ringPaint.setColor(0x40FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
    }

    public void startWaiting() {
        // Setting the flag is what starts the self-repeating draw loop in onDraw.
        waiting = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A tenth of the smaller side but at least 2 px: a 100 px view gets a 10 px stroke.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        // The radius leaves room for the stroke: in a 100 px view r is 40, so the stroke reaches
        // 45 px from the centre, inside the 50 px edge.
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        bounds.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        canvas.drawOval(bounds, ringPaint);
        canvas.drawArc(bounds, angle, 90, false, arcPaint);
        if (waiting) {
            // 6 degrees per frame every 16 ms turns the arc once in 60 frames, about a second.
            angle = (angle + 6) % 360;
            postInvalidateDelayed(16);
        }
    }
}
