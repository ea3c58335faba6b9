/*
 * Coordinates the in-app update: checkUpdate reads the server's version flag, notifies an
 * UpdateListener and clears stale files, while attachCallback later starts a delayed background
 * download of the stored URL and reports progress, lack of space, failure or success to a
 * DownloadListener. The download goes to a temporary path and is copied to the final apk path on
 * success, and its state is persisted under "download_state" so isDownloadDone can still answer
 * after a restart. installApk copies the finished apk to a separate install location before asking
 * the system installer to open it. Context, storage mode, URL and callbacks live in one shared
 * singleton, so the last caller's values win.
 */
package com.telritra.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telritra.update.entity.PanGetVersion;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.AppUpdateFiles;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.FilesHandler;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.ToastUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 更新管理器，检测更新，下载manage
 */
public class UpdateManager {
    /**
     * Log tag shared by every message from this class.
     */
    final String TAG = "UpdateApi";
    /**
     * Persisted download states, written under the "download_state" preference key and read back
     * by isDownloadDone.
     */
    public static final int STATE_FAILED = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_SUCCESS = 2;


    /**
     * Last non-null context handed to any public entry point; it is used by the delayed download,
     * the preference helpers and the callbacks.
     */
    private Context context;
    private UpdateListener listener;
    private DownloadListener downloadCallback;

    /**
     * Storage mode from AppUpdateFiles.checkPackage, recomputed by every initContext call; every
     * path lookup passes it.
     */
    private int storageMode;
    /**
     * Set by checkUpdate and read by the delayed download, so checkUpdate must run before the
     * delayed start fires or no download begins.
     */
    private String downloadUrl = "";
    private int downloadState;

    private UpdateManager() {

    }

    /**
     * Holder idiom: the JVM creates INSTANCE only when the holder class is first loaded, so
     * construction is lazy and happens once without locking.
     */
    private static class InstanceHolder {
        static final UpdateManager INSTANCE = new UpdateManager();
    }

    public static UpdateManager getInstance() {
        return UpdateManager.InstanceHolder.INSTANCE;
    }


    //延迟启动下载，收到下载进度后取消
    private Handler handler = new Handler();
    /**
     * Runs on the handler's thread one second after scheduleDownload, but only if a URL is known;
     * it downloads into the temporary path, not the final apk path.
     */
    private Runnable delayedDownload = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(downloadUrl)) {
                startDownloadThread(downloadUrl, AppUpdateFiles.getTmpPath(context, storageMode));
            }
        }
    };

    /**
     * 初始化context
     *
     * @param context
     */
    private void initContext(Context context) {
        // A null context is ignored, so the previous context and storage mode stay in use.
        if (context == null) {
            return;
        }
        this.context = context;
        storageMode = AppUpdateFiles.checkPackage();
    }

    /**
     * 检测版本然后提示更新,如果本地的apk版本 0.0.1<0.0.2数据请求版本
     *
     * @param context
     * @param updateListener
     */
    public void checkUpdate(Context context, UpdateListener updateListener, PanGetVersion panGetVersion) {
        // Expects a response whose getData() is non-null; every flag check below dereferences it.
        initContext(context);
        listener = updateListener;
        if (panGetVersion.getData().getFlag() == PanGetVersion.NO_UPDATE) {
            if (listener != null) {
                listener.onNoUpdate();
            }
            deleteOldFiles(this.context);
        } else {
            // 先查询本地已下载的apk版本
            if (isDownloadDone(this.context)) {
                // A finished apk whose version is older than the server version, for example
                // "1.2.0" against "1.3.0", is removed so it is never offered for install. A
                // missing or unreadable apk reports "0.0.0".
                if (!UpdateUtils.isVersionUpToDate(UpdateUtils.getApkVersion(this.context, AppUpdateFiles.getApkPath(this.context, storageMode)), panGetVersion.getData().getVersion())) {
                    // delete old files
                    deleteOldFiles(this.context);
                }
            }
            // 版本需要升级
            downloadUrl = panGetVersion.getData().getUrl();
            // A flag matching none of the three constants still stores the URL but notifies no
            // listener.
            if (panGetVersion.getData().getFlag() == PanGetVersion.FORCE_UPDATE) {
                if (listener != null) {
                    listener.onForceUpdate();
                }
            } else if (panGetVersion.getData().getFlag() == PanGetVersion.BIG_UPDATE) {
                if (listener != null) {
                    listener.onBigUpdate();
                }
            } else if (panGetVersion.getData().getFlag() == PanGetVersion.SMALL_UPDATE) {
                if (listener != null) {
                    listener.onSmallUpdate();
                }
            }
        }

    }

    /**
     * 设置apk下载是否已经完成的回调
     *
     * @param context
     * @param downloadListener
     */
    public void attachCallback(Context context, DownloadListener downloadListener) {
        // Registers the progress callback and queues a start one second later; the URL used is
        // whatever downloadUrl holds when the delay ends.
        initContext(context);
        downloadCallback = downloadListener;
        scheduleDownload();
    }

    /**
     * Removes the final apk, the partial download and the install copy, so a later isDownloadDone
     * reports false unless a state or md5 check is met by a new file.
     */
    public void deleteOldFiles(Context context) {
        initContext(context);
        UpdateUtils.deleteFile(AppUpdateFiles.getApkPath(context, storageMode));
        UpdateUtils.deleteFile(AppUpdateFiles.getTmpPath(context, storageMode));
        UpdateUtils.deleteFile(AppUpdateFiles.getTmpApkPath(context));
    }

    /**
     * Does not refresh the context, so the path reflects the storage mode from the last
     * initContext call.
     */
    public String getApkPath(Context context) {
        return AppUpdateFiles.getApkPath(context, storageMode);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }


    /**
     * With no stored md5 it trusts the persisted SUCCESS state plus the file's existence; with an
     * md5 it hashes the file and compares case-insensitively, so a truncated or replaced file
     * fails.
     */
    public boolean isDownloadDone(Context context) {
        initContext(context);
        String apkPath = AppUpdateFiles.getApkPath(context, storageMode);
        boolean ret;
        if (TextUtils.isEmpty(getStoredMd5())) {
            // use flag
            ret = false;
            if (getDownloadState() == STATE_SUCCESS && UpdateUtils.isFileExist(apkPath)) {
                ret = true;
            }
        } else {
            // use md5
            File file = new File(apkPath);
            ret = false;
            if (file.exists() && FilesHandler.getFileMd5(file).equalsIgnoreCase(getStoredMd5())) {
                ret = true;
            }
        }
        LogUtil.info(TAG, "<func: isDownloadDone>  path : " + apkPath + "  ret : " + ret);
        return ret;
    }

    private int getDownloadState() {
        return new CookiePrefs(context).getInt("download_state");
    }


    /**
     * Each call queues another start; the removeCallbacks calls in the download callbacks drop
     * every pending post once progress or success arrives.
     */
    private void scheduleDownload() {
        handler.postDelayed(delayedDownload, 1000);
    }

    private void startDownloadThread(String url, final String path) {
        // Spaces are stripped from the URL before both the size probe and the download.
        final String trimmedUrl = url.replace(" ", "");
        new Thread() {
            @Override
            public void run() {
                checkSpaceAndDownload(trimmedUrl, path);
            }
        }.start();
    }

    /**
     * Opens a connection only to read the content length and compare it with free external space;
     * an unknown length is reported as -1 and therefore always passes the check.
     */
    private void checkSpaceAndDownload(String url, String path) {
        try {
            LogUtil.info(TAG, "<func : getContentType> start get contentType.");
            LogUtil.info(TAG, "<func : getContentType> down url:" + url);
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            String contentType = con.getContentType();
            long contentLen = con.getContentLength();
            con.disconnect();
            if (url == null) {
                return;
            }
            LogUtil.info(TAG, "<func : getContentType> end get contentType : " + contentType);
            if (UpdateUtils.getAvailableSpace(context) < contentLen) {
                //空间不足
                LogUtil.info(TAG, "<func : getContentType> end, contentLen:" + contentLen + " SpaceNotEnough()");
                // onNoSpace is called directly on this worker thread, unlike onFailed below, which
                // is posted to the handler.
                if (downloadCallback != null) {
                    downloadCallback.onNoSpace();
                }
                return;
            }
            downloadFile(url, path);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the probe or from starting the download is marshalled to the
            // handler thread, where the FAILED state is persisted before the callback runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadState = STATE_FAILED;
                    saveDownloadState(downloadState);
                    if (downloadCallback != null) {
                        downloadCallback.onFailed();
                    }
                }
            });
        }
    }


    private void downloadFile(final String url, final String tmpPath) {
        com.lidroid.xutils.HttpUtils httpUtils = new com.lidroid.xutils.HttpUtils();
        httpUtils.configRequestThreadPoolSize(5);
        LogUtil.info(TAG, "handleDownload: path:" + tmpPath);
        // The two flags ask the library to resume an existing partial file and to keep the given
        // file name rather than renaming it.
        httpUtils.download(url, tmpPath, true, false, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                LogUtil.info(TAG, "downloading total: " + total + " current: " + current);
                // Progress proves the transfer is running, so pending delayed starts are cancelled
                // to avoid spawning a second download into the same file.
                handler.removeCallbacks(delayedDownload);
                downloadState = STATE_DOWNLOADING;
                saveDownloadState(downloadState);
                if (downloadCallback != null) {
                    downloadCallback.onProgress(current, total);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                handler.removeCallbacks(delayedDownload);
                LogUtil.info(TAG, "download success, path: " + responseInfo.result.getPath());
                // SUCCESS is persisted before the copy, so isDownloadDone's flag path also depends
                // on the copy having produced the final file.
                downloadState = STATE_SUCCESS;
                saveDownloadState(downloadState);
                copyDownloadedApk(responseInfo.result.getPath());
                if (downloadCallback != null) {
                    // The callback receives the final apk path, not the temporary download path.
                    downloadCallback.onSuccess(AppUpdateFiles.getApkPath(context,storageMode));
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                LogUtil.error(TAG, "download failure. errorcode : " + e.getExceptionCode());
                LogUtil.error(TAG, "download failure. error : " + e.getMessage() + "  msg : " + s);
                downloadState = STATE_FAILED;
                saveDownloadState(downloadState);
                if (downloadCallback != null) {
                    downloadCallback.onFailed();
                }
            }
        });
    }

    private void copyDownloadedApk(String tmpPath) {
        UpdateUtils.copyFile(tmpPath, AppUpdateFiles.getApkPath(context, storageMode));
    }

    /**
     * Failures inside are caught, logged and shown as a toast rather than thrown to the caller.
     */
    public void installApk(final Context context) throws Exception {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            String basePath = AppUpdateFiles.getExternalTmpDir(context);
            File baseDir = new File(basePath);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            String tmpApkPath = AppUpdateFiles.getTmpApkPath(context);
            LogUtil.info(TAG, "<func: installApk> start install.  tmpApk : " + tmpApkPath);
            UpdateUtils.copyFile(UpdateFacade.getApkPath(context), tmpApkPath);
            int copyCount = 1;
            // Recopies while the copy cannot be parsed as a package: one initial copy plus up to
            // three retries, then installation is attempted anyway.
            while (!UpdateUtils.isValidPackage(context, tmpApkPath)) {
                if (copyCount > 3) {
                    LogUtil.info(TAG, "<func: installApk> copyFile failed. copyCount : " + copyCount);
                    break;
                }
                UpdateUtils.copyFile(UpdateFacade.getApkPath(context), tmpApkPath);
                copyCount++;
            }
            LogUtil.info(TAG, "<func: installApk> startActivity to install.");
            //执行动作
            intent.setAction("android.intent.action.VIEW");
            //执行的数据类型
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LogUtil.info(TAG, "<func: installApk> Build.VERSION.SDK_INT >= 24");
                /** 注意这个临时授权 */
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //兼容7.0的隐式intent,需要用contentProvider生成的uri
                Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(tmpApkPath));
                // On API 24 and above a FileProvider content URI with authority
                // "<package>.fileprovider" is used with a read grant; setFlags replaces all flags,
                // so FLAG_ACTIVITY_NEW_TASK is not set on this branch.
                intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            } else {
                // Older releases accept a plain file URI; here the new-task flag is set instead of
                // the grant.
                intent.setDataAndType(Uri.fromFile(new File(tmpApkPath)), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
            LogUtil.error(TAG, "<func: installApk> exception : " + exception.getMessage());
            ToastUtil.show(context, "安装失败！", Toast.LENGTH_SHORT);
        }
    }


    /**
     * Persists the state with the current context; it is called from the download callbacks and
     * the posted failure handler.
     */
    private void saveDownloadState(int state) {
        new CookiePrefs(context).putInt("download_state", state);
    }

    /**
     * Read with the application instance rather than the stored context, so it works before any
     * initContext call.
     */
    private String getStoredMd5() {
        return new CookiePrefs(BaseApplication.getInstance()).getString("apk_md5");
    }

    /**
     * Opens the URL with any activity that handles ACTION_VIEW, only when a context has been set.
     */
    private void openUrl(String url) {
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }
}
