/*
 * Asks the transcoding server for a file's 1080p video info with a signed-in post and stores the
 * parsed FSGetVideo in SessionCache.fsVideo. It then reports the outcome to a Handler. The
 * requested file is kept in static fields, which are read again when the body is built and when
 * the reply arrives.
 */
package com.cyveto.pantv.api.video;

import android.os.Handler;
import android.os.Message;

import app.config.ApiEndpoints;

import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.api.AuthPostRequest;
import com.google.gson.Gson;
import com.valvavia.base.entity.FSGetVideo;
import com.valvavia.base.entity.FileItem;

import org.json.JSONObject;

public class VideoP1080Request extends AuthPostRequest {
	/**
	 * These fields are static, so each new instance replaces them for all instances. Body and
	 * reply therefore use the file from the most recent constructor call.
	 */
	public static FileItem currentFile;
	public static String resourceId;

	public VideoP1080Request(FileItem file) {
		logTag = VideoP1080Request.class.getSimpleName();
		//初始化
		resourceId = file.getResourceId();
		currentFile = file;
	}

	public boolean start(Handler handler) {
		this.handler = handler;
		sendPost();
		return true;
	}

	@Override
	protected boolean buildUrl() {
		url = ApiEndpoints.baseUrl() + "/cfi/videoTranscode/getVideoP1080";
		return true;
	}

	@Override
	protected boolean preparePostBody() {
		super.preparePostBody();
		params.put("fileUid", currentFile.getResourceUId());
		params.put("fileId", currentFile.getResourceId());
		return true;
	}

	@Override
	protected boolean handlePostResponse(JSONObject response) {
		if (super.handlePostResponse(response)) {
			// fsVideo is replaced before the code is checked, so an error reply replaces it too. A
			// parse failure leaves the old value.
			try {
				//获取到视频信息
				SessionCache.getInstance().fsVideo = new Gson().fromJson(
						response.toString(), FSGetVideo.class);
				// 10200 sends 536870946 with currentFile as obj, and 20003 sends 536870994. Codes
				// 533 and 534 go out as the what itself, and 535 does too with the server message
				// as obj. Any other code sends 536870947 with the message.
				if (SessionCache.getInstance().fsVideo.getCode() == 10200) {
					//成功
					Message msg = Message.obtain();
					msg.what = 536870946;
					msg.obj = currentFile;
					handler.sendMessage(msg);
				} else if (SessionCache.getInstance().fsVideo.getCode() == 20003) {
					handler.sendEmptyMessage(536870994);
				} else if (SessionCache.getInstance().fsVideo.getCode() == 533) {
					handler.sendEmptyMessage(533);
				} else if (SessionCache.getInstance().fsVideo.getCode() == 534) {
					handler.sendEmptyMessage(534);
				} else if (SessionCache.getInstance().fsVideo.getCode() == 535) {
					Message msg = Message.obtain();
					msg.what = 535;
					msg.obj = SessionCache.getInstance().fsVideo.getMessage();
					handler.sendMessage(msg);
				} else {
					Message msg = Message.obtain();
					msg.what = 536870947;
					msg.obj = SessionCache.getInstance().fsVideo.getMessage();
					handler.sendMessage(msg);
				}

				return true;
			} catch (Exception e) {
				handler.sendEmptyMessage(536870947);
			}
		} else {
			handler.sendEmptyMessage(536870947);
		}

		return false;
	}

	@Override
	public String toString() {
		return "";
	}
}
