package com.valvavia.base.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView for D-pad use: requestFocus hands focus to the item that last had it, or else
 * to the first child. Right after a data change, or while there are no children yet, the list
 * holds focus itself and passes it on after the next layout.
 */
public class TvRecyclerView extends RecyclerView {

    private int lastFocusedPosition = NO_POSITION;
    private boolean dataChanged;
    private boolean focusAfterLayout;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            dataChanged = true;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            dataChanged = true;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            dataChanged = true;
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            dataChanged = true;
        }
    };

    public TvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        dataChanged = true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int position = getChildAdapterPosition(child);
        if (position != NO_POSITION) {
            lastFocusedPosition = position;
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        View target = dataChanged || isLayoutRequested() ? null : focusTarget();
        if (target != null && target.requestFocus()) {
            return true;
        }
        focusAfterLayout = true;
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout after a data change may drop the focused child, so the list's focus is noted
        // first.
        boolean hadFocus = hasFocus();
        super.onLayout(changed, l, t, r, b);
        dataChanged = false;
        View target = focusAfterLayout ? focusTarget() : null;
        if (target == null) {
            return;
        }
        focusAfterLayout = false;
        // Not when the user has moved focus out of the list in the meantime.
        if (hadFocus || hasFocus() || getRootView().findFocus() == null) {
            target.requestFocus();
        }
    }

    private View focusTarget() {
        ViewHolder holder = lastFocusedPosition == NO_POSITION ? null : findViewHolderForAdapterPosition(lastFocusedPosition);
        if (holder != null) {
            return holder.itemView;
        }
        return getChildCount() > 0 ? getChildAt(0) : null;
    }
}
