/*
 * Abstract serializable base for configurations that subclasses read from CookiePrefs and write
 * from a JSONObject into CookiePrefs.
 */
package com.telritra.update.entity;

import com.valvavia.base.util.CookiePrefs;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 配置基类
 */
public   abstract class BaseConfig implements Serializable {
    private static final String TAG = "BaseConfig";

    public abstract void read(CookiePrefs prefs);

    public abstract void write(JSONObject object,CookiePrefs prefs);

}
