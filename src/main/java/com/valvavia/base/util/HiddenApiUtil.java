/*
 * Reaches platform methods and fields that are absent from the public SDK, looking each one up by
 * name through reflection on every call. They cover a file copy, the Wi-Fi authentication type,
 * frequency, IP-assignment mode and dual-band support, the telephony network class and type name,
 * and a touch-event check. The methods share only the log tag and keep no other state, so they can
 * be called in any order.
 */
package com.valvavia.base.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Every method here calls platform members by reflection. Any failure is caught and logged, and
 * the method returns its default (0, null or false; readAuthType the value it was given).
 */
public class HiddenApiUtil {
    /**
     * Prefix for every error log line here; isDhcp also puts it inside its message text.
     */
    private static String TAG = "InvokeHiddenElements";

	/**
	 * 该方法用来通过反射调用android.os.FileUtils的隐藏、无文档资料的方法：copyFile
	 * @param sourceFile
	 * @param targetFile
	 */
	public static void copyFile(File sourceFile, File targetFile) {
		try {
			// The class is loaded by name at run time, and copyFile is static, so invoke gets a
			// null receiver.
			Class<?> fileUtilsClass = Class.forName("android.os.FileUtils");
			Method copyFileMethod = fileUtilsClass.getDeclaredMethod("copyFile", File.class, File.class);
			copyFileMethod.invoke(null, sourceFile, targetFile);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "<Func: copyFile> method invoke failed");
		}
	}

	/**
	 * 该方法用来通过反射获取隐藏、无文档资料的方法：getAuthType。
	 * 用于WifiConfiguration
	 * @param wifiConfiguration
	 * @param authType returned when the reflective call fails
	 */
	public static int readAuthType(WifiConfiguration wifiConfiguration, int authType) {
		try {
			Method getAuthTypeMethod = WifiConfiguration.class.getDeclaredMethod("getAuthType");
			// The result is unboxed from Integer. If the lookup, the call or the unboxing throws,
			// this assignment is skipped and the caller's authType comes back unchanged.
			authType = (Integer) getAuthTypeMethod.invoke(wifiConfiguration);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "<Func: getAuthType> invoke error!");
		}
		return authType;
	}

	/**
	 * 该方法用来通过反射调用android.net.wifi.WifiInfo的隐藏、无文档资料的方法：getFrequency
	 * @param wifiInfo
	 */
	public static int getWifiFrequency(WifiInfo wifiInfo) {
		int frequency = 0;
		try {
			Method getFrequencyMethod = WifiInfo.class.getDeclaredMethod("getFrequency");
			frequency = (Integer) getFrequencyMethod.invoke(wifiInfo);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "<Func getFrequency> invoke method failed");
		}
		return frequency;
	}

	public static int getNetworkClass(int networkType) {
		int networkCategory = 0;
		try {
			Method getNetworkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
			// getNetworkClass is static and takes a primitive int, so the lookup names int.class
			// and the call passes a null receiver. Unlike the Wi-Fi helpers, a failure here is
			// logged without a stack trace.
			networkCategory = (Integer) getNetworkClassMethod.invoke(null, networkType);
		} catch (Exception e) {
			LogUtil.error(TAG, "<Func: getNetworkClass> invoke error!");
		}
		return networkCategory;
	}

	public static String getNetworkTypeName(TelephonyManager telephonyManager) {
		String networkTypeName = null;
		try {
			Method getTypeNameMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName");
			networkTypeName = (String) getTypeNameMethod.invoke(telephonyManager);
		} catch (Exception e) {
			LogUtil.error(TAG, "<Func: getNetworkTypeName> invoke error!");
		}
		return networkTypeName;
	}

	public static boolean isDhcp(WifiConfiguration wifiConfiguration) {
		boolean isDhcp = false;
		try {
			Class<?> ipAssignment;
			Object enumObj;
			// KITKAT_WATCH is API 20. Up to that level the mode is a field of WifiConfiguration,
			// typed by its nested IpAssignment enum; later levels read it through
			// getIpAssignment() and use the enum nested in IpConfiguration.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
				ipAssignment = Class.forName("android.net.wifi.WifiConfiguration$IpAssignment");
				Field ipAssignmentField = WifiConfiguration.class.getDeclaredField("ipAssignment");
				enumObj = ipAssignmentField.get(wifiConfiguration);
			} else {
				ipAssignment = Class.forName("android.net.IpConfiguration$IpAssignment");
				Method getIpAssignmentMethod = WifiConfiguration.class.getDeclaredMethod("getIpAssignment");
				enumObj = getIpAssignmentMethod.invoke(wifiConfiguration);
			}
			// The DHCP constant is fetched through the enum's static valueOf, because neither enum
			// type is referenced at compile time. equals then compares it with the configuration's
			// current value, so any other mode yields false.
			Method valueOf = ipAssignment.getDeclaredMethod("valueOf", String.class);
			isDhcp = valueOf.invoke(null, "DHCP").equals(enumObj);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "<File: " + TAG + "  Func: isDhcp> invoke error!");
		}
		return isDhcp;
	}

	public static boolean isDualBandSupported(WifiManager wifiManager) {
		boolean isSupported = false;
		try {
			Method isSupportedMethod = WifiManager.class.getDeclaredMethod("isDualBandSupported");
			// The Boolean result is unboxed; any failure leaves false.
			isSupported = (Boolean) isSupportedMethod.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "<Func isDualBandSupported> invoke method failed");
		}
		return isSupported;
	}

	public static boolean isTouchEvent(MotionEvent motionEvent) {
		boolean isTouchEvent = false;
		try {
			Method isTouchEventMethod = MotionEvent.class.getDeclaredMethod("isTouchEvent");
			isTouchEvent = (Boolean) isTouchEventMethod.invoke(motionEvent);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "<func: isTouchEvent> invoke failed!");
		}
		return isTouchEvent;
	}
}
