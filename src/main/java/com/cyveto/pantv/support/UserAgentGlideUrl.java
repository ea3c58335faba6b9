/*
 * Wraps an image address for Glide so that each load sends the device User-Agent header, and
 * query-string variants of one address share a single cache entry.
 */
package com.cyveto.pantv.support;

import app.config.DeviceInfo;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

import java.util.HashMap;
import java.util.Map;

/**
 * 为图片请求附加自定义User-Agent请求头的URL封装
 */
public class UserAgentGlideUrl extends GlideUrl {

    private String url;

    public UserAgentGlideUrl(String url) {
        // getHeaders builds a new map on each call, so the header carries whatever user agent
        // DeviceInfo reports at that moment.
        super(url, new Headers() {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", DeviceInfo.getInstance().getUserAgent());
                return headers;
            }
        });
        this.url = url;
    }

    // 返回去掉查询参数后的url
    @Override
    public String getCacheKey() {
        // Drops everything from the first ?, so a.jpg?t=1 and a.jpg?t=2 share one key. An empty
        // URL or one with no query is its own key.
        if(!TextUtils.isEmpty(url) && url.contains("?")){
            String[] arrayUrl = url.split("[?]");
            if(arrayUrl.length > 0){
                return arrayUrl[0];
            }
        }
        return url;
    }
}
