/*
 * Fetches the server's file-type table from getFileTypes. On code 10200 it stores the table in
 * SessionCache before notifying the caller's Handler, so the receiver of that message can read the
 * table from the cache. Apart from what super.buildParams puts, no parameters are added.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.valvavia.base.entity.SystemFileTypeInfo;

import org.json.JSONObject;

import app.config.ApiEndpoints;

import com.cyveto.pantv.SessionCache;

public class FileTypesRequest extends ApiRequest
{

    public FileTypesRequest()
    {
        tag = FileTypesRequest.class.getSimpleName();
    }

    @Override
    public String toString()
    {
        return "";
    }

    @Override
    protected boolean buildUrl()
    {
        url = ApiEndpoints.baseUrl() + "/cfi/fs/getFileTypes";
        return true;
    }

    @Override
    protected boolean onJsonObjPostResponse(JSONObject resp)
    {
        if (super.onJsonObjPostResponse(resp))
        {
            try
            {
                Gson gson = new Gson();
                SystemFileTypeInfo info = gson.fromJson(resp.toString(), SystemFileTypeInfo.class);
                if (info.getCode() == 10200)
                {
                    // The cache is written before the message is sent, so a handler reacting to
                    // 536871004 finds the new table already in place. Other codes leave the cached
                    // value unchanged.
                    SessionCache.getInstance()
                            .setSystemFileTypeInfo(info);
                    handler.sendEmptyMessage(536871004);
                } else if(info.getCode() == 20003){
                    handler.sendEmptyMessage(536870994);
                } else
                {
                    Message msg = Message.obtain();
                    msg.what = 536871005;
                    msg.obj = info.getMessage();
                    handler.sendMessage(msg);
                }
                return true;
            } catch (Exception e)
            {
                // A parse error, or a null result whose getCode throws, reports 536871005 without
                // obj and returns false.
                handler.sendEmptyMessage(536871005);
            }
            return false;
        } else
        {
            handler.sendEmptyMessage(536871005);
            return false;
        }
    }

    @Override
    protected boolean buildParams()
    {
        super.buildParams();
        return true;
    }

    public boolean execute(Handler myHandler)
    {
        handler = myHandler;
        post();
        return true;
    }
}
