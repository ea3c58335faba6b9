/*
 * Abstract Application base that tracks the app's open activities, detects the first launch after
 * an install or version upgrade, and forwards messages to a single Handler that other code
 * registers. onCreate must run before the activity methods: it publishes the static instance,
 * computes firstStarted and only then creates the activity list. The list changes only through
 * addActivity and removeActivity, so its order is the order of those calls and its last entry is
 * treated as the top. exitApp and onLowMemory both end by finishing every tracked activity and
 * killing the process.
 */
package com.valvavia.base.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.SdCardUtil;
import com.valvavia.base.util.StoragePaths;
import com.valvavia.base.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述： Application基类
 *
 */
public abstract class BaseApplication extends Application {

    private static String TAG = BaseApplication.class.getSimpleName();
    /**
     * Open activities in the order addActivity received them; null until onCreate creates it.
     */
    protected List<Activity> activities = null;
    protected String name;
    /**
     * Set in onCreate and returned by getInstance; null before onCreate has run.
     */
    protected static BaseApplication instance;
    /**
     * True when the installed versionCode was higher than the stored one at startup;
     * setFirstStarted can override it afterwards.
     */
    protected boolean firstStarted = false;
    /**
     * Built by checkFirstStarted as "v" + versionName + "Build" + versionCode, so name 2.1 with
     * code 35 gives "v2.1Build35"; null until onCreate.
     */
    private String versionInfo = null;
    /**
     * Target of the send helpers; while null they log a warning and drop the message, and exitApp
     * sets it back to null.
     */
    private Handler handler = null;

    /**
     * Key of the application-level manifest meta-data entry read by getChannel.
     */
    public final static String CHANNEL_KEY = "UMENG_CHANNEL";
    public final static String CRASH_EXCEPTION_KEY = "SP_KEY_APP_CRASH_EXCEPTION";

    public interface AppStateListener {

        void onForeground();

        void onBackground();
    }

    /**
     * 应用程序前台运行与后台运行的监听器
     */
    public AppStateListener stateListener;

    /**
     * Removes the matching entry, then logs each remaining activity with its index; an activity
     * that is not in the list leaves it unchanged.
     */
    public void removeActivity(Activity activity) {
        if (activities != null) {
            activities.remove(activity);
        }
        for (int i = 0; i < activities.size(); i++) {
            LogUtil.debug(TAG, "<func: RemoveAct> ---" + i + "-----" + activities.get(i).getClass().getSimpleName());
        }
        if (activities != null) {
            activities.size();
        }
    }

    /**
     * Appends, so the newest activity ends up last where getTopActivity looks; adding the same
     * activity twice stores it twice.
     */
    public void addActivity(Activity activity) {
        if (activities != null) {
            activities.add(activity);
        }
        for (int i = 0; i < activities.size(); i++) {
            LogUtil.debug(TAG, "<func: addAct> ---" + i + "-----" + activities.get(i).getClass().getSimpleName());
        }
    }

    /**
     * Returns the last entry still in the list, or null when it is empty; after adding A then B
     * and removing B it returns A.
     */
    public Activity getTopActivity() {
        if (activities.size() > 0) {
            return activities.get(activities.size() - 1);
        }
        return null;
    }

    protected List<Activity> getActivities() {
        return activities;
    }

    /**
     * Calls finish on each tracked activity in list order but removes nothing here; entries leave
     * the list only through removeActivity.
     */
    public void finishAllActivities() {
        LogUtil.debug(TAG, "<Func: finishAllActivities>act count is " + activities.size());
        for (int i = 0; i < activities.size(); i++) {
            Activity act = activities.get(i);
            LogUtil.debug(TAG, "<Func: finishAllActivities>it's going to finish " + act.getClass().getSimpleName());
            act.finish();
        }
    }

    /**
     * Clears the handler first so later send calls become logged no-ops, then finishes the
     * activities and kills its own process, after which nothing further runs.
     */
    public void exitApp() {
        LogUtil.error(TAG, "<func: exitApp() > enter");
        handler = null;
        finishAllActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Compares the installed versionCode with the value stored under the app label plus "_verion";
     * a higher code, including any code on the first run when the stored default is 0, is saved
     * and reported as a first start. With 34 stored and 35 installed it returns true and stores
     * 35, and the next launch sees 35 and returns false. Because the key is built from the label,
     * a changed label starts again from 0.
     */
    private boolean checkFirstStarted() {
        PackageInfo myInfo = this.getPackageInfo();
        int versionCode = myInfo.versionCode;
        versionInfo = "v" + myInfo.versionName + "Build" + myInfo.versionCode;

        LogUtil.info(TAG, "<func: checkFirstStarted> BhuVersionName:" + versionInfo);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String last_version_key = getAppName() + "_verion";
        int last_version = prefs.getInt(last_version_key, 0);
        LogUtil.info(TAG, "<func: checkFirstStarted> last_version:" + last_version);

        if (versionCode > last_version) {
            // commit writes synchronously, so the new code is stored before onCreate continues.
            prefs.edit().putInt(last_version_key, versionCode).commit();
            LogUtil.info(TAG, "<func: checkFirstStarted> this is first started, " + "versionCode:" + versionCode
                    + " versionName:" + myInfo.versionName);
            return true;
        }
        return false;
    }

    /**
     * 获取渠道号
     */
    public String getChannel() {

        // Reads the channel string from the application meta-data; a failed lookup, a missing
        // entry or an empty value all fall back to a fixed default, so the result is never null or
        // empty.
        String appChannel = null;
        try {
            ApplicationInfo appInfo =
                    this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    appChannel = metaData.getString(CHANNEL_KEY);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (StringUtils.isNullOrEmpty(appChannel)) {
            appChannel = "EXAMPLECO";
        }
        return appChannel;
    }

    /**
     * 获取当前程序的版本及build号
     */
    public PackageInfo getPackageInfo() {
        // Flag 0 asks for the basic package record, which already carries versionName and
        // versionCode; a lookup failure is printed and null is returned.
        PackageManager pm = this.getPackageManager();
        PackageInfo myInfo = null;
        try {
            myInfo = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return myInfo;
    }

    /**
     * Returns the manifest application label, which also names the storage base directory, the log
     * setup and the version preference key.
     */
    public String getAppName() {

        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Points the storage paths at a folder named after the app label and starts file logging only
     * when external storage is available; onCreate here does not call this method.
     */
    protected void initSystemSetting() {

        String app_name = getAppName();
        LogUtil.info(TAG, "<func: initSystemSetting> appName=" + app_name);
        StoragePaths.setBaseDirUnderStorage(app_name);

        if (SdCardUtil.isExternalStorageEnable()) {
            LogUtil.init(3 * 1024 * 1024, 2, StoragePaths.getLogDir(), app_name);
        }
    }

    /**
     * Scans up to 100 running tasks for one whose top and base activities both belong to this
     * package.
     */
    public boolean hasOwnTask() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : taskList) {
            if (info.topActivity.getPackageName().equals(this.getPackageName())
                    && info.baseActivity.getPackageName().equals(this.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters: instance is published before checkFirstStarted runs, and the activity list is
     * created last, so activity tracking works only after onCreate returns.
     */
    @Override
    public void onCreate() {

        LogUtil.info(TAG, "<File: " + TAG + "  Func: onCreate> " + ">>>>>>>>>>>>>>>>>enter. "
                + BaseApplication.this.toString());
        super.onCreate();

        LogUtil.info(TAG, "<func: onCreate> enter, API Version code is :" + Build.VERSION.SDK_INT);

        instance = this;
        firstStarted = checkFirstStarted();
        activities = new ArrayList<Activity>();
        LogUtil.info(TAG, "<File: " + TAG + "  Func: onCreate> <<<<<<<<<<<<<<<<<<<<exit.");
    }

    /**
     * Responds to a low-memory callback the same way exitApp ends, by finishing every tracked
     * activity and killing the process, but leaves the handler set.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
        finishAllActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Compares exact classes, so an open activity of a subclass of clazz does not count.
     */
    public boolean isActivityOpen(final Class<?> clazz) {

        for (Activity activity : getActivities()) {
            if (activity.getClass().equals(clazz)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFirstStarted() {
        return firstStarted;
    }

    public String getVersionInfo() {

        return versionInfo;
    }

    /**
     * 返回当前程序所在的进程是否在前端显示
     */
    public boolean isAppOnTop() {

        // Since API 21 getRunningTasks lists only this app's own tasks, so the process's own
        // importance tells whether it is in front.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        // Only IMPORTANCE_FOREGROUND counts; visible, service or lower importance levels all
        // return false.
        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            // im is on top, your app is not running in background
            return true;
        } else {
            // im is in background, your app is running in background
            return false;
        }
    }

    /**
     * All four send helpers follow this pattern: with no handler they log and drop the message,
     * otherwise they post it to the handler's looper thread.
     */
    public void sendEmptyMessage(int what) {

        if (handler == null) {
            LogUtil.warn(TAG, "<File: " + TAG + "  Func: sendMessage> send what handler is null.");
            return;
        }
        handler.sendEmptyMessage(what);
    }

    public void sendEmptyMessageDelayed(int what, long delay) {

        if (handler == null) {
            LogUtil.warn(TAG, "<File: " + TAG + "  Func: sendMessage> send what handler is null.");
            return;
        }
        handler.sendEmptyMessageDelayed(what, delay);
    }

    public void sendHandlerMessage(final Message msg) {

        if (handler == null) {
            LogUtil.warn(TAG, "<File: " + TAG + "  Func: sendMessage> send msg handler is null.");
            return;
        }
        handler.sendMessage(msg);
    }

    public void sendHandlerMessageDelayed(final Message msg, long delay) {

        if (handler == null) {
            LogUtil.warn(TAG, "<File: " + TAG + "  Func: sendMessage> send msg handler is null.");
            return;
        }
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * A null handler is logged as an error but still stored, which switches every send helper to
     * dropping messages.
     */
    public void setHandler(Handler h) {

        if (h == null) {
            LogUtil.error(TAG, "<Func setCurrHandler> handler is null");
        }
        handler = h;
    }

    public Handler getHandler() {

        return handler;
    }

    /**
     * 获取当前Application单例
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Changes only the in-memory flag; the version stored in preferences is not touched.
     */
    public void setFirstStarted(boolean firstStarted) {
        this.firstStarted = firstStarted;
    }
}
