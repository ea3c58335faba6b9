/*
 * Adds spacing around grid or list items and paints that spacing in one color. getItemOffsets
 * works out each item's row and column from its adapter position and span count, then gives it
 * half a divider on each inner side and nothing on the outer edges, so two neighbors together
 * leave one full divider. onDraw then fills a strip below and to the right of every visible child.
 * Items whose view type is in the excluded list get no spacing.
 */
package com.dl7.player.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页菜单分割线
 */

public class MainMenuItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int dividerWidth;
    private int dividerHeight;
    /**
     * View types that get zero offsets; filled once by the constructor.
     */
    private List<Integer> excludedViewTypes = new ArrayList<>();

    public MainMenuItemDecoration(@ColorInt int color) {
        // Defaults to a divider 2 wide and 6 high and excludes view type -1.
        this(color, 2, 6, -1);
    }

    /**
     * dividerWidth is the gap between columns and dividerHeight the gap between rows; each is
     * halved per side with integer division, so odd values lose one pixel.
     */
    public MainMenuItemDecoration(@ColorInt int color, int dividerWidth, int dividerHeight, int... excludedViewTypes) {
        divider = new ColorDrawable(color);
        this .dividerWidth = dividerWidth;
        this.dividerHeight = dividerHeight;
        int size = excludedViewTypes.length;
        for (int i = 0; i < size; i++){
            this.excludedViewTypes.add(excludedViewTypes[i]);
        }
    }

    /**
     * 获取每行的格子数
     */
    private int getSpanCount(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        // Grid and staggered managers report their own span count; any other manager, or none,
        // counts as one column.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount =((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else {
            spanCount = 1;
        }
        return spanCount;
    }

    /**
     * 判断是否第一行
     */
    private boolean isFirstRow(int pos, int spanCount) {
        // Assumes every item takes one span and rows fill in adapter order.
        return pos < spanCount;
    }

    /**
     * 判断是否最后一行
     */
    private boolean isLastRow(int pos, int spanCount, int itemCount) {
        if (spanCount == 1) {
            return (pos + 1) == itemCount;
        } else {
            // Example with 7 items and 3 spans: rem 1 gives 3 rows; position 6 has lineNum 1, so
            // its row is (7 - 1) / 3 + 1 = 3 and it is the last row, while position 5 has lineNum
            // 0 and sits in row 2.
            int rem = itemCount % spanCount;
            int rows = (itemCount - rem) / spanCount + (rem > 0 ? 1 : 0);
            int lineNum = (pos + 1) % spanCount;
            if (lineNum == 0) {
                return rows == (pos + 1) / spanCount;
            } else {
                return rows == ((pos + 1) - lineNum) / spanCount + 1;
            }
        }
    }

    /**
     * 判断是否第一列
     */
    private boolean isFirstColumn(int pos, int spanCount) {
        if (spanCount == 1) {
            return true;
        } else {
            return pos % spanCount == 0;
        }
    }

    /**
     * 判断是否最后一列
     */
    private boolean isLastColumn(int pos, int spanCount) {
        if (spanCount == 1) {
            return true;
        } else {
            // Example with 3 spans: positions 2, 5 and 8 are last in their rows.
            return (pos + 1) % spanCount == 0;
        }
    }

    /**
     * Paints a dividerHeight strip from each child's bottom edge, as wide as the child; views with
     * no adapter position are skipped.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        c.save();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);

            if (position < 0) {
                continue;
            }

            int left = child.getLeft();
            int top = child.getBottom();
            int right = child.getRight();
            int bottom = top + dividerHeight;

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        c.restore();
    }

    /**
     * Paints a dividerWidth strip from each child's right edge over the child's full height.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        c.save();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);

            if (position < 0) {
                continue;
            }

            int left = child.getRight();
            int top = child.getTop();
            int right = left + dividerWidth;
            int bottom = child.getBottom();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        c.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // No adapter position: outRect is left as it was passed in.
        if (position < 0) {
            return;
        }

        // Exclusion is checked first, so excluded items get no offset even on inner edges.
        int viewType = parent.getAdapter().getItemViewType(position);
        if (excludedViewTypes.contains(viewType)) {
            outRect.set(0, 0, 0, 0);      // 排除的类型不添加分割线间隔
            return;
        }

        int spanCount = getSpanCount(parent);
        int childCount = parent.getAdapter().getItemCount();

        boolean isFirstTow = isFirstRow(position, spanCount);
        boolean islastRow = isLastRow(position, spanCount, childCount);
        boolean isFirstColumn = isFirstColumn(position, spanCount);
        boolean isLastColumn = isLastColumn(position, spanCount);

        // With one column only top and bottom offsets are set; a lone item counts as first row and
        // gets just a bottom offset.
        if (spanCount == 1) {
            if (isFirstTow) {
                outRect.set(0, 0, 0, dividerHeight / 2);
            } else if (islastRow) {
                outRect.set(0, dividerHeight / 2, 0, 0);
            } else {
                outRect.set(0, dividerHeight / 2, 0, dividerHeight / 2);
            }
        } else {
            // Example with the default divider, 2 wide and 6 high: a middle cell gets 1 on the
            // left and right and 3 on the top and bottom, so neighbors end up 2 apart across and 6
            // apart down, while edge and corner cells drop their outer sides.
            if (isFirstTow && isFirstColumn) {
                outRect.set(0, 0, dividerWidth / 2, dividerHeight / 2);
            } else if (isFirstTow && isLastColumn) {
                outRect.set(dividerWidth / 2, 0, 0, dividerHeight / 2);
            } else if (isFirstTow) {
                outRect.set(dividerWidth / 2, 0, dividerWidth / 2, dividerHeight / 2);
            } else if (islastRow && isFirstColumn) {
                outRect.set(0, dividerHeight / 2, dividerWidth / 2, 0);
            } else if (islastRow && isLastColumn) {
                outRect.set(dividerWidth / 2, dividerHeight / 2, 0, 0);
            } else if (islastRow) {
                outRect.set(dividerWidth / 2, dividerHeight / 2, dividerWidth / 2, 0);
            } else if (isFirstColumn) {
                outRect.set(0, dividerHeight / 2, dividerWidth / 2, dividerHeight / 2);
            } else if (isLastColumn) {
                outRect.set(dividerWidth / 2, dividerHeight / 2, 0, dividerHeight / 2);
            } else {
                outRect.set(dividerWidth / 2, dividerHeight / 2, dividerWidth / 2, dividerHeight / 2);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawHorizontal(c, parent);
        drawVertical(c, parent);
    }
}
