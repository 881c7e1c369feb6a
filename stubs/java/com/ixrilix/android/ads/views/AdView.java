/*
 * Stand-in for the IxriLix SDK's banner view (an outside ad service, not rebuilt here): it shows a
 * plain labelled banner and answers start() with onReceiveAd through the SDK's listener, or with
 * onFailedToReceiveAd when its key is empty.
 */
package com.ixrilix.android.ads.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdListener;

public class AdView extends RelativeLayout {
	private final String adspaceKey;

	public AdView(Activity activity, String adspaceKey, boolean testMode, boolean animation) {
		super(activity);
		this.adspaceKey = adspaceKey;
		AdEngine.initAdEngine(activity);
	}

	public void start() {
		TextView banner = new TextView(getContext());
		banner.setText("IxriLix " + adspaceKey);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0, 90, 160));
		addView(banner);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AdListener listener = AdEngine.getAdListener();
				if (listener == null)
					return;
				if (TextUtils.isEmpty(adspaceKey))
					listener.onFailedToReceiveAd(AdView.this);
				else
					listener.onReceiveAd(AdView.this);
			}
		});
	}
}
