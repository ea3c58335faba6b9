/*
 * Requests the collected-items list from collect/list, parses the reply as FSDirInfo and hands the
 * parsed object to the caller's Handler. The constructor sets the sort key. Page size, model,
 * order field and direction come from constants and from static fields that every instance shares.
 * execute stores the Handler and posts.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.valvavia.base.entity.FSDirInfo;
import com.valvavia.base.util.AppConstants;

import org.json.JSONObject;

import app.config.ApiEndpoints;

public class CollectListRequest extends ApiRequest
{
    public static final String  SORT_NAME        = "name";

    public static final String  SORT_SIZE        = "size";

    public static final String  SORT_UPDATE_TIME = "updateTime";

    public static final String  SORT_CREATE_TIME = "createTime";

    public static final int     ORDER_ASC        = 0;

    public static final int     ORDER_DESC       = 1;

    /**
     * Of the three model values, buildParams sends only model. It is static and read when the
     * parameters are built, so changing it affects every later request of this class.
     */
    public static int           model            = 1;

    public static int           modelAlt         = 2;

    public static int           modelDefault     = 3;

    public static String        sortKey;

    /**
     * Static, so the order field and direction apply to all instances. The defaults send
     * order=updateTime and desc=1 (ORDER_DESC).
     */
    private static String       orderField       = SORT_UPDATE_TIME;

    private static int          descending       = ORDER_DESC;

    private String              sortOrder;

    public CollectListRequest(String sortOrder)
    {
        tag = CollectListRequest.class.getSimpleName();
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString()
    {
        return "";
    }

    @Override
    protected boolean buildUrl()
    {
        url = ApiEndpoints.baseUrl() + "/cfi/fs/collect/list";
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
                FSDirInfo info = gson.fromJson(resp.toString(), FSDirInfo.class);
                if (info.getCode() == 10200)
                {
                    // On 10200 the whole FSDirInfo goes out as obj, so the receiver must cast obj
                    // to FSDirInfo. For other codes except 20003, obj is the message String
                    // instead.
                    Message msg = Message.obtain();
                    msg.what = 536871232;
                    msg.obj = info;
                    handler.sendMessage(msg);
                } else if(info.getCode() == 20003){
                    handler.sendEmptyMessage(536870994);
                } else
                {
                    Message msg = Message.obtain();
                    msg.what = 536871233;
                    msg.obj = info.getMessage();
                    handler.sendMessage(msg);
                }

                return true;
            } catch (Exception e)
            {
                handler.sendEmptyMessage(536871233);
            }
            return false;
        } else
        {
            handler.sendEmptyMessage(536871233);
            return false;
        }
    }

    @Override
    protected boolean buildParams()
    {
        super.buildParams();
        params.put("sort", sortOrder);
        // limit is sent as the text of AppConstants.PAGE_SIZE_LARGE. model and desc are also
        // turned into strings by concatenating them with an empty string.
        params.put("limit", "" + AppConstants.PAGE_SIZE_LARGE);
        params.put("model", "" + model);
        params.put("order", orderField);
        params.put("desc", "" + descending);
        return true;
    }

    public boolean execute(Handler myHandler)
    {
        handler = myHandler;
        post();
        return true;
    }

}
