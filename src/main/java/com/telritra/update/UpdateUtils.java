/*
 * Static helpers for the update flow: dotted version comparison, guarded file copy and delete,
 * free space on external storage, and reading the version name or validity of an apk archive. They
 * log their inputs and results, and most report problems by returning a default value or silently
 * doing nothing rather than by throwing.
 */
package com.telritra.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.valvavia.base.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 升级模块相关文件
 */
public class UpdateUtils {
    /**
     * Log tag used by every helper in this class.
     */
    static String LOG_TAG = "Utils";

    /**
     * 比较版本号，
     *
     * @param localVersionName
     * @param netVersion
     * @return 如果本地版本号大于或者等于网络版本号，就是最新无需更新
     * 本例中localVersionName=0.0.1 netVersion = 0.0.2  则本地版本号 < 网络版本号，
     */
    public static boolean isVersionUpToDate(String localVersionName, String netVersion) {
        // Defaults to up to date, so a null argument returns true and never triggers an update.
        boolean upToDate = true;
        LogUtil.info(LOG_TAG, "<func: compareVersion> enter.  local : " + localVersionName + "  net : " + netVersion);
        if (localVersionName == null || netVersion == null) {
            return upToDate;
        }
        String[] localVersions = localVersionName.split("\\.");
        String[] netVersions = netVersion.split("\\.");
        if (localVersions == null || netVersions == null) {
            return upToDate;
        }
        // 没有任何版本段时视为需要更新
        if (localVersions.length == 0) {
            // Only strings made purely of dots, such as ".", split into zero segments.
            upToDate = false;
        }
        // Segments are compared left to right and the first difference decides, for example "1.10"
        // against "1.9" is up to date because 10 > 9, while "1.2" against "1.3" is not.
        boolean canCompare = false;
        // 段数不同时，缺少的段按0比较
        for (int i = 0; i < Math.max(localVersions.length, netVersions.length); i++) {
            try {
                // Missing segments count as 0, so "1.0" equals "1". A segment that fails to parse
                // is skipped by the catch, and the values set by earlier segments stand.
                int localV = i < localVersions.length ? Integer.valueOf(localVersions[i]) : 0;
                int netV = i < netVersions.length ? Integer.valueOf(netVersions[i]) : 0;
                if (localV < netV) {
                    upToDate = false;
                    canCompare = false;
                    break;
                } else if (localV > netV) {
                    upToDate = true;
                    canCompare = false;
                    break;
                }
                canCompare = true;
                upToDate = true;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error(LOG_TAG, "<func: compareVersion> exception : " + e.getMessage());
            }
        }
        // Reached with canCompare true only when every segment was equal, as in "2.0.1" against
        // "2.0.1", which counts as up to date.
        if (canCompare) {
            upToDate = true;
        }
        LogUtil.info(LOG_TAG, "<func: compareVersion> exit.  ret : " + upToDate);
        return upToDate;
    }

    /**
     * A limit of 0 means the whole file is copied.
     */
    public static void copyFile(String fromFile, String toFile) {
        copyFilePart(fromFile, toFile, 0L);
    }

    /**
     * 复制文件 removeLimit
     *
     * @param fromFile
     * @param toFile
     * @param removeLimit
     */
    private static void copyFilePart(String fromFile, String toFile, long removeLimit) {
        // A non-zero removeLimit stops the copy at the first read that pushes the running total
        // past it; that chunk is not written, so the copy is rounded down to whole buffers.
        LogUtil.info(LOG_TAG, "<func: copyPartFile> src : " + fromFile + "  dst : " + toFile);
        // Every failed precondition below logs and returns without creating or touching the
        // destination.
        if (TextUtils.isEmpty(fromFile) || TextUtils.isEmpty(toFile)) {
            return;
        }
        File root = new File(fromFile);
        File tofile = new File(toFile);
        //如同判断SD卡是否存在或者文件是否存在
        //如果不存在则 return出去
        if (!root.exists()) {
            LogUtil.warn(LOG_TAG, "<func: copyPartFile> fromFile is not exists.");
            return;
        }

        if (!root.isFile()) {
            LogUtil.warn(LOG_TAG, "<func: copyPartFile> fromFile is not file.");
            return;
        }

        if (!root.canRead()) {
            LogUtil.warn(LOG_TAG, "<func: copyPartFile> fromFile can not be read.");
            return;
        }

        // The destination directory is not created here; callers must make it exist first.
        if (!tofile.getParentFile().exists()) {
            LogUtil.warn(LOG_TAG, "<func: copyPartFile> toFile parentFile is not exists.");
            return;
        }

        if (tofile.exists()) {
            //如果要复制的目录下已存在此文件，先删除
            LogUtil.warn(LOG_TAG, "<func: copyPartFile> toFile is exists, first delete it.");
            // The old destination is deleted before the stream opens, so a copy that fails leaves
            // no destination file.
            tofile.delete();
        }

        try (FileInputStream is = new FileInputStream(root); //读入原文件
             FileOutputStream fos = new FileOutputStream(tofile)) {
            int bytesum = 0;
            int byteread = 0;
            byte[] buffer = new byte[8192];

            while ((byteread = is.read(buffer)) > 0) {
                bytesum += byteread; //字节数 文件大小
                // bytesum is an int, so the running total overflows for sources beyond about 2 GB.
                if (bytesum > removeLimit && removeLimit != 0) {
                    break;
                }
                fos.write(buffer, 0, byteread);
            }
            fos.flush();
            LogUtil.info(LOG_TAG, "<func: copyPartFile> copy normal closed.");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.warn(LOG_TAG, "<func: copyPartFile> exception : " + e.getMessage());
            // On a read or write error the partial destination is deleted so it cannot be mistaken
            // for a complete copy.
            tofile.delete();
        }
    }

    /**
     * 删除文件
     *
     * @param filePath
     */

    public static void deleteFile(String filePath) {
        // Empty paths and absent files are ignored; the result of delete is only logged.
        LogUtil.info(LOG_TAG, "<func: deleteFile> enter.  filePath : " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File fileToDelete = new File(filePath);
        if (fileToDelete.exists()) {//如果文件存在，则删除

            boolean ret = fileToDelete.delete();
            LogUtil.info(LOG_TAG, "<func: deleteFile>  delete ret : " + ret);
        }
        LogUtil.info(LOG_TAG, "<func: deleteFile> exit.");
    }

    /**
     * 获取外部存储可用空间
     *
     * @return
     */
    public static long getAvailableSpace(Context context) {
        // Measures the root of external storage, not the directory where the apk is written:
        // available blocks times block size, in bytes.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    /**
     * 获取文件中apk的版本号 PackageInfo信息 +
     *
     * @param context
     * @param filePath
     * @return
     */
    public static String getApkVersion(Context context, String filePath) {
        // "0.0.0" is returned when the file is absent or cannot be parsed as a package, which
        // compares as older than any real release.
        if (!isFileExist(filePath)) {
            return "0.0.0";
        }
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (pi != null) {
            return pi.versionName;
        }
        return "0.0.0";
    }

    /**
     * 获取应用版本号
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        // Returns "unknown" if the package manager cannot find this application's own package.
        String versionName;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "unknown";
        }
        return versionName;
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath
     * @return
     */
    public static boolean isFileExist(String filePath) {
        // An empty or null path counts as not existing.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File toFile = new File(filePath);
        boolean ret = toFile.exists();
        LogUtil.info(LOG_TAG, "<func: isFileExist> ret : " + ret);
        return ret;
    }

    /**
     * 文件是否是APP
     *
     * @param context
     * @param filePath
     * @return
     */
    public static boolean isValidPackage(Context context, String filePath) {
        // A file is accepted only if the package manager can parse it as an archive and it
        // declares a versionCode above zero; a partial or corrupt copy yields false.
        LogUtil.info(LOG_TAG, "<func: isValidPackage> enter.  path : " + filePath);
        if (!isFileExist(filePath)) {
            LogUtil.info(LOG_TAG, "<func: isValidPackage> path is not exists.");
            return false;
        }
        boolean ret = false;
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            LogUtil.info(LOG_TAG, "<func: isValidPackage> info.versionCode : " + packageInfo.versionCode);
            if (packageInfo.versionCode > 0) {
                ret = true;
            }
        } else {
            LogUtil.info(LOG_TAG, "<func: isValidPackage> info is null.");
        }
        return ret;
    }
}
