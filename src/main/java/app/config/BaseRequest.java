package app.config;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the GET requests. A subclass sets url in buildUrl() and reads the answer in
 * handleResponse() or onJsonObjGetResponse(), super first. Volley delivers the answer on the main
 * looper; transport errors reach the handler through ErrorHandler, and a body that is not JSON as
 * what 7.
 */
public class BaseRequest extends ProtoBase {
    protected String tag;
    protected String url;
    protected String appId = ApiEndpoints.appKey();
    protected String platform = platformString;

    protected boolean buildUrl() {
        return true;
    }

    public boolean execute(Handler handler) {
        this.handler = handler;
        return send();
    }

    public boolean execute() {
        return send();
    }

    public boolean send() {
        buildUrl();
        sendRequest(handler, url);
        return true;
    }

    public boolean sendGet() {
        return send();
    }

    public void sendRequest(Handler handler, String url) {
        this.handler = handler;
        this.url = url;
        if (debugEnabled)
            logDebug("send req to server, url: " + url);
        addToQueue(new StringRequest(Request.Method.GET, url, new ResponseListener(), new ErrorHandler()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildHeaders();
            }
        });
    }

    /**
     * app_id, platform and User-Agent, sent with every request.
     */
    protected Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("app_id", appId);
        headers.put("platform", platformString);
        headers.put("User-Agent", DeviceInfo.getInstance().getUserAgent());
        return headers;
    }

    protected void addToQueue(Request<String> request) {
        VolleyManager.getInstance().addRequestWithTag(request, TextUtils.isEmpty(tag) ? logTag : tag);
    }

    protected boolean handleResponse(JSONObject response) {
        return onJsonObjGetResponse(response);
    }

    protected boolean onJsonObjGetResponse(JSONObject response) {
        return response != null;
    }

    public class ResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            JSONObject json;
            try {
                json = new JSONObject(stripWrapper(response));
            } catch (JSONException e) {
                // 7 is MSG_JSON_PARSE_ERR.
                if (handler != null)
                    handler.sendEmptyMessage(7);
                return;
            }
            handleResponse(json);
        }
    }
}
