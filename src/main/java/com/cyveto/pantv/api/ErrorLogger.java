/*
 * Logs a named message under the caller's tag for each known numeric error code. It also holds the
 * channel name that the QR login query sends as org_channel.
 */
package com.cyveto.pantv.api;

import com.valvavia.base.util.LogUtil;

public class ErrorLogger {
	public static final String CHANNEL_ANDROID_TV = "AndroidTV";

	/**
	 * Returns true for codes 1 to 7 and 100. Any other code, such as 9, logs nothing and returns
	 * false.
	 */
	public static boolean logErrorCode(String tag, int code) {
		boolean status = true;
		switch (code) {
		case 1:
			LogUtil.info(tag, "MSG_AUTH_FAIL_ERR");
			break;
		case 4:
			LogUtil.info(tag, "MSG_NO_CONN_ERR");
			break;
		case 7:
			LogUtil.info(tag, "MSG_JSON_PARSE_ERR");
			break;
		case 3:
			LogUtil.info(tag, "MSG_NETWORK_ERR");
			break;
		case 5:
			LogUtil.info(tag, "MSG_PARSE_ERR");
			break;
		case 6:
			LogUtil.info(tag, "MSG_SERVER_ERR");
			break;
		case 2:
			LogUtil.info(tag, "MSG_TIME_OUT_ERR");
			break;
		case 100:
			LogUtil.info(tag, "MSG_UNKNOWN_ERR");
			break;
		default:
			status = false;
			break;
		}
		return status;
	}
}
