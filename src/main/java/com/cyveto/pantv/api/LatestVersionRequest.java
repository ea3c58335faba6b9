/*
 * Asks ver/getLatestVersion for the newest app version, sending the platform and the installed
 * version name. The parsed PanGetVersion is stored in SessionCache.versionInfo. On code 10200 the
 * reported package md5 is also saved in CookiePrefs before the caller's Handler is told.
 * SystemSettingFragment reacts to that message by refreshing its badge and running checkUpdate.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.telritra.update.entity.PanGetVersion;
import com.cyveto.pantv.PanTVApplication;
import com.cyveto.pantv.SessionCache;
import com.google.gson.Gson;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.CookiePrefs;
import com.valvavia.base.util.LogUtil;

import org.json.JSONObject;

import app.config.ApiEndpoints;
import app.config.FormRequest;

public class LatestVersionRequest extends FormRequest {
    public LatestVersionRequest() {
        tag = LatestVersionRequest.class.getSimpleName();
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    protected boolean buildUrl() {
        url = ApiEndpoints.baseUrl() + "/ver/getLatestVersion";
        return true;
    }

    @Override
    protected boolean onJsonObjPostResponse(JSONObject resp) {
        if (super.onJsonObjPostResponse(resp)) {
            try {
                Gson gson = new Gson();
                // versionInfo is replaced on every reply that parses, failure codes included. A
                // 10200 reply with null data throws in getMd5 and is reported as 536871025, yet
                // that reply stays in the cache.
                SessionCache.getInstance().versionInfo = gson.fromJson(resp.toString(), PanGetVersion.class);
                if (SessionCache.getInstance().versionInfo.getCode() == 10200) {
                    saveApkMd5(SessionCache.getInstance().versionInfo.getData().getMd5());
                    handler.sendEmptyMessage(536871024);
                } else if(SessionCache.getInstance().versionInfo.getCode() == 20003){
                    handler.sendEmptyMessage(536870994);
                }else {
                    Message msg = Message.obtain();
                    msg.what = 536871025;
                    msg.obj = SessionCache.getInstance().versionInfo.getMessage();
                    handler.sendMessage(msg);

                }

                return true;

            } catch (Exception e) {
                LogUtil.error(tag, "<onJsonObjPostResponse> exception:" + e.getMessage());
                handler.sendEmptyMessage(536871025);
            }
            return false;
        } else {
            handler.sendEmptyMessage(536871025);
            return false;
        }
    }

    @Override
    protected boolean buildParams() {
        // Unlike the other requests here, this method does not call super.buildParams, so it puts
        // only platform and local_version.
        params.put("platform", platform);
        params.put("local_version", BaseApplication.getInstance().getPackageInfo().versionName);
        return true;
    }

    public boolean execute(Handler myHandler) {
        handler = myHandler;
        post();
        return true;
    }

    private void saveApkMd5(String md5Str)
    {
        CookiePrefs prefs = new CookiePrefs(PanTVApplication.getContext());
        if(TextUtils.isEmpty(md5Str)){
            prefs.remove("apk_md5");
        }else{
            prefs.putString("apk_md5", md5Str);
        }
    }

}
