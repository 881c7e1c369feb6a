/* Stand-in for the Fractalist ad SDK: written from FractalSDKAdapter's calls, not the real SDK. */
package com.fractalist.sdk.ad.view;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner, filled by FtadManager. */
public class FtadBannerView extends FrameLayout {
	private String adIdentify;

	public FtadBannerView(Activity activity) {
		super(activity);
		TextView label = new TextView(activity);
		label.setText("Fractal ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	public String getAdIdentify() {
		return adIdentify;
	}

	public void setAdIdentify(String identify) {
		adIdentify = identify;
	}

	public void setShowCloseButton(boolean show) {
	}
}
