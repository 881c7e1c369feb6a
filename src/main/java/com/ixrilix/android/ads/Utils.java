package com.ixrilix.android.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class Utils {
	/** Cached files older than this are dropped from the caches. */
	private static final long CACHE_TIMEOUT_MS = 7L * 24 * 3600 * 1000;
	private static final String TIME_FORMAT = "yyyyMMddHHmmss";

	public static String concatString(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object o : parts)
			sb.append(o);
		return sb.toString();
	}

	public static void closeStream(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
		}
	}

	public static String getNowTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** The name starts with the yyyyMMddHHmmss time it was cached; an unreadable name counts as timed out. */
	public static boolean isCachedFileTimeout(String fileName) {
		try {
			Date cached = new SimpleDateFormat(TIME_FORMAT).parse(fileName.substring(0, TIME_FORMAT.length()));
			return System.currentTimeMillis() - cached.getTime() > CACHE_TIMEOUT_MS;
		} catch (Exception e) {
			return true;
		}
	}

	public static boolean isWifiOrNotRoaming3G(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || !info.isRoaming());
	}

	/** Replaces the list's content with the URLs of a ';'-separated track string. */
	public static void splitTrackUrl(String urls, LinkedList list) {
		list.clear();
		for (String url : urls.split(";"))
			if (url.trim().length() > 0)
				list.add(url.trim());
	}
}
