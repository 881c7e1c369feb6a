/* Stand-in for the AdTouch (energysource) ad SDK: written from AdTouchAdapter's calls, not the real SDK. */
package com.energysource.szj.embeded;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner; AdManager.openAllAdView() answers for the newest one. */
public class AdView extends FrameLayout {

	public AdView(Activity activity, int id) {
		super(activity);
		TextView label = new TextView(activity);
		label.setText("AdTouch ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
		AdManager.view = this;
	}
}
