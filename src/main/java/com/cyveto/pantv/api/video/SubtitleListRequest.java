/*
 * Fetches the subtitle list for one file with a signed-in form post and hands the parsed
 * SubtitleListInfo to a Handler.
 */
package com.cyveto.pantv.api.video;

import android.os.Handler;
import android.os.Message;

import app.config.ApiEndpoints;

import com.cyveto.pantv.api.AuthPostRequest;
import com.google.gson.Gson;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.entity.SubtitleListInfo;

import org.json.JSONObject;

public class SubtitleListRequest extends AuthPostRequest {
	private FileItem file;

	public SubtitleListRequest(FileItem file) {
		logTag = SubtitleListRequest.class.getSimpleName();
		this.file = file;
	}

	public boolean start(Handler handler) {
		this.handler = handler;
		sendPost();
		return true;
	}

	@Override
	protected boolean buildUrl() {
		url = ApiEndpoints.baseUrl()
				+ "/cfi/video/subtitles/getList";
		return true;
	}

	@Override
	protected boolean preparePostBody() {
		super.preparePostBody();
		// Both ids are read from the constructor's FileItem when the body is built, after the
		// parent's auth fields.
		params.put("parent_id", file.getParentId());
		params.put("file_id", file.getResourceId());

		return true;
	}

	@Override
	protected boolean handlePostResponse(JSONObject response) {
		// 10200 sends 536871184 with the full SubtitleListInfo as obj. There is no 20003 branch,
		// so that code and every other one send 536871185 with the server message. A parse error
		// or a rejected reply sends 536871185 without obj.
		if (super.handlePostResponse(response)) {
			try {
				SubtitleListInfo info = new Gson().fromJson(response.toString(),
						SubtitleListInfo.class);
				if (info.getCode() == 10200) {
					//成功
					Message msg = Message.obtain();
					msg.what = 536871184;
					msg.obj = info;
					handler.sendMessage(msg);
				} else {
					Message msg = Message.obtain();
					msg.what = 536871185;
					msg.obj = info.getMessage();
					handler.sendMessage(msg);
				}
				return true;
			} catch (Exception e) {
				handler.sendEmptyMessage(536871185);
			}
		} else {
			handler.sendEmptyMessage(536871185);
		}
		return false;
	}

	@Override
	public String toString() {
		return "";
	}
}
