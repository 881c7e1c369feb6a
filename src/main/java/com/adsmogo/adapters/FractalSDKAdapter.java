/*
 * Hands ad loading to the Fractalist SDK and passes its status callbacks on to the core listener.
 * For ad type 128, handle() shows the SDK's full-screen start view and returns. Otherwise it
 * initialises the SDK, registers this adapter as the status listener, and starts an FtadManager
 * that feeds an FtadBannerView centered in the layout. Each result callback reports at most once,
 * as it nulls adsMogoCoreListener after use.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.fractalist.sdk.FractalistSdk;
import com.fractalist.sdk.ad.FtadSdk;
import com.fractalist.sdk.ad.FtadStatusListener;
import com.fractalist.sdk.ad.data.FtadReceiveState;
import com.fractalist.sdk.ad.data.FtadShowState;
import com.fractalist.sdk.ad.manager.FtadManager;
import com.fractalist.sdk.ad.view.FtadBannerView;

public class FractalSDKAdapter extends AdsMogoAdapter implements FtadStatusListener {

	private FtadManager manager;
	private FtadBannerView adView;
	private Activity activity;
	private Ration ration;

	public FractalSDKAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		super(adMogoLayout, ration);
		// Kept because ration.key serves as the publisher id on both paths.
		this.ration = ration;
	}

	@Override
	public void handle() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		try {
			if (adMogoLayout.configCenter.getAdType() == 128) {
				FtadSdk.setNeedFullScreenStartView(true);
				// On this path this adapter is the listener, and neither the manager nor the
				// banner view is created, so adView stays null.
				FtadSdk.showFullScreenStartView(ration.key, activity, "500",FractalSDKAdapter.this);
				return;
			} 
			FractalistSdk.initSdkConfig(activity, false);
			FtadSdk.setPublisherId(ration.key);
			FtadSdk.addFtadStatusListener(FractalSDKAdapter.this);

			manager = new FtadManager(activity);
			adView = new FtadBannerView(activity);
			adView.setAdIdentify("banner");
			adView.setShowCloseButton(false);
			manager.addFtadNeeder(adView);
			manager.setDownloadInterval(0);
			// The view is registered with the manager and the publisher id is set before start().
			manager.setPublisherId(ration.key);
			manager.start();
			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// WRAP_CONTENT with CENTER_IN_PARENT keeps the banner at its own size, centered in the
			// layout.
			adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			adMogoLayout.addView(adView, adViewLayoutParams);
			L.i(AdsMogoUtil.ADMOGO, "adViewRequest");
		} catch (Exception e) {
			// Any exception during setup is reported once as a failure with no view.
			if (adsMogoCoreListener != null) {
				adsMogoCoreListener.requestAdFail(null);
				adsMogoCoreListener = null;
			}
		}
	}

	@Override
	public void finish() {
		if (adView != null) {
			adView = null;
		}
		if (manager != null) {
			// The manager is stopped before the SDK config is released for the activity.
			manager.stop();
			manager = null;
		}
		adsMogoCoreListener = null;
		FractalistSdk.releaseSdkConfig(activity);
		L.d(AdsMogoUtil.ADMOGO, "Fractal Finished");
	}

	@Override
	public Ration click() {
		return this.getRation();
	}

	@Override
	public void onAdClosed(String id) {
	}

	@Override
	public void onAdFullScreenClose(String id) {
	}

	@Override
	public void onAdFullScreenShow(String id) {
		L.d(AdsMogoUtil.ADMOGO, "Fractal Full Screen Show Success");
		if (!activity.isFinishing()){
			if(adsMogoCoreListener != null) {
				// On the full-screen path adView was never created, so the view passed here is
				// null.
				adsMogoCoreListener.requestAdSuccess(adView, 50);
				adsMogoCoreListener = null;
			}
		}
	}

	@Override
	public void onClick(String id) {
	}

	@Override
	public void onReceiveAdFailad(String id, FtadReceiveState state) {
		L.d(AdsMogoUtil.ADMOGO, "Fractal Receive Failed");
		// A failed receive is reported with the banner view, and only while the activity is not
		// finishing.
		if (!activity.isFinishing()){
			if(adsMogoCoreListener != null) {
				adsMogoCoreListener.requestAdFail(adView);
				adsMogoCoreListener = null;
			}
		}
	}

	@Override
	public void onReceiveAdSuccess(String id) {
		// Receiving the ad only logs; success is reported when the ad is shown.
		L.d(AdsMogoUtil.ADMOGO, "Fractal Receive AD Success");
	}

	@Override
	public void onShowAdFailed(String id, FtadShowState state) {
		L.d(AdsMogoUtil.ADMOGO, "Fractal Show AD Failed");
		if (!activity.isFinishing()){
			if(adsMogoCoreListener != null) {
				adsMogoCoreListener.requestAdFail(adView);
				adsMogoCoreListener = null;
			}
		}
	}

	@Override
	public void onShowAdSuccess(String id) {
		L.d(AdsMogoUtil.ADMOGO, "Fractal Show AD  Success");
		if (!activity.isFinishing()){
			if(adsMogoCoreListener != null) {
				adsMogoCoreListener.requestAdSuccess(adView, 50);
				adsMogoCoreListener = null;
			}
		}
	}
}
