/*
 * Stand-in for the Umeng update SDK (outside code): called members only. There is no update
 * server, so every check answers the listener set at answer time, on the main thread, with
 * "no update" (status 1).
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onUpdateReturned(1, null);
			}
		});
	}

	public static void update(Context context, long interval) {
		update(context);
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
