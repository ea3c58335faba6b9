package com.valvavia.base.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * External storage state and the disk cache directory.
 */
public class SdCardUtil {

	public static boolean isExternalStorageEnable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The external cache directory when storage is mounted, else the internal cache directory.
	 */
	public static String getDiskCacheDir(Context context) {
		File dir = isExternalStorageEnable() ? context.getExternalCacheDir() : null;
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getPath();
	}
}
