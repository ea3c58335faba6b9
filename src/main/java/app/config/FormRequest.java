package app.config;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the POST requests. The form body (UTF-8, url-encoded) is built in full before the request
 * is queued: preparePostBody() runs buildParams(), which puts app_id and platform; subclasses add
 * their own keys, super first. The answer goes through onResponse(), handlePostResponse() and
 * onJsonObjPostResponse(); a subclass overrides one of them, super first.
 */
public class FormRequest extends BaseRequest {
    protected HashMap<String, String> params;

    @Override
    public boolean send() {
        buildUrl();
        params = new HashMap<String, String>();
        preparePostBody();
        final Map<String, String> body = params;
        if (debugEnabled)
            logDebug("post to server, url: " + url);
        addToQueue(new StringRequest(Request.Method.POST, url, new ResponseListener(), new ErrorHandler()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return body;
            }
        });
        return true;
    }

    public boolean sendPost() {
        return send();
    }

    public boolean post() {
        return send();
    }

    protected boolean preparePostBody() {
        return buildParams();
    }

    protected boolean buildParams() {
        params.put("app_id", appId);
        params.put("platform", platform);
        return true;
    }

    @Override
    protected boolean handleResponse(JSONObject response) {
        return onResponse(response);
    }

    protected boolean onResponse(JSONObject response) {
        return handlePostResponse(response);
    }

    protected boolean handlePostResponse(JSONObject response) {
        return onJsonObjPostResponse(response);
    }

    protected boolean onJsonObjPostResponse(JSONObject response) {
        return response != null;
    }
}
