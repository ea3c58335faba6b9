/*
 * Binds MediaItemInfo rows of a TV submenu, putting each item's URL text into one of two text
 * views chosen by the item's name. A tag icon appears for one URL value, and a check icon appears
 * on selected items. As in the main menu, the row's position decides its background and spacing. A
 * focus change scales the row, recolours both texts, brings the row to the front and switches
 * truncation to a marquee. focusedPosition records the last row that gained focus. Clicking a row
 * that is not selected posts it with what MSG_SUB_MENU_ITEM, and clicking a selected row does
 * nothing.
 */
package com.dl7.player.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dl7.player.R;
import com.dl7.player.media.IjkPlayerViewTV;
import com.dl7.player.media.MediaItemInfo;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.ToastUtil;

import java.util.ArrayList;

public class SubMenuAdapter extends BaseAdapter
{
    private ArrayList<MediaItemInfo> items;
    private int focusedPosition = 0;
    private int pendingFocusPosition = 0;

    public SubMenuAdapter(Context context, Handler handler)
    {
        super(context);
        tag = "SubMenuAdapter";
        this.handler = handler;
    }

    private void bindFileItem(RecyclerView.ViewHolder holder)
    {
        final FileHolder fileHolder = (FileHolder)holder;
        final int position = fileHolder.getAdapterPosition();
        LogUtil.debug(tag, "bindViewAdapterTypeFile, position:" + position);
        final MediaItemInfo item = items.get(position);
        // Both views get the same text. Only one of them is shown, chosen further down by the
        // item's name.
        fileHolder.keyText.setText(item.getUrl());
        fileHolder.subtitleText.setText(item.getUrl());

        // The tag is scaled to 80% of its minimum size and truncated, so a 50x30 drawable becomes
        // 40x24. setCompoundDrawables draws nothing without bounds, which is why they are set
        // first.
        if(item.getUrl().equalsIgnoreCase("蓝光"))
        {
            Drawable tagDrawable = context.getResources().getDrawable(R.mipmap.sub_menu_member_tag);
            tagDrawable.setBounds(0, 0, (int)(tagDrawable.getMinimumWidth()*0.8), (int)(tagDrawable.getMinimumHeight()*0.8)); //设置图片宽度和高度
            fileHolder.keyText.setCompoundDrawables(null, null, tagDrawable, null);
            fileHolder.subtitleText.setCompoundDrawables(null, null, tagDrawable, null);
        }
        else
        {
            // A recycled view may still hold the tag from another row, so it is cleared here.
            fileHolder.keyText.setCompoundDrawables(null, null, null, null);
            fileHolder.subtitleText.setCompoundDrawables(null, null, null, null);
        }

        // INVISIBLE keeps the icon's space, so text stays aligned whether or not a row is
        // selected.
        if(item.isSelected())
        {
            fileHolder.checkIcon.setVisibility(View.VISIBLE);
        }
        else
            fileHolder.checkIcon.setVisibility(View.INVISIBLE);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fileHolder.container.getLayoutParams());
        // This uses the same spacing and the same first, middle and last backgrounds as the main
        // menu, and a single item gets the top background.
        int top = (int)(0.5*context.getResources().getDimension(R.dimen.w_m20));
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


        LogUtil.debug(tag, "bindViewAdapterTypeFile, params.height:" + params.height);
        fileHolder.container.setLayoutParams(params);
        // Every bind except that of the row holding focus resets the scale to unfocused.
        if (!fileHolder.itemView.hasFocus())
            animateScaleQuick(fileHolder.container, false);

        fileHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus)
            {
                animateScale(fileHolder.container, hasFocus);

                if (hasFocus)
                {
                    focusedPosition = position;
                    fileHolder.keyText.setTextColor(context.getResources().getColor(R.color.bhu_real_white));
                    fileHolder.subtitleText.setTextColor(context.getResources().getColor(R.color.bhu_real_white));
                    // The focused row scales up toward 1.0, and moving it above its siblings in
                    // drawing order keeps it from being covered by the rows next to it.
                    fileHolder.container.bringToFront();
                    LogUtil.debug(tag, "onFocusChange, hasFocus:true  position:" + position);
                    // Long text scrolls while the row has focus and goes back to an end ellipsis
                    // when focus leaves.
                    fileHolder.keyText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    fileHolder.subtitleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                }
                else
                {
                    fileHolder.keyText.setTextColor(context.getResources().getColor(R.color.tv_top_color1));
                    fileHolder.subtitleText.setTextColor(context.getResources().getColor(R.color.tv_top_color1));
                    LogUtil.debug(tag, "onFocusChange, hasFocus:false  position:" + position);
                    fileHolder.keyText.setEllipsize(TextUtils.TruncateAt.END);
                    fileHolder.subtitleText.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });

        // Rows named with this string show the subtitle text view. All other rows show the key
        // text view.
        if(item.getName().equalsIgnoreCase("字幕"))
        {
            fileHolder.keyText.setVisibility(View.GONE);
            fileHolder.subtitleText.setVisibility(View.VISIBLE);
        }
        else
        {
            fileHolder.keyText.setVisibility(View.VISIBLE);
            fileHolder.subtitleText.setVisibility(View.GONE);
        }

        fileHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clicking the item that is already selected sends no message.
                if(item.isSelected())
                    return;

                Message message = Message.obtain();
                message.what = IjkPlayerViewTV.MSG_SUB_MENU_ITEM;
                message.obj = item;
                handler.sendMessage(message);
            }
        });
    }


    public int getFocusedPosition() {
        return focusedPosition;
    }

    public int getItemCount()
    {
        if (items == null)
            return 0;

        return items.size();
    }


    public void setItems(ArrayList<MediaItemInfo> value)
    {
        items = value;
        notifyDataSetChanged();
    }

    public void setFocusPosition(int focusPosition)
    {
        LogUtil.debug(tag, "<func:setFocusPosition>, focusPosition:" + focusPosition);
        // Besides logging, every call shows a short toast with the position.
        ToastUtil.show(context, "<func:setFocusPosition> position:" + focusPosition, Toast.LENGTH_SHORT);

        pendingFocusPosition = focusPosition;

        notifyDataSetChanged();
    }


    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position)
    {
        bindFileItem(viewholder);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType)
    {
        // There is one view type, so every row uses this layout.
        return new FileHolder(this.inflater.inflate(R.layout.tv_item_sub_menu, viewgroup, false));
    }


    /**
     * Caches the row's container, its two text views and the check icon, looked up once per
     * inflated view.
     */
    public static class FileHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView keyText;
        public TextView subtitleText;
        public ImageView checkIcon;

        public FileHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_sub_menu);
            keyText = itemView.findViewById(R.id.tv_key);
            subtitleText = itemView.findViewById(R.id.tv_key_subtitle);
            checkIcon = itemView.findViewById(R.id.iv_check);
        }

    }
}
