/*
 * Saves viewing progress for one resource with a signed-in form post, sending the current offset
 * and total duration in milliseconds. It then reports the server's answer to a Handler.
 */
package com.cyveto.pantv.api.video;

import android.os.Handler;
import android.os.Message;

import app.config.ApiEndpoints;

import com.cyveto.pantv.api.AuthPostRequest;
import com.google.gson.Gson;
import com.valvavia.base.entity.InfoBase;

import org.json.JSONObject;

public class VideoViewSaveRequest extends AuthPostRequest {
    private String resourceId;
    /**
     * Milliseconds held in an int cover at most 2,147,483,647 ms, about 24.8 days.
     */
    private int viewOffsetMills;//当前进度
    private int totalMills;//总时长

    public VideoViewSaveRequest(String resourceId, int viewOffsetMills, int totalMills) {
        logTag = VideoViewSaveRequest.class.getSimpleName();
        this.resourceId = resourceId;
        this.viewOffsetMills = viewOffsetMills;
        this.totalMills = totalMills;
    }

    public boolean start(Handler handler) {
        this.handler = handler;
        sendPost();
        return true;
    }

    @Override
    protected boolean buildUrl() {
        url = ApiEndpoints.baseUrl()
                + "/cfi/videoTranscode/saveVideoView";
        return true;
    }

    @Override
    protected boolean preparePostBody() {
        super.preparePostBody();
        params.put("resource_id", resourceId);
        // Both ints are sent as decimal strings; for example, 90 seconds in becomes "90000".
        params.put("view_offset_mills", viewOffsetMills + "");
        params.put("total_mills", totalMills + "");
        return true;
    }

    @Override
    protected boolean handlePostResponse(JSONObject response) {
        // 10200 sends 536871011, 20003 sends 536870994, and any other code sends 536871012 with
        // the server message as obj. Parse errors, and replies the base handler rejects, send
        // 536871012 without obj and return false.
        if (super.handlePostResponse(response)) {
            try {
                InfoBase info = new Gson().fromJson(response.toString(),
                        InfoBase.class);
                if (info.getCode() == 10200) {
                    //成功
                    handler.sendEmptyMessage(536871011);
                } else if (info.getCode() == 20003) {
                    handler.sendEmptyMessage(536870994);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 536871012;
                    msg.obj = info.getMessage();
                    handler.sendMessage(msg);
                }
                return true;
            } catch (Exception e) {
                handler.sendEmptyMessage(536871012);
            }
        } else {
            handler.sendEmptyMessage(536871012);
        }

        return false;
    }

    @Override
    public String toString() {
        return "";
    }
}
