/* Stand-in for the AirAD ad SDK: written from AirAdAdapter's calls, not the real SDK. */
package com.mt.airad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner; refreshAD() asks for an ad and tells the listener on the main thread. */
public class AirAD extends FrameLayout {
	private static String appId;
	private AirADListener listener;

	public AirAD(Activity activity) {
		super(activity);
		TextView label = new TextView(activity);
		label.setText("AirAD ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	public static void setAppID(String id) {
		appId = id;
	}

	public static void setGPSMode(int mode) {
	}

	public static void onDestroy() {
	}

	public void setRefreshMode(int mode) {
	}

	public void setBannerBGMode(int mode) {
	}

	public void setAirADListener(AirADListener airADListener) {
		listener = airADListener;
	}

	public void refreshAD() {
		final String id = appId;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == null)
				return;
			if (TextUtils.isEmpty(id)) {
				listener.onAdReceivedFailed(-1);
			} else {
				listener.onAdReceived();
				listener.onAdBannerShown();
			}
		});
	}
}
