package com.ixrilix.android.ads;

import android.util.Log;

/** Log output of the SDK, written only when AdManager's log mode is on. */
public class LogUtil {
	private final String tag;

	public LogUtil(String tag) {
		this.tag = tag;
	}

	public void debug(String msg) {
		if (AdManager.logMode)
			Log.d(tag, msg);
	}

	public static void addLog(String msg) {
		if (AdManager.logMode)
			Log.i("IxriLix", msg);
	}
}
