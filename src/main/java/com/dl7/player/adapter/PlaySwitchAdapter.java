/*
 * Shows FileItem entries as check boxes for choosing which file to play. On bind, a box is checked
 * only when its resource ID matches selectedItem, ignoring case. The items' own check flags do not
 * decide this. A change to a box calls updateSelection, and checking a box also posts the item to
 * the handler with what 10090. setSelectedItem and setItems each trigger a full rebind.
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
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.util.LogUtil;

import java.util.ArrayList;

public class PlaySwitchAdapter extends BaseAdapter {
    private ArrayList<FileItem> items;
    private FileItem selectedItem;

    public PlaySwitchAdapter(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    private void bindFileItem(RecyclerView.ViewHolder holder) {
        FileHolder fileHolder = (FileHolder) holder;
        int position = fileHolder.getAdapterPosition();
        LogUtil.info(tag, "bindViewAdapterTypeFile, position:" + position);

        final FileItem item = items.get(position);
        fileHolder.checkBox.setText(item.getName());
        // The old listener is removed before setChecked, so the check state set on a recycled view
        // does not fire the listener of the row it showed before and send a stray message.
        fileHolder.checkBox.setOnCheckedChangeListener(null);

        // If selectedItem is null, every box is bound unchecked.
        if ((selectedItem != null) && (selectedItem.getResourceId().equalsIgnoreCase(item.getResourceId()))) {
            fileHolder.checkBox.setChecked(true);
        } else {
            fileHolder.checkBox.setChecked(false);
        }

        fileHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // This runs when a box is checked and when it is unchecked, and either way it
                // marks this item as the checked one.
                updateSelection(item.getResourceId());

                if (isChecked) {
                    Message message = Message.obtain();
                    message.what = 10090;
                    message.obj = item;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Sets the check flag on every item whose ID matches ignoring case, so duplicate IDs all end
     * up checked. All other items are cleared, and then every row rebinds.
     */
    public void updateSelection(String resourceId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getResourceId().equalsIgnoreCase(resourceId)) {
                items.get(i).setCheck(true);
            } else {
                items.get(i).setCheck(false);
            }
        }

        notifyDataSetChanged();
    }

    public void setItems(ArrayList<FileItem> fileItems) {
        // A null list is ignored, and the previous items stay in place.
        if (fileItems == null) {
            return;
        }

        // A shallow copy: the list is new but the FileItem objects are shared, so setCheck also
        // changes the caller's items.
        items = (ArrayList) fileItems.clone();

        notifyDataSetChanged();
    }

    public int getItemCount() {
        if (items == null)
            return 0;

        return items.size();
    }

    /**
     * Rebinds every row so the box for the new item shows as checked.
     */
    public void setSelectedItem(FileItem item) {
        selectedItem = item;
        notifyDataSetChanged();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFileItem(holder);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileHolder(inflater.inflate(R.layout.layout_play_switch_items, parent, false));
    }


    public static class FileHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;

        public FileHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.listview_item_checkbox);
        }

    }
}
