/*
 * Keeps one process-wide loading dialog. The Dialog lives in a static field, and a lazily created
 * singleton holds its views. Each show replaces any current dialog, dismiss hides it, and
 * updateText changes its text only while it is visible. Exceptions while creating or dismissing
 * are logged through LogUtil.warn instead of propagating.
 */
package com.valvavia.base.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvavia.base.R;

public class LoadingDialog {
	private static Dialog dialog;
	private View dialogView;
	private TextView tipView;
	private ImageView iconView;
	private static LoadingDialog instance;

	public static void dismiss() {
		getInstance().dismissDialog();
	}


	/**
	 * Hides the dialog but keeps the reference, so isShowing becomes false and tipView stays set
	 * for the next updateText check.
	 */
	private void dismissDialog() {
		try{
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.warn("Alert", e.toString());
		}
	}

	public static LoadingDialog getInstance(){
		if(instance == null){
			instance = new LoadingDialog();
		}
		return instance;
	}
	
	public static boolean isShowing(){
		return dialog != null && dialog.isShowing();
	}
	
	public static void showLoading(Context context) {
		dismiss();
        showDialog(context, context.getString(R.string.xlistview_header_hint_loading), true);
	}
	
	public static void showDialog(Context context, String msg, boolean cancelable) {
		getInstance().createDialog(context, msg, cancelable);
	}

	/**
	 * Any existing dialog is dismissed and its references cleared before a new one is inflated in
	 * the given context.
	 */
	private void createDialog(Context context, String msg, boolean cancelable) {
		try{
            if(dialog != null){
                if(dialog.isShowing()){
					dialog.dismiss();
				}
				dialog = null;
                dialogView = null;
                tipView = null;
            }

            dialogView = View.inflate(context, R.layout.dialog_loading, null);
            tipView = dialogView.findViewById(R.id.tipTextView);
			dialog = new Dialog(context, R.style.myDialogStyle);
			// The title feature must be requested before setContentView, or the window rejects the
			// request.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancelable);
            // Touches outside never close the dialog; the back key closes it only when cancelable
            // is true.
            dialog.setCanceledOnTouchOutside(false);
            tipView.setText(msg);
            dialog.setContentView(dialogView);
            dialog.show();
		} catch (Exception e) {
			LogUtil.warn("Alert", e.toString());
		}
	}
	
	/**
	 * The isShowing guard stops setTipText from running when no dialog has been created, since
	 * tipView would still be null.
	 */
	public static void updateText(String tip){
		if(isShowing()){
			getInstance().setTipText(tip);
		}
	}

	public void setTipText(String s) {
		tipView.setText(s);
	}

}
