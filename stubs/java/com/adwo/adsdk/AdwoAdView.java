/* Stand-in for the Adwo ad SDK: written from AdwoAdapter's calls, not the real SDK. */
package com.adwo.adsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner; setting its listener asks for an ad. */
public class AdwoAdView extends FrameLayout {
	private final String pid;
	private AdListener listener;

	public AdwoAdView(Activity activity, String pid, boolean test) {
		super(activity);
		this.pid = pid;
		TextView label = new TextView(activity);
		label.setText("Adwo ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	public static void setAggChannelId(byte id) {
	}

	public void setListener(AdListener adListener) {
		listener = adListener;
		if (adListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(() -> {
			AdListener l = listener;
			if (l == null)
				return;
			if (TextUtils.isEmpty(pid))
				l.onFailedToReceiveAd(this, new ErrorCode("no publisher id"));
			else
				l.onReceiveAd(this);
		});
	}
}
