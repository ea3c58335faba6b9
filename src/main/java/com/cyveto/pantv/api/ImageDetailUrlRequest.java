/*
 * Asks img/view/url for view URLs of the given file uids and stores the parsed reply in
 * SessionCache.imageDetailUrl, where the caller reads it after the Handler message. The reply is
 * stored whatever its code, so a failure response also replaces the earlier cached value.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.valvavia.base.entity.ImageGetDetailUrlInfo;
import com.valvavia.base.util.StringUtils;

import org.json.JSONObject;

import app.config.ApiEndpoints;

import com.cyveto.pantv.SessionCache;

public class ImageDetailUrlRequest extends ApiRequest
{
    /**
     * Passed through as one string; buildParams neither splits it nor checks its format.
     */
    private String  fileUids;

    public ImageDetailUrlRequest(String fileUids)
    {
        tag = ImageDetailUrlRequest.class.getSimpleName();
        this.fileUids = fileUids;
    }

    @Override
    public String toString()
    {
        return "";
    }

    @Override
    protected boolean buildUrl()
    {
        url = ApiEndpoints.baseUrl() + "/cfi/fs/img/view/url";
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
                // The cache field is assigned before its code is checked. If parsing yields null,
                // getCode throws and the catch sends 536870942.
                SessionCache.getInstance().imageDetailUrl = gson.fromJson(resp.toString(), ImageGetDetailUrlInfo.class);
                if (SessionCache.getInstance().imageDetailUrl.getCode() == 10200)
                {
                    handler.sendEmptyMessage(536870941);
                } else if(SessionCache.getInstance().imageDetailUrl.getCode() == 20003){
                    handler.sendEmptyMessage(536870994);
                }else
                {
                    Message msg = Message.obtain();
                    msg.what = 536870942;
                    msg.obj = SessionCache.getInstance().imageDetailUrl.getMessage();
                    handler.sendMessage(msg);
                }

                return true;
            } catch (Exception e)
            {
                handler.sendEmptyMessage(536870942);
            }
            return false;
        } else
        {
            handler.sendEmptyMessage(536870942);
            return false;
        }
    }

    @Override
    protected boolean buildParams()
    {
        super.buildParams();
        // file_uids is left out when null or empty. model is always sent, taken from
        // DirResourcesRequest.modelDefault, which is 3 unless something has changed it.
        if (!StringUtils.isNullOrEmpty(fileUids))
        {
            params.put("file_uids", fileUids);
        }
        params.put("model", "" + DirResourcesRequest.modelDefault);
        return true;
    }

    public boolean execute(Handler myHandler)
    {
        handler = myHandler;
        post();
        return true;
    }
}
