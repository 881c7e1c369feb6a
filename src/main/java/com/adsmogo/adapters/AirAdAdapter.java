/*
 * Wires a banner SDK into AdsMogoLayout. handle() starts the timer, and when the ad type is not
 * 128 it sets the static app ID from the ration key, creates the AirAD view, centres it in the
 * layout, attaches the listener from getListener() and calls refreshAD(). The listener's received
 * and failed callbacks, a setup exception and requestTimeOut all funnel into sendResult.
 * sendResult stops the timer and reports to adsMogoCoreListener only while the layout and activity
 * are still alive. For ad type 128 nothing is requested here.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.mt.airad.AirAD;
import com.mt.airad.AirADListener;

public class AirAdAdapter extends AdsMogoAdapter {

	/**
	 * Set in handle(); the listener callbacks read it, so they assume handle() reached this
	 * assignment.
	 */
	private Activity activity;
	private AirAD adView;

	public AirAdAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	public void handle() {
		startTimer();
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}
		activity = adsMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		try {			
			if (adsMogoLayout.configCenter.getAdType() != 128) {
				// The app ID is set on the class before the view is constructed.
				AirAD.setAppID(getRation().key);

				adView = new AirAD(activity);

				AirAD.setGPSMode(2);//设置定位模式
				adView.setRefreshMode(2);//设置刷新模式

				adView.setBannerBGMode(1);//设置广告位横放或者竖放

				RelativeLayout.LayoutParams adsMogoLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adsMogoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

				adsMogoLayout.addView(adView, adsMogoLayoutParams);
				// The listener is attached before refreshAD(), so the request's outcome reaches
				// it.
				adView.setAirADListener(getListener());
				adView.refreshAD();
			}
			
		} catch (Exception e) {
			// A setup exception reports failure with no view.
			sendResult(false, null);
		}
	}

	@Override
	public void finish() {
		// Static teardown on the SDK class, not a call on this adapter's view.
		AirAD.onDestroy();
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "AirAD finish");
	}

	@Override
	public Ration click() {
		return this.getRation();
	}

	/**
	 * Builds a new anonymous listener on each call; only the received and failed callbacks report,
	 * the rest only log.
	 */
	public AirADListener getListener() {
		return new AirADListener() {

			@Override
			public void onAdBannerShown() {
				L.d(AdsMogoUtil.ADMOGO, "AirAD AdBannerShown");
			}

			@Override
			public void onAdContentClose() {
				L.d(AdsMogoUtil.ADMOGO, "AirAD AdContentClose");
			}

			@Override
			public void onAdContentLoadFinished() {
				L.d(AdsMogoUtil.ADMOGO, "AirAD AdContentLoadFinished");
			}

			@Override
			public void onAdContentShow() {
				L.d(AdsMogoUtil.ADMOGO, "AirAD AdContentShow");
			}

			@Override
			public void onAdReceivedFailed(int code) {
				L.d(AdsMogoUtil.ADMOGO, "AirAD failed");
				if (activity.isFinishing()) {
					return;
				}
				AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
				if (adsMogoLayout == null) {
					return;
				}
				sendResult(false, adView);
			}

			@Override
			public void onAdReceived() {
				L.d(AdsMogoUtil.ADMOGO, "AirAD success");
				// The view is made visible before the finishing check, so it shows even when no
				// report follows.
				adView.setVisibility(View.VISIBLE);
				if (activity.isFinishing()) {
					return;
				}
				sendResult(true, adView);
			}
		};
	}

	@Override
	public void requestTimeOut() {
		L.e(AdsMogoUtil.ADMOGO, "airAd is time out");
		sendResult(false, null);
	}

	/**
	 * Stops the timer first, then re-reads the activity from the layout rather than using the
	 * field. It reports nothing if the layout or activity is gone or finishing.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		shutdownTimer();
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}
		Activity activity = adsMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		if (adsMogoCoreListener != null) {
			if (!isSucceed) {
				adsMogoCoreListener.requestAdFail(adView);
			} else {
				// 32 is passed with each success from this adapter.
				adsMogoCoreListener.requestAdSuccess(adView, 32);
			}
		}
	}
}
