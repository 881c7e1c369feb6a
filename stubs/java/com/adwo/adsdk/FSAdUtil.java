/* Stand-in for the Adwo ad SDK: written from AdwoAdapter's calls, not the real SDK. */
package com.adwo.adsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/** Loads full-screen ads; the splash listener hears on the main thread. */
public class FSAdUtil {
	private static final FSAdUtil INSTANCE = new FSAdUtil();
	private SplashAdListener listener;

	public static FSAdUtil getInstance() {
		return INSTANCE;
	}

	public void setSplashAdListener(SplashAdListener splashAdListener) {
		listener = splashAdListener;
	}

	public void loadAd(Activity activity, final String pid, boolean test) {
		new Handler(Looper.getMainLooper()).post(() -> {
			SplashAdListener l = listener;
			if (l == null)
				return;
			if (TextUtils.isEmpty(pid))
				l.onFailedToReceiveAd(new ErrorCode("no publisher id"));
			else
				l.onReceiveAd(new FSAd(pid));
		});
	}
}
