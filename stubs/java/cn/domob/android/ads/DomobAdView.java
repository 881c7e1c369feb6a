/* Stand-in for the Domob ad SDK: written from DomobAdapter's calls, not the real SDK. */
package cn.domob.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner of the given "WxH" size in dp; the listener hears on the main thread. */
public class DomobAdView extends FrameLayout {
	private final String publisherId;
	private DomobAdListener listener;

	public DomobAdView(Activity activity, String publisherId, String size) {
		super(activity);
		this.publisherId = publisherId;
		float density = activity.getResources().getDisplayMetrics().density;
		String[] wh = size.split("x");
		setMinimumWidth((int) (Integer.parseInt(wh[0]) * density));
		setMinimumHeight((int) (Integer.parseInt(wh[1]) * density));
		TextView label = new TextView(activity);
		label.setText("Domob ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	public void setOnAdListener(DomobAdListener adListener) {
		listener = adListener;
	}

	public void setUserGender(String gender) {
	}

	public void setUserBirthdayStr(String birthday) {
	}

	public void setUserPostcode(String postcode) {
	}

	public void requestAdForAggregationPlatform() {
		new Handler(Looper.getMainLooper()).post(() -> {
			DomobAdListener l = listener;
			if (l == null)
				return;
			if (TextUtils.isEmpty(publisherId))
				l.onFailedToReceiveFreshAd(this);
			else
				l.onReceivedFreshAd(this);
		});
	}
}
