/*
 * Shows a captured screenshot in a dialog sized to 70 percent of the screen width and height, with
 * cancel and share buttons. The bitmap, the button label and the share listener are read when the
 * view is created, so their setters must be called before the dialog is shown. Sharing passes the
 * bitmap and a null Uri to the share listener and then dismisses. Both an explicit dismiss and a
 * user cancel notify the dismiss listener.
 */
package com.dl7.player.widgets;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dl7.player.R;

/**
 * 分享弹框
 */

public class ShareDialog extends DialogFragment {
    private DismissListener dismissListener;
    private ShareListener shareListener;
    private Bitmap screenshot;//截图图片
    private boolean shareLabel = false;//为true时分享按钮显示“分享”

    public void setScreenshot(Bitmap screenshot) {
        this.screenshot = screenshot;
    }

    public void setShareLabel(boolean shareLabel) {
        this.shareLabel = shareLabel;
    }

    @Override
    public void dismiss() {
        // Dismissals made in code, including both buttons, reach the listener here; a user cancel
        // goes through onCancel instead.
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 去掉dialog的标题，需要在setContentView()之前
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 去掉系统默认的黑色背景
        Window window = getDialog().getWindow();
        // Dims the screen behind the dialog, and the transparent background drawable removes the
        // window's default frame so only the layout is drawn.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(R.style.AnimateDialog);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = inflater.inflate(R.layout.dialog_share, container);
        // 设置截图大小
        ImageView photo = v.findViewById(R.id.iv_screenshot_photo);
        ViewGroup.LayoutParams p = photo.getLayoutParams();
        // Uses integer division, e.g. a 1080 x 1920 screen gives a 756 x 1344 image area.
        p.width = getResources().getDisplayMetrics().widthPixels * 7 / 10;
        p.height = getResources().getDisplayMetrics().heightPixels * 7 / 10;
        photo.setLayoutParams(p);
        // Without a screenshot, the image view keeps whatever the layout sets.
        if (screenshot != null) {
            photo.setImageBitmap(screenshot);
        }

        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView shareButton = v.findViewById(R.id.btn_share);
        // When false, the button keeps the text from the layout.
        if (shareLabel) {
            shareButton.setText("分享");
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareListener != null) {
                    // The Uri argument is always null from this dialog, and the share callback
                    // runs before the dialog is dismissed.
                    shareListener.onShare(screenshot, null);
                }
                dismiss();
            }
        });
        return v;
    }

    public void setClickListener(ShareListener listener) {
        shareListener = listener;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface ShareListener {
        void onShare(Bitmap screenshot, Uri uri);
    }

    public interface DismissListener {
        void onDismiss();
    }
}
