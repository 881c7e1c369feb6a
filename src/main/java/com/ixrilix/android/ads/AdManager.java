/*
 * Holds every setting as a process-wide static with a plain setter, some also with a getter.
 * Nothing is validated, and the last value set is what every later reader sees.
 */
package com.ixrilix.android.ads;

/** Settings of the ad SDK, set by the host (the adapter) and read by the controllers and views. */
public class AdManager {
	private static boolean debugMode;
	/**
	 * Package-private so LogUtil can read it directly; it gates all of LogUtil's output.
	 */
	static boolean logMode;
	private static int refreshInterval;
	// Targeting, sent with each ad request.
	public static String appName = "", contentTargeting = "", birthday = "", postalCode = "", telephoneNumber = "";
	/**
	 * Stays 0 until set; Android never assigns resource id 0, so 0 means no image was chosen.
	 */
	private static int loadingImg;
	/**
	 * An ARGB int; the default 0xffffffff is opaque white.
	 */
	private static int fullScreenTimerTextColor = 0xffffffff;
	/**
	 * False by default, so the full-screen timer flag stays off unless the host turns it on.
	 */
	private static boolean showFullScreenTimer;
	/**
	 * Both adspace ids start as empty strings until the host sets them.
	 */
	private static String fullScreenAdspaceId = "";
	private static String videoAdspaceId = "";

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static boolean getDebugMode() {
		return debugMode;
	}

	public static void setLogMode(boolean log) {
		logMode = log;
	}

	/** Seconds between banner refreshes, -1 for none. */
	public static void setRefershinterval(int seconds) {
		// Stored as given, with no range check, so 0 or any other negative value passes through
		// unchanged.
		refreshInterval = seconds;
	}

	public static void setAppName(String name) {
		appName = name;
	}

	public static void setContentTargeting(String keywords) {
		contentTargeting = keywords;
	}

	public static void setBirthday(String day) {
		birthday = day;
	}

	public static void setPostalCode(String code) {
		postalCode = code;
	}

	public static void setTelephoneNumber(String number) {
		telephoneNumber = number;
	}

	public static void setLoadingImg(int resId) {
		loadingImg = resId;
	}

	public static int getLoadingImg() {
		return loadingImg;
	}

	public static void setFullScreenTimerTextColor(int color) {
		fullScreenTimerTextColor = color;
	}

	public static int getFullScreenTimerTextColor() {
		return fullScreenTimerTextColor;
	}

	public static void setShowFullScreenTimer(boolean show) {
		showFullScreenTimer = show;
	}

	public static boolean getShowFullScreenTimer() {
		return showFullScreenTimer;
	}

	public static void setFullScreenAdspaceId(String id) {
		fullScreenAdspaceId = id;
	}

	public static String getFullScreenAdspaceId() {
		return fullScreenAdspaceId;
	}

	public static void setVideoAdspaceId(String id) {
		videoAdspaceId = id;
	}

	public static String getVideoAdspaceId() {
		return videoAdspaceId;
	}
}
