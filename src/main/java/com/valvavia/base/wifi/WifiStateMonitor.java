/*
 * Keeps a WifiStatus snapshot of whether the Wi-Fi adapter is on and connected, and rebroadcasts
 * connection changes inside the app. The constructor fills the snapshot once from WifiManager;
 * after registerReceiver, the inner receiver updates that same object from system broadcasts and,
 * on network-state changes, sends WIFI_CHANGED_ACTION through BroadcastUtil using the application
 * instance. isOnWifi ignores the snapshot and asks ConnectivityManager about the active network on
 * each call. getInstance caches one shared monitor created from the first context passed to it.
 */
package com.valvavia.base.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.valvavia.base.app.BaseApplication;
import com.valvavia.base.util.BroadcastUtil;
import com.valvavia.base.util.LogUtil;

public class WifiStateMonitor {

    private static final String TAG = "a";
    public static final int CODE = 0x11110101;
    /**
     * Action of the in-app broadcast sent on each Wi-Fi network connect or disconnect event; the
     * intent carries no extras, so the new state is read from getStatus.
     */
    public static final String WIFI_CHANGED_ACTION = "ACTION_WIFI_CHANGED";
    private WifiStatus status; // Wifi状态
    private WifiManager wifiManager;
    private static WifiStateMonitor instance;
    private Context context;

    /**
     * Keeps the application context rather than the one passed in, so a monitor held in the static
     * instance does not keep an activity alive.
     */
    public WifiStateMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        initWifiStatus();
    }

    /**
     * Later calls ignore their context argument and return the monitor created by the first call.
     */
    public static WifiStateMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new WifiStateMonitor(context);
        }
        return instance;
    }

    public WifiStatus getStatus() {
        return status;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * 初始化WiFi信息
     *
     * @return 0/-1-初始化正常完成或不需要初始化
     */
    public int initWifiStatus() {
		LogUtil.info(TAG, "<func: initWifiInfo> enter.");
        // Returns -1 when a snapshot already exists, so a repeat call never resets state the
        // receiver has updated; the constructor's own call always creates the snapshot.
        if (status != null) {
			LogUtil.info(TAG, "<func: initWifiInfo> wifiStatus is already inited, just return.");
            return -1;
        }

        status = new WifiStatus();
        // With Wi-Fi off, connected keeps its default false.
        if (!wifiManager.isWifiEnabled()) { // 未开启wifi功能
            status.wifiEnabled = false;
            return 0;
        }

        status.wifiEnabled = true;
        // Connected only once the adapter has joined a network.
        status.connected = wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
        return 0;
    }

    /**
     * 是否在WIFI网络<br/>
     */
	public boolean isOnWifi() {
		// True only when the system reports an active network of Wi-Fi type; a missing service or
		// no active network gives false.
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo ni = connMgr.getActiveNetworkInfo();
			if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}

    /**
     * Non-null exactly while registered, which makes repeated registerReceiver or
     * unregisterReceiver calls no-ops.
     */
    private WifiStateReceiver receiver = null;
    
    /**
     * 注册监听广播
     */
    public void registerReceiver() {
    	if (receiver != null) {
			return;
		}
    	receiver = new WifiStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); //网络连接状态
		// RSSI and scan-result broadcasts are delivered too, but onReceive acts only on the
		// adapter-state and network-state actions.
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); //扫描结果
		// Registered on the application context, so it stays active until unregisterReceiver is
		// called, independent of any activity.
		context.registerReceiver(receiver, filter);
    }

    /**
     * 注销广播
     */
    public void unregisterReceiver() {
    	if (receiver != null) {
    		LogUtil.info(TAG, "<unregisterReceiver>");
			context.unregisterReceiver(receiver);
			receiver = null;
		}
    }
    
	/**
	 * WIFI状态广播接收器<br/>
	 * 
	 */
	class WifiStateReceiver extends BroadcastReceiver {
		/**
		 * Updates the shared status in place; the adapter branch clears connected for any state
		 * other than enabled, including the enabling and disabling steps.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// WIFI开关状态
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int state = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				LogUtil.info(TAG, "state : \t" + state);
				if (state == WifiManager.WIFI_STATE_ENABLED) {// 连接状态
					status.wifiEnabled = true;
				} else {
					status.wifiEnabled = false;
					status.connected = false;// 连接状态关闭了
				}
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {// 网络状态变化了
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Both outcomes post WIFI_CHANGED_ACTION, so only network-state events notify
				// listeners, while adapter on/off changes update status silently.
				if (networkInfo.isConnected()) {
                    wifiManager.getConnectionInfo();
                    LogUtil.info(TAG, "<File: " + TAG + "  Func: onReceive> NetworkInfo "
                            + "is connected. ");
					status.connected = true;
                    BroadcastUtil.sendBroadcast(BaseApplication.getInstance(), new Intent(WIFI_CHANGED_ACTION));
				} else {
					LogUtil.info(TAG, "<File: " + TAG + "  Func: onReceive> NetworkInfo "
									+ "is disconnected. ");
					status.connected = false;
                    BroadcastUtil.sendBroadcast(BaseApplication.getInstance(), new Intent(WIFI_CHANGED_ACTION));
				}
			}
		}

	}
	
}
