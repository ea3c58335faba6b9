/*
 * Turns platform connectivity broadcasts into app-level actions sent through BroadcastUtil on the
 * application context. The instance the caller builds acts as a controller: register creates a
 * second NetworkChangeReceiver, the one actually registered, and holds it in the receiver field.
 * unregister removes that receiver and clears the field so register can run again.
 */
package com.valvavia.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valvavia.base.app.BaseApplication;

public class NetworkChangeReceiver  extends BroadcastReceiver{
	private Context context;
	public static final String MOBILE_CONNECTED_ACTION = "ACTION_MOBILE_CONNECTED";
	public static final String WIFI_CONNECTED_ACTION = "ACTION_WIFI_CONNECTED";
	public static final String NET_DISCONNECTED_ACTION = "ACTION_NET_DISCONNECTED";
	private static String TAG = NetworkChangeReceiver.class.getSimpleName();
	
	public NetworkChangeReceiver(Context context){
		// Keeps the application context so the registration is not tied to an activity that may be
		// destroyed.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Does nothing while a receiver is already held, so repeated calls register only once.
	 */
	public void register(){
		if(receiver != null){
			return;
		}
		
		receiver = new NetworkChangeReceiver(context);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, filter);
	}
	
	public void unregister() {
		if(receiver != null){
			LogUtil.info(TAG, "<unregisterReceiver>");
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	private NetworkChangeReceiver receiver;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null NetworkInfo extra ends handling silently.
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			if (info == null) return;
			// A connected and available mobile network sends MOBILE_CONNECTED_ACTION and Wi-Fi
			// sends WIFI_CONNECTED_ACTION. Any other connected type sends nothing, while every
			// other state, for any type, sends NET_DISCONNECTED_ACTION.
			if (NetworkInfo.State.CONNECTED == info.getState()
					&& info.isAvailable()) {
				if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					LogUtil.info(TAG, getNetworkName(info.getType()) + "连上");
					BroadcastUtil.sendBroadcast(BaseApplication.getInstance(), new Intent(MOBILE_CONNECTED_ACTION));
				}
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					LogUtil.info(TAG, getNetworkName(info.getType()) + "连上");
					BroadcastUtil.sendBroadcast(BaseApplication.getInstance(), new Intent(WIFI_CONNECTED_ACTION));
				}
			} else {
				LogUtil.info(TAG, getNetworkName(info.getType()) + "断开");
				BroadcastUtil.sendBroadcast(BaseApplication.getInstance(), new Intent(NET_DISCONNECTED_ACTION));
			}
		}
	}
 
	/**
	 * Gives a log label only for mobile or Wi-Fi types; any other type logs with an empty name.
	 */
	private String getNetworkName(int type) {
		String name = "";
		if (type ==  ConnectivityManager.TYPE_MOBILE) {
			name = "4G网络数据";
		} else if(type ==  ConnectivityManager.TYPE_WIFI){
			name = "WIFI网络";
		}
		return name;
	}
}
