/*
 * Gives the same lifecycle as BaseAct on top of AppCompatActivity. onCreate fixes portrait,
 * registers the activity with the BaseApplication instance, creates a Handler that calls back into
 * this activity, and runs initData then initView. onResume and onActivityResult pass the handler
 * to the application again, onStop drops queued messages, and onDestroy clears the handler and
 * unregisters the activity. It adds a static click debounce shared by every caller and a single
 * loading dialog.
 */
package com.valvavia.base.act;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.valvavia.base.R;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.LogUtil;

public abstract class BaseActCompat extends AppCompatActivity implements Handler.Callback, View.OnClickListener {
	private static final String TAG = "BaseActCompat";
	protected BaseApplication stackManager;
	protected Handler handler;

	private LoadingDialog loadingDialog;
	private static long lastClickTime = 0;

	/**
	 * is couldClick?
	 * 
	 * @return true : yes , false : no
	 */
	public static boolean isClickAllowed() {
		// A 500 ms debounce shared by all callers through the static timestamp. Only an accepted
		// click moves lastClickTime, so rejected taps do not extend the window. For example, with
		// the last accepted click at 1000, a call at 1300 gives 300 and returns false; a call at
		// 1600 gives 600, returns true and stores the new time. The first call is accepted because
		// lastClickTime starts at 0.
		boolean bRet = false;
		long lCurTime = System.currentTimeMillis();
		long lIntervalTime = lCurTime - lastClickTime;

		if (lIntervalTime < 500) {
			LogUtil.debug(TAG, "<isCouldClick> enter. time interval is less than 500ms");
			LogUtil.debug(TAG, "<isCouldClick> currentTime:" + lCurTime + " lLastPressedTime:" + lastClickTime);
			bRet = false;
		} else {
			// Reads the clock again instead of reusing lCurTime, so the stored time can be
			// slightly later than the one measured.
			lastClickTime = System.currentTimeMillis();
			bRet = true;
			LogUtil.debug(TAG, "<isCouldClick> return true, lLastPressedTime:" + lastClickTime);
		}

		return bRet;
	}

	/**
	 * Recreates the handler if onDestroy cleared it, before passing it to the application.
	 */
	private void registerHandler() {
		if (null == handler) {
			handler = new Handler(this);
		}
		stackManager.setHandler(handler);
	}

	public static void overrideStartTransition(Activity act) {
		act.overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
	}

	public static void overrideFinishTransition(Activity act) {
		act.overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
	}

	public Handler getHandler() {
		return handler;
	}

	protected abstract void initData(Bundle savedInstanceState);

	protected abstract void initView();

	protected void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * At most one dialog: a call while one is showing is ignored until dismissLoading clears the
	 * field.
	 */
	protected void showLoading() {
		if (loadingDialog == null) {

			loadingDialog = new LoadingDialog(BaseActCompat.this, LoadingDialog.TYPE_LOGO, false);
			loadingDialog.show();
		}
	}

	protected void showLoadingCancelable(boolean cancelable) {
		if (loadingDialog == null) {

			loadingDialog = new LoadingDialog(BaseActCompat.this, LoadingDialog.TYPE_LOGO, cancelable);
			loadingDialog.show();
		}
	}

	public void applyStartTransition() {
		overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
	}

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
		LogUtil.info(TAG, "<File: BaseActCompat  Func: onBackPressed> start.");
		super.onBackPressed();
		overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
		LogUtil.info(TAG, "<File: BaseActCompat  Func: onBackPressed> end.");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up before initData and initView so both hooks can use stackManager and handler.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		stackManager = BaseApplication.getInstance();

		handler = new Handler(this);
		stackManager.addActivity(this);
		initData(savedInstanceState);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
		if (null != stackManager) {
			stackManager.removeActivity(BaseActCompat.this);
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
		// Null removes all pending callbacks and messages of this handler.
		handler.removeCallbacksAndMessages(null);
	}
}
