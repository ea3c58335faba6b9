/*
 * Sends one subtitle choice for a video file to the server and reports the result to a Handler.
 * The caller builds the task with a file and a type, calls setSubtitleFileId first when the type
 * is TYPE_SPECIFIC_FILE, then calls start. The overrides supply the URL, the form fields and the
 * response handling.
 */
package com.cyveto.pantv.api.video;

import app.config.ApiEndpoints;

import android.os.Handler;
import android.os.Message;

import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.api.AuthPostRequest;
import com.google.gson.Gson;
import com.valvavia.base.entity.FileItem;
import com.valvavia.base.entity.InfoBase;

import org.json.JSONObject;

public class SubtitleSelectTask extends AuthPostRequest {
	public static final int TYPE_SPECIFIC_FILE = 1;
	public static final int TYPE_ON = 2;
	public static final int TYPE_OFF = 3;

	/**
	 * Sent as sfile_id only for TYPE_SPECIFIC_FILE; if it is never set, the empty string goes out.
	 */
	private String subtitleFileId = "";
	private FileItem fileItem;
	private int type;

	public SubtitleSelectTask(FileItem fileItem, int type) {
		tag = SubtitleSelectTask.class.getSimpleName();
		this.fileItem = fileItem;
		this.type = type;
	}

	@Override
	protected boolean buildUrl() {
		url = ApiEndpoints.baseUrl() + "/cfi/video/subtitles/selection";
		return true;
	}

	@Override
	protected boolean onResponse(JSONObject response) {

		if (super.onResponse(response)) {

			try {
				InfoBase result = new Gson().fromJson(response.toString(), InfoBase.class);

				// On code 10200, TYPE_ON and TYPE_OFF copy the new switch into the cached video
				// data as "1" or "0", and TYPE_SPECIFIC_FILE leaves it alone. Any other code sends
				// 536871187 with the server message in obj.
				if (result.getCode() == 10200) {
					if(type == TYPE_ON){
						SessionCache.getInstance().fsVideo.getData().setSubtitlesSwitch("1");
					}else if(type == TYPE_OFF){
						SessionCache.getInstance().fsVideo.getData().setSubtitlesSwitch("0");
					}
					handler.sendEmptyMessage(536871186);
				} else {
					Message msg = Message.obtain();
					msg.what = 536871187;
					msg.obj = result.getMessage();
					handler.sendMessage(msg);
				}

				return true;
			} catch (Exception e) {
				// Parse failures and a failed base check both send 536871187 with obj left null.
				handler.sendEmptyMessage(536871187);
				return false;
			}
		} else {
			handler.sendEmptyMessage(536871187);
			return false;
		}

	}

	@Override
	protected boolean preparePostBody() {
		super.preparePostBody();

		params.put("vfile_id", fileItem.getResourceId());
		params.put("type", type + "");
		if(type == TYPE_SPECIFIC_FILE){
			params.put("sfile_id", subtitleFileId);
		}

		return true;
	}

	/**
	 * The handler is stored before execute because every response path posts to it; the return
	 * value is always true.
	 */
	public boolean start(Handler handler) {
		this.handler = handler;
		execute();
		return true;
	}

	public void setSubtitleFileId(String subtitleFileId){
		this.subtitleFileId = subtitleFileId;
	}

	@Override
	public String toString() {
		return "";
	}
}
