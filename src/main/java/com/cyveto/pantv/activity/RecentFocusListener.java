package com.cyveto.pantv.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// Synthetic-style focus listener used by MyRecentActivity.
public final class RecentFocusListener implements View.OnFocusChangeListener {
    public final MyRecentActivity recentActivity;
    public final ImageView iconView1;
    public final ImageView iconView2;
    public final ImageView iconView3;
    public final TextView titleView;

    public RecentFocusListener(MyRecentActivity activity, TextView titleView, ImageView icon1, ImageView icon2, ImageView icon3) {
        recentActivity = activity;
        this.titleView = titleView;
        iconView1 = icon1;
        iconView2 = icon2;
        iconView3 = icon3;
    }

    /**
     * Forwards every focus change, with the focused view, plus the title and three icons captured
     * at construction.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Lambda 回调: View.OnFocusChangeListener.onFocusChange -> MyRecentActivity.applySortItemStyle
        recentActivity.applySortItemStyle(titleView, iconView1, iconView2, iconView3, view, hasFocus);
    }
}
