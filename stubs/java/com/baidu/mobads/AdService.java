/* Stand-in for the Baidu mobads ad SDK: written from BaiduJsonAdapter's calls, not the real SDK. */
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RelativeLayout;

/** Puts an AdView into the given container and tells the listener on the main thread. */
public class AdService {
	private final AdView adView;

	public AdService(Context context, AdType type, RelativeLayout container,
			RelativeLayout.LayoutParams params, final AdViewListener listener) {
		adView = new AdView(context, type);
		container.addView(adView, params);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (TextUtils.isEmpty(AdView.appSid) || TextUtils.isEmpty(AdView.appSec)) {
				listener.onAdFailed("no app id");
			} else {
				listener.onAdReady();
				listener.onAdShow();
			}
		});
	}

	public AdView requestAdView() {
		return adView;
	}
}
