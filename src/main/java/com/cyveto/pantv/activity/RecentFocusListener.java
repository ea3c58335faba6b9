package com.cyveto.pantv.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// Focus listener that styles the time row of MyRecentActivity's sort popup.
public final class RecentFocusListener implements View.OnFocusChangeListener {
    public final MyRecentActivity recentActivity;
    public final ImageView timeSortTag;
    public final ImageView nameSortTag;
    public final ImageView sizeSortTag;
    public final TextView sortText;

    public RecentFocusListener(MyRecentActivity activity, TextView sortText, ImageView timeSortTag, ImageView nameSortTag, ImageView sizeSortTag) {
        recentActivity = activity;
        this.sortText = sortText;
        this.timeSortTag = timeSortTag;
        this.nameSortTag = nameSortTag;
        this.sizeSortTag = sizeSortTag;
    }

    /**
     * Forwards every focus change, with the focused view, plus the row text and three sort tags
     * captured at construction.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        recentActivity.applyTimeSortStyle(sortText, timeSortTag, nameSortTag, sizeSortTag, view, hasFocus);
    }
}
