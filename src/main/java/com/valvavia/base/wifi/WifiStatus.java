/*
 * Mutable pair of flags for Wi-Fi adapter power and network connection, both false until set.
 */
package com.valvavia.base.wifi;

public class WifiStatus {

	/** 是否开启WiFi适配网卡**/
	public boolean wifiEnabled = false;
	
	/** 是否连接无线网络**/
	public boolean connected = false;

}
