/*
 * Shows a single confirmation dialog through a lazily created singleton, taking its four texts and
 * two button actions from a Listener. show reuses the stored dialog for the same activity and
 * builds a new one otherwise. Either button calls the listener first and then closes the dialog.
 * Every dismissal clears the stored dialog, so the next show rebuilds it. The shared focusListener
 * recolors whichever button gains or loses focus.
 */
package com.cyveto.pantv.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cyveto.pantv.R;
import com.valvavia.base.util.LogUtil;

public class ConfirmDialog {
    private static final String TAG = "g";

    private Activity activity;
    private Dialog dialog;
    private View contentView;
    TextView titleView;
    TextView hintView;
    Button cancelButton;
    Button confirmButton;

    private Listener listener;

    /**
     * Focused text turns white and unfocused text turns green, so the user can see which button a
     * key press will hit.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(hasFocus){
                ((Button)view).setTextColor(activity.getResources().getColor(R.color.bhu_real_white));
            }else{
                ((Button)view).setTextColor(activity.getResources().getColor(R.color.green1));
            }
        }
    };

    /**
     * The holder class loads on the first getInstance call, so class initialization creates the
     * instance once and only when first needed.
     */
    private static class SingletonHolder {
        private static final ConfirmDialog INSTANCE = new ConfirmDialog();
    }

    public static ConfirmDialog getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only the button handlers call this. It dismisses only a showing dialog and drops the
     * reference so the next show builds a fresh one.
     */
    private void closeDialog(){
        if(dialog != null && dialog.isShowing()){
            LogUtil.debug(TAG, "closeConfirmDialog");
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 显示异地登录提示对话框
     * @param activityNow 当前activity
     */
    public void show(Activity activityNow, Listener listener){
        // A dialog built over another activity, which may be gone, is not reused.
        if (activity != activityNow) {
            dialog = null;
        }
        activity = activityNow;
        this.listener = listener;
        // Views and texts are built only when no dialog exists for this activity. A show while one
        // is open keeps the first texts, but clicks go to the newest listener.
        if (dialog == null) {
            dialog = new Dialog(activity, R.style.dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题(这行代码一定要放在setContentView()方法之前,否则会出错)
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_login_error, null);
            titleView = contentView.findViewById(R.id.tv_title);
            hintView = contentView.findViewById(R.id.tv_hint);
            cancelButton = contentView.findViewById(R.id.btn_cancel);
            confirmButton = contentView.findViewById(R.id.btn_confirm);

            titleView.setText(this.listener.getTitle());
            hintView.setText(this.listener.getHintText());
            cancelButton.setText(this.listener.getCancelText());
            confirmButton.setText(this.listener.getConfirmText());

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action runs before the dialog closes, so it still sees the dialog on
                    // screen.
                    ConfirmDialog.this.listener.onCancel();
                    closeDialog();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialog.this.listener.onConfirm();
                    closeDialog();
                }
            });

            cancelButton.setOnFocusChangeListener(focusListener);
            confirmButton.setOnFocusChangeListener(focusListener);
            // Confirm starts focused. Cancel gets its unfocused green by hand because its focus
            // listener fires only on a change.
            confirmButton.requestFocus();
            cancelButton.clearFocus();
            cancelButton.setTextColor(activity.getResources().getColor(R.color.green1));

            dialog.setContentView(contentView);
            //调整dialog背景大小
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The width comes from a dimension resource and the dialog is centered; these lines
            // edit the window's attribute object in place before show.
            params.width = (int)activity.getResources().getDimension(R.dimen.w_1000);
            params.gravity = Gravity.CENTER;
            // These calls override the earlier cancel settings, so both back and a touch outside
            // close the dialog.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            // Back, an outside touch and closeDialog all end here. The first two close the dialog
            // without calling onCancel or onConfirm.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //dialog内部调用关闭
                    if(ConfirmDialog.this.dialog != null){
                        LogUtil.debug(TAG, "closeConfirmDialog");
                        ConfirmDialog.this.dialog = null;
                    }
                }
            });
        }
        // Also re-shows a reused dialog; calling show while it is open keeps it on screen.
        dialog.show();
    }


    /**
     * The getters supply the title, hint and button labels. onCancel and onConfirm run on the
     * matching click, before the dialog closes.
     */
    public interface Listener{
        String getTitle();
        String getHintText();
        String getCancelText();
        String getConfirmText();
        void onCancel();
        void onConfirm();
    }

}
