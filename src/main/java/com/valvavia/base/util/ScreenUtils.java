/*
 * Caches the display width, height and density in static fields. initMetrics fills them from the
 * activity's default display, and the width and height getters call it lazily while their cached
 * value is 0. Derived heights subtract dp margins converted by ImageUtil.dpToPx. getDisplay and
 * getReal methods read fresh metrics on every call instead of the cache.
 */
package com.valvavia.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {

    public static int screenWidth;
    public static int screenHeight;
    public static float density;

    public static boolean isConfigured = false;
    public static boolean isLandscape = false;

    public static boolean isFullScreen = false;
    public static int offsetX;
    public static int offsetY;
    public static int navigationBarHeight;

    /**
     * Width minus 60dp; if dpToPx(60) gave 180, a 1080-pixel width would yield 900.
     */
    public static int getListHeight(Activity activity) {
        return getScreenWidth(activity)
                - ImageUtil.dpToPx(activity, 60);
    }

    /**
     * Takes the shorter side minus 34dp, so the result is the same in either orientation; a
     * 1080x2340 display uses 1080.
     */
    public static int getPanelHeight(Activity activity) {
        int screenHeight = getScreenWidth(activity) < getScreenHeight(activity) ? getScreenWidth(activity) : getScreenHeight(activity);

        return screenHeight
                - ImageUtil.dpToPx(activity, 34);
    }

    /**
     * Also uses the shorter side, chosen by the reversed comparison, minus 60dp.
     */
    public static int getDialogHeight(Activity activity){
        int screenHeight = getScreenWidth(activity) > getScreenHeight(activity) ? getScreenHeight(activity) : getScreenWidth(activity);
        return screenHeight - ImageUtil.dpToPx(activity, 60);
    }

    public static int getScrollHeight(Activity activity){
        return getScreenWidth(activity)
                - ImageUtil.dpToPx(activity, 100);

    }

    /**
     * Only a cached value of 0 triggers a read, so after the first call the values keep the
     * orientation they were read in.
     */
    public static int getScreenHeight(Activity activity) {
        if (0 == screenHeight) {
            initMetrics(activity);
        }
        return screenHeight;
    }

    public static int getDisplayHeight(Context ctx){
        Resources resources = ctx.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        return dm.heightPixels;
    }

    /**
     * getRealMetrics reports the full display including system decoration areas, unlike
     * getDisplayHeight, which uses the resources' metrics.
     */
    public static int getRealHeight(Activity act){
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        return dm.heightPixels;
    }

    public static int getRealWidth(Activity act){
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        return dm.widthPixels;
    }



    public static int getScreenWidth(Activity activity) {
        if (0 == screenWidth) {
            initMetrics(activity);
        }
        return screenWidth;
    }

    public static int getDisplayWidth(Context ctx){
        Resources resources = ctx.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        return dm.widthPixels;
    }

    /**
     * Repeats the read, logging each attempt, until density, width and height are all nonzero, and
     * then resets both offsets to 0.
     */
    public static void initMetrics(Activity activity) {
        while(0 == density || 0 == screenWidth || 0 == screenHeight) {
            LogUtil.warn("Configure", "init.............");
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.density;
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
        }
        offsetX = 0;
        offsetY = 0;
    }
    /**
     * In-place bubble sort that returns the same array; each pass i carries the largest of indices
     * 0..i to i. For [3,1,2], pass 2 gives [1,3,2] and then [1,2,3], and pass 1 swaps nothing. An
     * empty array is returned as is, and it is an instance method, so an instance is needed.
     */
    public int[] sortAscending(int[] array){
        for(int i = array.length - 1; i >= 0; i --){
            for(int j = 0; j < i; j ++){
                if(array[j] > array[j+1]){
                    int temp = array[j];
                    array[j] = array[j + 1];
                    array[j+1] = temp;
                }
            }
        }
        return array;
    }
}
