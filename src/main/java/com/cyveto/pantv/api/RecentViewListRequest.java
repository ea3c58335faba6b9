/*
 * Posts a signed-in request for the recently viewed list and hands the parsed FSDirInfo to a
 * Handler. The body holds the auth fields from AuthPostRequest plus sort, limit and model, and the
 * reply code selects which message is sent.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import app.config.ApiEndpoints;

import com.google.gson.Gson;
import com.valvavia.base.entity.FSDirInfo;
import com.valvavia.base.util.AppConstants;

import org.json.JSONObject;

public class RecentViewListRequest extends AuthPostRequest {

    /**
     * Passed through unchanged as the sort field of the body.
     */
    private String sortOrder;

    public RecentViewListRequest(String sortOrder) {
        logTag = RecentViewListRequest.class.getSimpleName();
        this.sortOrder = sortOrder;
    }

    public boolean start(Handler handler) {
        this.handler = handler;
        sendPost();
        return true;
    }

    @Override
    protected boolean preparePostBody() {
        // The parent puts the auth fields first, and these three keys follow. limit is the large
        // page size. model is the static value in DirResourcesRequest, read when the body is
        // built.
        super.preparePostBody();
        params.put("sort", sortOrder);
        params.put("limit", AppConstants.PAGE_SIZE_LARGE + "");
        params.put("model", DirResourcesRequest.model + "");
        return true;
    }

    @Override
    protected boolean buildUrl() {
        url = ApiEndpoints.baseUrl()
                + "/cfi/fs/recentView/list";
        return true;
    }

    @Override
    protected boolean handlePostResponse(JSONObject response) {
        // 10200 sends 536871238 with the whole FSDirInfo as obj. 20003 sends 536870994, the same
        // what the other signed-in requests here use for that code. Any other code sends 536871239
        // with the server message. A parse failure or a rejected reply sends 536871239 with no obj
        // and returns false.
        if (super.handlePostResponse(response)) {
            try {
                FSDirInfo info = new Gson().fromJson(response.toString(), FSDirInfo.class);
                if (info.getCode() == 10200) {
                    Message msg = Message.obtain();
                    msg.what = 536871238;
                    msg.obj = info;
                    handler.sendMessage(msg);
                } else if (info.getCode() == 20003) {
                    handler.sendEmptyMessage(536870994);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 536871239;
                    msg.obj = info.getMessage();
                    handler.sendMessage(msg);
                }
                return true;

            } catch (Exception e) {
                handler.sendEmptyMessage(536871239);
            }
        } else {
            handler.sendEmptyMessage(536871239);
        }

        return false;
    }

    @Override
    public String toString() {
        return "";
    }
}
