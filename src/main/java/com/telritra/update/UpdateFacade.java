/*
 * Exposes static entry points that forward to the UpdateManager singleton: checking for an update
 * from an API version response, deleting the downloaded package, and returning its path.
 */
package com.telritra.update;

import android.content.Context;

import com.telritra.update.entity.PanGetVersion;

/**
 * 升级对外接口
 */
public class UpdateFacade {

    /**
     * 根据升级信息显示相应的提示
     * @param context 上下文
     * @param panGetVersion api 响应的升级信息
     * */
    public static void startUpdate(Context context, UpdateListener updateListener, PanGetVersion panGetVersion) {
        // The context, listener and version info are passed through unchanged.
        UpdateManager.getInstance().checkUpdate(context, updateListener, panGetVersion);
    }

    /**
     * 删除安装包
     * */
    public static void deleteApk(Context context) {
        UpdateManager.getInstance().deleteOldFiles(context);
    }

    /**
     * 获取安装包地址
     * @return 升级包地址
     * */
    public static String getApkPath(Context context) {
        return UpdateManager.getInstance().getApkPath(context);
    }

}
