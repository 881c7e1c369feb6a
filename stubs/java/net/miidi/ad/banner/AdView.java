/* Stand-in for the Miidi ad SDK: written from MidiAdapter's calls, not the real SDK. */
package net.miidi.ad.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner; requestAd() switches an ad in and tells the listener on the main thread. */
public class AdView extends FrameLayout {
	private IAdViewNotifier notifier;

	public AdView(Activity activity) {
		super(activity);
		TextView label = new TextView(activity);
		label.setText("Miidi ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	public void setAdViewListener(IAdViewNotifier listener) {
		notifier = listener;
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			IAdViewNotifier n = notifier;
			if (n == null)
				return;
			if (TextUtils.isEmpty(AdBannerManager.appId) || TextUtils.isEmpty(AdBannerManager.appPassword))
				n.onFailedAdCb("no app id");
			else
				n.onSwitchAdCb(this);
		});
	}
}
