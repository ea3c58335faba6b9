/*
 * Shared groundwork for server requests. Static helpers format and parse dates, build query
 * strings, parse integers and JSON string arrays, and encode UTF-8. They also start image loads
 * through VolleyManager, whose results reach a Handler through BitmapHandlerListener. Each
 * instance carries request state such as the Handler, the request tag, the error message and the
 * platform string from DeviceInfo. ErrorHandler turns Volley errors into numeric Handler messages,
 * and ProgressOutputStream reports write progress to a Handler.
 */
package app.config;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.valvavia.base.util.LogUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the base Protocol implementation. ProtoBase provides the necessary setup/functionality for
 * clients to initiate a request to the Server.
 *
 */
public class ProtoBase {
    public static final String ACTION_INVALID_TOKEN = "com.telritra.base.ACTION_INVALID_TOKEN";
    protected static final Random random = new Random();
    protected static boolean debugEnabled = false;
    protected boolean isCancelled = false;
    protected boolean shouldCache = true;
    protected String logTag = "ProtoBase";
    protected String userAgent = ApiEndpoints.appKey();
    /**
     * Read at construction, so building the first instance also builds and caches the platform
     * string in DeviceInfo.
     */
    protected String platformString = DeviceInfo.getInstance().getPlatformString();
    protected Handler handler = null;
    protected String requestTag = null;
    protected String errorMessage = "";

    public static String formatDate(long time, String template) {
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat(template);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(date);
    }

    /**
     * Keys are appended as they are, and only values are percent-encoded with Uri.encode. Pairs
     * follow the HashMap's iteration order and are joined by &; for example, {q=a b} gives
     * q=a%20b, and an empty map gives an empty string.
     */
    public static String buildQueryString(HashMap<String, String> params) {
        String str = "";
        Iterator iterator = params.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            str += key + "=" + Uri.encode(params.get(key));
            if (iterator.hasNext()) {
                str += "&";
            }
        }
        return str;
    }

    /**
     * Returns 0 for a null or empty argument and for text the pattern cannot parse. The default
     * time zone applies.
     */
    public static long parseDate(String dateString, String formateString) {
        if (dateString == null || formateString == null || dateString.isEmpty() || formateString.isEmpty())
            return 0;
        long date;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formateString);
            date = sdf.parse(dateString).getTime();
        } catch (ParseException ex) {
            date = 0;
        }
        return date;
    }

    /**
     * Any value that Integer.valueOf rejects, including null, yields 0, so a real 0 cannot be told
     * apart from a parse failure.
     */
    public static int parseInt(String inString) {
        int i = 0;
        try {
            i = Integer.valueOf(inString).intValue();
        } catch (NumberFormatException localNumberFormatException) {
        }
        return i;
    }

    /**
     * Returns true at once. The outcome arrives later on the handler through
     * BitmapHandlerListener.
     */
    public static boolean loadImage(Handler handler, String url) {
        VolleyManager.getInstance().getImageLoader().get(url, new BitmapHandlerListener(handler));

        return true;
    }

    public static boolean readStringArray(JSONObject jsonObject, String key, ArrayList<String> output) {
        // output is cleared first, so for a missing key or a value that is not an array it comes
        // back empty along with false.
        output.clear();

        try {
            JSONArray jsonArray = jsonObject.getJSONArray(key);

            for (int i = 0; i < jsonArray.length(); i++) {
                output.add(jsonArray.getString(i));
            }
            return true;
        } catch (JSONException e) {

        }
        return false;
    }

    public static boolean clearCache() {
        return VolleyManager.getInstance().clearCache();
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static int nextRandom() {
        return random.nextInt(200);
    }

    /**
     * Each char is encoded on its own. Below 0x80 it takes one byte, below 0x800 two, and anything
     * else takes three. For example, U+4E2D gives E4 B8 AD. The buffer assumes the worst case of
     * three bytes per char.
     */
    public static byte[] encodeUtf8(String s) {
        int ch;
        int byteArrayOffset = 0;
        int sl = s.length();
        byte[] output = new byte[sl * 3];

        for (int i = 0; i < sl; i++) {
            ch = s.charAt(i);
            if (ch < 0x80 && ch >= 0) {
                output[byteArrayOffset++] = (byte) ch;
            } else if (ch < 0x800) {
                output[byteArrayOffset++] = (byte) (0xC0 | (ch >> 6));
                output[byteArrayOffset++] = (byte) (0x80 | (ch & 0x3F));
            } else {
                // A char is at most 0xFFFF, so ch >> 12 fits in four bits and needs no mask.
                output[byteArrayOffset++] = (byte) (0xE0 | ((ch >> 12)));
                output[byteArrayOffset++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                output[byteArrayOffset++] = (byte) (0x80 | (ch & 0x3F));
            }
        }

        // The buffer is trimmed to the bytes actually written. For example, a followed by é
        // (U+00E9) gives 1 + 2 = 3 of the 6 reserved bytes; input made only of three-byte chars
        // needs no copy.
        if (byteArrayOffset < output.length) {
            byte[] newOutput = new byte[byteArrayOffset];
            System.arraycopy(output, 0, newOutput, 0, byteArrayOffset);
            output = newOutput;
        }
        return output;
    }

    public static String normalizeUtf8(String input) {
        try {
            // Round-trips the string through encodeUtf8 and the platform's UTF-8 decoder. Every
            // Java runtime supports UTF-8, so the catch cannot run in practice.
            return new String(encodeUtf8(input), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InternalError();
        }
    }

    public static boolean setDebug(boolean debugEnabled) {
        ProtoBase.debugEnabled = debugEnabled;
        return debugEnabled;
    }

    // Extracts the JSON object from a callback-wrapped response such as "cb({...})".
    protected String stripWrapper(String jsonString) {
        // Example: cb({"a":1}) has ({ at index 2 and }) at index 9, so the substring from 3 to 10
        // is {"a":1}. Input that lacks either marker is returned unchanged.
        if (!TextUtils.isEmpty(jsonString) && jsonString.contains("({") && jsonString.contains("})"))
            return jsonString.substring(jsonString.indexOf("({") + 1, jsonString.indexOf("})") + 1);

        return jsonString;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    protected void logDebug(String message) {
        Log.d(logTag, message);
    }

    protected boolean isEnabled() {
        return true;
    }

    public class ErrorHandler implements Response.ErrorListener {

        /**
         * Each error type sends its own empty message code, and anything unmatched sends 100.
         * Nothing is sent without a handler, but the error is logged either way.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtil.error(logTag, error.toString());
            if (handler != null) {
                // NoConnectionError extends NetworkError in Volley, so it must be tested first or
                // it would send 3 instead of 4.
                if (error instanceof AuthFailureError)
                    handler.sendEmptyMessage(1);
                else if (error instanceof TimeoutError)
                    handler.sendEmptyMessage(2);
                else if (error instanceof NoConnectionError)
                    handler.sendEmptyMessage(4);
                else if (error instanceof NetworkError)
                    handler.sendEmptyMessage(3);
                else if (error instanceof ServerError)
                    handler.sendEmptyMessage(6);
                else if (error instanceof ParseError)
                    handler.sendEmptyMessage(5);
                else
                    handler.sendEmptyMessage(100);
            }
        }
    }

    /**
     * Wraps an output stream and reports progress on the handler as message 19, with bytes written
     * in arg1 and the whole percent in arg2. A message is sent only when the percent changes, and
     * since lastPercent starts at 0, none is sent for 0 percent.
     */
    protected static class ProgressOutputStream extends FilterOutputStream
    {

        // Total and written lengths
        private long totalLength;
        private long bytesWritten;
        private int lastPercent;
        private Handler handler;

        public ProgressOutputStream(Handler handler, OutputStream out, long totalLength) {
            super(out);
            this.totalLength = totalLength;
            this.handler = handler;
            bytesWritten = 0;
            lastPercent = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            // Writing the whole chunk to out directly avoids FilterOutputStream's default of
            // writing one byte at a time, so progress is counted once per chunk.
            out.write(buffer, offset, count);
            this.bytesWritten += count;
            if (null != handler) {
                Message message = new Message();
                message.what = 19;
                message.arg1 = (int) bytesWritten;
                // totalLength must be positive when a handler is set, or this divides by zero.
                // Example: with totalLength 1000, 5 bytes give 0 percent and no message, and 10
                // bytes give 1 percent and one message.
                int percent = (int) (bytesWritten * 100 / totalLength);
                message.arg2 = percent;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    handler.sendMessage(message);
                }
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            this.bytesWritten ++;
            if (null != handler) {
                Message message = new Message();
                message.what = 19;
                message.arg1 = (int) bytesWritten;
                int percent = (int) (bytesWritten * 100 / totalLength);
                message.arg2 = percent;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    handler.sendMessage(message);
                }
            }
        }

    }
}
