/*
 * Wraps the third-party ADView widget as an ad source. The constructor reads AppID and PublisherID
 * from the ration key JSON and throws if either is missing. handle() starts the timer, builds and
 * initializes the widget when the configured ad type is 2, registers this object as its callback,
 * and adds the widget centered in the layout. The widget callbacks and the timeout all go through
 * sendResult, which stops the timer and reports at most once, because it clears the listener
 * afterwards.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.wqmobile.sdk.widget.ADView;
import com.wqmobile.sdk.widget.WQCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微拳SDK适配器
 * 
 */
public class WeiQianAdapter extends AdsMogoAdapter implements WQCallback {

	private String AppID = null;
	private String PublisherID = null;
	private ADView adView;
	private Activity activity;

	public WeiQianAdapter(AdsMogoLayout adMogoLayout, Ration ration) throws JSONException {
		super(adMogoLayout, ration);
		JSONObject json = new JSONObject(getRation().key);
		AppID = json.getString("AppID");
		PublisherID = json.getString("PublisherID");
		L.v(AdsMogoUtil.ADMOGO, "WeiQianSDKAdapter start");
	}

	@Override
	public void handle() {
		// The timer starts first, so each early return below must shut it down.
		startTimer();
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			shutdownTimer();
			return;
		}
		activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			shutdownTimer();
			return;
		}
		adMogoLayout.configCenter.adsMogoConfigDataList
				.getCurConfigData().getExtra();
		try {
			if (adMogoLayout.configCenter.getAdType() == 2) {
				adView = new ADView(activity);
				adView.Init(AppID, PublisherID, 600,
						getRation().testmodel);
			} else {
				adMogoLayout.configCenter.getAdType();
			}
			// adView is created only for ad type 2; if it is null here, this call throws and the
			// catch reports failure.
			this.adView.setAdReceiveCallBack(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			adMogoLayout.addView(adView, lp);
		} catch (Exception e) {
			L.d(AdsMogoUtil.ADMOGO, "WeiQian failure");
			sendResult(false, adView);
		}
	}

	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void finish() {
		this.adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "WeiQian finish");
	}

	@Override
	public void didReceiveAd() {
		L.d(AdsMogoUtil.ADMOGO, "WeiQian success");
		// Detaching the callback before reporting keeps the widget from reporting a second result.
		this.adView.setAdReceiveCallBack(null);
		if (!this.activity.isFinishing())
			sendResult(true, this.adView);
	}

	@Override
	public void didFailReceiveAd() {
		L.d(AdsMogoUtil.ADMOGO, "WeiQian failure");
		this.adView.setAdReceiveCallBack(null);
		if (!this.activity.isFinishing())
			sendResult(false, this.adView);
	}

	@Override
	public void requestTimeOut() {
		L.e(AdsMogoUtil.ADMOGO, "weiqian time out");
		sendResult(false, null);
		// Failure is reported and the timer stopped before the base timeout handling runs.
		super.requestTimeOut();
	}
	
	private void sendResult(boolean isSucceed, ViewGroup adViewGroup){
		shutdownTimer();
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		Activity activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		if(activity.isFinishing()||adsMogoCoreListener == null){
			return;
		}
		if(!isSucceed){
			adsMogoCoreListener.requestAdFail(adViewGroup);
		}else{
			adsMogoCoreListener.requestAdSuccess(adViewGroup, 56);
		}
		// Clearing the listener turns any later callback or timeout into a no-op.
		adsMogoCoreListener = null;
	}
}
