/*
 * Binds MainMenuItem rows of a TV menu, each showing a label and a value, and passes clicks to the
 * player through a Handler. Each bind styles the row by its position (top, middle or bottom
 * background, plus spacing), shrinks rows other than the last focused one, and attaches focus and
 * click listeners. Focus changes record focusedPosition, which getSelectedItem reads. A click
 * posts the row's item with what MSG_MAIN_MENU_ITEM. No rows bind until setItems supplies a list,
 * because getItemCount returns 0 while items is null.
 */
package com.dl7.player.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dl7.player.R;
import com.dl7.player.media.IjkPlayerViewTV;
import com.dl7.player.media.MainMenuItem;
import com.valvavia.base.util.LogUtil;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter
{
    private ArrayList<MainMenuItem> items;
    /**
     * Holds the last row that gained focus; it starts at 0 and goes back to 0 when a new list has
     * no such row.
     */
    private int focusedPosition = 0;
    private int pendingFocusPosition = 0;

    public MainMenuAdapter(Context context, Handler handler)
    {
        super(context);
        tag = "MainMenuAdapter";
        this.handler = handler;
    }

    private void bindFileItem(RecyclerView.ViewHolder holder)
    {
        final FileHolder fileHolder = (FileHolder)holder;
        // The listeners below capture this position and this item. They are replaced on every
        // rebind, and each refresh here goes through notifyDataSetChanged.
        final int position = fileHolder.getAdapterPosition();
        LogUtil.info(tag, "bindViewAdapterTypeFile, position:" + position);
        final MainMenuItem item = items.get(position);
        fileHolder.keyText.setText(item.getLabel());
        fileHolder.valueText.setText(item.getValue());

        // For this one value string the text is made INVISIBLE rather than GONE, so it still takes
        // its space and the row layout does not shift.
        if(item.getValue().equalsIgnoreCase("无特权")){
            fileHolder.valueText.setVisibility(View.INVISIBLE);
        }
        else {
            fileHolder.valueText.setVisibility(View.VISIBLE);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fileHolder.container.getLayoutParams());
        // The gap between rows is half of w_m20, truncated. For example, if w_m20 resolves to 25
        // px, every row after the first gets a top margin of 12 px.
        int top = (int)(0.5*context.getResources().getDimension(R.dimen.w_m20));
        // Position 0 is checked first, so a list of one item gets the top background and not the
        // bottom one.
        if(position == 0)
        {
            params.setMargins(0, 0, 0, 0);
            fileHolder.container.setBackground(context.getResources().getDrawable(R.drawable.selector_item_focus_tv_top));
        }
        else
        {
            params.setMargins(0, top, 0, 0);
            if(position == items.size() - 1)
                fileHolder.container.setBackground(context.getResources().getDrawable(R.drawable.selector_item_focus_tv_bottom));
            else
                fileHolder.container.setBackground(context.getResources().getDrawable(R.drawable.selector_item_focus_tv));
        }

        fileHolder.container.setLayoutParams(params);

        // A recycled view may still carry the focused scale from an earlier row, so every row
        // except the recorded focused one snaps back to the unfocused scale.
        if(focusedPosition != position )
        {
            animateScaleQuick(fileHolder.container, false);
        }

        fileHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus)
            {
                animateScale(fileHolder.container, hasFocus);
                if (hasFocus)
                {
                    LogUtil.debug(tag, "onFocusChange, hasFocus:true  position:" + position);
                    // This value is what getSelectedItem and getFocusedPosition report later.
                    focusedPosition = position;
                    fileHolder.valueText.setTextColor(context.getResources().getColor(R.color.bhu_real_white));

                    // The arrow is hidden only for this exact label and value pair. Every other
                    // row shows it while focused.
                    if(item.getLabel().equalsIgnoreCase("字幕") && item.getValue().equalsIgnoreCase("暂无"))
                        fileHolder.arrowIcon.setVisibility(View.GONE);
                    else
                        fileHolder.arrowIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    LogUtil.debug(tag, "onFocusChange, hasFocus:false  position:" + position);
                    fileHolder.valueText.setTextColor(context.getResources().getColor(R.color.tv_top_color1));
                    fileHolder.arrowIcon.setVisibility(View.GONE);
                }
            }
        });

        fileHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Message.obtain takes a message from the pool. The handler gets the bound
                // MainMenuItem as obj.
                Message message = Message.obtain();
                message.what = IjkPlayerViewTV.MSG_MAIN_MENU_ITEM;
                message.obj = item;
                handler.sendMessage(message);
            }
        });

    }


    public int getFocusedPosition()
    {
        return focusedPosition;
    }

    public MainMenuItem getSelectedItem()
    {
        // Returns null for a null or empty list; setItems keeps focusedPosition within a new list.
        if((null == items) || (items.size() <= 0))
            return null;

        return items.get(focusedPosition);
    }

    public int getItemCount()
    {
        if (items == null)
            return 0;

        return items.size();
    }


    public void setItems(ArrayList<MainMenuItem> value)
    {
        items = value;
        // For example, if focusedPosition is 5 and the new list has 3 items, it is reset to 0,
        // while a list of 6 keeps 5. Passing null leaves the value unchanged and empties the list.
        if (value != null && focusedPosition >= value.size())
            focusedPosition = 0;
        notifyDataSetChanged();
    }

    public void setFocusPosition(int focusPosition)
    {
        LogUtil.debug(tag, "<func:setFocusPosition>, focusPosition:" + focusPosition);

        pendingFocusPosition = focusPosition;

        notifyDataSetChanged();
    }


    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position)
    {
        bindFileItem(viewholder);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType)
    {
        // There is one view type, so every row inflates the same layout.
        return new FileHolder(this.inflater.inflate(R.layout.tv_item_main_menu, viewgroup, false));
    }


    /**
     * Looks up the row's four views once per inflated view, and binds reuse them after that.
     */
    public static class FileHolder extends RecyclerView.ViewHolder {
        public TextView keyText;
        public TextView valueText;
        public ImageView arrowIcon;
        public RelativeLayout container;

        public FileHolder(View itemView) {
            super(itemView);
            keyText = itemView.findViewById(R.id.tv_key);
            valueText = itemView.findViewById(R.id.tv_value);
            arrowIcon = itemView.findViewById(R.id.iv_arrow);
            container = itemView.findViewById(R.id.rl_main_menu);
        }

    }
}
