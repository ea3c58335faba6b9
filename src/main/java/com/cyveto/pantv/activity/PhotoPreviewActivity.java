/*
 * Full-screen photo viewer that steps through the file list held in SessionCache. The selected
 * item arrives in the intent extras, and initPosition finds its index in that list. On the first
 * resume the resource UIds of all items go in one comma-joined detail URL request while the
 * loading layout is visible. The success message hides the loading layout, and loadPhotoUrls then
 * builds photoUrls and posts MSG_SHOW_PHOTO. Left and right keys move position and reset the
 * rotation. The center key rotates by -90 degrees through the rotate button's click. showPhoto
 * keeps position in range and loads the image through Glide with RotateTransformation.
 */
package com.cyveto.pantv.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyveto.pantv.PanTVApplication;
import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.api.ImageDetailUrlRequest;
import com.cyveto.pantv.support.FileUtils;
import com.cyveto.pantv.support.UserAgentGlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;
import com.valvavia.base.util.ToastUtil;
import com.valvavia.base.view.PhotoView.PhotoView;

import java.util.ArrayList;

/**
 * The loading layout's visibility also acts as a gate: showPhoto and the center key do nothing
 * until the detail URL request has been answered.
 */
public class PhotoPreviewActivity extends BaseActivity {
    // common
    private static final String TAG = PhotoPreviewActivity.class.getSimpleName();
    public static final int PHOTO_FLAG = 0x1111;
    public static final String BUNDLE_KEY = "bundle_file_item";

    private PhotoView photoView = null;
    private FileItem fileItem;
    private ArrayList<FileItem> fileItems;

    /**
     * Filled by loadPhotoUrls in the order of fileItems, and indexed by position.
     */
    private ArrayList<String> photoUrls = new ArrayList<String>();
    private int position;

    // message
    private static final int MSG_SHOW_PHOTO = 0x1122FF;
    // Other
    private ImageView rotateView;
    /**
     * Degrees passed to RotateTransformation; the value stays in {0, -90, -180, -270} because
     * onClick subtracts 90 and Java's % keeps the sign of the left operand.
     */
    private int rotateAngle = 0;
    boolean firstResume = true;

    @Override
    protected void initListeners() {
        // 设置点击事件的监听
        rotateView.setOnClickListener(this);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // 设置布局文件
        setContentView(R.layout.activity_photo_preview);
        // 初始化控件
        initViews();
        // 初始化数据
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // initPosition needs fileItem, so it is read first; with no extras, fileItems stays
            // null, which keeps onResume from sending any request.
            fileItem = (FileItem) extras.getSerializable(BUNDLE_KEY);
            initPosition();
            setPosition(position);
        }
    }

    // 事件
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-down and repeat events both count, since only ACTION_UP is excluded. Example: at
        // index 0, pressing left sets position to -1, and showPhoto(-1) puts it back to 0 and
        // shows a first-photo toast.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() != KeyEvent.ACTION_UP) {
            LogUtil.info(TAG, "<func:dispatchKeyEvent> 0度");
            rotateAngle = 0;
            rotateView.clearFocus();
            setPosition(position - 1);
            showPhoto(position);
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() != KeyEvent.ACTION_UP) {
            LogUtil.info(TAG, "<func:dispatchKeyEvent> 0度");
            rotateAngle = 0;
            rotateView.clearFocus();
            setPosition(position + 1);
            showPhoto(position);
            return true;

        }
        // The center key is consumed even while loading, but it only rotates once the loading
        // layout is GONE; it moves focus to the rotate button and fires its click.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() != KeyEvent.ACTION_UP) {
            if (loadingLayout.getVisibility() == View.GONE) {
                LogUtil.info(TAG, "<func:dispatchKeyEvent> KEYCODE_DPAD_CENTER");

                photoView.clearFocus();
                rotateView.requestFocus();
                rotateView.callOnClick();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.info(TAG, "<handleMessage> msg.what:0x" + Integer.toHexString(msg.what));
        // After the base check, one result code hides loading and builds the URL list, and another
        // hides loading and shows msg.obj or a fallback text; other codes go to
        // FileUtils.logErrorCode, with a toast when that returns true.
        if (super.handleMessage(msg))
            return true;

        switch (msg.what) {
            case 536870941:
                loadingLayout.setVisibility(View.GONE);
                ToastUtil.show(PhotoPreviewActivity.this, "按确定键旋转图片", 0);
                // 加载大图片
                loadPhotoUrls();
                break;
            case 536870942:
                loadingLayout.setVisibility(View.GONE);
                if (msg.obj != null) {
                    ToastUtil.show(PhotoPreviewActivity.this, msg.obj.toString(), 0);
                } else {
                    ToastUtil.show(PhotoPreviewActivity.this, "加载图片失败！", 0);
                }
                break;
            case MSG_SHOW_PHOTO:
                showPhoto(position);
                break;
            default:
                if (FileUtils.logErrorCode(TAG, msg.what)) {
                    loadingLayout.setVisibility(View.GONE);
                    ToastUtil.show(PhotoPreviewActivity.this, getString(R.string.http_communication_error), 0);
                } else {
                    LogUtil.info(TAG, "未知错误");
                }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_rotate:
                rotateAngle -= 90;
                // Example: 0 becomes -90, then -180 and -270, and then -360 % 360 gives 0 again.
                rotateAngle = rotateAngle % 360;
                // 处理变换
                if (photoUrls != null && photoUrls.size() > 0) {
                    // The redraw goes through the handler so showPhoto applies its loading and
                    // bounds checks; before any URLs are loaded, only the angle changes.
                    handler.sendEmptyMessage(MSG_SHOW_PHOTO);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume has already registered handler with the application before the request
        // runs, and firstResume limits the request to the first resume.
        if (firstResume) {
            // 查询图片真实的URl
            if (fileItems != null && fileItems.size() > 0) {
                loadingLayout.setVisibility(View.VISIBLE);
                new ImageDetailUrlRequest(joinResourceIds()).execute(handler);
            }
            firstResume = false;
        }
    }

    /**
     * 转化图片资源ID串
     *
     * @return
     */
    private String joinResourceIds() {
        String ids = "";

        // 拼装图片资源ID串
        if (fileItems != null && fileItems.size() > 0) {
            // Example: UIds a and b give "a,b," and the trailing comma is cut to give "a,b".
            for (int i = 0; i < fileItems.size(); i++) {
                ids += fileItems.get(i).getResourceUId() + ",";
            }
            if (ids.length() > 0) {
                ids = ids.substring(0, ids.length() - 1);
            }
        }
        return ids;
    }

    private void loadPhotoUrls() {
        photoUrls.clear();
        // 获取所有图片的真实url
        if (fileItems != null && fileItems.size() > 0) {
            for (int i = 0; i < fileItems.size(); i++) {
                // A lookup that throws is logged and adds no entry; a null or empty entry makes
                // showPhoto report the photo as missing.
                try {
                    photoUrls.add(SessionCache.getInstance().imageDetailUrl.getData().get(fileItems.get(i).getResourceUId()));
                } catch (Exception e) {
                    LogUtil.info(TAG, "<func:initListViews> exception:" + e.getMessage());
                }
            }
        }
        PanTVApplication.getInstance().sendEmptyMessage(MSG_SHOW_PHOTO);
    }

    /**
     * IDs are compared case-insensitively and the loop does not break, so with duplicates the last
     * match wins; with no match, position keeps its current value.
     */
    private void initPosition() {
        // 获取全局集合
        fileItems = SessionCache.getInstance().fileItems;
        if (fileItem == null) {
            LogUtil.info(TAG, "<func:initPosition> mFileItem is null");
            return;
        }
        if (fileItems != null && fileItems.size() > 0) {
            for (int i = 0; i < fileItems.size(); i++) {
                if (fileItems.get(i).getResourceId().equalsIgnoreCase(fileItem.getResourceId())) {
                    this.position = i;
                    LogUtil.info(TAG, "<func:initPosition> m_i_Position is:" + this.position);
                }
            }
        } else {
            LogUtil.info(TAG, "<func:initPosition> mListFileItem is null or size is 0:");
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.loadingLayout);
        rotateView = findViewById(R.id.iv_rotate);
        photoView = findViewById(R.id.vpf_photo);
        photoView.requestFocus();
    }

    private void setPosition(int position) {
        if (this.position != position) {
            this.position = position;
        }
    }

    private void showPhoto(int positionIn) {
        LogUtil.info(TAG, "<showPhoto> positionIn:" + positionIn);
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // An out-of-range index pulls position back to the nearest end and shows a toast without
        // loading anything; e.g. with 5 URLs, index 5 sets position to 4.
        if (positionIn < 0) {
            position = 0;
            ToastUtil.show(this, "已经是第一张了！", 0);
            return;
        }
        if (positionIn >= photoUrls.size()) {
            position = photoUrls.size() - 1;
            ToastUtil.show(this, "已经是最后一张了！", 0);
            return;
        }
        String photoUrl = photoUrls.get(positionIn);
        if (StringUtils.isNullOrEmpty(photoUrl)) {
            // 不存在
            ToastUtil.show(this, "照片不存在！", 0);
        } else {
            photoView.setPhotoUrl(photoUrls.get(positionIn));

            LogUtil.info(TAG, "<instantiateItem> m_i_rotate_angel:" + rotateAngle);
            // Glide loads the URL wrapped in UserAgentGlideUrl on the application context and
            // applies the current rotateAngle.
            com.bumptech.glide.Glide.with(PanTVApplication.getInstance()).load(new UserAgentGlideUrl(photoView.getPhotoUrl())).transform(new RotateTransformation(this, rotateAngle)).into(photoView);
        }
    }

    /**
     * 旋转自定义
     */
    public class RotateTransformation extends BitmapTransformation {
        private float angle = 0f;

        public RotateTransformation(Context context, float angle) {
            this.angle = angle;
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // Rotates the whole source bitmap with filtering on; for -90 or -270 the result's
            // width and height are swapped compared with the source.
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        }

        @Override
        public void updateDiskCacheKey(java.security.MessageDigest messageDigest) {
            // The angle is part of the key, e.g. "rotate-90.0", so each angle gets its own cache
            // entry.
            messageDigest.update(("rotate" + angle).getBytes(CHARSET));
        }

        /**
         * Equality and hash depend only on angle, which matches the disk cache key.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof RotateTransformation && ((RotateTransformation) o).angle == angle;
        }

        @Override
        public int hashCode() {
            return ("rotate" + angle).hashCode();
        }
    }
}
