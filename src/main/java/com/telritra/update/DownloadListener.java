/*
 * Callbacks a download reports to: no space, failure, finished file path, and byte progress.
 */
package com.telritra.update;

/**
 * 用于监听升级文件下载
 */
public interface DownloadListener {
    void onNoSpace();

    void onFailed();

    void onSuccess(String absolutePath);

    void onProgress(long current, long total);

}
