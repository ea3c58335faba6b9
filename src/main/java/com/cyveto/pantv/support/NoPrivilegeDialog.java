/*
 * Shows one modal dialog at a time telling the user that a feature is reserved for members, with a
 * hint chosen from a privilege code. The dialog is kept in a field of a shared instance.
 * Dismissing it by any path clears that field, so the next show builds a new dialog with fresh
 * text.
 */
package com.cyveto.pantv.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cyveto.pantv.R;
import com.valvavia.base.util.LogUtil;

public class NoPrivilegeDialog {
	
	/**
	 * Codes accepted as whichPrivilege by showPrivilegeDialog; each one selects a hint text.
	 */
	public static final int PRIVILEGE_BLUE_RAY = 1;
	public static final int PRIVILEGE_SUBTITLE = 2;
	public static final int PRIVILEGE_SPEED = 3;
	
	public static final int PRIVILEGE_PREVIEW = 4;
	
	private final static String TAG = "l";
	
	private Dialog dialog;
	private TextView hintText;
	private View rootView;
	
	/**
	 * The instance is created when getInstance first touches this holder class, and JVM class
	 * initialization makes that happen once.
	 */
	private static class InstanceHolder{
		private static final NoPrivilegeDialog instance = new NoPrivilegeDialog();
	}
	
	public static NoPrivilegeDialog getInstance(){
		return InstanceHolder.instance;
	}
	
	Button confirmButton;
	/**
	 * The hint text is chosen only when the dialog is built. While one exists for the same
	 * activity, later calls reuse the old text. Unknown values keep the layout's default text.
	 */
	public void showPrivilegeDialog(Activity activity, int whichPrivilege) {
		// A dialog built over another activity, which may be gone, is not reused.
		if (dialog == null || dialog.getOwnerActivity() != activity) {
			dialog = new Dialog(activity, R.style.dialog);
			dialog.setOwnerActivity(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除标题栏
			rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_no_privilege, null);
			confirmButton = rootView.findViewById(R.id.btn_confirm);
			hintText = rootView.findViewById(R.id.tv_privilege_hint);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dismissDialog();
				}
			});
			
			switch (whichPrivilege) {
			case PRIVILEGE_BLUE_RAY:
				hintText.setText("蓝光播放为会员特权");
				break;
			case PRIVILEGE_SUBTITLE:
				hintText.setText("字幕加载为会员特权");
				break;
			case PRIVILEGE_SPEED:
				hintText.setText("倍速播放为会员特权");
				break;
			case PRIVILEGE_PREVIEW:
				hintText.setText("本月剩余视频预览次数为0");
				break;
			default:
				break;
			}

			dialog.setContentView(rootView);
			WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
			attributes.width = (int) activity.getResources().getDimension(R.dimen.w_1000);
			attributes.height = (int) activity.getResources().getDimension(R.dimen.w_800);
			attributes.gravity = Gravity.CENTER;
			// The back key and outside taps do not close the dialog, which leaves the confirm
			// button as the user's way out.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// Nulls the field on any dismissal, so a later show rebuilds the dialog and reads
			// whichPrivilege again.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (NoPrivilegeDialog.this.dialog!=null) {
						NoPrivilegeDialog.this.dialog=null;
					}
				}
			});
		}
		dialog.show();
	}
	
	/**
	 * The span covers indexes 5 to 8 of "TV版为 超级会员 专享". Index 4 is the space, so the four
	 * characters 超级会员 get the member colour, and the closing space at index 9 does not. Failures
	 * are only logged.
	 */
	private void applyVipSpan(Activity activity, TextView textView){
		try {
			StringBuilder sb = new StringBuilder().append("TV版为 ").append("超级会员").append(" 专享");
			SpannableString spanString = new SpannableString(sb.toString());
			ForegroundColorSpan span = new ForegroundColorSpan(activity.getResources().getColor(R.color.svip_color));
			spanString.setSpan(span, 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(spanString);
			textView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			LogUtil.warn(TAG, e.getMessage());
		}
	}
	
	/**
	 * 隐藏dialog
	 */
	public void dismissDialog() {
		// Nothing happens unless a dialog is showing.
		if (dialog != null && dialog.isShowing()) {
			LogUtil.debug(TAG, "closeDialog");
			dialog.dismiss();
			dialog = null;
		}
	}

}
