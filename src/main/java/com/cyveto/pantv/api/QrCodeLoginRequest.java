/*
 * Asks the login server for the state of a QR login code with a signed GET and reports the result
 * to a Handler. The URL carries the query from buildQueryString, whose sign comes from buildSign
 * over the same timestamp. sendRequest queues the GET in the shared Volley queue, adding app
 * headers when the app id and platform are set. On success the returned RegisterInfo is stored in
 * SessionCache, and QR state codes are passed to the handler as the message what itself.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.config.ApiEndpoints;
import app.config.BaseRequest;
import app.config.DeviceInfo;
import app.config.VolleyLogUtil;
import app.config.VolleyManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyveto.pantv.SessionCache;
import com.cyveto.pantv.entity.RegisterInfo;
import com.google.gson.Gson;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QrCodeLoginRequest extends BaseRequest {
	/**
	 * This is the default status. Any status of zero or below is left out of both the query and
	 * the sign.
	 */
	public static final int NO_STATUS = -1;
	//未扫码
	public static final int CODE_QR_NOT_SCANNED = 10411;
	//已扫码，等待授权
	public static final int CODE_QR_SCANNED = 10412;
	//已确认，等待登录
	public static final int CODE_QR_CONFIRM_PENDING = 10413;
	//二维码过期，需重新生成二维码
	public static final int CODE_QR_EXPIRED = 10415;
	//取消
	public static final int CODE_QR_CANCELLED = 10416;
	//二维码验证失败
	public static final int CODE_QR_INVALID = 10418;
	//服务器错误
	public static final int CODE_SERVER_ERROR = 10500;

	private long code;
	private int status = NO_STATUS;

	/**
	 * @param code      二维码code，大于0时才传给服务器
	 * @param status    请求状态，大于0时才传给服务器
	 */
	public QrCodeLoginRequest(long code, int status) {
		logTag = QrCodeLoginRequest.class.getSimpleName();
		this.code = code;
		this.status = status;
	}

	@Override
	public void sendRequest(Handler handler, String url) {
		// Without a handler, or without a non-empty URL, the call returns silently. Nothing is
		// queued, so no message is ever sent.
		if ((handler == null) || (url == null) || url.isEmpty()) {
			return;
		}

		this.handler = handler;
		this.url = url;
		if (debugEnabled)
			LogUtil.info(logTag, "send req to server, url: " + url);

		// Request a string response from the provided URL.
		Request<String> stringRequest = null;
		VolleyLogUtil.init();
		// The header-adding subclass is used only when both the app id and the platform are set.
		// Otherwise a plain GET goes out with no custom headers, not even the User-Agent.
		if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(platformString)) {
			stringRequest = new StringRequest(
					Request.Method.GET,
					url,
					new ResponseListener(),
					this.new ErrorHandler()) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("app_id", appId);
					headers.put("platform", platformString);
					headers.put("User-Agent", DeviceInfo.getInstance().getUserAgent());
					return headers;
				}
			};
		} else {
			stringRequest = new StringRequest(
					Request.Method.GET,
					url,
					new ResponseListener(),
					this.new ErrorHandler());
		}

		// The first attempt times out after 2500 ms. With one retry and a backoff of 1.0, the
		// retry waits 2500 + 2500 × 1.0 = 5000 ms.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				2500,
				1,
				1.0F));

		// Add the request to the RequestQueue.
		VolleyManager.getInstance().addRequestWithTag(stringRequest, logTag);
	}

	/**
	 * Stores the handler that handleResponse reports to, then hands off to the inherited send. It
	 * always returns true.
	 */
	public boolean start(Handler handler) {
		this.handler = handler;
		send();
		return true;
	}

	/**
	 * Reads the clock once and passes that timestamp to buildSign. code and status are added only
	 * when above zero, and org_channel is sent but not signed. Here status comes before platform,
	 * while buildSign orders them the other way. For example, code 0 and status -1 give
	 * app_id=K&platform=P&org_channel=AndroidTV&timestamp=T&sign=h.
	 */
	protected String buildQueryString() {
		long timestamp = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		builder.append("app_id=" + ApiEndpoints.appKey());
		if (code > 0) builder.append("&code=" + code);
		if (status > 0) builder.append("&status=" + status);
		builder.append("&platform=" + platformString);
		builder.append("&org_channel=" + ErrorLogger.CHANNEL_ANDROID_TV);
		builder.append("&timestamp=" + timestamp);
		builder.append("&sign=" + StringUtils.md5(buildSign(timestamp)).toLowerCase());
		return builder.toString();
	}

	@Override
	protected boolean buildUrl() {
		// Each call rebuilds the query, so every URL carries a fresh timestamp and sign.
		url = ApiEndpoints.baseUrl() + "/loginServer/getQRCodeInfo?" + buildQueryString();
		return true;
	}

	/**
	 * 构建签名
	 */
	private String buildSign(long timestamp) {
		// Keys are joined in alphabetical order and the app secret is appended with no separator.
		// The caller md5-hashes and lowercases the result. Example: code 123 and status 0 give
		// app_id=K&code=123&platform=P&timestamp=T followed by the secret.
		StringBuilder builder = new StringBuilder();
		builder.append("app_id=" + ApiEndpoints.appKey());
		if (code > 0) builder.append("&code=" + code);
		builder.append("&platform=" + platformString);
		if (status > 0) builder.append("&status=" + status);
		builder.append("&timestamp=" + timestamp);
		// The log call runs before the secret is appended, so the logged text holds only the
		// key-value pairs.
		LogUtil.info(logTag, "<buildSign> sign:" + builder.toString());
		builder.append(ApiEndpoints.appSecret());
		return builder.toString();
	}

	@Override
	protected boolean handleResponse(JSONObject response) {
		// Only a reply that the base handleResponse accepts is parsed. Otherwise 1073741827 goes
		// out with no obj, and the method returns false.
		if (super.handleResponse(response)) {
			try {
				RegisterInfo info = new Gson().fromJson(response.toString(), RegisterInfo.class);
				// On 10200 the message 1073741826 is queued before the RegisterInfo is stored. A
				// Handler on this thread's looper runs it only after this method returns, by which
				// time the cache is already set.
				if (info.getCode() == 10200) {
					//成功
					handler.sendEmptyMessage(1073741826);
					SessionCache.getInstance().setRegisterInfo(info);
				} else if (info.getCode() == 10415 || info.getCode() == 10413 || info.getCode() == 10412 || info.getCode() == 10500 || info.getCode() == 10411) {
					//二维码状态码直接交给调用方处理
					handler.sendEmptyMessage(info.getCode());
				} else {
					// The five codes 10411, 10412, 10413, 10415 and 10500 go out above as the
					// message what itself. Every other code, including 10416 and 10418, arrives
					// here and is sent as 1073741827 with the server message as obj.
					Message msg = Message.obtain();
					msg.what = 1073741827;
					msg.obj = info.getMessage();
					handler.sendMessage(msg);
				}

				return true;
			} catch (Exception e) {
				// A parse failure sends 1073741827 with no obj and falls through to return false.
				handler.sendEmptyMessage(1073741827);
			}
		} else {
			handler.sendEmptyMessage(1073741827);
		}
		return false;
	}

	@Override
	public String toString() {
		return "";
	}
}
