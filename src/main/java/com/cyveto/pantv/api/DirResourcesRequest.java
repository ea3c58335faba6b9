/*
 * Lists the contents of one directory through dir/resources, and lists the logged-in user's root
 * directory when no parent id is given. The constructor fixes the parent and the sort key.
 * setOrder can change the order field and direction before the parameters are built. execute
 * stores the caller's Handler and posts. The reply parses as FSDirInfo, and on code 10200 that
 * object itself is sent to the Handler.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.valvavia.base.entity.FSDirInfo;
import com.valvavia.base.util.AppConstants;
import com.valvavia.base.util.LogUtil;
import com.valvavia.base.util.StringUtils;

import org.json.JSONObject;

import app.config.ApiEndpoints;

import com.cyveto.pantv.SessionCache;

public class DirResourcesRequest extends ApiRequest
{
    public static final String  SORT_NAME        = "name";

    public static final String  SORT_SIZE        = "size";

    public static final String  SORT_CREATE_TIME = "createTime";

    public static final int     ORDER_ASC        = 0;

    public static final int     ORDER_DESC       = 1;

    /**
     * Static and shared. buildParams here sends model, and ImageDetailUrlRequest reads
     * modelDefault from this class.
     */
    public static int           model            = 1;

    public static int           modelAlt         = 2;

    public static int           modelDefault     = 3;

    private String              sortKey;

    /**
     * Per-instance, unlike in CollectListRequest. The defaults send order=createTime and desc=1.
     */
    private String              orderField       = SORT_CREATE_TIME;

    private int                 descending       = ORDER_DESC;

    private String              parentId;

    public DirResourcesRequest(String parentId, String sortKey)
    {
        tag = DirResourcesRequest.class.getSimpleName();
        this.parentId = parentId;
        this.sortKey = sortKey;
    }

    @Override
    public String toString()
    {
        return "";
    }

    @Override
    protected boolean buildUrl()
    {
        url = ApiEndpoints.baseUrl() + "/cfi/fs/dir/resources";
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
                    Message msg = Message.obtain();
                    // On 10200 obj carries the parsed FSDirInfo. Other codes except 20003 send
                    // 536870917 with the message String. Parse failures and base failures use the
                    // same what but carry no obj.
                    msg.what = 536870916;
                    msg.obj = info;
                    handler.sendMessage(msg);
                }else if(info.getCode() == 20003){
                    handler.sendEmptyMessage(536870994);
                } else
                {
                    Message msg = Message.obtain();
                    msg.what = 536870917;
                    msg.obj = info.getMessage();
                    handler.sendMessage(msg);
                }

                return true;
            } catch (Exception e)
            {
                handler.sendEmptyMessage(536870917);
            }
            return false;
        } else
        {
            handler.sendEmptyMessage(536870917);
            return false;
        }
    }

    @Override
    protected boolean buildParams()
    {
        super.buildParams();
        // If the session's user info or its data is missing, the root-id lookup throws. The
        // exception is only logged and no parent_id is put, while the remaining parameters below
        // are still added.
        try
        {
            // without a parent the user's root directory is listed
            if (StringUtils.isNullOrEmpty(parentId))
            {
                params.put("parent_id", SessionCache.getInstance().userInfo.getData()
                        .getRootDirId());
            } else
            {
                params.put("parent_id", parentId);
            }

        } catch (Exception e)
        {
            LogUtil.warn(tag, "exception:" + e.getMessage());
        }
        // Example: new DirResourcesRequest(null, "name") with default fields sends parent_id=<root
        // dir id>, sort=name, order=createTime, desc=1, with limit and model from their sources.
        params.put("sort", sortKey);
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

    /**
     * buildParams reads these fields, so changes count only if made before the parameters are
     * built. desc is sent as "desc", with ORDER_ASC 0 and ORDER_DESC 1.
     */
    public void setOrder(String order, int desc)
    {
        orderField = order;
        descending = desc;
    }

}
