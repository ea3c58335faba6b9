/*
 * Base for RecyclerView adapters that keep a context and inflater, a card width computed once from
 * the display width, an edit-mode flag whose change rebinds every row, and per-position checked
 * flags. Item ids equal positions, so an id follows a row's place rather than its content.
 */
package com.cyveto.pantv.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import com.valvavia.base.util.ScreenUtils;

public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected float cardWidth = 0F;
    protected Context context;
    protected LayoutInflater inflater;
    protected boolean editMode;
    /**
     * Keyed by adapter position; a position never set reads as false.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();

    public BaseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.cardWidth = calcCardWidth(this.context);
    }

    protected float calcCardWidth(Context context) {
        // For example, a 1920-pixel display gives 1920 × 0.815625 = 1566 pixels.
        return ScreenUtils.getDisplayWidth(context) * 0.815625F;
    }

    public boolean getEditMode() {
        return editMode;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected boolean isChecked(int position) {
        return checkedStates.get(position);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    protected void setChecked(int position, boolean checked) {
        checkedStates.put(position, checked);
    }
}
