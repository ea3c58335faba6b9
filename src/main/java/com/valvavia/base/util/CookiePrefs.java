/*
 * Wraps one private SharedPreferences file with typed getters that turn type mismatches into
 * defaults and setters that commit each write synchronously. Doubles are stored as strings and
 * read back formatted. A single editor is reused for every put.
 */
package com.valvavia.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CookiePrefs {

	public static final String PREFS_NAME = "valvavia_cookie";
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public CookiePrefs(Context context) {
		// 这里开始访问本地的sharepreferences
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * A key stored under another type throws ClassCastException, which is swallowed, so
	 * defaultValue is returned.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		boolean v = defaultValue;
		try {
			v = prefs.getBoolean(key, v);
		} catch (Exception e) {
		}
		return v;
	}

	/**
	 * Returns "" for a missing key or text that does not parse as a double; "2.5" is parsed and
	 * passed through NumberUtil.formatTwoDecimalsTrimmed.
	 */
	public String getDoubleString(String key) {
		String v = prefs.getString(key, null);
		if (v == null) {
			return "";
		}
		try {
			v = NumberUtil.formatTwoDecimalsTrimmed(Double.parseDouble(v));
		} catch (Exception e) {
			v = "";
		}
		return v;
	}

	/**
	 * Uses -1 for both a missing key and a wrong type, so a stored -1 cannot be told apart from
	 * either.
	 */
	public int getInt(String key) {
		int v = -1;
		try {
			v = prefs.getInt(key, v);
		} catch (Exception e) {
			v = -1;
		}
		return v;
	}

	/**
	 * Normalises stored text through int parsing, so "007" comes back as "7" and "1.5" or "abc" as
	 * "".
	 */
	public String getIntString(String key) {
		String v = prefs.getString(key, null);
		if (v == null) {
			return "";
		}
		try {
			v = Integer.parseInt(v) + "";
		} catch (Exception e) {
			v = "";
		}
		return v;
	}

	public long getLong(String key) {
		long v = -1;
		try {
			v = prefs.getLong(key, v);
		} catch (Exception e) {
		}
		return v;
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	/**
	 * Writes the value's string form, for example 2.5 becomes "2.5", so it must be read with
	 * getDoubleString, not getInt or getLong.
	 */
	public void putDouble(String key, double val) {
		editor.putString(key, "" + val);
		// commit blocks until the write reaches disk and also flushes any pending edits on the
		// shared editor.
		editor.commit();
	}

	public void putInt(String key, int val) {
		editor.putInt(key, val);
		editor.commit();
	}

	public void putString(String key, String val) {
		editor.putString(key, val);
		editor.commit();
	}
	
	public void putBoolean(String key, boolean val) {
		editor.putBoolean(key, val);
		editor.commit();
	}
	
	public void putLong(String key, long val) {
		editor.putLong(key, val);
		editor.commit();
	}
	
	public void remove(String key) {
		editor.remove(key);
		editor.commit();
	}
}
