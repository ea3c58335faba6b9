/*
 * Works out the width and height a video view should take from the parent's measure specs, the
 * video size, rotation, sample aspect ratio and a scale mode. Callers set these through the
 * setters, call measure, then read getMeasuredWidth and getMeasuredHeight, because measure keeps
 * its results in fields rather than returning them. Only a weak reference to the view is held, so
 * getView can return null once the view is gone.
 */
package com.dl7.player.media;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 宽高显示比例计算
 */

public final class AspectRatioMeasurer {
    /**
     * Weak so the measurer does not keep the view alive; getView yields null after it is
     * collected.
     */
    private WeakReference<View> viewRef;

    /**
     * Selects the fitting rule in measure: 3 skips fitting, 0, 1, 4 and 5 have their own AT_MOST
     * cases, and 2 or any other value also caps the size at the video's own size.
     */
    private int scaleMode = 0;
    private int videoWidth;
    private int videoHeight;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Degrees; only 90 and 270 are checked, and either one swaps the width and height specs in
     * measure.
     */
    private int rotation;
    /**
     * Sample aspect ratio numerator and denominator; they scale the display ratio only when both
     * are positive.
     */
    private int sarNum;
    private int sarDen;

    public AspectRatioMeasurer(View view) {
        viewRef = new WeakReference<View>(view);
    }

    /**
     * With a known video size, two AT_MOST specs fit the display ratio inside the spec sizes,
     * while EXACTLY specs follow the video's own width to height ratio and ignore the scale mode
     * and sample ratio.
     */
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;

        // 旋转90或270度时宽高互换
        if (rotation == 90 || rotation == 270) {
            width = heightMeasureSpec;
            height = widthMeasureSpec;
        }

        // Fallback used only while the video width or height is zero or less: getDefaultSize gives
        // the video dimension for an UNSPECIFIED spec and the spec size otherwise.
        int scaledWidth = View.getDefaultSize(videoWidth, width);
        int scaledHeight = View.getDefaultSize(videoHeight, height);
        // 模式3直接使用传入的测量值
        if (scaleMode != 3) {
            if (videoWidth > 0 && videoHeight > 0) {
                int widthSpecMode = View.MeasureSpec.getMode(width);
                int widthSpecSize = View.MeasureSpec.getSize(width);
                int heightSpecMode = View.MeasureSpec.getMode(height);
                int heightSpecSize = View.MeasureSpec.getSize(height);

                // This branch always returns, so the code below is reached unless both specs are
                // AT_MOST.
                if (widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST) {
                    width = widthSpecSize;
                    height = heightSpecSize;
                    // Ratio of the available box, compared below with the wanted display ratio.
                    float specAspectRatio = (float) widthSpecSize / (float) heightSpecSize;
                    float displayAspectRatio;
                    switch (scaleMode) {
                        case 4:     // 16:9
                            displayAspectRatio = 16.0f / 9.0f;
                            if (rotation == 90 || rotation == 270) {
                                displayAspectRatio = 9.0f / 16.0f;
                            }
                            break;
                        case 5:     // 4:3
                            displayAspectRatio = 4.0f / 3.0f;
                            if (rotation == 90 || rotation == 270) {
                                displayAspectRatio = 3.0f / 4.0f;
                            }
                            break;
                        default:
                            // Example: a 1920 by 1080 video gives 1.778, and with a sample ratio
                            // of 4:3 it becomes 2.370.
                            displayAspectRatio = (float) videoWidth / videoHeight;
                            if (sarNum > 0 && sarDen > 0) {
                                displayAspectRatio = displayAspectRatio * sarNum / sarDen;
                            }
                    }
                    // True when the content is wider than the box; e.g. 1.778 against a 1080 by
                    // 1920 box (0.5625) is true.
                    boolean shouldBeWider = displayAspectRatio > specAspectRatio;
                    switch (scaleMode) {
                        // Fills the box: the side that fits is kept and the other grows past the
                        // spec, e.g. a 1080 by 1920 box and ratio 1.778 gives width 1920 * 1.778 =
                        // 3413.
                        case 1:
                            if (shouldBeWider) {
                                width = (int) (height * displayAspectRatio);
                            } else {
                                height = (int) (width / displayAspectRatio);
                            }
                            measuredWidth = width;
                            measuredHeight = height;
                            return;
                        // Fits inside the box: the same case gives 1080 by 607, as 1080 / 1.778 is
                        // cut to 607.
                        case 0:
                            if (shouldBeWider) {
                                height = (int) (width / displayAspectRatio);
                            } else {
                                width = (int) (height * displayAspectRatio);
                            }
                            measuredWidth = width;
                            measuredHeight = height;
                            return;
                        // Same fitting as mode 0, using the fixed 16:9 or 4:3 ratio chosen above.
                        case 4:
                        case 5:
                            if (shouldBeWider) {
                                height = (int) (width / displayAspectRatio);
                            } else {
                                width = (int) (height * displayAspectRatio);
                            }
                            measuredWidth = width;
                            measuredHeight = height;
                            return;
                        // Like mode 0, but the fixed side is never larger than the video itself,
                        // so a 1280 by 720 video in a 1920 by 1920 box keeps width 1280 and
                        // derives its height from that.
                        case 2:
                        default:
                            if (shouldBeWider) {
                                // too wide, fix width
                                width = Math.min(videoWidth, width);
                                height = (int) (width / displayAspectRatio);
                            } else {
                                // too high, fix height
                                height = Math.min(videoHeight, height);
                                width = (int) (height * displayAspectRatio);
                            }
                            measuredWidth = width;
                            measuredHeight = height;
                            return;
                    }
                }

                if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // Compares the ratios by cross-multiplying ints; e.g. a 1920 by 1080 video in
                    // an exact 1000 by 1000 spec gives 1920000 against 1080000, so width stays
                    // 1000 and height becomes 1000 * 1080 / 1920 = 562.
                    if (videoWidth * heightSpecSize < widthSpecSize * videoHeight) {
                        width = heightSpecSize * videoWidth / videoHeight;
                        height = heightSpecSize;
                    } else if (videoWidth * heightSpecSize > widthSpecSize * videoHeight) {
                        width = widthSpecSize;
                        height = widthSpecSize * videoHeight / videoWidth;
                    } else {
                        width = widthSpecSize;
                        height = heightSpecSize;
                    }
                } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                    // Exact width, height taken from the video ratio and capped only by an AT_MOST
                    // height; the cap does not rescale the width.
                    width = widthSpecSize;
                    height = videoHeight * width / videoWidth;
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                        height = heightSpecSize;
                    }
                } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                    height = heightSpecSize;
                    width = videoWidth * height / videoHeight;
                    if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                        width = widthSpecSize;
                    }
                } else {
                    // Neither spec is exact: start from the video size and shrink to each AT_MOST
                    // limit in turn, height first, rescaling the other side each time.
                    width = videoWidth;
                    height = videoHeight;
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                        height = heightSpecSize;
                        width = height * videoWidth / videoHeight;
                    }

                    if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                        width = widthSpecSize;
                        height = width * videoHeight / videoWidth;
                    }
                }
            } else {
                // Video size unknown: use the fallback sizes from getDefaultSize.
                width = scaledWidth;
                height = scaledHeight;
            }
        }
        // Mode 3 reaches here with the incoming spec values, swapped if rotated.
        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public View getView() {
        return viewRef == null ? null : viewRef.get();
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setSampleAspectRatio(int sarNum, int sarDen) {
        this.sarNum = sarNum;
        this.sarDen = sarDen;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
