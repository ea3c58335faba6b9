/*
 * Downloads a master m3u8 playlist, turns each EXT-X-STREAM-INF entry into a VideoPlayListInfo and
 * publishes the sorted list as SessionCache.videoPlayLists. fetch issues an HTTP GET with the
 * device User-Agent. Its success callback parses the body and then sends 536871002, while any
 * error sends 536871003. Parsing splits the text into lines and reads the comma-separated
 * attributes with the two string helpers.
 */
package com.cyveto.pantv.api.video;

import android.os.Handler;

import app.config.DeviceInfo;

import lib.net.Http;

import com.cyveto.pantv.SessionCache;
import com.valvavia.base.entity.VideoPlayListInfo;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;

/**
 * 主m3u8播放列表 解析器
 */
public class VideoPlaylistParser {
	private static final String TAG = "c";

	private String url;

	public VideoPlaylistParser(String url) {
		this.url = url;
	}

	/**
	 * Returns the text after the first match of delimiter. It returns "" when input is null, empty
	 * or lacks the delimiter. For example, "BANDWIDTH=1150000" with "BANDWIDTH=" gives "1150000".
	 */
	private String substringAfter(String input, String delimiter) {
		if (StringUtils.isNullOrEmpty(input))
			return "";

		String output = "";
		int index = input.indexOf(delimiter);
		if (index >= 0) {
			output = input.substring((index + delimiter.length()),
					input.length());
		}
		return output;
	}

	/**
	 * Splits on commas and returns the value from the first piece that contains delimiter
	 * anywhere, or "" when no piece does. Quotes are kept, so NAME="SuperHD" yields "SuperHD" with
	 * its quote marks.
	 */
	private String findAttributeValue(String input, String delimiter) {
		String output = "";
		String[] strings = input.split(",");
		if (strings != null && strings.length > 0) {
			for (int i = 0; i < strings.length; i++) {
				if (strings[i].contains(delimiter)) {
					return substringAfter(strings[i], delimiter);
				}
			}
		}
		return output;
	}

	private void parsePlaylist(String input) {
		try {
			//BANDWIDTH=1150000,RESOLUTION=1280x720,ID=1,NAME="SuperHD"
			String[] strings = input.split("\\n");
			// The list is built fresh and assigned only after the loop. Any exception therefore
			// leaves the previous SessionCache list in place.
			if (strings != null) {
				ArrayList<VideoPlayListInfo> videoPlayListInfoList = new ArrayList<VideoPlayListInfo>();
				for (int i = 0; i < strings.length; i++) {
					if (!StringUtils.isNullOrEmpty(strings[i])
							&& strings[i].contains("EXT-X-STREAM-INF")) {
						VideoPlayListInfo info = new VideoPlayListInfo();
						// In a line like #EXT-X-STREAM-INF:BANDWIDTH=1150000,RESOLUTION=1280x720,
						// the first piece also holds the tag, yet the value read is still 1150000.
						// A missing or non-numeric BANDWIDTH throws NumberFormatException and ends
						// the whole parse; SIZE is parsed only when present.
						info.setBandwidth(Long.parseLong(findAttributeValue(
								strings[i], "BANDWIDTH=")));
						info.setResolution(findAttributeValue(strings[i],
								"RESOLUTION="));
						info.setId(findAttributeValue(strings[i], "ID="));
						info.setName(findAttributeValue(strings[i], "NAME="));
						if (!StringUtils.isNullOrEmpty(findAttributeValue(
								strings[i], "SIZE=")))
							info.setSize(Long.parseLong(findAttributeValue(
									strings[i], "SIZE=")));
						if (strings[i].contains("DEFAULT=TRUE"))
							info.setDefault(true);

						// The stream URI is taken from the following line, so a tag on the last
						// line throws and ends the parse through the catch below.
						info.setUrl(strings[i + 1]);
						videoPlayListInfoList.add(info);
						LogUtil.info(TAG, "<parseVideoList> info:"
								+ info.toString());
					}
				}
				// Uses VideoPlayListInfo's own natural ordering.
				Collections.sort(videoPlayListInfoList);
				SessionCache.getInstance().videoPlayLists = videoPlayListInfoList;
			}
		} catch (Exception e) {
			LogUtil.info(TAG, "<parseVideoList> exception:" + e.getMessage());
		}
	}

	public void fetch(final Handler handler) {
		RequestParams params = new RequestParams(url);
		params.addHeader("User-Agent", DeviceInfo.getInstance().getUserAgent());
		try {
			Http.manager().get(params,
					new Callback.CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {
							LogUtil.info(TAG, "<onSuccess> result:" + result);
							// 536871002 is sent even when parsing failed inside parsePlaylist. In
							// that case the receiver finds whatever list SessionCache already
							// held.
							parsePlaylist(result);
							handler.sendEmptyMessage(536871002);
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							LogUtil.info(TAG, "<onError>");
							if (ex instanceof HttpException) { // 网络错误
								HttpException httpEx = (HttpException) ex;
								int responseCode = httpEx.getCode();
								String responseMsg = httpEx.getMessage();
								String errorResult = httpEx.getResult();
							}
							// Every error, HTTP or not, sends 536871003 with no obj.
							handler.sendEmptyMessage(536871003);
						}

						@Override
						public void onCancelled(Callback.CancelledException cex) {
							LogUtil.info(TAG, "<onCancelled>");
						}

						@Override
						public void onFinished() {
							LogUtil.info(TAG, "<onFinished>");
						}
					});
		} catch (Throwable e) {
			e.printStackTrace();
			LogUtil.info(TAG, "<sendRequest> exception:" + e.getMessage());
			// If starting the request throws, the same failure message is sent as for a network
			// error.
			handler.sendEmptyMessage(536871003);
		}
	}
}
