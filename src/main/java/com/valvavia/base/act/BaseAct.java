/*
 * Gives activities a shared lifecycle. In onCreate each one is locked to portrait, registered with
 * the BaseApplication instance and given a Handler whose messages go to this activity as its
 * Handler.Callback, then initData and initView run in that order. On resume and on return from
 * another activity the handler is passed to the application again, so the application is given the
 * handler of the activity that was resumed or returned to most recently. On stop, pending messages
 * are dropped; on destroy, the handler is cleared and the activity is removed from the
 * application. It also offers one loading dialog at a time, a screen wake lock and shared enter
 * and exit animations.
 */
package com.valvavia.base.act;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valvavia.base.R;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.LogUtil;

public abstract class BaseAct extends Activity implements Handler.Callback, View.OnClickListener {
	private static final String TAG = "BaseAct";
	protected BaseApplication stackManager;
	protected Handler handler;

	private static long lastClickTime = 0;

	private LoadingDialog loadingDialog;
	/**
	 * Null means no lock is held through this activity. Paired with openWakeLock and
	 * closeWakeLock.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Recreates the handler if onDestroy cleared it, then passes it to the application; called
	 * from onResume and onActivityResult.
	 */
	private void registerHandler() {
		if (null == handler) {
			handler = new Handler(this);
		}
		stackManager.setHandler(handler);
	}

	/**
	 * Static so code holding any Activity, not only a subclass, can apply the same start
	 * animations.
	 */
	public static void overrideStartTransition(Activity act) {
		act.overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
	}

	public static void overrideFinishTransition(Activity act) {
		act.overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
	}

	/**
	 * Releases only a lock that is actually held. Nulling it afterwards lets openWakeLock acquire
	 * a new one.
	 */
	public void closeWakeLock() {
		LogUtil.debug(TAG, "<func:closeWakeLock()> enter");
		if ((null != wakeLock) && (wakeLock.isHeld())) {

			wakeLock.release();
			wakeLock = null;// 设置null，确保不会重复释放。
			LogUtil.debug(TAG, "<func:closeWakeLock()> enter. mWakeLock !=null and mWakeLock.release()");
		}

	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Clearing the field lets the next showLoading create a fresh dialog.
	 */
	protected void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Subclasses return true to have onCreate add the layout-in-screen and no-limits window flags
	 * before initData and initView run.
	 */
	public boolean isFullScreen() {
		return false;
	}

	/**
	 * Acquires at most once while the field is set. The lock keeps the screen on, dimmed, with no
	 * timeout, until closeWakeLock runs. The tag is the concrete subclass name.
	 */
	public void openWakeLock() {

		LogUtil.debug(TAG, "<func:enteropenWakeLock()>  enter.");
		if (wakeLock == null) {

			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
			wakeLock.acquire();
			LogUtil.debug(TAG, "<func:openWakeLock()> enter.\tmWakeLock.acquire(); ");
		}

	}

	/**
	 * Sets or clears only the translucent-status bit: with on false, flags &= ~bits leaves every
	 * other flag as it was. The change reaches the window only through setAttributes.
	 */
	@TargetApi(19)
	protected void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Does nothing while a dialog is already shown, so repeated calls never stack dialogs. The
	 * dialog uses the logo type and cannot be cancelled by the user.
	 */
	protected void showLoading() {
		if (loadingDialog == null) {

			loadingDialog = new LoadingDialog(BaseAct.this, LoadingDialog.TYPE_LOGO, false);
			loadingDialog.show();
		}
	}

	/**
	 * Same single-dialog rule as showLoading, but the caller decides whether back can cancel the
	 * dialog.
	 */
	protected void showLoadingCancelable(boolean cancelable) {
		if (loadingDialog == null) {

			loadingDialog = new LoadingDialog(BaseAct.this, LoadingDialog.TYPE_LOGO, cancelable);
			loadingDialog.show();
		}
	}

	public void applyStartTransition() {
		overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
	}

	protected abstract void initData(Bundle savedInstanceState);

	protected abstract void initView();

	protected void applyFinishTransition() {
		overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		registerHandler();
	}

	@Override
	public void onBackPressed() {
		LogUtil.info(TAG, "<File: BaseAct  Func: onBackPressed> start.");
		super.onBackPressed();
		overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
		LogUtil.info(TAG, "<File: BaseAct  Func: onBackPressed> end.");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFullScreen()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		// Orientation, stackManager and handler are all set before the subclass hooks, so initData
		// and initView can already use both fields.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		stackManager = BaseApplication.getInstance();

		handler = new Handler(this);
		stackManager.addActivity(this);
		initData(savedInstanceState);
		initView();
	}

	@Override
	protected void onDestroy() {
		// After this, getHandler returns null. The stackManager check matters because the field is
		// only assigned in onCreate.
		super.onDestroy();
		handler = null;
		if (null != stackManager) {
			stackManager.removeActivity(BaseAct.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerHandler();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Passing null removes every pending callback and message of this handler, so nothing
		// queued before the stop runs afterwards.
		handler.removeCallbacksAndMessages(null);
	}
}
