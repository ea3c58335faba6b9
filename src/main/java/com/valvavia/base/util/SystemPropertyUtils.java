package com.valvavia.base.util;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which is hidden from the SDK, by reflection.
 */
public class SystemPropertyUtils {

	public static String get(String key, String def) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}
}
