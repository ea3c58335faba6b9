/*
 * Filters repeated clicks. A click on the same view id as the previous one passes only if more
 * than DEBOUNCE_MS has passed since the last accepted click. A click on a different id always
 * passes.
 */
package com.cyveto.pantv.support;

import android.view.View;

import java.util.Calendar;

/**
 * 抖动过滤点击事件
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private int lastViewId = -1;
    private long lastClickTime = 0;
    public static final int DEBOUNCE_MS = 500;

    public abstract void onDebouncedClick(View view);

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // lastClickTime moves only on accepted clicks, so taps on one view at 0, 300 and 600 ms
        // fire at 0 and 600.
        if (viewId == lastViewId && currentTime - lastClickTime > DEBOUNCE_MS) {
            lastClickTime = currentTime;
            onDebouncedClick(view);
        }else if(viewId != lastViewId){
            lastClickTime = currentTime;
            onDebouncedClick(view);
        }
        lastViewId = viewId;
    }
}
