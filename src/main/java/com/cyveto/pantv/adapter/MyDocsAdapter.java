/*
 * Binds a growable list of FileItem entries to file rows in a RecyclerView, each showing a type
 * icon or photo thumbnail, the name wrapped to the card width, the update time, the size and a
 * collected mark. Callers fill the list through addData and empty it with clearData. Each row's
 * focus listener records its position in focusedPosition, which toggleCollect and getFocusedItem
 * act on, so both follow the last row to gain focus. A click opens a directory, previews a photo
 * after storing the list's photos in SessionCache, or starts a video request, notifying
 * OnDocActionListener only for videos.
 */
package com.cyveto.pantv.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cyveto.pantv.PanTVApplication;
import com.cyveto.pantv.R;
import com.cyveto.pantv.activity.BaseActivity;
import com.cyveto.pantv.activity.MyRecentActivity;
import com.cyveto.pantv.activity.PhotoPreviewActivity;
import com.cyveto.pantv.api.video.VideoP1080Request;
import com.cyveto.pantv.support.FileUtils;
import com.cyveto.pantv.support.UserAgentGlideUrl;
import com.cyveto.pantv.SessionCache;
import com.bumptech.glide.Glide;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;
import com.valvavia.base.util.ToastUtil;

import java.util.ArrayList;

public class MyDocsAdapter extends BaseAdapter {

    public static final int DIR_TYPE_SYSTEM = 1;
    public static final int SORT_MODE_NAME = 2;
    public static final int DIR_TYPE_FOLDER = 0;
    private static final int VIEW_TYPE_FILE = 8738;

    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 1 << 1;
    public static final int TYPE_DOC = 3;
    public static final int TYPE_MUSIC = 1 << 2;

    private static final String TAG = "MyDocsAdapter";

    private OnDocActionListener actionListener;
    /**
     * Stays null until the first addData; getItemCount and clearData are the only readers that
     * check for null.
     */
    private ArrayList<FileItem> files;
    /**
     * Callers of toggleCollect and getFocusedItem need this within the list's range.
     */
    private int focusedPosition = 0;
    /**
     * Size before the latest addData, which is the first inserted position.
     */
    private int lastCount;

    public MyDocsAdapter(Context context) {
        super(context);
    }

    private void bindFileHolder(RecyclerView.ViewHolder viewHolder) {
        final FileHolder fileHolder = (FileHolder) viewHolder;
        // The holder's current adapter position is read rather than a passed index, and both
        // listeners below capture it, so they act on the item bound now.
        final int position = fileHolder.getAdapterPosition();
        LogUtil.debug(TAG, "bindViewAdapterTypeFile, hasFocus position:" + position);
        final FileItem item = files.get(position);
        fileHolder.nameText.setText(item.getName());
        // The wrap call is given the view only after its text holds the raw name.
        fileHolder.nameText.setText(StringUtils.wrapTextToWidth(fileHolder.nameText, cardWidth));
        fileHolder.dateText.setText(item.getUpdateTime());
        fileHolder.sizeText.setText(FileUtils.formatSizeWithUnit(item.getSize()));
        // A photo load started for this row's earlier item is cancelled, so it cannot overwrite
        // the icon set below.
        Glide.with(context).clear(fileHolder.typeIcon);
        // Resource type 1 is handled as a directory: no size, a folder icon chosen by dirType, and
        // a click that opens it. A dirType other than 0 or 1 sets no icon here.
        if (item.getResourceType() == 1) {
            fileHolder.sizeText.setVisibility(View.GONE);
            if (item.getDirType() == DIR_TYPE_SYSTEM)
                fileHolder.typeIcon.setImageResource(R.mipmap.system_folder);
            else if (item.getDirType() == DIR_TYPE_FOLDER)
                fileHolder.typeIcon.setImageResource(R.mipmap.file_type_folder);
        } else {
            fileHolder.sizeText.setVisibility(View.VISIBLE);
            if (item.getType() == TYPE_PHOTO) {
                // A photo without a source URL gets the static photo icon; otherwise the thumbnail
                // loads with that same icon as placeholder and error image.
                if (StringUtils.isNullOrEmpty(item.getSrc())) {
                    LogUtil.warn(TAG, "load picture,url is null, file:"+item.toString());
                    fileHolder.typeIcon.setImageResource(R.mipmap.file_type_photo);
                } else {
                    Glide.with(context)
                            .load(new UserAgentGlideUrl(item.getSrc()))
                            .centerCrop()
                            .placeholder(R.mipmap.file_type_photo)
                            .error(R.mipmap.file_type_photo)
                            .into(fileHolder.typeIcon);
                }
            } else {
                // Every other non-directory file gets its icon from the extension.
                FileUtils.setFileIcon(item.getExtName(), fileHolder.typeIcon);
            }
        }
        // Both branches set visibility, because a recycled row may still show the previous item's
        // mark.
        if (item.isCollect()) {
            fileHolder.collectedIcon.setVisibility(View.VISIBLE);
        } else {
            fileHolder.collectedIcon.setVisibility(View.GONE);
        }
        fileHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // This is the index that toggleCollect and getFocusedItem use later.
                    focusedPosition = position;
                    LogUtil.debug(TAG, "onFocusChange, hasFocus:true  position:" + position);
                    fileHolder.dateText.setTextColor(context.getResources().getColor(R.color.bhu_real_white));
                    fileHolder.sizeText.setTextColor(context.getResources().getColor(R.color.bhu_real_white));
                } else {
                    LogUtil.debug(TAG, "onFocusChange, hasFocus:false  position:" + position);
                    fileHolder.dateText.setTextColor(context.getResources().getColor(R.color.gray1));
                    fileHolder.sizeText.setTextColor(context.getResources().getColor(R.color.gray1));
                }
            }
        });
        fileHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click refused by this shared check does nothing.
                if (!BaseActivity.isCouldClick()) {
                    return;
                }
                if (item.getResourceType() == 1) {
                    // A directory opens as a new MyRecentActivity of document type, given the
                    // directory's id.
                    Intent toMyEnterDir = new Intent(context, MyRecentActivity.class);
                    toMyEnterDir.putExtra(MyRecentActivity.FILE_TYPE_EXTRA, MyRecentActivity.TYPE_DOC);
                    toMyEnterDir.putExtra(MyRecentActivity.DIR_ID_EXTRA, item.getResourceId());
                    context.startActivity(toMyEnterDir);
                } else if (item.getType() == TYPE_PHOTO || item.getType() == TYPE_VIDEO) {
                    if (item.getType() == TYPE_PHOTO) {
                        //将图片添加到浏览缓存中
                        cachePreviewList();
                        // The preview receives the clicked item and reads the photo list just
                        // cached; its result comes back under PHOTO_FLAG. The cast requires
                        // context to be a BaseActivity.
                        Intent previewIntent = new Intent(context, PhotoPreviewActivity.class);
                        previewIntent.putExtra(PhotoPreviewActivity.BUNDLE_KEY, item);
                        ((BaseActivity) context).startActivityForResult(previewIntent, PhotoPreviewActivity.PHOTO_FLAG);
                    } else {
                        // The listener hears of the open before the request is started on the
                        // application handler.
                        if (actionListener != null) {
                            actionListener.onOpenRequested();
                        }
                        VideoP1080Request request = new VideoP1080Request(item);
                        request.start(PanTVApplication.getInstance().getHandler());
                    }
                } else {
                    // Any other file type only shows a short toast.
                    ToastUtil.show(context, "当前文件暂不支持预览", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void cachePreviewList() {
        // Collects photos in list order so the preview can step through them; the cached list is
        // replaced, not merged, on each photo click.
        ArrayList<FileItem> photos = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getType() == MyDocsAdapter.TYPE_PHOTO) {
                photos.add(files.get(i));
            }
        }
        SessionCache.getInstance().fileItems = photos;
    }


    @Override
    public int getItemCount() {
        // A list never loaded counts as empty.
        return files == null ? 0 : files.size();
    }

    /**
     * Appends to the list. The new rows are notified as inserted from the old size on, e.g. 20
     * loaded plus 10 new notifies positions 20 to 29. fileItems must not be null.
     */
    public void addData(ArrayList<FileItem> fileItems) {
        if (files == null) files = new ArrayList<>();
        this.lastCount = files.size();
        files.addAll(fileItems);
        LogUtil.info(TAG, "<addData> hasFocus, lastCount:" + lastCount + " fili.size:" + fileItems.size());
        notifyItemRangeInserted(lastCount, fileItems.size());
    }

    public void clearData() {
        // The list is emptied but kept, so a later addData reuses it and notifies from position 0.
        if (files != null) {
            files.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Flips the focused item's collected flag between 1 and 0 and rebinds all rows so its mark
     * updates; the list must be loaded and non-empty.
     */
    public void toggleCollect() {
        if (files.get(focusedPosition).isCollect()) {
            files.get(focusedPosition).setCollect(0);
        } else {
            files.get(focusedPosition).setCollect(1);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only one view type exists, so every bind goes to bindFileHolder, which takes the
        // position from the holder instead of this argument.
        final int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_FILE:
                bindFileHolder(holder);
                break;
            default:
                throw new AssertionError("This should not be the case.");
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same file layout, whatever viewType is.
        final View view = inflater.inflate(R.layout.item_my_docs_file, parent, false);
        return new FileHolder(view);
    }

    public FileItem getFocusedItem() {
        // Needs a loaded list with focusedPosition in range.
        return files.get(focusedPosition);
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    public void setFocusedPosition(int focusedPosition) {
        // No range check; a value set here is used by toggleCollect and getFocusedItem until a row
        // next gains focus.
        this.focusedPosition = focusedPosition;
    }

    public void setActionListener(OnDocActionListener listener) {
        this.actionListener = listener;
    }

    public static int getSpanCount() {
        // Fixed at 2 for every instance.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Always VIEW_TYPE_FILE, so the default branch of onBindViewHolder is never reached.
        return VIEW_TYPE_FILE;
    }

    /**
     * Looks up a row's views once at creation so each bind reuses them.
     */
    public static class FileHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        public ImageView typeIcon;
        public ImageView collectedIcon;
        public TextView nameText;
        public TextView dateText;
        public TextView sizeText;
        public RelativeLayout secondLine;

        public FileHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.ll_main);
            typeIcon = itemView.findViewById(R.id.iv_file_type);
            collectedIcon = itemView.findViewById(R.id.iv_collected);
            nameText = itemView.findViewById(R.id.tv_file_name);
            dateText = itemView.findViewById(R.id.tv_file_date);
            sizeText = itemView.findViewById(R.id.tv_file_size);
            secondLine = itemView.findViewById(R.id.rl_second_line);
        }
    }

    /**
     * Called just before a video request starts; it is not called for photos, directories or other
     * files.
     */
    public interface OnDocActionListener {
        void onOpenRequested();
    }
}
