/*
 * Plays a GIF by setting the Movie's time on each draw, computed from the time since playback
 * started. While not paused, each draw asks for the next one; pausing freezes the current frame
 * and resuming shifts the start so playback continues from it.
 */
package com.valvavia.base.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource with android.graphics.Movie, scaled to fit the view. A resource that is
 * not a GIF draws nothing.
 */
public class GifView extends View {

    private Movie movie;
    private long movieStart;
    private int currentTime;
    private boolean paused;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie does not draw on a hardware canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        // The decoded Movie also fixes the view's preferred size in onMeasure.
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        // Clearing the start makes the next draw begin at the first frame.
        movieStart = 0;
        currentTime = 0;
        requestLayout();
        invalidate();
    }

    public void setPaused(boolean paused) {
        // Acts only when going from paused to playing; other calls just store the flag.
        if (this.paused && !paused) {
            // Resumes from the frame where it stopped.
            movieStart = SystemClock.uptimeMillis() - currentTime;
        }
        this.paused = paused;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The GIF's own size is used unless the measure spec is exact or smaller.
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        if (!paused) {
            long now = SystemClock.uptimeMillis();
            // A start of 0 means not yet started, so the first draw sets it.
            if (movieStart == 0) {
                movieStart = now;
            }
            // A duration of 0 falls back to 1000 ms, which keeps the modulo below from dividing by
            // zero.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            // With a 500 ms GIF and 1200 ms elapsed, the frame shown is at 200 ms.
            currentTime = (int) ((now - movieStart) % duration);
            // Only scheduled while playing, so a paused view stops redrawing itself.
            postInvalidateOnAnimation();
        }
        movie.setTime(currentTime);
        // A 200x100 GIF in a 400x400 view scales by 2 and moves down by (400-200)/2 = 100 px to
        // stay centred.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        int save = canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(save);
    }
}
