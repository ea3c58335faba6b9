/*
 * Saves the chosen default bitrate id and bandwidth for the signed-in user with a form post. It
 * then reports the server's answer to a Handler as one Android message.
 */
package com.cyveto.pantv.api.video;

import android.os.Handler;
import android.os.Message;

import app.config.ApiEndpoints;

import com.cyveto.pantv.api.AuthPostRequest;
import com.google.gson.Gson;
import com.valvavia.base.entity.InfoBase;

import org.json.JSONObject;

public class DefaultVideoOptRequest extends AuthPostRequest {
    private String bitrateId;//默认码率id
    /**
     * Both values are sent as given, under the keys bitrate_id and band_width.
     */
    private String bandWidth;

    public DefaultVideoOptRequest(String bitrateId, String bandWidth) {
        logTag = DefaultVideoOptRequest.class.getSimpleName();
        this.bitrateId = bitrateId;
        this.bandWidth = bandWidth;
    }

    public boolean start(Handler handler) {
        this.handler = handler;
        sendPost();
        return true;
    }

    @Override
    protected boolean buildUrl() {
        url = ApiEndpoints.baseUrl()
                + "/cfi/videoTranscode/saveDefaultVideoOpt";
        return true;
    }

    @Override
    protected boolean preparePostBody() {
        // The parent adds the auth fields first, and the two video option keys are appended after
        // them.
        super.preparePostBody();
        params.put("bitrate_id", bitrateId);
        params.put("band_width", bandWidth);
        return true;
    }

    @Override
    protected boolean handlePostResponse(JSONObject response) {
        // 10200 sends 536871015, 20003 sends 536870994, and any other code sends 536871016 with
        // the server message as obj. A parse error, or a reply the base handler rejects, sends
        // 536871016 without obj and returns false.
        if (super.handlePostResponse(response)) {
            try {
                InfoBase info = new Gson().fromJson(response.toString(),
                        InfoBase.class);
                if (info.getCode() == 10200) {
                    //成功
                    handler.sendEmptyMessage(536871015);
                } else if (info.getCode() == 20003) {
                    handler.sendEmptyMessage(536870994);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 536871016;
                    msg.obj = info.getMessage();
                    handler.sendMessage(msg);
                }
                return true;
            } catch (Exception e) {
                handler.sendEmptyMessage(536871016);
            }
        } else {
            handler.sendEmptyMessage(536871016);
        }

        return false;
    }

    @Override
    public String toString() {
        return "";
    }
}
