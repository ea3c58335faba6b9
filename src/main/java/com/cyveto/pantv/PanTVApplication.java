/*
 * Application subclass that sets up process-wide services in onCreate: storage and file logging,
 * app tools and initializer, the analytics SDK, a crash handler, and network and Wi-Fi receivers.
 * The uncaught-exception handler saves crash text in CookiePrefs. On the next start,
 * reportCrashException sends that text to analytics and removes it; this runs inside
 * initSensorsDataAPI. getResources pins the font scale at 1.0 whatever the system setting is. The
 * static getters return the instance and context assigned in onCreate.
 */
package com.cyveto.pantv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import support.core.init.AppInitializer;

import tools.core.AppTools;

import com.valvavia.analytics.android.sdk.ValvaviaDataAPI;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.NetworkChangeReceiver;
import com.valvavia.base.util.SdCardUtil;
import com.valvavia.base.util.StoragePaths;
import com.valvavia.base.wifi.WifiStateMonitor;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PanTVApplication extends BaseApplication {
    static final String TAG = PanTVApplication.class.getSimpleName();
    private WifiStateMonitor wifiStateMonitor;
    private NetworkChangeReceiver networkChangeReceiver;
    private ActivityManager activityManager = null;

    /**
     * Casts the base class's shared instance field, so it is only valid after onCreate has
     * assigned it.
     */
    public static PanTVApplication getInstance() {
        return (PanTVApplication) instance;
    }

    /**
     * Channel and device OS are set on the shared instance before init(this) is called. A user
     * login follows only when stored register info with user data exists.
     */
    private void initSensorsDataAPI() {
        ValvaviaDataAPI.sharedInstance().setChannel(getChannel());
        ValvaviaDataAPI.sharedInstance().setDeviceOS(9);
        ValvaviaDataAPI.init(this);
        try {
            // The UUID arrives through a callback into setDeviceId; an exception thrown by the
            // call is logged and startup continues.
            ValvaviaDataAPI.sharedInstance().getUUID(uuid -> setDeviceId(uuid));
        } catch (Exception e) {
            LogUtil.info(TAG, "initSensorsDataAPI -> <getUUID> error:" + e.getMessage());
        }

        // getRegisterInfo loads the stored JSON from prefs on its first call.
        if (SessionCache.getInstance().getRegisterInfo() != null && SessionCache.getInstance().getRegisterInfo().getData() != null) {
            ValvaviaDataAPI.sharedInstance().login("" + SessionCache.getInstance().getRegisterInfo().getData().getUser_id());
        }
        reportCrashException();
    }

    private void setDeviceId(String uuid) {
        LogUtil.info(TAG, "initSensorsDataAPI -> <getUUID> uuid:" + uuid);
        ValvaviaDataAPI.sharedInstance().setDev_ID(this, uuid);
    }

    private void reportCrashException() {
        CookiePrefs prefs = new CookiePrefs(this);
        String crashReport = prefs.getString("SP_KEY_APP_CRASH_EXCEPTION");
        // TextUtils.isEmpty treats both null and "" as no stored crash.
        if (TextUtils.isEmpty(crashReport)) {
            return;
        }
        LogUtil.info(TAG, "<func:reportAPPCrash> ValvaviaDataAPI.sharedInstance().onException");
        ValvaviaDataAPI.sharedInstance().onException("TV端异常", "异常崩溃", crashReport);
        // Removed after reporting, so each stored crash is sent once.
        prefs.remove("SP_KEY_APP_CRASH_EXCEPTION");
    }

    //设置错误处理
    private void initCrashHandler() {
        // The device header is built once and captured by the handler; each crash appends its
        // stack trace to this same builder.
        final StringBuilder sb = new StringBuilder();
        sb.append("API Version code is ").append(Build.VERSION.SDK_INT + "; ");
        sb.append("Model is ").append(Build.BRAND + "-" + Build.MODEL + ";");
        //设置未捕获异常处理的默认处理句柄
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                // The first call prints to standard error; the second writes the trace into the
                // string that is saved.
                ex.printStackTrace();
                ex.printStackTrace(printWriter);
                sb.append(stringWriter.toString());// 打印异常信息
                CookiePrefs prefs = new CookiePrefs(PanTVApplication.this);
                // Saved before the process is killed, so reportCrashException finds it on the next
                // launch.
                prefs.putString("SP_KEY_APP_CRASH_EXCEPTION", sb.toString());
                LogUtil.error(TAG, "Catch Crash Exception:" + sb.toString());
                // The process is killed directly; the handler that was installed before is not
                // called.
                android.os.Process.killProcess(android.os.Process.myPid());// 方法退出应用
            }
        });

        LogUtil.error(TAG, sb.toString());
    }

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the attached base context, so it runs after
        // super.attachBaseContext.
        MultiDex.install(base);
    }

    @Override
    public void exitApp() {
        LogUtil.error(TAG, "<func: exitApp() > enter");
        super.exitApp();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // A non-default scale such as 1.3 is reset to 1.0 in the shared configuration and pushed
        // back with updateConfiguration; a scale already at 1.0 returns the resources untouched.
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void initSystemSetting() {
        LogUtil.info(TAG, "<func: initSetting> enter. currTime:" + System.currentTimeMillis());
        // The storage base dir and file logging are set only when external storage is usable;
        // otherwise neither is configured.
        if (SdCardUtil.isExternalStorageEnable()) {
            StoragePaths.setBaseDir(SdCardUtil.getDiskCacheDir(this));
            //设置日志记录
            LogUtil.init(3145728, 2, StoragePaths.getLogDir(), "bitqiutv");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {// 非默认值
            // Called only for its side effect of resetting the resources' font scale before the
            // super call.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init steps because they reach SessionCache, which calls
        // PanTVApplication.getInstance.
        context = this;
        instance = this;
        initSystemSetting();
        AppTools.Installer.install(this);
        AppInitializer.init(this);
        initSensorsDataAPI();
        initCrashHandler();
        networkChangeReceiver = new NetworkChangeReceiver(this);
        networkChangeReceiver.register();
        wifiStateMonitor = WifiStateMonitor.getInstance(this);
        wifiStateMonitor.registerReceiver();

        // Called for its side effect; the returned directory is discarded.
        getExternalCacheDir();
        LogUtil.info(TAG, "<File: " + TAG + "  Func: onCreate> <<<<<<<<<<<<<<<<<<<<exit.");
    }

    public ActivityManager getActivityManager() {
        // Lazily cached on first call, without synchronization.
        if (activityManager == null)
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager;
    }
}
