/*
 * Draws a vertical scale with one tick per integer value from minValue to maxValue, tickSpacing
 * pixels apart in content coordinates, and scrolls that content under a fixed indicator line near
 * the middle of the view. calculateValue derives the value under the indicator from the scroll
 * offset. Every scroll path (drag, fling frame, snap, setValue) reports that value through
 * dispatchValue, which also stores it as startValue. onMeasure sets baselineOffset to half the
 * height and restores the scroll for startValue, so setValue gives the right position only after a
 * measure pass. A slow release snaps at once; a fast one starts a Scroller fling that
 * computeScroll advances frame by frame and snaps to a tick when it ends.
 */
package com.dl7.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import com.dl7.player.R;
import com.dl7.player.listener.RulerListener;
import com.valvavia.base.util.LogUtil;

/**
 * 垂直标尺
 */
public class RulerViewVertical extends View {
    /**
     * Height chosen in onMeasure; baselineOffset is half of it.
     */
    private int measuredHeight;
    private int measuredWidth;
    private Context context;
    private Paint tickPaint;
    private Paint indicatorPaint;
    private RulerListener ruleListener;//回调监听
    private int minValue;//比例尺的最小值
    private int maxValue;//比例尺的最大值
    /**
     * Set when a fling starts and cleared once the ended fling has snapped to a tick, or by the
     * next ACTION_MOVE.
     */
    public boolean settling;

    private boolean debugLog = false;
    private VelocityTracker velocityTracker;
    private int touchSlop;//判定为滑动的阈值，单位是像素
    private float lastY;//上次触摸的位置
    private int scrollDelta;//手指移动的距离
    private int minFlingVelocity;//允许执行一个fling手势动作的最小速度值
    private int maxFlingVelocity;//允许执行一个fling手势动作的最大速度值
    private Scroller scroller;
    private int currentValue = 0;

    private int startValue;//起始值
    /**
     * Half the measured height, set in onMeasure and 0 before it; the indicator sits at this
     * offset rounded down to a multiple of tickSpacing, e.g. 425 gives 400.
     */
    private int baselineOffset;

    /**
     * Pixels between adjacent values; every conversion between offset and value divides or
     * multiplies by it.
     */
    private int tickSpacing = 50;
    /**
     * Values divisible by this get a long tick in onDraw; it starts at 0 and must be set non-zero
     * before the first draw, since i % 0 throws ArithmeticException.
     */
    private int interval;

    public RulerViewVertical(Context context) {
        this(context, null);
    }

    public RulerViewVertical(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Defaults used until setMin and setMax are called; startValue and currentValue begin at
        // the minimum.
        minValue = 100;
        maxValue = 250;
        currentValue = startValue = minValue;
        init(context, attrs);

    }

    // 根据偏移量来计算当前的刻度值
    private int calculateValue(int y) {
        // Counts whole ticks from the top of the content down to the indicator, truncating toward
        // zero; e.g. minValue 100, baselineOffset 425, tickSpacing 50 and y 1000 give 100 + 1425 /
        // 50 = 128.
        int value = minValue + (baselineOffset + y) / tickSpacing;
        if ((baselineOffset + y) % tickSpacing != 0) {
            value = minValue + (baselineOffset + y - (baselineOffset + y) % tickSpacing) / tickSpacing;
        }
        return value;
    }

    private void dispatchValue(int y, boolean isMove) {
        // ACTION_UP's correction compares against currentValue, and onMeasure scrolls back to
        // startValue.
        startValue = currentValue = calculateValue(y);
        // The listener gets the span maxValue - minValue rather than maxValue, and isMove is true
        // for drags and release clamping but false for fling frames, snaps and setValue.
        if (ruleListener != null) {
            ruleListener.onValueChanged(maxValue - minValue, currentValue, isMove);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(getResources().getColor(R.color.home_bg));
        indicatorPaint.setStrokeWidth(5);
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(getResources().getColor(R.color.bhu_real_white));
        tickPaint.setStrokeWidth(5);
        // Touch slop and fling limits come from ViewConfiguration already scaled to the screen
        // density.
        final ViewConfiguration configuration = ViewConfiguration.get(this.context);
        touchSlop = configuration.getScaledTouchSlop();
        scroller = new Scroller(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();//getScaledMinimumFlingVelocity 获取允许执行一个fling手势动作的最小速度值
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();//getScaledMaximumFlingVelocity 获取允许执行一个fling手势动作的最大速度值
    }

    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public void fling(int velocityY) {
        // Bounds the fling so the indicator stays between the first and last tick: minY
        // -baselineOffset maps to minValue and maxY maps to maxValue; e.g. a range of 100..250
        // with offset 400 allows -400..7100. X stays at 0.
        scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, -baselineOffset, (maxValue - minValue) * tickSpacing - baselineOffset);// 计算fling手势的动画滚动
        awakenScrollBars(scroller.getDuration());//动画时长
        // invalidate leads to computeScroll, which pulls the fling position frame by frame.
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame scrolls to its position and reports the value;
        // postInvalidate requests the next frame.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollTo(0, y);
            if (debugLog)
                LogUtil.info("liucl", "computeAndCallback1, y" + y);
            dispatchValue(y, false);
            postInvalidate();
        } else {
            // Runs only after the Scroller has finished while settling is still set; clearing the
            // flag after the snap keeps later redraws from snapping again.
            if (settling) {
                // Adds baselineOffset % tickSpacing and rounds toward zero to a multiple of
                // tickSpacing, giving a scroll that puts the indicator on a tick; e.g. offset 425
                // and currY 1010 give 1010 + 25 = 1035, then 1000.
                int y = scroller.getCurrY() + (baselineOffset % tickSpacing);//对齐到刻度
                if (debugLog)
                    LogUtil.info("liucl", "computeAndCallback2 mScroller.getCurrY():" + scroller.getCurrY() + ", y1" + y);
                if (y % tickSpacing != 0) {
                    y = y - y % tickSpacing;
                    if (debugLog)
                        LogUtil.info("liucl", "computeAndCallback2, y2:" + y);
                }
                scrollTo(0, y);
                dispatchValue(y, false);
                settling = false;
                postInvalidate();
            }
        }
    }

    /**
     * 设置当前值
     */
    public void setValue(int num) {
        startValue = num;
        int y = startValue - minValue;
        // Inverts calculateValue with the same alignment as the snap: num 120, minValue 100,
        // tickSpacing 50 and offset 425 give 20 * 50 - 425 + 25 = 600, and calculateValue(600) =
        // 100 + 1025 / 50 = 120. num is not clamped to the range.
        y = y * tickSpacing - baselineOffset + (baselineOffset % tickSpacing);
        if (y % tickSpacing != 0) {
            y = y - y % tickSpacing;
        }
        scrollTo(0, y);
        dispatchValue(y, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = minValue; i < maxValue + 1; i++) {
            // Ticks sit in content coordinates, starting at y 0 for minValue; the scroll offset
            // moves them on screen, and the loop includes maxValue.
            int startY = (i - minValue) * tickSpacing;
            if (startY > 0 || startY < measuredHeight) {
                // Long ticks span from 90 to 10 px left of the right edge, short ones from 75 to
                // 25 px.
                if (i % interval == 0) {
                    //长线
                    canvas.drawLine(getMeasuredWidth() - 90, startY, getMeasuredWidth() - 10, startY, tickPaint);
                } else {
                    //短线
                    canvas.drawLine(getMeasuredWidth() - 75, startY, (getMeasuredWidth() - 10 - 15), startY, tickPaint);
                }
            }
        }
        //指示器
        int y = getScrollY() + baselineOffset - baselineOffset % tickSpacing;
        // The indicator's y is scrollY plus the aligned baseline, so it stays fixed on screen
        // while the ticks move; it covers the rightmost 100 px.
        canvas.drawLine(getMeasuredWidth() - 100, y, getMeasuredWidth(), y, indicatorPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        float density = context.getResources().getDisplayMetrics().density;
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            // Without an exact width this falls back to 200 dp rounded to pixels; without an exact
            // height it uses the full screen height in pixels.
            measuredWidth = (int) (200.0f * density + 0.5);
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            //获取全屏高
            measuredHeight = dm.heightPixels;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Recomputed on every measure; calculateValue, the fling bounds, setValue and the
        // indicator all depend on it.
        baselineOffset = measuredHeight / 2;

        // Scrolls so startValue's tick lies under the indicator, e.g. startValue 120, minValue 100
        // and offset 425 give 1000 - 400 = 600; because dispatchValue keeps startValue current, a
        // remeasure keeps the chosen value.
        int y = (startValue - minValue) * tickSpacing;
        y = y - (baselineOffset - baselineOffset % tickSpacing);
        scrollTo(0, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        obtainVelocityTracker();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // A touch during a fling stops it at once.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                if (ruleListener != null) {
                    //通知监听器，拖动开始了
                    ruleListener.onDragStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                settling = false;
                float moveY = event.getY();
                // A finger moving down gives a positive delta and lowers scrollY toward smaller
                // values; the drag itself is not clamped to the tick range.
                scrollDelta = (int) (moveY - lastY);//引起了屏幕滑动
                scrollTo(0, this.getScrollY() - scrollDelta);
                if (debugLog)
                    LogUtil.info("liucl", "ACTION_MOVE computeAndCallback" + "" + ", moveY" + moveY + ", mLast" + lastY + ",getScrollY " + this.getScrollY());
                dispatchValue(getScrollY(), true);
                lastY = moveY;

                if (ruleListener != null) {
                    //通知监听器，拖动进行中
                    ruleListener.onDragging();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, capped at the maximum fling speed; the current
                // event joins the tracker only after this switch, so the estimate comes from
                // earlier moves.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityY = (int) velocityTracker.getYVelocity();
                if (Math.abs(velocityY) > minFlingVelocity) {
                    settling = true;
                    // Negated because the content scrolls opposite to the finger: an upward swipe
                    // has negative velocity and should raise scrollY.
                    fling(-velocityY);
                } else {
                    int y0 = getScrollY();//当前y坐标滑动的距离，注意是太左上角(0,0)开始的
                    if (debugLog)
                        LogUtil.info("liucl", "ACTION_UP：y0:" + y0 + ",BASELINE_OFFSET:" + baselineOffset);
                    // Below the fling threshold the view snaps instead: the offset is rounded
                    // toward zero to a tick multiple, then clamped to the first or last tick if
                    // the drag overshot.
                    if (y0 % tickSpacing != 0) {
                        y0 = y0 - y0 % tickSpacing;
                    }
                    int y;
                    if (y0 < -baselineOffset) {
                        // Clamped offsets use the same alignment as setValue, so calculateValue
                        // gives exactly minValue here and maxValue in the branch below.
                        y = -baselineOffset + (baselineOffset % tickSpacing);
                        dispatchValue(y, true);
                        if (debugLog)
                            LogUtil.info("liucl", "ACTION_UP：y1:" + y);
                    } else if (y0 > (maxValue - minValue) * tickSpacing - baselineOffset) {
                        y = (maxValue - minValue) * tickSpacing - baselineOffset + (baselineOffset % tickSpacing);
                        dispatchValue(y, true);
                        if (debugLog)
                            LogUtil.info("liucl", "ACTION_UP：y2:" + y);
                    } else {
                        y = y0;
                    }
                    if (debugLog)
                        LogUtil.info("liucl", "ACTION_UP：y3:");

                    if (debugLog)
                        LogUtil.info("liucl", "ACTION_UP：currentValue:" + currentValue + ", calculateValue(y):" + calculateValue(y));
                    // If snapping moved off the value last reported during the drag (the end value
                    // once clamped), shift by whole ticks so the ruler rests on the value the
                    // listener already has.
                    if (currentValue == calculateValue(y)) {
                        scrollTo(0, y);
                    } else {
                        // E.g. if currentValue is 128 but calculateValue(y) is 127, the view
                        // scrolls 50 px further, one tick.
                        scrollTo(0, y + tickSpacing * (currentValue - calculateValue(y)));
                    }
                }
                //回收VelocityTracker，释放资源
                recycleVelocityTracker();
                if (ruleListener != null) {
                    //通知监听器，拖动结束了
                    ruleListener.onDragEnd();
                }
                break;
            default:
                break;
        }

        // After ACTION_UP or ACTION_CANCEL the tracker has been recycled and set to null, so those
        // events are not recorded.
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }


    //设置刻度间隔
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * 设置最大值
     */
    public void setMax(int max) {
        // Neither setMax nor setMin rescrolls or reports; the new range applies from the next
        // measure, drag, fling or setValue.
        this.maxValue = max;
    }

    /**
     * 设置最小值
     */
    public void setMin(int min) {
        this.minValue = min;
    }

    /**
     * 设置数据
     */
    public void setNumber(int startValue) {
        // Only stores the start value; the view scrolls to it at the next onMeasure, whereas
        // setValue scrolls and notifies at once.
        this.startValue = startValue;
    }

    /**
     * 设置监听器
     */
    public void setRuleListener(RulerListener listener) {
        this.ruleListener = listener;
    }
}
