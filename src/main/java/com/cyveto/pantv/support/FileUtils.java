/*
 * Gathers unrelated static helpers: clipboard copy, error-code logging, storage and size
 * formatting, suffix and query-parameter parsing, time-range and phone checks, and mapping file
 * extensions to a type code or an icon. The type and icon lookups prefer the server file-type
 * config in SessionCache. When that config is absent they fall back to fixed extension lists. The
 * helpers keep no state of their own.
 */
package com.cyveto.pantv.support;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyveto.pantv.R;
import com.cyveto.pantv.SessionCache;
import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.entity.SystemFileTypeInfo;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
	private static final String TAG = "h";

	/**
	 * These are the codes getFileType returns; in its fallback lists, TYPE_PDF also covers office
	 * formats.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_PDF = 0;
	public static final int TYPE_TEXT = 1;

	// 将某值复制到剪切板上
	public static void copyToClipboard(Context context, String text) {
		// 复制粘贴功能
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);//获取剪贴板管理器
		// pan_link is only the clip's label; the copied content is text.
		ClipData clip = ClipData.newPlainText("pan_link", text);
		clipboardManager.setPrimaryClip(clip);
	}

	// 日志输出错误码
	public static boolean logErrorCode(String logClassName, int errCode){
		// Returns true only for codes 1 to 7 and 100, each logged at info level; any other code
		// logs nothing and returns false.
		boolean bLog = true;
		switch(errCode)
		{
			// 认证失败：refresh token也过期了
			case 1:
				LogUtil.info(logClassName, "MSG_AUTH_FAIL_ERR");
				break;
			// 超时
			case 2:
				LogUtil.info(logClassName, "MSG_TIME_OUT_ERR");
				break;
			// 网络错误
			case 3:
				LogUtil.info(logClassName, "MSG_NETWORK_ERR");
				break;
			// 没有连接
			case 4:
				LogUtil.info(logClassName, "MSG_NO_CONN_ERR");
				break;
			// 解析错误
			case 5:
				LogUtil.info(logClassName, "MSG_PARSE_ERR");
				break;
			// 服务器端出错
			case 6:
				LogUtil.info(logClassName, "MSG_SERVER_ERR");
				break;
			// 无法解析JSON
			case 7:
				LogUtil.info(logClassName, "MSG_JSON_PARSE_ERR");
				break;
			// 未知错误
			case 100:
				LogUtil.info(logClassName, "MSG_UNKNOWN_ERR");
				break;
			default:
				bLog = false;
				break;
		}
		return bLog;
	}

	// 获得存储空间大小
	public static long getAvailableStorage(Context context){
		File sdcardDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdcardDir.getPath());
		// Bytes free on primary external storage.
		return sf.getAvailableBytes();
	}

	// 通过文件名获得后缀名
	public static String getSuffix(String fileName) {
		String regex = "\\."; // 应设为"\."
		// Splits on dots and returns the last piece, so "a.tar.gz" gives "gz". A name with no dot
		// gives "", and so does "name.", because split drops trailing empty pieces.
		String[] name = fileName.split(regex);
		if (name.length >= 2) {
			return name[name.length - 1];
		}
		return "";
	}

	/**
	 * 带单位的大小格式化
	 *
	 * @param bySize
	 *            字节数
	 */
	public static String formatSizeWithUnit(double bySize) {
		// Picks the largest 1024-based unit not above the value and divides by it, so 1536 gives
		// 1.50KB and 500 gives 500B. Bytes print with no decimals and larger units with two.
		String sUnit = "";
		double dSize = bySize;
		double K = 1024, M = K * 1024, G = M * 1024, T = G * 1024, P = T * 1024;
		if (bySize < K) {
			dSize = bySize;
			sUnit = "B";
		} else if (bySize < M) {
			dSize = bySize / K;
			sUnit = "KB";
		} else if (bySize < G) {
			dSize = bySize / K / K;
			sUnit = "MB";
		} else if (bySize < T) {
			dSize = bySize / K / K / K;
			sUnit = "GB";
		} else if (bySize < P) {
			dSize = bySize / K / K / K / K;
			sUnit = "TB";
		} else {
			dSize = bySize / K / K / K / K / K;
			sUnit = "PB";
		}

		return (bySize < K ? String.format("%.0f", dSize) : String.format("%.2f", dSize)) + sUnit;
	}

	/**
	 * 用于显示时取四舍五入整数
	 */
	public static String formatSizeRounded(double bySize) {
		// Uses the same unit choice as formatSizeWithUnit but rounds to a whole number, so 1536
		// gives 2KB.
		String sUnit = "";
		double dSize = bySize;
		double K = 1024, M = K * 1024, G = M * 1024, T = G * 1024, P = T * 1024;
		if (bySize < K) {
			dSize = bySize;
			sUnit = "B";
		} else if (bySize < M) {
			dSize = bySize / K;
			sUnit = "KB";
		} else if (bySize < G) {
			dSize = bySize / K / K;
			sUnit = "MB";
		} else if (bySize < T) {
			dSize = bySize / K / K / K;
			sUnit = "GB";
		} else if (bySize < P) {
			dSize = bySize / K / K / K / K;
			sUnit = "TB";
		} else {
			dSize = bySize / K / K / K / K / K;
			sUnit = "PB";
		}

		return String.format("%.0f", dSize) + sUnit;
	}

	/**
	 * 将数据大小转成带单位的字符串
	 */
	public static String formatSizeToGb(double bySize) {
		// Stops at GB, so anything larger stays in GB: 2 TB prints as 2048GB.
		String sUnit = "";
		double dSize = bySize;
		double K = 1024, M = K * 1024, G = M * 1024;
		if (bySize < K) {
			dSize = bySize;
			sUnit = "B";
		} else if (bySize < M) {
			dSize = bySize / K;
			sUnit = "KB";
		} else if (bySize < G) {
			dSize = bySize / K / K;
			sUnit = "MB";
		} else {
			dSize = bySize / K / K / K;
			sUnit = "GB";
		}

		return String.format("%.0f", dSize) + sUnit;
	}

	public static String extractParam(String targetStr, String keyStr) {
		if (StringUtils.isNullOrEmpty(targetStr)) {
			return "";
		}
		int idx = -1;
		String rlt = "";
		// indexOf takes the first match anywhere, so key "a=" also matches inside "ba=1". A
		// missing key returns "".
		idx = targetStr.indexOf(keyStr);
		if (idx >= 0) {
			// Returns the text between the end of the key and the next "&", or the end, e.g.
			// "a=1&b=2" with key "a=" gives "1" and with key "b=" gives "2". The key must include "=".
			String sTmp = targetStr.substring(idx + keyStr.length(), targetStr.length());
			int end = sTmp.indexOf("&");
			rlt = end < 0 ? sTmp : sTmp.substring(0, end);
		}
		return rlt;
	}

	/**
	 * 用于显示时取四舍五入整数
	 */
	public static String formatSizeToMb(double bySize) {
		// Anything under 1 MB, including 0, shows as 1MB; larger values round to whole MB.
		double M = 1024 * 1024;
		if (bySize < M) {
			return "1MB";
		}else {
			return String.format("%.0f", bySize / M) + "MB";
		}
	}

	// 判断是否安装了支付宝
	public static boolean isAlipayInstalled(Context context) {
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		// Asks the package manager whether any activity handles a view intent for this scheme;
		// nothing is launched.
		ComponentName componentName = it.resolveActivity(context.getPackageManager());
		return componentName != null; // 返回false意味着不存在
	}

	/**
	 * 判断当前时间是否在时间段内
	 * @param startTime
	 * @param endTime
	 */
	public static boolean isWithinTimeRange(String startTime, String endTime){
		// Now is formatted and parsed back, so it is compared at whole-second precision with the
		// same pattern as the inputs.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTime = df.format(new Date());
		try {
			Date nowTime = df.parse(currentTime);
			Date startDate = df.parse(startTime);
			// Both ends are inclusive. A bound that fails to parse makes the method return false.
			if (nowTime.getTime() - startDate.getTime() >= 0 && df.parse(endTime).getTime() - df.parse(currentTime).getTime() >= 0) {
				// 在有效时间范围内
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 通过正则表达式判断手机号码是否合法
	 * @param phoneNumber
	 */
	public static boolean isPhoneNumber(String phoneNumber){
		// Accepts exactly 11 digits: one of the listed three-digit prefixes followed by eight more
		// digits. Spaces, a leading + or a country code fail.
		String patternString = "^(13[0-9]|15[012356789]|17[0-9]|18[0-9]|14[57])[0-9]{8}$";
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(phoneNumber);
		// 是移动电话号码
		return matcher.matches();
	}

	/**
	 * Returns the text after the last dot. With no dot, lastIndexOf is -1 and the whole path comes
	 * back.
	 */
	public static String getExtension(String filePath) {
		return filePath.substring(filePath.lastIndexOf(".")+1);
	}

	/**
	 * Requires a dot. With none, lastIndexOf is -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String removeExtension(String filePath) {
		return filePath.substring(0, filePath.lastIndexOf("."));
	}

	/**
	 * When the server config is loaded, only its isPDF and isTxt answers count and the local lists
	 * are skipped. Either way, an unmatched extension gives TYPE_UNKNOWN.
	 */
	public static int getFileType(String extension) {
		if (SessionCache.getInstance().getSystemFileTypeInfo() != null) {
			if (SessionCache.getInstance().getSystemFileTypeInfo().getData().isPDF(extension)) {
				return TYPE_PDF;
			}else if(SessionCache.getInstance().getSystemFileTypeInfo().getData().isTxt(extension)){
				return TYPE_TEXT;
			}
		}else {
			// The fallback lists match without regard to case and group office documents with PDF.
			if (extension.equalsIgnoreCase("pdf") || extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx") || extension.equalsIgnoreCase("xls")
					|| extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
				LogUtil.info(TAG, "judgeFileType:DOC_TYPE_PDF");
				return TYPE_PDF;
			} else if (extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("bat") ||
					extension.equalsIgnoreCase("c") || extension.equalsIgnoreCase("cpp") ||
					extension.equalsIgnoreCase("h") || extension.equalsIgnoreCase("m") ||
					extension.equalsIgnoreCase("xml") || extension.equalsIgnoreCase("java")) {
				LogUtil.info(TAG, "judgeFileType:DOC_TYPE_TXT");
				return TYPE_TEXT;
			}
		}

		return TYPE_UNKNOWN;
	}

	/**
	 * This is the fixed fallback table. The extension is lowercased first, so "JPG" and "jpg" get
	 * the same icon; empty or unlisted extensions get the unknown icon.
	 */
	private static void setFileIconByExt(String extension, ImageView iconView)
	{
		if (StringUtils.isNullOrEmpty(extension)) {
			iconView.setImageResource(R.mipmap.file_type_unknow);
			return;
		}
		String lowExt = extension.toLowerCase();
		switch (lowExt) {
			case "doc":
			case "docx":
			case "wps":
				iconView.setImageResource(R.mipmap.file_type_word);
				break;
			case "xls":
			case "xlsx":
				iconView.setImageResource(R.mipmap.file_type_excel);
				break;
			case "ppt":
			case "pptx":
				iconView.setImageResource(R.mipmap.file_type_ppt);
				break;
			case "pdf":
				iconView.setImageResource(R.mipmap.file_type_pdf);
				break;
			case "txt":
				iconView.setImageResource(R.mipmap.file_type_text);
				break;

			case "3gp":
			case "dat":
			case "f4v":
			case "swf":
				iconView.setImageResource(R.mipmap.file_type_video_disable);
				break;
			// mp4 has no statements of its own and falls through to the playable-video icon.
			case "mp4":

			case "rm":
			case "avi":
			case "mkv":
			case "mov":
			case "mpe":
			case "mpg":
			case "vob":
			case "wmv":
			case "flv":
			case "mpeg":
			case "rmvb":
				iconView.setImageResource(R.mipmap.file_type_video);
				break;

			case "aif":
			case "svx":
			case "ape":
			case "amr":
			case "mid":
			case "wav":
			case "mp3":
			case "wma":
			case "acc":
			case "ogg":
			case "mmf":
			case "m4r":
			case "m4a":
			case "snd":
			case "voc":
			case "flac":
				iconView.setImageResource(R.mipmap.file_type_music);
				break;

			case "bmp":
			case "pcd":
			case "jpg":
			case "png":
			case "gif":
			case "ozj":
			case "heic":
			case "jpeg":
				iconView.setImageResource(R.mipmap.file_type_photo);
				break;

			case "rar":
			case "zip":
			case "7z":
			case "bz2":
			case "jar":
			case "tar":
				iconView.setImageResource(R.mipmap.file_type_zip);
				break;

			case "apk":
			case "dmg":
			case "ipa":
			case "exe":
			case "app":
			case "dll":
			case "com":
			case "msi":
				iconView.setImageResource(R.mipmap.file_type_exe);
				break;

			case "psd":
				iconView.setImageResource(R.mipmap.file_type_ps);
				break;

			case "url":
				iconView.setImageResource(R.mipmap.file_type_url);
				break;
			case "sh":
			case "asp":
			case "bat":
			case "css":
			case "htm":
			case "ini":
			case "jsp":
			case "log":
			case "xml":
			case "aspx":
			case "html":
			case "dhtml":
			case "xhtml":
				iconView.setImageResource(R.mipmap.file_type_plaintext);
				break;
			case "php":
			case "py":
			case "java":
			case "swift":
			case "c":
			case "cpp":
			case "h":
			case "m":
				iconView.setImageResource(R.mipmap.file_type_code);
				break;
			case "rtf":
				iconView.setImageResource(R.mipmap.file_type_rtf);
				break;
			case "lnk":
				iconView.setImageResource(R.mipmap.file_type_lnk);
				break;
			case "torrent":
				iconView.setImageResource(R.mipmap.file_type_torrent);
				break;

			case "pages":
			case "numbers":
			case "key":
			case "chm":
				iconView.setImageResource(R.mipmap.file_type_document);
				break;
			default:
				iconView.setImageResource(R.mipmap.file_type_unknow);
				break;
		}
	}

	public static void setFileIcon(String extension, ImageView iconView) {

		if (StringUtils.isNullOrEmpty(extension)) {
			iconView.setImageResource(R.mipmap.file_type_unknow);
			return;
		}
		// Checks run in this order: video-enabled, video-disabled, text. The first one the server
		// config claims wins, and anything it does not claim goes to the fixed table.
		SystemFileTypeInfo info = SessionCache.getInstance().getSystemFileTypeInfo();
		// 如果系统类型配置文件为空，使用默认定义的匹配格式
		if(info == null || info.getData() == null){
			setFileIconByExt(extension, iconView);
			return;
		}

		//如果为可视后缀名，是否有对应的图标
		if(info.getData().isVideoEnable(extension)){
			iconView.setImageResource(R.mipmap.file_type_video);
			return;
		}else if(info.getData().isVideoDisable(extension)){
			iconView.setImageResource(R.mipmap.file_type_video_disable);
			return;
		}else if(info.getData().isTxt(extension)){
			// Among text types, url and lnk keep their own icons rather than the generic text
			// icon.
			if (extension.equalsIgnoreCase("url")) {
				iconView.setImageResource(R.mipmap.file_type_url);
			}else if (extension.equalsIgnoreCase("lnk")) {
				iconView.setImageResource(R.mipmap.file_type_lnk);
			}else {
				iconView.setImageResource(R.mipmap.file_type_text);
			}
			return;
		}

		setFileIconByExt(extension, iconView);

	}

	// 在WebView的User-Agent后追加应用版本号
	public static void setUserAgent(WebView webView) {
		// Appends to whatever string is current, so calling this twice on one WebView repeats the
		// suffix.
		String ua = webView.getSettings().getUserAgentString() + ";cyvetoAndroidTV/V" + BaseApplication.getInstance().getPackageInfo().versionName;
		LogUtil.info(TAG, "<func:setUserAgent> ua: " + ua);
		webView.getSettings().setUserAgentString(ua);
	}

	/**
	 * 弹出输入框并设置焦点
	 * @param context
	 * @param editText
	 */
	public static void focusInput(Activity context, EditText editText){
		// The field is made focusable first because requestFocus has no effect on a view that
		// cannot take focus.
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		//打开软键盘
		context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * 去除剩余的0
	 * @param numStr 数据字符串
	 */
	public static String trimTrailingZeros(String numStr){
		// Only strings with a dot after the first character are trimmed. "1.500" becomes "1.5" and
		// "2.00" becomes "2", while "100" and ".50" come back unchanged.
		if(numStr.indexOf(".") > 0){
			//去掉多余的0
			numStr = numStr.replaceAll("0+?$", "");
			//如果最后一位是.则去掉
			numStr = numStr.replaceAll("[.]$","");
		}
		return numStr;
	}

	/**
	 * 检查域名地址，为空时返回空字符串，否则原样返回
	 * @param host 域名地址
	 */
	public static String normalizeHost(String host){
		if(StringUtils.isNullOrEmpty(host)) return "";
		// 以下判断不影响返回值
		if(!host.contains("d-pan-api")
				&& !host.contains("t-pan-api")){
			host.contains("vendor.example");
		}
		return host;
	}

}
