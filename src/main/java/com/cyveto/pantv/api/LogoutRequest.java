/*
 * Posts a signed logout to the login server and reports the result to the caller's Handler as one
 * Android message. The overridden hooks supply the parts of the request: the body reads the user
 * id and token from SessionCache and adds a timestamp and an md5 sign built over that same
 * timestamp. The URL points at the logout endpoint, and the reply is parsed as InfoBase.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import app.config.ApiEndpoints;
import app.config.FormRequest;

import com.cyveto.pantv.SessionCache;
import com.google.gson.Gson;
import com.valvavia.base.entity.InfoBase;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

import org.json.JSONObject;

public class LogoutRequest extends FormRequest {
	public LogoutRequest() {
		logTag = LogoutRequest.class.getSimpleName();
	}

	public boolean start(Handler handler) {
		this.handler = handler;
		sendPost();
		return true;
	}

	/**
	 * Joins the signed keys in alphabetical order and appends the app secret with no separator;
	 * the caller md5-hashes the result and lowercases it. For example, app id A, platform P,
	 * timestamp T, token K and user id 7 give app_id=A&platform=P&timestamp=T&token=K&user_id=7
	 * followed by the secret.
	 */
	private String buildSign(long timestamp) {
		StringBuilder builder = new StringBuilder();
		builder.append("app_id=" + appId);
		builder.append("&platform=" + platformString);
		builder.append("&timestamp=" + timestamp);
		builder.append("&token=" + SessionCache.getInstance().getRegisterInfo().getData().getToken());
		builder.append("&user_id=" + SessionCache.getInstance().getRegisterInfo().getData().getUser_id());
		builder.append(ApiEndpoints.appSecret());
		return builder.toString();
	}

	@Override
	protected boolean preparePostBody() {
		super.preparePostBody();
		params.put("user_id", SessionCache.getInstance().getRegisterInfo().getData().getUser_id() + "");
		params.put("token", SessionCache.getInstance().getRegisterInfo().getData().getToken());
		// One timestamp value feeds both the timestamp field and the sign, so the two always
		// agree.
		long timestamp = System.currentTimeMillis();
		params.put("timestamp", timestamp + "");
		params.put("sign", StringUtils.md5(buildSign(timestamp)).toLowerCase());
		return true;
	}

	@Override
	protected boolean buildUrl() {
		url = ApiEndpoints.baseUrl() + "/loginServer/logout";
		return true;
	}

	@Override
	protected boolean handlePostResponse(JSONObject response) {
		// Code 10200 sends 536870988, and any other code sends 536870989 with the server message
		// as obj. A parse failure, or a reply the base handler rejects, sends 536870989 with no
		// obj; only those two paths return false.
		if (super.handlePostResponse(response)) {
			try {
				InfoBase info = new Gson().fromJson(response.toString(),
						InfoBase.class);
				if (info.getCode() == 10200) {
					handler.sendEmptyMessage(536870988);
				} else {
					Message msg = Message.obtain();
					msg.what = 536870989;
					msg.obj = info.getMessage();
					handler.sendMessage(msg);
				}
				return true;
			} catch (Exception e) {
				LogUtil.error(logTag, "<onJsonObjPostResponse> exception:" + e.getMessage());
				handler.sendEmptyMessage(536870989);
			}
		} else {
			handler.sendEmptyMessage(536870989);
		}
		return false;
	}

	@Override
	public String toString() {
		return "";
	}
}
