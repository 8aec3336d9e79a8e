/*
 * Offers stateless static checks of connectivity, Wi-Fi and airplane mode. Each call fetches the
 * system services afresh through the application singleton. isNetworkConnecting builds on
 * isNetworkConnected. The two Wi-Fi checks are synchronized on the class and so never run at the
 * same time.
 */
package com.ellerix.makeupgeniusandroid.broadcastreceivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;

public final class SimpleNetworkMonitor {

	private static final String TAG = "SimpleNetworkMonitor";


	// Private class member methods
	
	private SimpleNetworkMonitor() {} // Not instantiable


	// Public class member methods
	
	public static boolean isNetworkConnecting() {
		
		boolean isConnecting = false;
		
		// Reports connecting only when isNetworkConnected is false and the active network's
		// state is CONNECTING.
		if (!isNetworkConnected()) {
			
			ConnectivityManager connectivityManager = (ConnectivityManager) LOrealParisAndroidApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				
				// A missing service is logged and the method reports not connecting.
				Log.w(TAG, "Unable to create ConnectivityManager instance");
			}
			else {
				
				// Only the active network is checked; no active network means false.
				NetworkInfo ninfo = connectivityManager.getActiveNetworkInfo();
				if (ninfo != null && ninfo.getState() == NetworkInfo.State.CONNECTING) {
					
					isConnecting = true;
				}
			}
		}
		
		return isConnecting;
	}
	

	public static boolean isNetworkConnected() {
		
		boolean isConnected = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) LOrealParisAndroidApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			
			// A missing service is logged and reported as disconnected rather than throwing.
			Log.w(TAG, "Unable to create ConnectivityManager instance");
			isConnected = false;
		}
		else {
			
			NetworkInfo ninfo = connectivityManager.getActiveNetworkInfo();
			
			if (ninfo == null) {
				isConnected = false;
			}
			else {
				 
				// Uses the active network of any transport, so mobile data counts as connected as
				// well as Wi-Fi.
				isConnected = ninfo.isConnected();
			}
		}
		
		return isConnected;
	}


	/**
	 * Reports only whether the radio is switched on, not whether it is associated with a network.
	 */
	public static synchronized boolean isWifiEnabled() {
		
		LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
		
		WifiManager wMan = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean enabled = wMan.isWifiEnabled();
		
		return enabled;
	}


	public static synchronized boolean isWifiConnected() {
		
		boolean connected = false;
		
		LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
		
		WifiManager wMan = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean enabled = wMan.isWifiEnabled();
		
		// With Wi-Fi disabled, connection info is never queried and the result stays false.
		if (enabled) {
			
			WifiInfo wifiInfo = wMan.getConnectionInfo();
			int networkId = wifiInfo.getNetworkId();
			// getNetworkId is -1 when not associated. Any other id, including 0, counts as
			// connected.
			connected = networkId != -1;
		}

		
		return connected;
	}
	
	public static boolean isAirplaneMode() {
		
		LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();
		Context context = app.getApplicationContext();

		// Defaults to 0 when the setting is absent, and only the value 1 counts as airplane mode
		// on.
		int airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

		return airplaneMode == 1;
	}
}
