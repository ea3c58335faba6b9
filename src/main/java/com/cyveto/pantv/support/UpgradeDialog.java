/*
 * Shows a single shared upgrade prompt that is either optional (confirm and cancel buttons) or
 * forced (one upgrade button, and Back exits the app). Confirming asks for storage permissions,
 * then startDownload either installs a package that is already complete or clears old files and
 * attaches a DownloadListener to UpdateManager. Progress reaches the views as Handler messages,
 * and reaching 100 percent restores the button area. Cancelling stores the version title so
 * getIgnoredVersion can report it later. The activity, version, mode and view references are kept
 * in fields across calls, and the views are built by show only while dialog is null.
 */
package com.cyveto.pantv.support;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telritra.update.DownloadListener;
import com.telritra.update.UpdateManager;
import com.cyveto.pantv.R;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.NetworkUtils;
import com.valvavia.base.util.ToastUtil;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class UpgradeDialog {
	
	private final static String TAG = "o";
	
	/**
	 * Preference key that saveIgnoredVersion writes the cancelled version title under and
	 * getIgnoredVersion reads back.
	 */
	public static final String IGNORE_VERSION_COOKIE_KEY = "COOKIE_IGNORE_VERSION_PAN";
	
	/**
	 * Supplies the title, hint and button texts, and its title is what gets stored when the user
	 * cancels; it is replaced on every show.
	 */
	private ConfirmDialog.Listener version;
	/**
	 * Chooses between the optional and forced layouts, and is read again by the Back key handler
	 * when the key is pressed.
	 */
	boolean forceUpgrade = false;
	
	private Activity activity;
	private View rootView;
	private Dialog dialog;
	
	TextView titleView;
	TextView hintView;
	Button cancelButton;
	Button confirmButton;
	Button forceUpgradeButton;
	ProgressBar progressBar;
	LinearLayout optionalLayout;
	LinearLayout progressLayout;
	TextView progressDesc;
	
	/**
	 * Last computed download percent; it is reset to 0 on start, on failure and on success.
	 */
	private int progress = 0;
	
	// what 1: progress update (arg1 = percent), what 2: restore the button area
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1 : {
					int percent = msg.arg1;
					progressBar.setProgress(percent);
					// Percent 0 shows only the waiting text, while for example 45 shows "45%" in
					// front of it.
					if (percent == 0) {
						progressDesc.setText("请稍候...");
					} else {
						progressDesc.setText(percent + "%  请稍候...");
					}
					// At 100 the button area is restored through message 2 after 100 ms, so the
					// full bar stays on screen for that delay.
					if (percent == 100) {
						Message message = obtainMessage();
						message.what = 2;
						sendMessageDelayed(message, 100);
					}
					break;
				}
				case 2 : {
					updateViews();
					break;
				}
			}
		}
	};
	
	/**
	 * The holder class is loaded on the first getInstance call, and class initialisation creates
	 * the instance exactly once.
	 */
	private static class SingletonHolder {
		private static final UpgradeDialog instance = new UpgradeDialog();
	}
	
	public static UpgradeDialog getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * Reads through the application context, so it works before any activity has been passed to
	 * show.
	 */
	public static String getIgnoredVersion() {
		return new CookiePrefs(BaseApplication.getInstance()).getString(IGNORE_VERSION_COOKIE_KEY);
	}
	
	/**
	 * Moves the dialog from the progress view back to the button area for the current mode, and in
	 * optional mode puts focus on confirm.
	 */
	private void updateViews() {
		if (forceUpgrade) {
			optionalLayout.setVisibility(View.GONE);
			forceUpgradeButton.setVisibility(View.VISIBLE);
		} else {
			optionalLayout.setVisibility(View.VISIBLE);
			forceUpgradeButton.setVisibility(View.GONE);
			confirmButton.requestFocus();
			cancelButton.clearFocus();
		}
		progressLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Dismisses only a dialog that is showing, and clears the reference so the next show builds
	 * new views.
	 */
	private void closeConfirmDialog() {
		if (dialog != null && dialog.isShowing()) {
			LogUtil.debug(TAG, "closeConfirmDialog");
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Without an activity nothing happens; exceptions from the install are logged and swallowed,
	 * leaving the dialog as it is.
	 */
	private void installApk() {
		LogUtil.info(TAG, "<func: installApk> enter.");
		
		if (null == activity) {
			return;
		}
		try {
			LogUtil.info(TAG, "<func: installApk> start install apk.");
			UpdateManager.getInstance().installApk(activity);
			return;
		} catch (Exception e) {
			LogUtil.warn(TAG, "<install> exception: " + e.toString());
		}
	}
	
	private void ignoreCurrentVersion() {
		saveIgnoredVersion();
	}
	
	private void startDownload() {
		
		LogUtil.info(TAG, "<func: startDownload> enter.");
		
		// A "disconnect" network type stops here with a toast, before progress or any view is
		// changed.
		String netType = NetworkUtils.getNetworkType(activity);
		if (netType.equalsIgnoreCase("disconnect")) {
			LogUtil.info(TAG, "NetWorkUtils.NETWORK_TYPE_DISCONNECT");
			ToastUtil.show(activity, "网络已断开，请检查网络！", Toast.LENGTH_LONG);
			return;
		}
		
		progress = 0;
		
		// A package that is already complete is installed straight away, without the progress
		// view; otherwise partial files are deleted so the download starts fresh.
		if (UpdateManager.getInstance().isDownloadDone(activity)) {
			installApk();
			LogUtil.info(TAG, "<func: startDownload> apk had download finish, and start install.");
			return;
		} else {
			LogUtil.info(TAG, "<func: startDownload> apk had not download finish, and delete apk.");
			UpdateManager.getInstance().deleteOldFiles(activity);
		}
		optionalLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		forceUpgradeButton.setVisibility(View.GONE);
		// onProgress and onSuccess reach the views through handler messages and onNoSpace posts
		// its toast as a Runnable, while onFailed resets the views directly.
		UpdateManager.getInstance().attachCallback(activity, new DownloadListener() {
			@Override
			public void onNoSpace() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtil.show(activity, "内存卡空间不足，下载失败！", Toast.LENGTH_LONG);
					}
				});
			}
			
			@Override
			public void onFailed() {
				LogUtil.info(TAG, "<func: onFailed>");
				progress = 0;
				progressBar.setProgress(0);
				progressDesc.setText("请稍候...");
				ToastUtil.show(activity, "更新失败，请重试一次！", Toast.LENGTH_LONG);
				updateViews();
			}
			
			@Override
			public void onProgress(long current, long total) {
				// 下载进度回调接口，current为当前下载进度，total为总体大小
				LogUtil.info(TAG, "<func: onProcessUpdate> current : " + current + "  total : " + total);
				// The multiply happens in long before the division, so precision is kept and
				// current*100 cannot overflow an int: 3,500,000 of 7,000,000 gives 350,000,000 /
				// 7,000,000 = 50.
				progress = (int) ((current * 100) / total);
				Message update = handler.obtainMessage(1, progress, 0);
				handler.sendMessage(update);
				
			}
			
			@Override
			public void onSuccess(String path) {
				LogUtil.info(TAG, "<func: onSuccess> path : " + path);
				progress = 0;
				// Sends 100 whatever onProgress last reported, which also schedules the button
				// area restore.
				Message update = handler.obtainMessage(1, 100, 0);
				handler.sendMessage(update);
				// 下载成功以后会回调这个接口，path为文件所在的位置
				if (!UpdateManager.getInstance().isDownloadDone(activity)) {
					LogUtil.info(TAG, "<func: installApk> apk is not correct download.");
					ToastUtil.show(activity, "文件md5不匹配，请重新更新！", Toast.LENGTH_LONG);
					return;
				}
				
				installApk();
			}
			
		});
		
	}
	
	/**
	 * Does nothing before the first show, since no version has been set yet.
	 */
	public void saveIgnoredVersion() {
		if (version == null) {
			return;
		}
		
		new CookiePrefs(BaseApplication.getInstance()).putString(IGNORE_VERSION_COOKIE_KEY, version.getTitle());
	}
	
	/**
	 * Shared by all three buttons: the focused button gets one colour resource and a button losing
	 * focus gets the other.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				((Button) v).setTextColor(activity.getResources().getColor(R.color.bhu_real_white));
			} else {
				((Button) v).setTextColor(activity.getResources().getColor(R.color.green1));
			}
		}
	};
	
	/**
	 * The arguments are stored on every call, but views and texts are built only when no dialog
	 * exists; a dialog that still exists is reused as it is, with only its key listener replaced.
	 */
	public void show(Activity activity, ConfirmDialog.Listener version, boolean forceUpgrade) {
		this.activity = activity;
		this.version = version;
		this.forceUpgrade = forceUpgrade;
		
		if (dialog == null) {
			dialog = new Dialog(this.activity, R.style.dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			
			rootView = LayoutInflater.from(this.activity).inflate(R.layout.dialog_upgrade, null);
			titleView = rootView.findViewById(R.id.tv_title);
			hintView = rootView.findViewById(R.id.tv_hint);
			cancelButton = rootView.findViewById(R.id.btn_cancel);
			confirmButton = rootView.findViewById(R.id.btn_confirm);
			progressBar = rootView.findViewById(R.id.pbProgress);
			forceUpgradeButton = rootView.findViewById(R.id.btn_force_upgrade);
			optionalLayout = rootView.findViewById(R.id.ll_upgrade_optional);
			progressLayout = rootView.findViewById(R.id.ll_upgrade_progress);
			progressDesc = rootView.findViewById(R.id.tv_progress_desc);
			
			// The title is a fixed prefix followed by the version title.
			titleView.setText("发现新版本" + this.version.getTitle());
			hintView.setText(this.version.getHintText());
			cancelButton.setText(this.version.getCancelText());
			confirmButton.setText(this.version.getConfirmText());
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ignoreCurrentVersion();
					closeConfirmDialog();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Asks for both storage permissions, and the rationale step continues at once;
					// a grant starts the download and a denial leaves the dialog unchanged.
					AndPermission.with(activity).runtime()
					   .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					   .rationale((context, rationale, executor) -> executor.execute())
					   .onGranted((List<String> permissions) -> {
						   onPermissionGranted(permissions);
					   })
					   .onDenied(list -> {})
					   .start();
				}
				
				private void onPermissionGranted(List<String> permissions) {
					startDownload();
				}
			});
			
			forceUpgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same permission flow as the confirm button, used in forced mode.
					AndPermission.with(activity).runtime()
					   .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					   .rationale((context, rationale, executor) -> executor.execute())
					   .onGranted((List<String> permissions) -> {
						   onPermissionGranted(permissions);
					   })
					   .onDenied(list -> {})
					   .start();
				}
				
				private void onPermissionGranted(List<String> permissions) {
					startDownload();
				}
			});
			
			cancelButton.setOnFocusChangeListener(focusListener);
			confirmButton.setOnFocusChangeListener(focusListener);
			forceUpgradeButton.setOnFocusChangeListener(focusListener);
			
			// In optional mode the cancel colour is set by hand, because the focus listener runs
			// only on a focus change and cancel has never had focus.
			if (this.forceUpgrade) {
				optionalLayout.setVisibility(View.GONE);
				forceUpgradeButton.setVisibility(View.VISIBLE);
				forceUpgradeButton.requestFocus();
			} else {
				confirmButton.requestFocus();
				cancelButton.clearFocus();
				cancelButton.setTextColor(this.activity.getResources().getColor(R.color.green1));
			}
			
			dialog.setContentView(rootView);
			
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			
			// The width comes from a dimension resource and the window is centred.
			lp.width = (int) this.activity.getResources().getDimension(R.dimen.w_1000);
			lp.gravity = Gravity.CENTER;
			// These values replace the ones set when the dialog was created, so a touch outside
			// now dismisses it, unless the upgrade is forced.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(!this.forceUpgrade);
			
			// Any dismissal, whether by Back, an outside touch or cancel, clears the reference so
			// the next show rebuilds the dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (UpgradeDialog.this.dialog != null) {
						LogUtil.debug(TAG, "closeConfirmDialog");
						UpgradeDialog.this.dialog = null;
					}
				}
			});
		}
		
		// Set on every show so the handler reads the current forceUpgrade. In forced mode Back
		// exits the app and the key is consumed; in optional mode it returns false, so the default
		// cancel applies. Other keys are not handled here.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (forceUpgrade) {
						BaseApplication.getInstance().exitApp();
					}
					
					return forceUpgrade;
				}
				
				return false;
			}
		});
		dialog.show();
	}
	
}
