/* Stand-in for the AllYes ad SDK: written from AllYesAdapter's calls, not the real SDK. */
package com.allyes.a3.sdk.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allyes.a3.sdk.base.AdListener;
import com.allyes.a3.sdk.base.StatusCode;

/** A plain banner for an ad space; setting a listener asks for an ad, answered on the main thread. */
public class AdView extends FrameLayout {
	private final String spaceId;
	private AdListener listener;

	public AdView(Activity activity, String spaceId) {
		super(activity);
		this.spaceId = spaceId;
		TextView label = new TextView(activity);
		label.setText("AllYes ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
		if (adListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(() -> {
			AdListener l = listener;
			if (l != null)
				l.onReceiveAdStatus(this, TextUtils.isEmpty(spaceId) ? StatusCode.NO_AD : StatusCode.SUCCESS);
		});
	}
}
