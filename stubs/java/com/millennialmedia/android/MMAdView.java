/* Stand-in for the Millennial Media ad SDK: written from MillennialAdapter's calls, not the real SDK. */
package com.millennialmedia.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Hashtable;

/**
 * A plain banner, or for a full-screen ad type an overlay shown when the ad arrives. callForAd()
 * answers the listener on the main thread.
 */
public class MMAdView extends FrameLayout {
	private final Activity activity;
	private final String apid;
	private final boolean fullScreen;
	private MMAdListener listener;

	public interface MMAdListener {
		void MMAdClickedToNewBrowser(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);

		void MMAdReturned(MMAdView adView);
	}

	public MMAdView(Activity activity, String apid, String adType, int refreshSeconds) {
		this(activity, apid, adType, false, null);
	}

	public MMAdView(Activity activity, String apid, String adType, boolean accelerate,
			Hashtable<String, String> metaValues) {
		super(activity);
		this.activity = activity;
		this.apid = apid;
		fullScreen = adType.startsWith("MMFullScreen");
		TextView label = new TextView(activity);
		label.setText("Millennial ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	/**
	 * Empty here, while Millennial's SDK reports the goal's conversion to its servers.
	 */
	public static void startConversionTrackerWithGoalId(Activity activity, String goalId) {
	}

	public void setMetaValues(Hashtable<String, String> metaValues) {
	}

	public void setListener(MMAdListener adListener) {
		listener = adListener;
	}

	/**
	 * Unlike Millennial's SDK, which requests the ad from its servers, this stub makes no request.
	 * It answers MMAdReturned for any non-empty apid and MMAdFailed for an empty one.
	 */
	public void callForAd() {
		final MMAdListener l = listener;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (l == null)
				return;
			if (TextUtils.isEmpty(apid)) {
				l.MMAdFailed(this);
				return;
			}
			l.MMAdReturned(this);
			if (fullScreen && !activity.isFinishing()) {
				TextView overlay = new TextView(activity);
				overlay.setText("Millennial full-screen ad");
				overlay.setGravity(Gravity.CENTER);
				overlay.setBackgroundColor(Color.rgb(0x60, 0x30, 0x90));
				overlay.setTextColor(Color.WHITE);
				Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
				dialog.setContentView(overlay);
				overlay.setOnClickListener(v -> dialog.dismiss());
				dialog.show();
				l.MMAdOverlayLaunched(this);
			}
		});
	}
}
