/*
 * Bridges one SDK into the AdsMogoLayout mediation flow. handle() starts a timer, then takes one
 * of two paths. When the config's ad type is 128, it loads a full-screen ad through the FSAdUtil
 * singleton. Otherwise it builds an AdwoAdView banner centred in the layout. The SDK then calls
 * back on this object, and those callbacks stop the timer and report to adsMogoCoreListener at
 * most once, nulling it afterwards so any later callback reports nothing. The activity field is
 * set by handle() and read by the callbacks, so handle() must run first.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.adwo.adsdk.AdListener;
import com.adwo.adsdk.AdwoAdView;
import com.adwo.adsdk.AdwoSplashAdActivity;
import com.adwo.adsdk.ErrorCode;
import com.adwo.adsdk.FSAd;
import com.adwo.adsdk.FSAdUtil;
import com.adwo.adsdk.SplashAdListener;

public class AdwoAdapter extends AdsMogoAdapter implements AdListener, SplashAdListener {

	/**
	 * Set by handle() from the layout's weak activity reference; the callbacks dereference it
	 * directly, so they rely on handle() having got past its null returns.
	 */
	private Activity activity;
	/**
	 * Request code given to startActivityForResult when the splash activity is launched.
	 */
	final static int SPLASH_AD_REQUEST = 10;
	/**
	 * Only assigned on the ad type 128 path.
	 */
	private FSAdUtil adUtil;

	/**
	 * Only assigned on the banner path; it stays null on the splash path, so requestTimeOut then
	 * reports failure with a null view.
	 */
	private AdwoAdView adView;

	public AdwoAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	public void handle() {
		// The timer starts before the null checks, so each early return below shuts it down again.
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
			 // Ad type 128 takes the splash path; any other value builds a banner.
			 if (adsMogoLayout.configCenter.getAdType() == 128){
				 adUtil = FSAdUtil.getInstance();
				 adUtil.setSplashAdListener(this);
				 // The result comes back through the SplashAdListener callbacks on this object.
				 adUtil.loadAd(activity, getRation().key, true);
			 }
			 else {
				// Adwo banner
				Extra extra = new Extra();

				// A freshly constructed Extra is used, so the colour comes from its default
				// fields, not from the current config data.
				int bgColor = Color.rgb(extra.bgRed, extra.bgGreen,
						extra.bgBlue);

				AdwoAdView.setAggChannelId((byte) 3); // Set the chanel id to 3

				// The ration's testmodel flag is passed straight to the SDK view.
				adView = new AdwoAdView(activity, getRation().key, getRation().testmodel);

				adView.setBackgroundColor(bgColor);
				adView.setListener(this);

				RelativeLayout.LayoutParams adsMogoLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adsMogoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
						RelativeLayout.TRUE);
				// Results for the banner come back through onReceiveAd(AdwoAdView) or
				// onFailedToReceiveAd(AdwoAdView, ErrorCode).
				adsMogoLayout.addView(adView, adsMogoLayoutParams);
			 }
			
		} catch (Exception e) {
			// An exception on either path becomes one failure with no view, and the listener is
			// nulled so nothing reports again.
			if (adsMogoCoreListener != null) {
				shutdownTimer();
				adsMogoCoreListener.requestAdFail(null);
				adsMogoCoreListener = null;
			}
		}
	}

	public void onReceiveAd(AdwoAdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "AdWo onReceiveAd");
		// Ad request Ok
		shutdownTimer();
		// The timer is already stopped even when this or the next check returns without reporting.
		if (activity.isFinishing()) {
			return;
		}
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.requestAdSuccess(adView, 33);
			adsMogoCoreListener = null;
		}
	}

	@Override
	public void onReceiveAd(FSAd ad) {
		// A null ad is ignored: the timer keeps running and nothing is reported.
		if (ad != null) {
			shutdownTimer();
			// The received FSAd travels to the SDK's splash activity as an intent extra.
			Intent intent = new Intent(activity, AdwoSplashAdActivity.class);
			intent.putExtra("FSAd", ad);
			activity.startActivityForResult(intent, SPLASH_AD_REQUEST);
			if (adsMogoCoreListener != null) {
				// Success carries no view because the splash ad is shown in its own activity.
				adsMogoCoreListener.requestAdSuccess(null, 33);
				adsMogoCoreListener = null;
			}
		}
	}

	/**
	 * ad failed to receive
	 * 
	 * @param errorCode
	 */
	public void onFailedToReceiveAd(ErrorCode errorCode) {
		L.d(AdsMogoUtil.ADMOGO, "AdWo failure, code is " + errorCode.getErrorString());
		shutdownTimer();
		if (activity.isFinishing()) {
			return;
		}
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.requestAdFail(null);
			adsMogoCoreListener = null;
		}
	}

	/**
	 * ad failed
	 * 
	 * @param adView
	 */
	public void onFailedToReceiveAd(AdwoAdView adView,ErrorCode errorCode) {
		// Unlike the single-argument overload, this one passes the failed view to requestAdFail.
		L.d(AdsMogoUtil.ADMOGO, "AdWo failure, code is " + errorCode.getErrorString());
		shutdownTimer();
		if (activity.isFinishing()) {
			return;
		}
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.requestAdFail(adView);
			adsMogoCoreListener = null;
		}
	}

	public void finish() {
		// With the listener gone, every later callback skips its report.
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "AdWo finish");
	}

	@Override
	public Ration click() {
		return this.getRation();
	}

	@Override
	public void requestTimeOut()
	{
		L.d(AdsMogoUtil.ADMOGO, "AdWo failure is time out");
		shutdownTimer();
		// Unlike the SDK callbacks, the timeout path does not check whether the activity is
		// finishing.
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.requestAdFail(adView);
			adsMogoCoreListener = null;
		}
	}
}
