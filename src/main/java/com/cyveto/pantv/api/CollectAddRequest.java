/*
 * Posts file and directory ids to collect/add and reports the outcome to the caller's Handler as a
 * message. execute stores the Handler and starts the post. buildUrl and buildParams supply the
 * address and the file_ids and dir_ids fields. onJsonObjPostResponse turns the response code into
 * one of three message kinds.
 */
package com.cyveto.pantv.api;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.valvavia.base.entity.InfoBase;

import org.json.JSONObject;

import app.config.ApiEndpoints;

public class CollectAddRequest extends ApiRequest
{
    /**
     * Sent as file_ids. buildParams reads this field and dirIds, so assign both before execute.
     */
    public String  fileIds;

    public String  dirIds;

    public CollectAddRequest()
    {
        tag = CollectAddRequest.class.getSimpleName();
    }

    @Override
    public String toString()
    {
        return "";
    }

    @Override
    protected boolean buildUrl()
    {
        url = ApiEndpoints.baseUrl() + "/cfi/fs/collect/add";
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
                InfoBase info = gson.fromJson(resp.toString(), InfoBase.class);
                // Code 10200 sends 536871234 and 20003 sends 536870994, a what the other requests
                // here also use. Any other code sends 536871235 with the server message as obj. A
                // parse failure or a null result sends 536871235 with no obj and returns false.
                if (info.getCode() == 10200)
                {
                    handler.sendEmptyMessage(536871234);
                } else if(info.getCode() == 20003){
                    handler.sendEmptyMessage(536870994);
                }else
                {
                    Message msg = Message.obtain();
                    msg.what = 536871235;
                    msg.obj = info.getMessage();
                    handler.sendMessage(msg);
                }

                return true;
            } catch (Exception e)
            {
                handler.sendEmptyMessage(536871235);
            }
            return false;
        } else
        {
            handler.sendEmptyMessage(536871235);
            return false;
        }
    }

    @Override
    protected boolean buildParams()
    {
        super.buildParams();
        params.put("file_ids", fileIds);
        params.put("dir_ids", dirIds);
        return true;
    }

    public boolean execute(Handler myHandler)
    {
        handler = myHandler;
        post();
        return true;
    }
}
