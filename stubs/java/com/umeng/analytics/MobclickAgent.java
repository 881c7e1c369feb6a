/*
 * Stand-in for the Umeng analytics SDK (outside code): called members only. It sends nothing;
 * it keeps the events in memory so the app's calls have somewhere to go.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	static final List<String> EVENTS = new ArrayList<String>();

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static synchronized void onEvent(Context context, String event) {
		EVENTS.add(event);
	}
}
