/*
 * Stores two boolean preferences through CookiePrefs on the application instance: "mode-system"
 * (default true) and "mode-night" (default false). It turns them into an AppCompat default night
 * mode. initNightMode reads both flags and hands them to applyNightMode. isNightModeActive answers
 * the same question for a given context, using the same precedence. The setters only persist the
 * flags, so applyNightMode or initNightMode must run before a change shows.
 */
package com.cyveto.pan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;

public class NightModeUtil {

    private static final String TAG = "a";

    /**
     * 是否开启了夜间模式
     */
    public static boolean isNightMode() {
        CookiePrefs prefs = new CookiePrefs(BaseApplication.getInstance());
        return prefs.getBoolean("mode-night", false);
    }

    /**
     * 是否跟随系统
     */
    public static boolean isSystemMode() {
        CookiePrefs prefs = new CookiePrefs(BaseApplication.getInstance());
        return prefs.getBoolean("mode-system", true);
    }

    /**
     * 初始化夜间模式
     */
    public static void initNightMode() {
        boolean systemMode = isSystemMode();
        boolean nightMode = isNightMode();

        applyNightMode(systemMode, nightMode);
    }

    /**
     * 应用夜间模式--核心代码
     */
    public static void applyNightMode(boolean systemMode, boolean nightMode) {
        // Following the system takes precedence: with both flags true the result is
        // MODE_NIGHT_FOLLOW_SYSTEM and nightMode is ignored.
        if (systemMode) {//应用系统模式
            LogUtil.debug(TAG, "initNightMode:systemMode");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (nightMode) {//灵活切换模式
            //深色
            LogUtil.debug(TAG, "initNightMode:MODE_NIGHT_YES");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            //浅色
            LogUtil.debug(TAG, "initNightMode:MODE_NIGHT_NO");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Keeps the precedence of applyNightMode: when following the system it reads the context's
     * current configuration, otherwise it returns the stored night flag.
     */
    public static boolean isNightModeActive(Context context) {
        boolean nightModeActive;
        if (isSystemMode()) { // 跟随系统
            nightModeActive = isSystemNightUi(context);
        } else {
            nightModeActive = isNightMode();
        }
        return nightModeActive;
    }


    private static boolean isSystemNightUi(Context context) {
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_UNDEFINED counts as not
        // night.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 重启app
     */
    public static void restartApp(Activity activity) {
        Intent intent = BaseApplication.getInstance().getPackageManager().getLaunchIntentForPackage(BaseApplication.getInstance().getPackageName());
        // getLaunchIntentForPackage can return null, and then nothing is started and exitApp is
        // not called.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            // exitApp runs only after startActivity has been issued with the launch intent.
            BaseApplication.getInstance().exitApp();
        }
    }

    public static void setNightMode(boolean nightMode) {
        CookiePrefs prefs = new CookiePrefs(BaseApplication.getInstance());
        prefs.putBoolean("mode-night", nightMode);
    }

    public static void setSystemMode(boolean systemMode) {
        CookiePrefs prefs = new CookiePrefs(BaseApplication.getInstance());
        prefs.putBoolean("mode-system", systemMode);
    }

}
