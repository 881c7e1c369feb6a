/*
 * Reads device identifiers, network type, IP address and operator codes from system services and
 * network interfaces. The id, network and IP getters turn nulls and caught exceptions into empty
 * strings. getDeviceID prefers the telephony id and falls back to the Wi-Fi MAC, and getLmMobUID
 * is the MD5 hex of that id. Both network getters go through activeNetwork, which treats a network
 * that is not connected as no network.
 */
package com.adsmogo.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.adsmogo.encryption.MD5;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device facts the networks ask for; an unreadable value is "".
 */
public class GetUserInfo {

	/** the IMEI, else the MAC address */
	public static String getDeviceID(Context context) {
		String id = getImei(context);
		// Falls back to the MAC when the IMEI is null, empty or unreadable, since getImei turns
		// all three into an empty string.
		return TextUtils.isEmpty(id) ? getIDByMAC(context) : id;
	}

	public static String getImei(Context context) {
		try {
			String imei = telephony(context).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getImsi(Context context) {
		try {
			String imsi = telephony(context).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIDByMAC(Context context) {
		try {
			// Uses the application context for the Wi-Fi service; missing connection info is
			// treated the same as a null address.
			WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** "wifi", "mobile" or "" when offline */
	public static String getAduuNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null)
			return "";
		// Any connected network type other than Wi-Fi counts as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/** "2" on wifi, "1" on a mobile network, "0" offline */
	public static String getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null)
			return "0";
		// Same rule as getAduuNetworkType, with the result coded as a digit string instead of a
		// word.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "1";
	}

	/** the first IPv4 address that is not the loopback */
	public static String getIpAddress() {
		try {
			// Scans the interfaces in order and returns the first non-loopback address that is 4
			// bytes long, which means IPv4; IPv6 addresses are 16 bytes and are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (!a.isLoopbackAddress() && a.getAddress().length == 4)
						return a.getHostAddress();
		} catch (Exception e) {
			// A failure while enumerating is logged, and the method then falls through to the
			// empty string.
			L.w(AdsMogoUtil.ADMOGO, "getIpAddress", e);
		}
		return "";
	}

	public static String getLmMobUID(Activity activity) {
		return MD5.MD5Encode(getDeviceID(activity));
	}

	public static String getMccInfo(Activity activity) {
		String op = operator(activity);
		// The operator string is MCC followed by MNC; for operator 12345 this gives 123, and
		// anything shorter than three characters gives an empty string.
		return op.length() >= 3 ? op.substring(0, 3) : "";
	}

	public static String getMncInfo(Activity activity) {
		String op = operator(activity);
		// Needs more than three characters; for 12345 this gives 45, and exactly three characters
		// give an empty string.
		return op.length() > 3 ? op.substring(3) : "";
	}

	public static String getPackageName(Activity activity) {
		return activity.getPackageName();
	}

	private static String operator(Context context) {
		// Unlike getImei, this catches no exception; only a null operator is turned into an empty
		// string.
		String op = telephony(context).getNetworkOperator();
		return op == null ? "" : op;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static NetworkInfo activeNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that exists but is not connected counts as offline, so both type getters
		// report it the same as having no network.
		return info != null && info.isConnected() ? info : null;
	}
}
