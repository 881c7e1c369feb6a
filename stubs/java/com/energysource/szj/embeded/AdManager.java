/* Stand-in for the AdTouch (energysource) ad SDK: written from AdTouchAdapter's calls, not the real SDK. */
package com.energysource.szj.embeded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/** Holds the app key and the listener; an ad arrives for the newest AdView when all views open. */
public class AdManager {
	static AdView view;
	private static String appKey;
	private static AdListener listener;

	public static void initAd(Activity activity, String key) {
		appKey = key;
	}

	public static void openPermissionJudge() {
	}

	public static void addAd(int id, int interval, int gravity, int x, int y) {
	}

	public static void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	/** Answers the listener on the main thread: an ad for the newest view, or a failure without an app key. */
	public static void openAllAdView() {
		final AdView adView = view;
		new Handler(Looper.getMainLooper()).post(() -> {
			AdListener l = listener;
			if (l == null || adView == null)
				return;
			if (TextUtils.isEmpty(appKey))
				l.failedReceiveAd(adView);
			else
				l.receiveAd(adView);
		});
	}
}
