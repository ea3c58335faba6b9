/*
 * Holds one speed-play hint dialog for the process in a static field, reached through a lazily
 * created singleton. Showing first dismisses and drops any previous dialog. It then inflates a
 * fresh layout, starts the animated GIF and sets the hint text. Hiding dismisses the dialog and
 * pauses the GIF. Exceptions from showing and hiding are caught and logged rather than thrown.
 */
package com.dl7.player.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dl7.player.R;
import com.valvavia.base.ext.GifView;
import com.valvavia.base.util.LogUtil;

/**
 * 加速播放弹框
 */
public class SpeedPlayDialog {

    /**
     * Static, so isShowing and the static helpers all see the same dialog.
     */
    private static Dialog dialog;
    private static SpeedPlayDialog instance;
    private TextView statusText;
    private GifView gifView;
    private View dialogView;

    public static void hideDialog() {
        getInstance().dismissDialog();
    }

    private void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Pauses the animation even when the dialog was already hidden.
                if (gifView != null) {
                    gifView.setPaused(true);
                }
            }
        } catch (Exception e) {
            LogUtil.warn("Alert", e.toString());
        }
    }

    public static SpeedPlayDialog getInstance() {
        if (instance == null) {
            instance = new SpeedPlayDialog();
        }

        return instance;
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void showStatusHint(Context context) {
        // Hiding first also pauses the old GIF, which showDialogView alone does not do.
        hideDialog();
        showDialog(context, context.getString(R.string.oper_status_hint), true);
    }

    public static void showDialog(Context context, String text, boolean cancelable) {
        getInstance().showDialogView(context, text, cancelable);
    }

    private void showDialogView(Context context, String hint, boolean cancelable) {
        try {
            // The old dialog is dismissed and every view reference is replaced, so later text
            // updates reach the new layout.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
                dialogView = null;
                statusText = null;
            }
            dialogView = View.inflate(context, R.layout.dialog_speed_play, null);
            gifView = dialogView.findViewById(R.id.iv_status);
            gifView.setMovieResource(R.mipmap.iv_longpress_speed_play);
            gifView.setPaused(false);
            statusText = dialogView.findViewById(R.id.tv_status);
            statusText.setText(hint);

            dialog = new Dialog(context, R.style.myDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // cancelable controls only the back key; touches outside never close the dialog.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(dialogView);
            dialog.show();
        } catch (Exception e) {
            LogUtil.warn("Alert", e.toString());
        }
    }

    public static void updateStatusText(String text) {
        // Guards setStatusText, because statusText is null until a dialog has been shown.
        if (isShowing()) {
            getInstance().setStatusText(text);
        }
    }

    public void setStatusText(String text) {
        // Direct calls are valid only after showDialogView has set statusText.
        statusText.setText(text);
    }
}
