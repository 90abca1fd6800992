/*
 * Holds one shared snapshot of Wi-Fi details and session byte counters;
 * NetServiceManager.updateNetStatus writes its package-private fields directly.
 */
package com.galrorex.fcdremote;

import java.net.InetAddress;

public class NetworkStatus {
	@SuppressWarnings("unused")
	private static final String TAG = "NetworkStatus";
	private static NetworkStatus _instance = null;
	
	boolean wifi_enabled = false;
	String BSSID = null;
    String SSID = null;
    InetAddress control_ip = null;
    InetAddress device_ip = null;
    long rxCmdBytes = 0;
    long rxStatusBytes = 0;
	long txCmdBytes = 0;
    long txStatusBytes = 0;
    long updated = 0;
    
    private NetworkStatus() {
    	_instance = this;
    }
    /**
     * The constructor stores the first object built, so every later call returns it.
     */
    public static synchronized NetworkStatus getInstance() {
    	if (_instance!=null) {
    		return _instance;
    	}
    	return new NetworkStatus();
    }
    
    /**
     * Stamps the wall-clock time in milliseconds since the epoch.
     */
    public void setUpdated() {
    	updated = System.currentTimeMillis();
    }
}
