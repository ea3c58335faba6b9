/*
 * Base class for the app's landscape, full-screen activities. It ties each activity to the shared
 * BaseApplication and to a Handler whose callback is the activity itself. onCreate registers the
 * activity with the application and then calls initContent before initListeners. The handler is
 * handed to the application again on every resume and after each activity result, so the activity
 * that registered last receives application-level messages. One message code ends the session
 * through performLogout, which clears SessionCache, logs out of analytics and opens LoginActivity
 * in a new task.
 */
package com.cyveto.pantv.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.base.act.ActivityHelper;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.LoadingDialog;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.ToastUtil;

/**
 * Subclasses that override handleMessage call this version first and stop when it returns true.
 */
public abstract class BaseActivity extends Activity implements Handler.Callback, View.OnClickListener {
    // common
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * 上次点击的时间
     */
    private static long lastClickTime = 0;
    /**
     * 加载动画布局
     */
    protected View loadingLayout;

    /**
     * 消息处理者
     */
    protected Handler handler;

    protected BaseApplication application;

    private ActivityHelper activityHelper;

    /**
     * 是否能点击
     *
     * @return true代表可以点击
     */
    public static boolean isCouldClick() {
        // The timestamp is static, so one 500 ms window is shared by every activity. Example: a
        // call at 1000 ms passes and stores 1000; one at 1300 ms fails (300 < 500) and leaves the
        // stamp alone; one at 1500 ms passes again.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            LogUtil.debug(TAG, "<isCouldClick> enter. time interval is less than 500ms");
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true only for the one code it consumes, which shows a toast and runs
        // performLogout; every other code returns false so the subclass goes on to its own switch.
        switch (msg.what) {
            case 0x20000052:
                ToastUtil.show(this, "账号已在其它设备登录", 0);
                // 清除上下文缓存
                performLogout();
                return true;
            default:
                return false;
        }
    }

    /**
     * 子类需要继承以实现初始化数据的操作
     *
     * @param savedInstanceState
     */
    protected abstract void initContent(Bundle savedInstanceState);

    /**
     * 子类需要继承以实现初始化事件的操作
     */
    protected abstract void initListeners();

    /**
     * 注册消息处理者
     */
    private void registerHandler() {
        // Keeps the existing handler and only builds a new one when it is null, then makes it the
        // application's handler, replacing the one from whichever activity registered before.
        if (handler == null) {
            handler = new Handler(this);
        }
        application.setHandler(handler);
    }

    /**
     * register a start activity with animation
     */
    public static void applyStartAnim(Activity activity) {
        activity.overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
    }

    /**
     * register a finish activity with animation
     */
    public static void applyFinishAnim(Activity activity) {
        activity.overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    /**
     * 获取消息处理实例
     *
     * @return
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * 播放开始动画
     */
    public void playStartAnim() {
        overridePendingTransition(R.anim.start_activity_enter, R.anim.start_activity_exit);
    }

    /**
     * 播放关闭动画，与播放开始动画的顺序对调
     */
    protected void playFinishAnim() {
        overridePendingTransition(R.anim.finish_activity_enter, R.anim.finish_activity_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 注册消息处理者
        registerHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler exists before initContent, so subclasses may use it during setup;
        // initListeners runs last because it attaches listeners to views that initContent finds.
        super.onCreate(savedInstanceState);
        // 布局铺满屏幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // 允许布局超出屏幕边界
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // 横屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 初始化全局上下文
        application = BaseApplication.getInstance();
        // 初始化Handler
        handler = new Handler(this);
        // 添加到统一管理类中
        application.addActivity(this);
        // load view and do something
        this.initContent(savedInstanceState);
        // set listener
        this.initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With handler null, a later registerHandler call would build a new one; the application
        // only drops this activity if onCreate had set application.
        handler = null;
        if (application != null)
            application.removeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册消息处理者
        registerHandler();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A null token removes every pending callback and message on this handler, so queued
        // results are not delivered after the activity stops.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 显示加载
     */
    public void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏加载
     */
    public void hideLoading() {
        // INVISIBLE keeps the layout's space, unlike GONE; both loading methods do nothing when a
        // subclass never set loadingLayout.
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示错误信息
     */
    public void showError(Message msg, String errorMsg) {
        LoadingDialog.dismiss();
        // The message's own object text takes precedence over the errorMsg fallback, and the
        // loading dialog is dismissed first in either case.
        if (msg.obj != null) {
            ToastUtil.show(BaseActivity.this, msg.obj.toString(), 0);
        } else {
            ToastUtil.show(BaseActivity.this, errorMsg, 0);
        }
    }

    /**
     * 退出登录
     */
    public void performLogout() {
        // Session data is cleared before this activity finishes, so the old session is already
        // gone when LoginActivity starts.
        LogUtil.info(TAG, "performLogout enter");
        // 清除登录保存数据
        SessionCache.getInstance().clearRegisterInfo();
        // 清除UserInfo信息
        SessionCache.getInstance().userInfo = null;
        // TrackSDK登出
        ValvaviaDataAPI.sharedInstance().logout();


        // 回到登录页面
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NEW_TASK with CLEAR_TASK starts the login screen in a fresh task and removes the
        // activities that were already in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        playStartAnim();
    }
}
