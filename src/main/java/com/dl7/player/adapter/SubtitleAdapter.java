/*
 * Shows SubtitleItem entries as check boxes, each checked from its item's own flag. setItems
 * stores clones of the given items, and the flags are changed on those clones. A change to a box
 * marks that item as the only checked entry through updateSelection, which rebinds every row. When
 * the box is checked, the item is also posted to the handler with what 10089.
 */
package com.dl7.player.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dl7.player.R;
import com.dl7.player.model.SubtitleItem;
import com.valvavia.base.util.LogUtil;

import java.util.ArrayList;

public class SubtitleAdapter extends BaseAdapter
{
    private ArrayList<SubtitleItem> items;

    public SubtitleAdapter(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    private void bindFileItem(RecyclerView.ViewHolder holder)
    {
        FileHolder fileHolder = (FileHolder)holder;
        int position = fileHolder.getAdapterPosition();
        LogUtil.info(tag, "bindViewAdapterTypeFile, position:" + position);

        final SubtitleItem item = items.get(position);
        fileHolder.checkBox.setText(item.getName());
        // Removing the listener first stops setChecked on a recycled view from running the
        // previous row's listener and sending a message.
        fileHolder.checkBox.setOnCheckedChangeListener(null);

        fileHolder.checkBox.setChecked(item.isChecked());

        fileHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // This runs on both check and uncheck, and either way this item becomes the
                // checked one.
                updateSelection(item.getId());

                if (isChecked) {
                    Message message = Message.obtain();
                    message.what = 10089;
                    message.obj = item;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Matches IDs ignoring case, so every item sharing the ID is checked and all others are
     * cleared. Then every row rebinds.
     */
    public void updateSelection(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equalsIgnoreCase(id)) {
                items.get(i).setChecked(true);
            } else {
                items.get(i).setChecked(false);
            }
        }

        notifyDataSetChanged();
    }

    public void setItems(ArrayList<SubtitleItem> value)
    {
        // A null list is ignored, and the current items stay in place.
        if (value == null) {
            return;
        }

        items = new ArrayList<SubtitleItem>();

        // Each item is cloned into a new list, and the flags set by updateSelection change these
        // clones.
        for(int i=0; i<value.size(); i++)
            items.add(value.get(i).clone());

        notifyDataSetChanged();
    }

    public int getItemCount() {
        if (items == null)
            return 0;

        return items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position)
    {
        bindFileItem(viewholder);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType)
    {
        return new FileHolder(this.inflater.inflate(R.layout.layout_subtitle_items, viewgroup, false));
    }


    public static class FileHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;

        public FileHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.listview_item_checkbox);
        }

    }
}
