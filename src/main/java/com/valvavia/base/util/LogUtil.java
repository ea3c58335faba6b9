/*
 * Sends each message to logcat and appends it to a set of rotating files named
 * <logDir>/<prefix><index>, with index from 0 to maxFileNum - 1. init must run first: it sets the
 * size, count, directory and prefix, and picks the file to continue. Until then currentLogFile
 * stays null, so writeToFile skips file output. The level methods put the thread id in front of
 * the tag, print to logcat and pass the message to writeToFile. writeToFile filters by logLevel,
 * rotates when the current file is over maxFileSize, then appends one timestamped line.
 */
package com.valvavia.base.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LogUtil {
	/**
	 * 类的TAG. 用于日志.
	 */
	private static final String TAG = "LogUtil";

	/**
	 * Lower numbers are more severe. writeToFile keeps a message only if its level is at or below
	 * logLevel.
	 */
	private static final int LEVEL_NONE = 0;
	private static final int LEVEL_ERROR = 1;
	private static final int LEVEL_WARN = 2;
	private static final int LEVEL_INFO = 3;
	private static final int LEVEL_VERBOSE = 4;
	private static final int LEVEL_DEBUG = 5;
	private static final int LEVEL_DEBUG_ALT = 6;

	/**
	 * 日志文件前缀
	 */
	static String fileNamePrefix;
	/**
	 * 当前日志文件
	 */
	static File currentLogFile;
	/**
	 * 单个日志文件的最大字节数
	 */
	static int maxFileSize = 5 * 1024 * 1024;
	/**
	 * 日志文件数量 默认为2
	 */
	static int maxFileNum = 2;
	/**
	 * 存放LOG的目录.
	 */
	static String logDir ;
	/**
	 * 当前日志文件索号
	 */
	static int currentFileIndex;
	/**
	 * 写入文件的最高日志级别
	 */
	static int logLevel = LEVEL_VERBOSE;
	/**
	 * 是否输出到控制台 true为输出
	 */
	public static boolean consoleEnabled = true;
	/**
	 * *是否输出到文件 true为输出
	 */
	public static boolean fileEnabled = true;

	/**
	 * 输出到文件
	 * @param fLevel
	 * @param fTag
	 * @param fMsg
	 */
	public static synchronized void writeToFile(int fLevel, String fTag,
			String fMsg) {
		if (!fileEnabled) {
			return;
		}
		// With the default logLevel of LEVEL_VERBOSE (4), messages from debug (5) and debugBytes
		// (6) are dropped here.
		if (fLevel > logLevel)
			return;
		if (currentLogFile == null) {
			return;
		}
		// The size is checked before writing, so a file can pass maxFileSize by one line. With
		// maxFileNum 2, index 1 advances to 2 and wraps to 0, and prefix0 is deleted and recreated
		// empty.
		if (currentLogFile.length() > maxFileSize) {
			currentLogFile = null;
			if (++currentFileIndex >= maxFileNum) {
				currentFileIndex = 0;
			}
			createLogFile(logDir + File.separator + fileNamePrefix + currentFileIndex);
		}

		BufferedWriter bufferedWriter = null;
		try {
			// Each call opens the file in append mode as UTF-8 and closes it in finally, so no
			// handle stays open between calls.
			bufferedWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(currentLogFile,
							true), "UTF-8"), 2048);

			bufferedWriter.write(new StringBuffer()
					.append(DateUtil.formatCurrentTime("yy-MM-dd HH:mm:ss.SSS"))
					.append(" ").append(levelTag(fLevel)).append(" ")
					.append(fTag + " " + fMsg + "\n").toString());
		} catch (Exception ex) {
			// Write failures, including a log file that has been removed, go only to logcat under
			// a fixed tag.
			android.util.Log.e("BTPadLog", "log output exception,maybe the log file is not exists,"+ex.toString());
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 字节转HEX 把字节数组转换成16进制字符串,用于 sendBytes 和 recvStr
	 * 
	 * @param bData
	 * @return
	 */
	public static String bytesToHex(byte[] bData) {
		StringBuffer lBuff = new StringBuffer();
		int iVal, iHigh, iLow;
		char iDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		// Output starts on a new indented line and breaks after every 16 bytes. Each byte is shown
		// as two uppercase hex digits followed by a space.
		lBuff.append("\r\n\t\t\t");
		for (int i = 0; i < bData.length; i++) {
			// convert byte to integer
			iVal = bData[i];
			// Java bytes are signed. Adding 256 maps -1 to 255, so both nibbles index the digit
			// table and give "FF".
			if (iVal < 0) {
				iVal = 256 + iVal;
			}
			iHigh = iVal >>> 4;
			iLow = iVal & 0xF;
			lBuff.append(iDigit[iHigh]);
			lBuff.append(iDigit[iLow]);

			lBuff.append(' ');

			if ((i + 1) % 16 == 0)
				lBuff.append("\n\t\t\t");
		}

		return lBuff.toString();
	}

	/**
	 * 创建日志记录文件
	 * @param pFileName
	 */
	static void createLogFile(String pFileName) {
		try {
			currentLogFile = new File(pFileName);
			if (!currentLogFile.getParentFile().exists()) {
				currentLogFile.getParentFile().mkdirs();
			}
			// An existing file is deleted so the new one starts empty, whether it is reached
			// through rotation or through init.
			if (currentLogFile.exists()) {
				currentLogFile.delete();
			}
			currentLogFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			// While the file is null, writeToFile returns early on every call until init or
			// createLogFile sets a file again.
			currentLogFile = null;
		}
	}

	public static void debug(String tag, String message) {
		tag = getThreadTag() + tag;
		// Unlike the other levels, debug also stops when consoleEnabled is false, which skips the
		// file as well. The level methods drop null or empty messages.
		if (StringUtils.isNullOrEmpty(message) == true || !consoleEnabled)
			return;
		android.util.Log.d(tag, message);
		writeToFile(LEVEL_DEBUG, tag, message);
	}

	public static void debugBytes(String tag, byte[] bytes) {
		// Goes straight to the file, with no logcat output and no thread prefix.
		writeToFile(LEVEL_DEBUG_ALT, tag, bytesToHex(bytes));
	}

	public static void error(String tag, String message) {
		tag = getThreadTag() + tag;
		if (StringUtils.isNullOrEmpty(message) == true)
			return;
		android.util.Log.e(tag, message);
		writeToFile(LEVEL_ERROR, tag, message);
	}
	
	public static void warn(String tag, String message) {
		tag = getThreadTag() + tag;
		if (StringUtils.isNullOrEmpty(message) == true)
			return;
		android.util.Log.w(tag, message);
		writeToFile(LEVEL_WARN, tag, message);
	}

	public static void info(String tag, String message) {
		tag = getThreadTag() + tag;
		if (StringUtils.isNullOrEmpty(message) == true)
			return;
		android.util.Log.i(tag, message);
		writeToFile(LEVEL_INFO, tag, message);
	}

	public static void verbose(String tag, String message) {
		tag = getThreadTag() + tag;
		if (StringUtils.isNullOrEmpty(message) == true)
			return;
		android.util.Log.v(tag, message);
		writeToFile(LEVEL_VERBOSE, tag, message);
	}


	/**
	 * 获取线程ID标签
	 * @return
	 */
	private static String getThreadTag() {

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// The thread id, such as "[12] " before the tag, tells apart interleaved lines from
		// different threads.
		sb.append(String.format("%d", Thread.currentThread().getId()));
		sb.append("] ");

		return sb.toString();
	}

	/**
	 * 
	 * @param fFileNameSize
	 *            日志文件大小
	 * @param fFileNum
	 *            日志文件数量
	 * @param fLogPath
	 *            日志文件存放路径
	 * @param fLogpRrefix
	 *            日志文件前缀
	 */
	public static void init(int fFileNameSize, int fFileNum, String fLogPath,
			String fLogpRrefix) {
		maxFileSize = fFileNameSize;
		maxFileNum = fFileNum;
		logDir = fLogPath;
		fileNamePrefix = fLogpRrefix;
		android.util.Log.i(TAG,
				"<func: init> enter, FileSize:" + fFileNameSize + " FileNum:"
						+ fFileNum + " LogPath:" + fLogPath);

		File lFileName = new File(logDir + File.separator + fileNamePrefix
				+ currentFileIndex);
		int i = 0;
		// Picks the first index whose directory or file is missing, creating it, or whose file is
		// under maxFileSize, continuing that file without truncating it.
		for (; i < maxFileNum; ++i) {
			lFileName = new File(logDir + File.separator + fileNamePrefix + i);
			if (!lFileName.getParentFile().exists()) {
				createLogFile(logDir + File.separator + fileNamePrefix + i);
				currentFileIndex = i;
				android.util.Log.i(TAG,
						"<func: init> create directory and file, nFileNum:"
								+ currentFileIndex);
				return;
			}
			if (!lFileName.exists()) {
				createLogFile(logDir + File.separator + fileNamePrefix + i);
				currentFileIndex = i;
				android.util.Log.i(TAG,
						"<func: init> create new file, nFileNum:"
								+ currentFileIndex);
				return;
			}

			if (lFileName.length() < maxFileSize) {
				break;
			}
		}

		// If every file is full, the last index is reused as it is, and its next write rotates to
		// index 0. With two files, a full prefix0 and a half-full prefix1, index 1 is chosen.
		currentFileIndex = (i >= maxFileNum) ? maxFileNum - 1 : i;
		android.util.Log.i(TAG, "<func: init> reopen file, nFileNum:"
				+ currentFileIndex + " fileSize:" + lFileName.length());
		currentLogFile = new File(logDir + File.separator + fileNamePrefix
				+ currentFileIndex);
	}

	/**
	 * 获取level标志的TAG
	 * @param pLevel 当前的信息等级
	 * @return 不同等级标志字符
	 */
	static String levelTag(int pLevel) {
		// Both debug levels print [D]; an unrecognised level prints [UN].
		switch (pLevel) {
		case LEVEL_NONE:
			return "[N]";
		case LEVEL_ERROR:
			return "[E]";
		case LEVEL_WARN:
			return "[W]";
		case LEVEL_INFO:
			return "[M]";
		case LEVEL_VERBOSE:
			return "[I]";
		case LEVEL_DEBUG:
			return "[D]";
		case LEVEL_DEBUG_ALT:
			return "[D]";
		}
		return "[UN]";
	}
}
