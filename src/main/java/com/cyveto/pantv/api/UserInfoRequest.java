/*
 * Posts the signed-in user info request, stores the parsed reply in SessionCache.userInfo and
 * reports the reply code to a Handler.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import app.config.ApiEndpoints;

import com.cyveto.pantv.SessionCache;
import com.google.gson.Gson;
import com.valvavia.base.entity.UserGetInfo;

import org.json.JSONObject;

public class UserInfoRequest extends AuthPostRequest {
	public UserInfoRequest() {
		logTag = UserInfoRequest.class.getSimpleName();
	}

	public boolean start(Handler handler) {
		this.handler = handler;
		sendPost();
		return true;
	}

	@Override
	protected boolean buildUrl() {
		url = ApiEndpoints.baseUrl() + "/user/get";
		return true;
	}

	@Override
	protected boolean handlePostResponse(JSONObject response) {
		if (super.handlePostResponse(response)) {
			try {
				// The cache is overwritten before the code is checked, so an error reply also
				// replaces earlier user info. If parsing throws, the old value stays.
				SessionCache.getInstance().userInfo = new Gson().fromJson(response.toString(), UserGetInfo.class);
				// 10200 sends 536870914 and 20003 sends 536870994. Any other code sends 536870915
				// with the server message as obj.
				if (SessionCache.getInstance().userInfo.getCode() == 10200) {
					handler.sendEmptyMessage(536870914);
				} else if (SessionCache.getInstance().userInfo.getCode() == 20003) {
					handler.sendEmptyMessage(536870994);
				} else {
					Message msg = Message.obtain();
					msg.what = 536870915;
					msg.obj = SessionCache.getInstance().userInfo.getMessage();
					handler.sendMessage(msg);
				}
				return true;
			} catch (Exception e) {
				handler.sendEmptyMessage(536870915);
			}
		} else {
			handler.sendEmptyMessage(536870915);
		}
		return false;
	}

	@Override
	public String toString() {
		return "";
	}
}
