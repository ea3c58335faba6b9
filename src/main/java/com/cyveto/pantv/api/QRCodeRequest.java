/*
 * Fetches a login QR code with a signed GET to loginServer/getQRCode and stores the parsed reply
 * in SessionCache.qrCodeInfo. buildUrl calls buildQueryString, which takes one timestamp and uses
 * it both in the signed text and in the query. Unlike the POST requests here, the response has no
 * 20003 branch: every code other than 10200 sends 1073741825.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import com.cyveto.pantv.entity.GetQRCodeInfo;
import com.google.gson.Gson;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

import org.json.JSONObject;

import app.config.ApiEndpoints;
import app.config.BaseRequest;

import com.cyveto.pantv.SessionCache;

public class QRCodeRequest extends BaseRequest
{

    public QRCodeRequest() {
        tag = QRCodeRequest.class.getSimpleName();
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * The signed text is "app_id=<key>&platform=<p>&timestamp=<t>" followed directly by the
     * secret, with no separator. The query must carry the same three values for the sign to match.
     */
    private String buildSign(long timestamp) {
        StringBuilder signSb = new StringBuilder();
        signSb.append("app_id=" + ApiEndpoints.appKey());
        signSb.append("&platform=" + platform);
        signSb.append("&timestamp=" + timestamp);
        LogUtil.info(tag, "<buildSign> sign:" + signSb.toString());
        // the secret is appended only after logging
        signSb.append(ApiEndpoints.appSecret());
        return signSb.toString();
    }

    @Override
    protected boolean buildUrl() {
        url = ApiEndpoints.baseUrl() + "/loginServer/getQRCode?" + buildQueryString();
        return true;
    }

    @Override
    protected boolean onJsonObjGetResponse(JSONObject resp) {
        if (super.onJsonObjGetResponse(resp)) {
            try {
                Gson gson = new Gson();
                SessionCache.getInstance().qrCodeInfo = gson.fromJson(resp.toString(), GetQRCodeInfo.class);
                if (SessionCache.getInstance().qrCodeInfo.getCode() == 10200) {
                    handler.sendEmptyMessage(1073741824);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1073741825;
                    msg.obj = SessionCache.getInstance().qrCodeInfo.getMessage();
                    handler.sendMessage(msg);
                }

                return true;
            } catch (Exception e) {
                handler.sendEmptyMessage(1073741825);
            }
            return false;
        } else {
            handler.sendEmptyMessage(1073741825);
            return false;
        }
    }

    public boolean execute(Handler myHandler) {
        handler = myHandler;
        // Sent as a GET; buildUrl has already put all the parameters into the url.
        sendGet();
        return true;
    }

    protected String buildQueryString() {
        StringBuilder urlSb = new StringBuilder();
        // A single timestamp is read here and passed to buildSign, so the sign is built from
        // exactly the value sent. A second call to currentTimeMillis could return a different
        // time.
        long timestamp = System.currentTimeMillis();
        // The sign is the lower-case md5 of the signed text. org_channel is sent but is not part
        // of the signed text.
        String sign = StringUtils.md5(buildSign(timestamp)).toLowerCase();
        urlSb.append("app_id=" + ApiEndpoints.appKey());
        urlSb.append("&platform=" + platform);
        // Resulting query order is app_id, platform, org_channel, timestamp, sign, e.g.
        // app_id=K&platform=P&org_channel=C&timestamp=T&sign=S.
        urlSb.append("&org_channel=" + ErrorLogger.CHANNEL_ANDROID_TV);
        urlSb.append("&timestamp=" + timestamp);
        urlSb.append("&sign=" + sign);
        return urlSb.toString();
    }
}
