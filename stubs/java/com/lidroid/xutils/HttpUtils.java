// Stand-in for xUtils 2's HttpUtils (not served): file downloads handed on to xUtils 3
// (org.xutils.x.http()) on a worker pool, with the xUtils 2 callbacks: onStart on the caller's
// thread, onLoading, onSuccess and onFailure on the main looper.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

public class HttpUtils {

    private PriorityExecutor executor = new PriorityExecutor(3, true);

    public HttpUtils configRequestThreadPoolSize(int threadPoolSize) {
        executor = new PriorityExecutor(threadPoolSize, true);
        return this;
    }

    /**
     * Downloads url into the file target. autoResume continues a partial download with a Range
     * request; autoRename renames the file after the server's Content-Disposition name.
     */
    public void download(String url, String target, boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callBack) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(target);
        params.setAutoResume(autoResume);
        params.setAutoRename(autoRename);
        params.setExecutor(executor);
        callBack.onStart();
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                callBack.onLoading(total, current, false);
            }

            @Override
            public void onSuccess(File result) {
                callBack.onSuccess(new ResponseInfo<>(result));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                int code = ex instanceof org.xutils.ex.HttpException ? ((org.xutils.ex.HttpException) ex).getCode() : 0;
                HttpException error = new HttpException(code, ex.getMessage());
                error.initCause(ex);
                callBack.onFailure(error, ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
