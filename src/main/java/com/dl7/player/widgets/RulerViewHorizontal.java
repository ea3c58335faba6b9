/*
 * A horizontally scrolling ruler that picks an integer value between minValue and maxValue under a
 * fixed indicator line. Each value i has a tick at content x (i - minValue) * tickSpacing, and
 * scroll positions are chosen so that the tick under the view's centre, snapped to the tick grid,
 * is the current value; positionToValue turns a scroll x into that value. Dragging scrolls the
 * content directly, a fast release starts a Scroller fling that computeScroll follows frame by
 * frame, and values are reported to the RulerListener through notifyValueChanged.
 */
package com.dl7.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import com.dl7.player.R;
import com.dl7.player.listener.RulerListener;

/**
 * 水平尺子
 */
public class RulerViewHorizontal extends View {
    /**
     * Kept for the ViewConfiguration and display metrics lookups.
     */
    private Context context;
    /**
     * 每个刻度的间距
     */
    private int tickSpacing = 50;//每个刻度间距 px
    /**
     * 最左边的刻度值
     */
    private int minValue = 1900;
    /**
     * 最右边的刻度值
     */
    private int maxValue = 2018;
    /**
     * 当前值
     */
    private int currentValue = minValue;
    /**
     * 尺子View的宽和高
     */
    private int viewWidth, viewHeight;

    /**
     * 刻度paint
     */
    private Paint tickPaint;

    /**
     * 指示器Paint
     */
    private Paint indicatorPaint;

    /**
     * 手指拖动后，上次的横坐标
     */
    private float lastTouchX;

    /**
     * view宽度的一半
     */
    private int halfWidth;

    /**
     * lable的offset
     */
    private int textOffset = 50;

    /**
     * 是否正在滑动
     */
    public boolean flinging;

    /**
     * Obtained on the first touch event and recycled on release, so each velocity covers a single
     * gesture.
     */
    private VelocityTracker velocityTracker;

    private int touchSlop;//滑动距离的临界值

    private Scroller scroller;

    private RulerListener listener;

    private int minFlingVelocity;//最小的滑动速度

    private int maxFlingVelocity;//最大的滑动速度

    /**
     * With 1000, computeCurrentVelocity reports pixels per second.
     */
    private int velocityUnits = 1000;//计算速度时的时间间隔

    private int deltaX;// move时两次x坐标的差值

    private int interval = 5;//大刻度的数字间隔

    private int extraOffset;

    public RulerViewHorizontal(Context context) {
        this(context, null);
    }

    public RulerViewHorizontal(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * 初始化
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        /**
         * 底部的指示器
         */
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(getResources().getColor(R.color.home_bg));
        indicatorPaint.setStrokeWidth(5.0F);
        /**
         * 刻度
         */
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(getResources().getColor(R.color.bhu_real_white));
        tickPaint.setStrokeWidth(5.0F);

        ViewConfiguration configuration = ViewConfiguration.get(this.context);
        touchSlop = configuration.getScaledTouchSlop();//系统考虑到屏幕分辨率不同，返回最小的滑动距离
        scroller = new Scroller(this.context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

    }

    /**
     * 获取追踪器
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * 回收
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * 滑动
     *
     * @param velocityX 水平初速度
     */
    public void fling(int velocityX) {
        // Bounds run from -halfWidth, where minValue sits at the centre, to the position that
        // centres maxValue; where the fling stops is snapped later in computeScroll.
        scroller.fling(getScrollX(), getScrollY(), velocityX, 0,
                -halfWidth, (maxValue - minValue) * tickSpacing - halfWidth, 0, 0);
        awakenScrollBars(scroller.getDuration());
        invalidate();
    }

    @Override
    public void computeScroll() {//计算滚动状态
        // While the Scroller runs, each frame scrolls to its position and reports the value with
        // fromUser false.
        if (scroller.computeScrollOffset()) {
            int newX = scroller.getCurrX();
            scrollTo(newX, 0);
            notifyValueChanged(newX, false);
            postInvalidate();
        } else if (flinging) {
            int newX = scroller.getCurrX();
            newX = newX + halfWidth % tickSpacing;
            if (newX % tickSpacing != 0) {
                newX = newX - newX % tickSpacing;
            }
            scrollTo(newX, 0);
            notifyValueChanged(newX, false);
            flinging = false;
            postInvalidate();
        }
    }

    /**
     * 用来滑动一个指定值
     */
    private int number = minValue;

    /**
     * Only stores the value; the view scrolls to it at the next measure.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    public void scrollToValue(int value) {
        number = value;
        // Example with tickSpacing 50, halfWidth 540 and minValue 1900, for value 1950: 2500 - 540
        // + 40 = 2000, already a multiple of 50, and the indicator then sits at 2000 + 540 - 40 =
        // 2500, the tick of 1950.
        int x = (value - minValue) * tickSpacing - halfWidth;
        x = x + halfWidth % tickSpacing;
        if (x % tickSpacing != 0) {
            x = x - x % tickSpacing;
        }
        scrollTo(x, 0);
        notifyValueChanged(x, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * 绘制刻度
         **/
        for (int i = minValue; i < maxValue + 1; i++) {
            // Ticks sit in content coordinates; scrolling, not this loop, moves them across the
            // view.
            int x = (i - minValue) * tickSpacing;
            if (x <= 0 && x >= viewWidth) {
                continue;
            }
            // Every interval-th value, e.g. 1900 and 1905 with interval 5, gets a long tick from y
            // 10 to 90, and the others run from 25 to 75.
            if (i % interval == 0) {
                canvas.drawLine(x, 10, x, 90, tickPaint);
            } else {
                canvas.drawLine(x, 25, x, 75, tickPaint);
            }
        }
        // Offsetting by the scroll keeps the indicator at one screen spot, halfWidth rounded down
        // to a multiple of tickSpacing from the left edge.
        float x = getScrollX() + halfWidth - halfWidth % tickSpacing;
        canvas.drawLine(x, 0, x, 100, indicatorPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            //精确模式
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            //非精确模式，使得跟屏幕等宽
            viewWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            //设置固定高度为200dp
            viewHeight = (int) (200 * context.getResources().getDisplayMetrics().density + 0.5);
        }
        setMeasuredDimension(viewWidth, viewHeight);
        // halfWidth feeds the fling bounds, snapping and positionToValue, so they follow the width
        // from the latest measure.
        halfWidth = viewWidth / 2;
        // Re-applies the scroll for number, the value last set or scrolled to, every measure,
        // since halfWidth may have changed.
        scrollTo((number - minValue) * tickSpacing - halfWidth + halfWidth % tickSpacing, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        obtainVelocityTracker();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching aborts a running fling, so the ruler stops under the finger.
                lastTouchX = event.getX();
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                if (listener != null) {
                    listener.onDragStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                flinging = false;
                float touchX = event.getX();
                // A finger moving right gives a positive delta and a smaller scroll x, showing
                // lower values; the drag is not held to the range here.
                deltaX = (int) (touchX - lastTouchX);
                scrollTo(getScrollX() - deltaX, 0);
                notifyValueChanged(getScrollX(), true);
                lastTouchX = touchX;
                if (listener != null) {
                    listener.onDragging();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second, capped at the system maximum; the tracker is
                // recycled below, so the release event itself is never added.
                velocityTracker.computeCurrentVelocity(velocityUnits, maxFlingVelocity);
                int initialVelocity = (int) velocityTracker.getXVelocity();
                if (Math.abs(initialVelocity) > minFlingVelocity) {
                    //达到最小的滑动速度，此时需要惯性滑动时，
                    flinging = true;
                    // Negated because a leftward swipe must raise the scroll x.
                    fling(-initialVelocity);
                } else {
                    // Slow release: cut the position toward zero to a multiple of tickSpacing,
                    // then clamp it to the end positions if it was dragged past them.
                    int newX = getScrollX();
                    if (newX % tickSpacing != 0) {
                        newX = newX - newX % tickSpacing;
                    }
                    if (newX < -halfWidth) {
                        newX = -halfWidth + halfWidth % tickSpacing;
                        notifyValueChanged(newX, true);
                    } else if (newX > (maxValue - minValue) * tickSpacing - halfWidth) {
                        newX = (maxValue - minValue) * tickSpacing - halfWidth + halfWidth % tickSpacing;
                        notifyValueChanged(newX, true);
                    }
                    // currentValue is the last value reported, the end value once clamped, and the
                    // final position is shifted by whole ticks to land on it.
                    if (currentValue == positionToValue(newX)) {
                        scrollTo(newX, 0);
                    } else {
                        // Example with halfWidth 540: a drag ending at x 2013 reported 1951, the
                        // cut x 2000 maps to 1950, so the view scrolls to 2000 + 50 = 2050, which
                        // maps back to 1951.
                        scrollTo(newX + (currentValue - positionToValue(newX)) * tickSpacing, 0);
                    }
                }
                recycleVelocityTracker();
                if (listener != null) {
                    listener.onDragEnd();
                }
                break;
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);//记录触摸事件，用于计算滑动速度
        }
        // Returns true for every event so this view keeps receiving the whole gesture.
        return true;
    }


    /**
     * 获取指定位置的值
     *
     * @param x 滚动位置
     * @return 对应的刻度值
     */
    private int positionToValue(int x) {
        // Shifts to the view's centre and cuts down to a whole tick, e.g. x 2000 with halfWidth
        // 540 gives 2540, cut to 2500, value minValue + 50; below -halfWidth the result falls
        // under minValue, since % keeps the sign.
        int i = x + halfWidth;
        if (i % tickSpacing != 0) {
            i = i - i % tickSpacing;
        }
        return  i / tickSpacing + minValue;
    }

    /**
     * 接口回调
     *
     * @param x        滚动位置
     * @param fromUser 用户触摸引起的滚动
     */
    private void notifyValueChanged(int x, boolean fromUser) {
        // Also updates number, so a later measure restores this value; the listener gets the span
        // maxValue - minValue rather than either bound.
        number = currentValue = positionToValue(x);
        if (listener != null) {
            listener.onValueChanged(maxValue - minValue, currentValue, fromUser);
        }
    }

    public void setRuleListener(RulerListener listener) {
        this.listener = listener;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Only stores the bound; nothing is redrawn or re-scrolled here, and setMin below behaves the
     * same way.
     */
    public void setMax(int max) {
        this.maxValue = max;
    }

    public void setMin(int min) {
        this.minValue = min;
    }

    public void setTextOffset(int textOffset) {
        this.textOffset = textOffset;
    }

}
