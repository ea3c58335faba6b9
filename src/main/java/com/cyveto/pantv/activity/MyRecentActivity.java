/*
 * Shows one of three paged lists on a TV screen: recently viewed items, collected items, or a
 * folder's documents. Which one is chosen by an intent extra. initContent reads the extras and
 * builds the views, the first onResume sends the first-page request, and every reply comes back as
 * a message to handleMessage. Scrolling to the last row requests the next page, using the last
 * row's sort value as the cursor. The document list also has a sort popup whose field and
 * direction are stored in CookiePrefs and read back for each folder request. The menu key opens a
 * confirm dialog that adds the focused row to the collection or removes it.
 */
package com.cyveto.pantv.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyveto.pantv.PanTVApplication;
import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.adapter.MyDocsAdapter;
import com.cyveto.pantv.api.CollectAddRequest;
import com.cyveto.pantv.api.CollectCancelRequest;
import com.cyveto.pantv.api.CollectListRequest;
import com.cyveto.pantv.api.DirResourcesRequest;
import com.cyveto.pantv.api.RecentViewListRequest;
import com.cyveto.pantv.api.video.VideoPlaylistParser;
import com.cyveto.pantv.support.ConfirmDialog;
import com.cyveto.pantv.support.FileUtils;
import com.cyveto.pantv.support.NoPrivilegeDialog;
import com.valvavia.base.entity.FSDirInfo;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.ToastUtil;
import com.valvavia.base.view.TvRecyclerView;

import java.util.ArrayList;

/**
 * 描述：最近浏览、我的收藏、我的文档列表
 */

public class MyRecentActivity extends BaseActivity {

    /**
     * Static, so it is shared across instances. handleMessage sets it from a message's FileItem
     * and later passes it to IjkFullscreenActivity once the playlist reply arrives.
     */
    protected static FileItem selectedFile;
    private TvRecyclerView recyclerView;
    /**
     * Static so that the static dismissSortPopup can reach it. It is null whenever no popup is
     * open.
     */
    private static PopupWindow sortPopup;
    public static long lastPopupTime;
    private static long lastDismissTime; // 最后一次隐藏popup的时间
    /**
     * CookiePrefs key for the sort direction, stored as an int. ORDER_TYPE_KEY holds the sort
     * field as a string.
     */
    private static final String SORT_TYPE_KEY = "COOKIE_FS_SORT_TYPE";
    private static final String TAG = MyRecentActivity.class.getSimpleName();
    private static final String ORDER_TYPE_KEY = "COOKIE_FS_ORDER_TYPE";
    /**
     * Video status value that leads handleMessage to fetch the playlist. Any other status is
     * reported with a toast instead.
     */
    public static int previewStatus = 4;
    /**
     * Indexed by the video status in handleMessage, but only for statuses 0 to 3.
     */
    public static final String[] transcodeStatusTexts = new String[]{
            "转码排队中...",
            "文件转码中...",
            "转码已暂停",
            "转码失败，无法预览",
            ""
    };
    // 文档类型，由Intent传入
    public static final String FILE_TYPE_EXTRA = "BUNDLE_FILE_TYPE";
    // 要显示的路径id，由Intent传入
    public static final String DIR_ID_EXTRA = "BUNDLE_DIR_ID";
    /**
     * The integer passed in FILE_TYPE_EXTRA is compared against these three values. Any other
     * value makes performRefresh send no request and leaves the title unset.
     */
    public static final int TYPE_RECENT = 1;     //最近浏览
    public static final int TYPE_COLLECT = 18;   //收藏
    public static final int TYPE_DOC = 19;      //文档

    /**
     * Stays at the recent list when the intent carries no extras.
     */
    private int fileType = TYPE_RECENT;

    private TextView titleView;
    /**
     * Read from the extras only for the collect and doc lists, so it stays null for the recent
     * list. updateCrumbs relies on that null to skip the title change.
     */
    private String dirId;
    protected RelativeLayout emptyLayout;
    private TextView emptyHint;
    protected MyDocsAdapter adapter;
    /**
     * The most recent page received. loadMore reads its hasNext flag and last row as the cursor,
     * and updateCrumbs reads its crumbs.
     */
    protected FSDirInfo dirInfo;
    private LinearLayout sortHead;
    // 排序头文字
    private TextView sortDesc;
    private ImageView sortArrow;
    /**
     * 判断PopupWindow是否显示
     */
    public static boolean popupVisible = false;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * On confirm, builds a CollectAddRequest from the focused row. Resource type 2 is sent as a
     * file id and type 1 as a directory id, with the other field empty. Any other type leaves both
     * fields unset.
     */
    private ConfirmDialog.Listener collectDialog = new ConfirmDialog.Listener() {
        @Override
        public void onConfirm() {
            CollectAddRequest collectAddRequest = new CollectAddRequest();
            if (adapter.getFocusedItem().getResourceType() == 2) {
                collectAddRequest.dirIds = "";
                collectAddRequest.fileIds = adapter.getFocusedItem().getResourceId();
            } else if (adapter.getFocusedItem().getResourceType() == 1) {
                collectAddRequest.dirIds = adapter.getFocusedItem().getResourceId();
                collectAddRequest.fileIds = "";
            }
            // The reply reaches handleMessage, where a success flips the focused row's collect
            // flag.
            collectAddRequest.execute(handler);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public String getHintText() {
            return "确认收藏该文件吗？";
        }

        @Override
        public String getConfirmText() {
            return "确定";
        }

        @Override
        public String getCancelText() {
            return "取消";
        }

        @Override
        public String getTitle() {
            return "收藏";
        }
    };
    /**
     * Mirrors collectDialog but sends a CollectCancelRequest with the same choice of file id or
     * directory id.
     */
    private ConfirmDialog.Listener cancelCollectDialog = new ConfirmDialog.Listener() {
        @Override
        public void onConfirm() {
            CollectCancelRequest collectCancelRequest = new CollectCancelRequest();
            if (adapter.getFocusedItem().getResourceType() == 2) {
                collectCancelRequest.dirIds = "";
                collectCancelRequest.fileIds = adapter.getFocusedItem().getResourceId();
            } else if (adapter.getFocusedItem().getResourceType() == 1) {
                collectCancelRequest.dirIds = adapter.getFocusedItem().getResourceId();
                collectCancelRequest.fileIds = "";
            }
            collectCancelRequest.execute(handler);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public String getHintText() {
            return "确认取消收藏该文件吗？";
        }

        @Override
        public String getConfirmText() {
            return "确定";
        }

        @Override
        public String getCancelText() {
            return "取消";
        }

        @Override
        public String getTitle() {
            return "取消收藏";
        }
    };

    /**
     * Sends clicks on the sort header to onClick, which opens the sort popup.
     */
    @Override
    protected void initListeners() {
        sortHead.setOnClickListener(this);
    }

    // 是否允许滚动到底部时加载更多
    boolean scrollLoadEnabled = true;

    /**
     * When extras exist they must contain FILE_TYPE_EXTRA, because the cast result is unboxed into
     * an int and a missing value would throw.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_recent);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            fileType = (Integer) bundle.getSerializable(FILE_TYPE_EXTRA);
            if (fileType == TYPE_DOC || fileType == TYPE_COLLECT) {
                // The doc list uses this id for every folder request. The collect list stores it,
                // but its requests never send it.
                dirId = (String) bundle.getSerializable(DIR_ID_EXTRA);
            }
        }
        // Runs after fileType is known, because the title, the empty hint and the sort header
        // visibility all depend on it.
        initViews();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Acts on every action except ACTION_UP. A long press that repeats the key therefore calls
        // onBackPressed again for each repeat.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_UP) { // 返回
            onBackPressed();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
            // Swallows D-pad down while the loading layout is visible, so focus cannot move down
            // and reach the end of the list during a load.
            if (loadingLayout.getVisibility() == View.VISIBLE) { // 正在加载不刷新
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() != KeyEvent.ACTION_UP
                && loadingLayout.getVisibility() != View.VISIBLE) {
            // The menu key opens the collect dialogs only for the doc and collect lists with rows. For
            // the recent list or an empty list the key goes to the base class.
            if ((fileType == TYPE_DOC || fileType == TYPE_COLLECT) && adapter.getItemCount() > 0) {
                // A system directory consumes the menu key without opening any dialog, so it can
                // be neither collected nor uncollected.
                if (adapter.getFocusedItem().getResourceType() == 1 && adapter.getFocusedItem().getDirType() == MyDocsAdapter.DIR_TYPE_SYSTEM)
                    return true;
                // The row's current collect flag decides which dialog opens. A successful reply
                // then flips that flag through adapter.toggleCollect.
                if (adapter.getFocusedItem().isCollect()) { // 取消收藏
                    ConfirmDialog.getInstance().show(this, cancelCollectDialog);
                } else { // 收藏
                    ConfirmDialog.getInstance().show(this, collectDialog);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The base class sees each message first, and only codes it does not handle reach the switch.
     * After the switch the method always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.info(TAG, "<handleMessage> msg.what:0x" + Integer.toHexString(msg.what));
        if (super.handleMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            // The three list requests share this success path. The existing comment marks these
            // codes as a successful list fetch.
            case 536870916: // 列表获取成功
            case 536871232:
            case 536871238:
                loadingLayout.setVisibility(View.GONE);
                dirInfo = (FSDirInfo) msg.obj;
                if (dirInfo == null) {
                    break;
                }
                // A first page clears the adapter, so a refresh or a re-sort replaces the rows,
                // while later pages are appended.
                if (dirInfo.getData().isFirst()) { // 如果是第一页
                    adapter.clearData();
                }
                if (dirInfo.getData().getFileList().size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    // The focused position is read before the append and scrolled back to
                    // afterwards, so adding rows at the tail does not move the view away from the
                    // focus.
                    int focusedPosition = adapter.getFocusedPosition();
                    adapter.addData(dirInfo.getData().getFileList()); // 添加到尾部
                    recyclerView.scrollToPosition(focusedPosition);
                } else if (adapter.getItemCount() == 0) {
                    // An empty later page leaves the rows already shown without the hint.
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                // Refreshes the title from the new page's crumbs. This does nothing for the recent
                // list.
                updateCrumbs();
                break;

            // Each failure code hides the loading layout and passes its own message to showError.
            case 536870917:
                loadingLayout.setVisibility(View.GONE);
                showError(msg, "获取文件列表失败，请重试一次！");
                break;

            case 536870947:
            case 536871003:
                loadingLayout.setVisibility(View.GONE);
                showError(msg, "播放失败，请重试一次！");
                break;

            case 536871002:
                LogUtil.info(TAG, "MSG_GET_VIDEO_LIST_OK");
                loadingLayout.setVisibility(View.GONE);
                // Needs SessionCache to already hold fsVideo, videoPlayLists and userInfo, as well
                // as selectedFile set from the earlier status message.
                IjkFullscreenActivity.start(this, SessionCache.getInstance().fsVideo.getData().getName(),
                        SessionCache.getInstance().videoPlayLists, SessionCache.getInstance().userInfo.getData().getUserId(), selectedFile);
                break;

            case 536871233:
                loadingLayout.setVisibility(View.GONE);
                showError(msg, "获取收藏列表失败，请重试一次！");
                break;
            case 536871239:
                loadingLayout.setVisibility(View.GONE);
                showError(msg, "获取最近浏览列表失败，请重试一次！");
                break;

            case 536871234: // 收藏/取消收藏成功
            case 536871236:
                // Adding and removing both just flip the focused row's flag, which assumes focus
                // has not moved since the dialog was confirmed.
                adapter.toggleCollect();
                break;

            case 535:
                loadingLayout.setVisibility(View.GONE);
                showError(msg, "暂不支持超大视频预览");
                break;

            case 534:
                loadingLayout.setVisibility(View.GONE);
                // Loading is hidden first so that the dialog is not shown over the loading layout.
                NoPrivilegeDialog.getInstance().showPrivilegeDialog(this, NoPrivilegeDialog.PRIVILEGE_PREVIEW);
                break;

            // Routes on the video status. If it equals previewStatus, the playlist is fetched and
            // the loading layout stays up until that reply arrives. Statuses 0 to 3 show the text
            // at that index, so status 2 shows the third string. Any other value, negative or
            // above 4, shows a generic toast.
            case 536870946:
                if (msg.obj != null) {
                    // A message without an object keeps the previously selected file.
                    selectedFile = (FileItem) msg.obj;
                }
                int status = SessionCache.getInstance().fsVideo.getData().getStatus();
                if (status == previewStatus) { // 转码任务正常,拼接地址
                    VideoPlaylistParser playlistParser = new VideoPlaylistParser(SessionCache.getInstance().fsVideo.getData().getM3u8Url());
                    playlistParser.fetch(handler);
                } else if (status >= 0 && status < 4) {
                    loadingLayout.setVisibility(View.GONE);
                    ToastUtil.show(this, transcodeStatusTexts[status], 0);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    ToastUtil.show(this, "预览异常", 0);
                }
                break;

            default:
                // FileUtils.logErrorCode decides whether the unknown code counts as a
                // communication error. Only then is loading hidden and the toast shown.
                if (FileUtils.logErrorCode(TAG, msg.what)) {
                    loadingLayout.setVisibility(View.GONE);
                    ToastUtil.show(this, getString(R.string.http_communication_error), 0);
                } else {
                    LogUtil.info(TAG, "未知错误");
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // BaseActivity.isCouldClick throttles repeated clicks. A click it rejects is dropped
        // entirely.
        if (!BaseActivity.isCouldClick())
            return;
        switch (v.getId()) {
            case R.id.ll_sort_head:
                showSortPopup(sortHead);
                break;
        }
    }

    /**
     * Ensures the list loads only on the first resume. Returning from the player or a dialog keeps
     * the current rows and focus without re-requesting.
     */
    private boolean firstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            performRefresh();
            firstResume = false;
        }
    }

    /**
     * 描述:执行刷新
     */

    private void performRefresh() {
        // Every request here passes an empty cursor, which asks for a first page, so the reply
        // clears the adapter.
        LogUtil.info(TAG, "<performRefresh> enter");
        if (fileType==TYPE_RECENT) { // 最近浏览
            new RecentViewListRequest("").execute(handler);
        } else if (fileType == TYPE_COLLECT) { // 我的收藏
            new CollectListRequest("").execute(handler);
        } else if (fileType == TYPE_DOC) { // 我的文档
            DirResourcesRequest dirRequest = new DirResourcesRequest(dirId, "");
            // Only folder requests carry the stored sort field and direction. The recent and
            // collect lists use the server's order.
            dirRequest.setOrder(getSortOrder(), getSortType());
            dirRequest.execute(handler);
        }
        // Shown after the request is dispatched and hidden by handleMessage when the reply or an
        // error arrives. While it is visible, loadMore does nothing.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * On focus, hides all three tags, sets the time tag's arrow from the stored direction, and
     * shows that tag only if time is the current field. On blur it hides only its own tag. A tag
     * is therefore visible only while its row is focused and is the active field.
     */
    void applyTimeSortStyle(TextView sortText, ImageView timeSortTag, ImageView nameSortTag, ImageView sizeSortTag, View view, boolean hasFocus) {
        if (hasFocus) {
            view.setBackgroundResource(R.drawable.shape_fs_sort_focus_bg_top);
            sortText.setTextColor(getResources().getColor(R.color.white));
            timeSortTag.setVisibility(View.INVISIBLE);
            nameSortTag.setVisibility(View.INVISIBLE);
            sizeSortTag.setVisibility(View.INVISIBLE);
            setSortArrowIcon(timeSortTag);
            if (getSortOrder().equalsIgnoreCase(DirResourcesRequest.SORT_CREATE_TIME)){
                timeSortTag.setVisibility(View.VISIBLE);
            }
        } else {
            view.setBackgroundResource(R.color.transparent);
            sortText.setTextColor(getResources().getColor(R.color.sort_color_not_focus));
            timeSortTag.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same logic as applyTimeSortStyle for the name row, using the middle-row background.
     */
    private void applyNameSortStyle(TextView sortText, ImageView timeSortTag, ImageView nameSortTag, ImageView sizeSortTag, View view, boolean hasFocus) {
        if (hasFocus) {
            view.setBackgroundResource(R.drawable.shape_fs_sort_focus_bg);
            sortText.setTextColor(getResources().getColor(R.color.white));
            timeSortTag.setVisibility(View.INVISIBLE);
            nameSortTag.setVisibility(View.INVISIBLE);
            sizeSortTag.setVisibility(View.INVISIBLE);
            setSortArrowIcon(nameSortTag);
            if (getSortOrder().equalsIgnoreCase(DirResourcesRequest.SORT_NAME)){
                nameSortTag.setVisibility(View.VISIBLE);
            }
        } else {
            view.setBackgroundResource(R.color.transparent);
            sortText.setTextColor(getResources().getColor(R.color.sort_color_not_focus));
            nameSortTag.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same logic as applyTimeSortStyle for the size row, using the bottom-row background.
     */
    private void applySizeSortStyle(TextView sortText, ImageView timeSortTag, ImageView nameSortTag, ImageView sizeSortTag, View view, boolean hasFocus) {
        if (hasFocus) {
            view.setBackgroundResource(R.drawable.shape_fs_sort_focus_bg_bottom);
            sortText.setTextColor(getResources().getColor(R.color.white));
            timeSortTag.setVisibility(View.INVISIBLE);
            nameSortTag.setVisibility(View.INVISIBLE);
            sizeSortTag.setVisibility(View.INVISIBLE);
            setSortArrowIcon(sizeSortTag);
            if (getSortOrder().equalsIgnoreCase(DirResourcesRequest.SORT_SIZE)) { // 优先显示已排序的
                sizeSortTag.setVisibility(View.VISIBLE);
            }
        } else {
            view.setBackgroundResource(R.color.transparent);
            sortText.setTextColor(getResources().getColor(R.color.sort_color_not_focus));
            sizeSortTag.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 描述:时间排序
     */
    private void onTimeSortClick(View v) {
        // The new field and direction must be saved before performSort, because performSort reads
        // them back from CookiePrefs.
        changeSortOrder(DirResourcesRequest.SORT_CREATE_TIME);

        performSort();
        dismissSortPopup();
    }

    /**
     * 描述:名称排序
     */
    private void onNameSortClick(View v) {
        changeSortOrder(DirResourcesRequest.SORT_NAME);

        performSort();
        dismissSortPopup();
    }

    /**
     * 描述:大小排序
     */
    private void onSizeSortClick(View v) {
        changeSortOrder(DirResourcesRequest.SORT_SIZE);

        performSort();
        dismissSortPopup();
    }

    /**
     * 描述:执行排序
     */
    private void performSort() {
        LogUtil.info(TAG, "<performSort> enter");
        // An empty cursor asks for a first page, so handleMessage clears the adapter and shows the
        // list in the new order.
        DirResourcesRequest dirRequest = new DirResourcesRequest(dirId, "");
        dirRequest.setOrder(getSortOrder(), getSortType());
        dirRequest.execute(handler);
    }

    /**
     * Inflates and wires a new popup on every call. The arrow turns up while the popup is open,
     * and the dismiss listener turns it back down.
     */
    private void showSortPopup(View parent) {
        if(sortArrow!=null){
            sortArrow.setImageResource(R.mipmap.icon_sort_arrow_up);
        }
        View view = LayoutInflater.from(this).inflate(R.layout.popup_file_sort, null);

        LinearLayout timeSortLayout = view.findViewById(R.id.ll_sort_time);
        ImageView timeSortTag = view.findViewById(R.id.iv_sort_time_tag);
        TextView timeSortText = view.findViewById(R.id.tv_sort_time);

        LinearLayout nameSortLayout = view.findViewById(R.id.ll_sort_name);
        ImageView nameSortTag = view.findViewById(R.id.iv_sort_name_tag);
        TextView nameSortText = view.findViewById(R.id.tv_sort_name);

        LinearLayout sizeSortLayout = view.findViewById(R.id.ll_sort_size);
        ImageView sizeSortTag = view.findViewById(R.id.iv_sort_size_tag);
        TextView sizeSortText = view.findViewById(R.id.tv_sort_size);

        timeSortLayout.setOnClickListener(v -> onTimeSortClick(v));

        nameSortLayout.setOnClickListener(v -> onNameSortClick(v));

        sizeSortLayout.setOnClickListener(v -> onSizeSortClick(v));

        // Sets an explicit D-pad chain down the rows, from time to name to size.
        timeSortLayout.setNextFocusDownId(R.id.ll_sort_name);
        nameSortLayout.setNextFocusDownId(R.id.ll_sort_size);

        // Each row restyles itself and the shared tags when it gains or loses focus.
        timeSortLayout.setOnFocusChangeListener((v, hasFocus) -> onTimeSortFocusChange(timeSortText, timeSortTag, nameSortTag, sizeSortTag, v, hasFocus));

        nameSortLayout.setOnFocusChangeListener((v, hasFocus) -> applyNameSortStyle(nameSortText, timeSortTag, nameSortTag, sizeSortTag, v, hasFocus));

        sizeSortLayout.setOnFocusChangeListener((v, hasFocus) -> applySizeSortStyle(sizeSortText, timeSortTag, nameSortTag, sizeSortTag, v, hasFocus));

        // Requests focus for the row of the stored sort field, so that row is highlighted when the
        // popup opens. A stored field matching none of the three rows gets no initial focus.
        if (getSortOrder().equalsIgnoreCase(DirResourcesRequest.SORT_CREATE_TIME)) { // 优先显示已排序的
            timeSortLayout.requestFocus();
        } else if (getSortOrder().equalsIgnoreCase(DirResourcesRequest.SORT_NAME)) {
            nameSortLayout.requestFocus();
        } else if (getSortOrder().equalsIgnoreCase(DirResourcesRequest.SORT_SIZE)) {
            sizeSortLayout.requestFocus();
        }

        // Screen coordinates of the sort header, used to place the popup below it.
        int[] location = new int[2];
        parent.getLocationOnScreen(location);

        sortPopup = new PopupWindow(this);
        sortPopup.setContentView(view);
        // Fixed pixel size. The layout of popup_file_sort has to fit within 400 by 264 pixels.
        sortPopup.setWidth(400);
        sortPopup.setHeight(264);
        // Focusable so that D-pad keys go to the popup rows. The transparent background together
        // with outside touch lets a tap outside the popup dismiss it.
        sortPopup.setFocusable(true);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int yPos = location[1];
        LogUtil.info(TAG, "<performMorePopupClick> height :" + parent.getHeight());
        LogUtil.info(TAG, "<performMorePopupClick> yPos before:" + yPos);
        LogUtil.info(TAG, "<performMorePopupClick> xPos before" + location[0]);

        sortPopup.setAnimationStyle(R.style.top_right_animation);
        // Places the popup 10 px below the header's bottom edge, aligned with its left edge. For
        // example, a header at y 120 with height 60 gives a popupY of 190.
        int popupY = location[1] + parent.getHeight() + 10;
        // Runs on every dismissal, including the one started by dismissSortPopup. It records the
        // dismiss time, clears popupVisible and restores the down arrow.
        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                lastDismissTime = System.currentTimeMillis();
                popupVisible = false;
                if (sortArrow != null) {
                    sortArrow.setImageResource(R.mipmap.icon_sort_arrow_down);
                }
            }
        });
        LogUtil.info(TAG, "<performMorePopupClick> xPos1:" + (parent.getWidth()));
        LogUtil.info(TAG, "<performMorePopupClick> popupY:" + (popupY));
        sortPopup.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, location[0], popupY);
        popupVisible = true;
    }

    // 改变排序顺序
    private void changeSortOrder(String sortBy) {
        // Picking the current field flips its direction: ASC becomes DESC and anything else
        // becomes ASC. Picking a new field always starts at DESC, because all three branches save
        // DESC. For example, name DESC followed by a click on name gives name ASC, and a click on
        // size then gives size DESC.
        if (getSortOrder().equalsIgnoreCase(sortBy)) {
            if (getSortType() == DirResourcesRequest.ORDER_ASC)
                saveSortType(DirResourcesRequest.ORDER_DESC);
            else
                saveSortType(DirResourcesRequest.ORDER_ASC);
        } else {//切换了排序字段
            if (sortBy.equalsIgnoreCase(DirResourcesRequest.SORT_NAME)) {//名称
                saveSortType(DirResourcesRequest.ORDER_DESC);
            } else if (sortBy.equalsIgnoreCase(DirResourcesRequest.SORT_SIZE)) {
                saveSortType(DirResourcesRequest.ORDER_DESC);
            } else {
                saveSortType(DirResourcesRequest.ORDER_DESC);
            }
            saveSortOrder(sortBy);
        }
        // Updates the header label from the stored field, so it must run after the field is saved.
        sortDesc.setText(getSortDesc());
    }

    // 保存排序字段 order
    private void saveSortOrder(String sortBy) {
        // Each read or write builds a new CookiePrefs on the application context. The stored
        // values therefore outlive this activity and are shared by every instance.
        CookiePrefs cookiePrefs = new CookiePrefs(PanTVApplication.getInstance());
        cookiePrefs.putString(ORDER_TYPE_KEY, sortBy);
    }

    // 保存排序类型(0-升序 1-降序)
    private void saveSortType(int sortType) {
        CookiePrefs cookiePrefs = new CookiePrefs(PanTVApplication.getInstance());
        cookiePrefs.putInt(SORT_TYPE_KEY, sortType);
    }

    // 设置排序图标
    private void setSortArrowIcon(ImageView imgView) {
        // Any stored direction other than ORDER_ASC shows the down icon.
        if (getSortType() == DirResourcesRequest.ORDER_ASC) { // 升序
            imgView.setImageResource(R.mipmap.icon_sort_type_up);
        } else { // 降序
            imgView.setImageResource(R.mipmap.icon_sort_type_down);
        }
    }

    /**
     * 描述:更新导航条
     */
    void updateCrumbs() {

        // Must only be called once dirInfo is non-null. The recent list returns here because its
        // dirId is null.
        if (dirId == null)
            return;

        ArrayList<FSDirInfo.Data.crumbs> crumbs = dirInfo.getData().getCrumbsList();
        String dirDesc = "";
        if (crumbs != null && crumbs.size() > 0) {
            // 显示面包屑
            int crumbsCount = crumbs.size();
            // Joins the crumbs from the last entry to the first with " > ". For example, crumbs
            // [C, B, A] produce "A > B > C". A null or empty crumb list leaves the current title
            // unchanged.
            for (int i = crumbsCount - 1; i >= 0; i--) {
                if (i > 0)
                    dirDesc += crumbs.get(i).getName() + " > ";
                else
                    dirDesc += crumbs.get(i).getName();
            }
            titleView.setTextColor(getResources().getColor(R.color.gray1));
            titleView.setText(dirDesc);
        }
    }

    /**
     * 描述:加载更多
     */
    private void loadMore() {
        // The loading check prevents a second page request while one is still in flight.
        if (loadingLayout.getVisibility() == View.GONE) { // 加载动画不显示
            // Nothing is loaded while no page has arrived yet, e.g. after a failed first load.
            if (dirInfo != null && dirInfo.getData().isHasNext()) {
                loadingLayout.setVisibility(View.VISIBLE);
                if (fileType == TYPE_RECENT) {
                    // The cursor is the sort value of the last row in the most recent page, not in
                    // the adapter. A page marked hasNext must therefore contain at least one row.
                    new RecentViewListRequest(dirInfo.getData().getFileList().get(dirInfo.getData().getFileList().size()-1).getSort()).execute(handler);
                } else if (fileType == TYPE_COLLECT) { // 收藏
                    new CollectListRequest(dirInfo.getData().getFileList().get(dirInfo.getData().getFileList().size()-1).getSort()).execute(handler);
                } else if (fileType == TYPE_DOC) {
                    DirResourcesRequest listInfoRequest = new DirResourcesRequest(dirId,dirInfo.getData().getFileList().get(dirInfo.getData().getFileList().size()-1).getSort());
                    listInfoRequest.setOrder(getSortOrder(), getSortType());
                    listInfoRequest.execute(handler);
                }
            }
        }
    }

    /**
     * 描述:初始化滚动监听
     */
    private void initScrollListener() {
        // When scrolling stops, a request fires if the last visible position equals the last
        // index. An empty list gives -1 == 0 - 1, so loadMore still runs and relies on its dirInfo
        // check.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!scrollLoadEnabled) {
                    return;
                }
                int lastVisibleItem = -1;

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // 判断是否滚动到底部
                    if (layoutManager instanceof LinearLayoutManager) {
                        //获取最后一个可见的ItemPosition
                        lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    if (lastVisibleItem == recyclerView.getLayoutManager().getItemCount() - 1) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Static so it can be called without an instance. Dropping the reference makes the next
     * showSortPopup build a fresh popup, and the dismiss triggers the popup's onDismiss listener.
     */
    public static void dismissSortPopup() {
        if (sortPopup != null) {
            sortPopup.dismiss();
            sortPopup = null;
        }
        popupVisible = false;
    }

    // 获取排序顺序
    private String getSortOrder() {
        CookiePrefs cookiePrefs = new CookiePrefs(PanTVApplication.getInstance());
        // A missing or empty stored field falls back to sorting by creation time.
        if (TextUtils.isEmpty(cookiePrefs.getString(ORDER_TYPE_KEY))) {
            return DirResourcesRequest.SORT_CREATE_TIME;
        } else {
            return cookiePrefs.getString(ORDER_TYPE_KEY);
        }
    }

    // 获取排序顺序描述
    private String getSortDesc() {
        // Maps the stored field to its label. Any field other than size or name gets the time
        // label.
        if (getSortOrder().equalsIgnoreCase(DirResourcesRequest.SORT_SIZE)) {
            return getResources().getString(R.string.sort_desc_size);
        } else if (getSortOrder().equalsIgnoreCase(DirResourcesRequest.SORT_NAME)) {
            return getResources().getString(R.string.sort_desc_name);
        } else {
            return getResources().getString(R.string.sort_desc_time);
        }
    }

    // 获取排序顺序升序/降序
    private int getSortType() {
        CookiePrefs cookiePrefs = new CookiePrefs(PanTVApplication.getInstance());
        // A negative stored value is treated as DESC.
        if (cookiePrefs.getInt(SORT_TYPE_KEY) < 0) {
            return DirResourcesRequest.ORDER_DESC;
        } else {
            return cookiePrefs.getInt(SORT_TYPE_KEY);
        }
    }

    /**
     * Finds the views and sets up the adapter and list. The sort header starts hidden, and only
     * the doc list makes it visible.
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.loadingLayout);
        recyclerView = findViewById(R.id.recycler_view_my_docs);
        emptyLayout = findViewById(R.id.rl_empty);
        emptyHint = findViewById(R.id.tv_empty_hint);
        titleView = findViewById(R.id.tv_title);
        sortHead = findViewById(R.id.ll_sort_head);
        sortHead.setVisibility(View.GONE);
        sortDesc = findViewById(R.id.tv_sort_desc);
        sortDesc.setText(getSortDesc());
        sortArrow = findViewById(R.id.iv_sort_arrow_down);

        adapter = new MyDocsAdapter(this);
        // Stable ids keep each row's ViewHolder identity when pages are appended or a row's
        // collect flag changes.
        adapter.setHasStableIds(true); //设置ViewHolder的ID不变

        if (fileType == TYPE_RECENT) {
            titleView.setText(getResources().getString(R.string.home_act_recent));
            emptyHint.setText("暂无浏览记录");
        } else if (fileType == TYPE_COLLECT) {
            titleView.setText(getResources().getString(R.string.home_act_my_collect));
            emptyHint.setText("暂无收藏记录");
        } else if (fileType == TYPE_DOC) {
            titleView.setText(getResources().getString(R.string.home_act_my_doc));
            emptyHint.setText(getResources().getString(R.string.file_empty_hint));
            sortHead.setVisibility(View.VISIBLE);
        }

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, appended pages and collect toggles redraw without animation.
        recyclerView.setItemAnimator(null);
        initScrollListener();
        // The adapter calls this when a row is opened. The loading layout stays up until a later
        // message hides it.
        adapter.setActionListener(new MyDocsAdapter.OnDocActionListener() {
            @Override
            public void onOpenRequested() {
                // 跳转后显示加载条
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });

        // The sort header switches between its focused and normal backgrounds as focus moves.
        sortHead.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.shape_file_sort_focus_bg);
            } else {
                v.setBackgroundResource(R.drawable.shape_file_sort);
            }
        });

        // The list takes the initial focus, so D-pad input starts on the rows rather than on the
        // sort header.
        recyclerView.requestFocus();
    }

    /**
     * Public entry for the time row's focus change. It only delegates to applyTimeSortStyle.
     */
    public void onTimeSortFocusChange(TextView sortText, ImageView timeSortTag, ImageView nameSortTag, ImageView sizeSortTag, View view, boolean hasFocus) {
        applyTimeSortStyle(sortText, timeSortTag, nameSortTag, sizeSortTag, view, hasFocus);
    }
}
