/*
 * Wraps a list of items of type T for an adapter view: count, item and id all read that one list,
 * and subclasses only add how a row is drawn.
 */
package com.dl7.player.media;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over items of type T; subclasses supply getView.
 */
public abstract class MediaBaseAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;

    public MediaBaseAdapter(Context context) {
        // Starts from a new empty ArrayList, so getCount() returns 0 until items are added.
        this(context, new ArrayList<T>());
    }

    public MediaBaseAdapter(Context context, List<T> items) {
        this.context = context;
        // The list is stored as given, not copied, so later changes by the caller show up in the
        // adapter.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }
}
