/*
 * Sorts the active connection into the short labels listed on the class and says whether any
 * network is connected; both public methods read one active NetworkInfo through getActiveInfo, and
 * a null there counts as disconnected.
 */
package com.valvavia.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The active network's kind: "wifi", "eg" (3G or faster mobile), "2g", "wap" (mobile behind a
 * proxy), "unknown" (any other kind, such as Ethernet) or "disconnect".
 */
public class NetworkUtils {

	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		if (info == null || !info.isConnected()) {
			return "disconnect";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "unknown";
		}
		// A mobile link with a system default proxy host reports wap before its subtype is
		// checked, so a 2G link behind a proxy is still wap.
		if (!TextUtils.isEmpty(Proxy.getDefaultHost())) {
			return "wap";
		}
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "2g";
			// Every subtype not listed above, unknown ones included, counts as eg.
			default:
				return "eg";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
