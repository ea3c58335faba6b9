/*
 * Shows a toast straight away.
 */
package com.valvavia.base.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's one toast helper.
 */
public class ToastUtil {

	public static void show(Context context, String text, int duration) {
		// duration goes unchanged to Toast.makeText.
		Toast.makeText(context, text, duration).show();
	}
}
