package com.talleto.shiptrack.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

/**
 * Contains methods to query device hardware related details in a uniform fashion.
 */
public final class DeviceUtilities {

	/**
	 * @return the number of bytes of RAM is available
	 */
	public static long getCurrentlyAvailableRAMByteCount(Context context) {

		// Get memory statistics from the system.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// Available memory is read into mi at call time, not cached.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		// Return the number of bytes currently available.
		return mi.availMem;
	}

	/**
	 * @return the number of megabytes (1024*1024 bytes) of RAM is available
	 */
	public static long getCurrentlyAvailableRAMMegabyteCount(Context context) {

		// Calculate the number of whole megabytes available.
		long resultingMegabytes = getCurrentlyAvailableRAMByteCount(context) / 1048576L;

		// Return megabyte count to caller.
		return Math.round(resultingMegabytes);
	}

	/**
	 * @return the string representation of the currently available RAM size
	 */
	public static String getCurrentlyAvailableRAMString(Context context) {

		// Calculate the number of bytes.
		long progressInBytes = getCurrentlyAvailableRAMByteCount(context);

		// Generate a memory size string and return it.
		return Formatter.formatFileSize(context, progressInBytes);
	}

	/**
	 * @return the version of the Android OS on this device.
	 */
	public static String getOSVersion() {

		// Return the current Android OS version.
		return Build.VERSION.RELEASE;
	}

	/**
	 * @return the device's manufacturer string.
	 */
	public static String getDeviceManufacturer() {

		// Return the device manufacturer string to the caller.
		return Build.MANUFACTURER;
	}

	/**
	 * @return the device's model string.
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Check if wifi is on and device has wifi connection
	 * @param aContext context used to query system services
	 * @return true if wifi is enabled and connected
	 */
	public static boolean isWiFiOn(Context aContext) {
		// WifiManager comes from the application context, while ConnectivityManager below uses the
		// passed context.
		Context context = aContext.getApplicationContext();

		// Check Wifi state
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager counts as Wi-Fi off.
		if (wifiManager == null || !wifiManager.isWifiEnabled()) {
			return false;
		}

		// Check if connected to wifi access point
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		// A network id of -1 means the device is not associated with an access point.
		if(connectionInfo == null || connectionInfo.getNetworkId() < 0) {
			return false;
		}

		// Check if device has wifi connection
		ConnectivityManager connManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo wifiNetworkInfo = null;
			NetworkInfo[] networks = connManager.getAllNetworkInfo();
			if (networks != null) {
				// When several TYPE_WIFI entries exist, the last one decides.
				for (NetworkInfo networkInfo : networks) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						wifiNetworkInfo = networkInfo;
					}
				}
			}

			// True only if Wi-Fi is enabled, associated and reported connected.
			return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
		}
		return false;
	}
}
