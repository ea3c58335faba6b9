// Stand-in for the analytics SDK's ValvaviaDataAPI: it keeps what the app tells it (channel,
// device OS, ids, login id, events) in memory and sends nothing.
package com.valvavia.analytics.android.sdk;

import android.content.Context;

import com.valvavia.base.util.CookiePrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ValvaviaDataAPI {

    /**
     * Receives the device UUID.
     */
    public interface UUIDCallback {
        void onUUID(String uuid);
    }

    private static final String UUID_KEY = "valvavia_data_uuid";
    private static final ValvaviaDataAPI INSTANCE = new ValvaviaDataAPI();

    private String channel;
    private int deviceOS;
    private String uuid;
    private String devId;
    private String loginId;
    private final List<String[]> events = new ArrayList<>();

    private ValvaviaDataAPI() {
    }

    /**
     * Usable before init; values set then are kept.
     */
    public static ValvaviaDataAPI sharedInstance() {
        return INSTANCE;
    }

    /**
     * Loads the device UUID kept in CookiePrefs, making and storing one on the first start.
     */
    public static void init(Context context) {
        CookiePrefs prefs = new CookiePrefs(context.getApplicationContext());
        String id = prefs.getString(UUID_KEY);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.putString(UUID_KEY, id);
        }
        INSTANCE.uuid = id;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDeviceOS(int deviceOS) {
        this.deviceOS = deviceOS;
    }

    /**
     * null until init has run.
     */
    public String getUUID() {
        return uuid;
    }

    public void getUUID(UUIDCallback callback) {
        callback.onUUID(uuid);
    }

    public void setDev_ID(Context context, String devId) {
        this.devId = devId;
    }

    public void login(String loginId) {
        this.loginId = loginId;
        track("login", loginId);
    }

    public void logout() {
        track("logout", loginId);
        loginId = null;
    }

    public void onException(String source, String type, String detail) {
        track("exception", source, type, detail);
    }

    private synchronized void track(String... event) {
        events.add(event);
    }

    /**
     * What it kept, for tests: the login id (null after logout) and each event, oldest first.
     */
    public String getLoginId() {
        return loginId;
    }

    public synchronized List<String[]> getEvents() {
        return new ArrayList<>(events);
    }
}
