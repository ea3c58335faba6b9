package com.valvavia.base.util;

import android.graphics.Paint;
import android.widget.TextView;

import com.valvavia.base.app.BaseApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers: empty checks, MD5 and text wrapping.
 */
public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Breaks the view's current text into lines that each fit width pixels (less the view's
	 * horizontal padding) in the view's paint.
	 */
	public static CharSequence wrapTextToWidth(TextView textView, float width) {
		String text = textView.getText().toString();
		Paint paint = textView.getPaint();
		float avail = width - textView.getPaddingLeft() - textView.getPaddingRight();
		if (avail <= 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int start = 0;
		while (start < text.length()) {
			int n = Math.max(1, paint.breakText(text, start, text.length(), true, avail, null));
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(text, start, start + n);
			start += n;
		}
		return sb.toString();
	}

	/**
	 * A string resource read through the application context.
	 */
	public static String getString(int resId) {
		return BaseApplication.getInstance().getString(resId);
	}
}
