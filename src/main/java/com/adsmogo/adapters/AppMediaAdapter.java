/*
 * Shows a banner from a third-party SDK inside AdsMogoLayout. handle() starts the timer and sets
 * the SDK's static ad id from the ration key. Unless the ad type is 128, it then creates a Banner,
 * registers this adapter as its ViewListener and centres it in the layout. onReceiveAdSuccess,
 * onReceiveAdFailed, a setup exception and requestTimeOut all report through sendResult.
 * sendResult stops the timer and reports only while the layout and activity are alive.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.appmedia.ad.third.AdManager;
import cn.appmedia.ad.third.Banner;
import cn.appmedia.ad.third.ViewListener;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import org.json.JSONException;

public class AppMediaAdapter extends AdsMogoAdapter implements ViewListener {
	private Activity activity;
	private Banner bannerAdView;

	public AppMediaAdapter(AdsMogoLayout adsMogoLayout, Ration ration)
			throws JSONException {
		super(adsMogoLayout, ration);
	}

	public void handle() {
		startTimer();
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {

			shutdownTimer();
			return;
		}
		activity = adsMogoLayout.activityReference.get();
		if (activity == null) {

			shutdownTimer();
			return;
		}
		try {

			// Set before the ad-type check, so it runs for type 128 too, where no banner is made.
			AdManager.setAid(getRation().key);
			if (adsMogoLayout.configCenter.getAdType() != 128) {
				bannerAdView = new Banner(activity);
				bannerAdView.setAdListener(this);

				RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
						RelativeLayout.TRUE);

				adsMogoLayout.addView(bannerAdView, adViewLayoutParams);
			}

		} catch (Exception e) {
			// bannerAdView is still null here if the exception came before it was assigned.
			sendResult(false, bannerAdView);
		}
	}

	@Override
	public void finish() {
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "AppMedia finished");
	}

	@Override
	public Ration click() {
		return this.getRation();
	}

	/**
	 * The timer is stopped before any check, so it ends even when nothing is reported; 36 goes
	 * with each success.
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
				adsMogoCoreListener.requestAdSuccess(adView,
						36);
			}
		}
	}

	@Override
	public void onReceiveAdFailed(View view) {
		L.d(AdsMogoUtil.ADMOGO, "AppMedia failed");
		// This adapter is unregistered first, even when the checks below return without reporting.
		bannerAdView.setAdListener(null);
		if (activity.isFinishing()) {
			return;
		}
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;

		}
		sendResult(false, bannerAdView);
	}

	@Override
	public void onReceiveAdSuccess(View view) {

		L.d(AdsMogoUtil.ADMOGO, "AppMedia success");
		// Unregistered before the finishing check, as in the failure callback.
		bannerAdView.setAdListener(null);
		if (activity.isFinishing()) {
			return;
		}
		sendResult(true, bannerAdView);
	}
	
	
	@Override
	public void requestTimeOut()
	{
		L.e(AdsMogoUtil.ADMOGO, "AppMedia failed is time out");
		// A timeout reports failure with no view.
		sendResult(false, null);
	}

}
