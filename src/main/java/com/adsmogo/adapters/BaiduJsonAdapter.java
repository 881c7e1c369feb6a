/*
 * Requests an ad from the mobads AdService and hosts it in a RelativeLayout wrapper centred in
 * AdsMogoLayout. handle() parses the ration key as JSON for the app ID and secret and sets them
 * statically on AdView. It then creates the AdService with a randomly picked AdType, the wrapper
 * and this adapter as listener. onAdReady pulls the AdView from the service and colours it from
 * the current config's extra, which handle() stores last. Reports go through sendResult, passing
 * the wrapper rather than the AdView.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.baidu.mobads.AdService;
import com.baidu.mobads.AdType;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduJsonAdapter extends AdsMogoAdapter implements AdViewListener {
	/**
	 * Captured in the constructor; the two result callbacks check it for null and finishing before
	 * reporting.
	 */
	private Activity activity;
	AdService adService;
	AdView adView;
	/**
	 * Stored at the end of handle(); if onAdReady runs while it is null, the colour call throws
	 * and the catch there reports failure.
	 */
	Extra extra;
	RelativeLayout adViewrelativeLayout;

	public BaiduJsonAdapter(AdsMogoLayout adsMogoLayout, Ration ration)
			throws JSONException {
		super(adsMogoLayout, ration);
		activity = adsMogoLayout.activityReference.get();
	}

	@Override
	public void handle() {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();

		if (adsMogoLayout == null) {
			L.w(AdsMogoUtil.ADMOGO, "adMogoLayout get fail");
			return;
		}
		// Read again from the layout rather than reusing the constructor-time activity field.
		Context context = adsMogoLayout.activityReference.get();

		if (context == null) {
			L.w(AdsMogoUtil.ADMOGO, "context get fail");
			return;
		}
		try {
			// The key is JSON with "AppID" and "AppSEC". A missing field throws and an empty value
			// returns; both are reported as a failure.
			JSONObject baiduKeyObj = new JSONObject(getRation().key);
			String APP_ID = baiduKeyObj.getString("AppID");
			String APP_SEC = baiduKeyObj.getString("AppSEC");
			if (TextUtils.isEmpty(APP_SEC) || TextUtils.isEmpty(APP_ID)) {
				this.sendResult(false, null);
				return;
			}
			AdView.setAppSec(APP_SEC);
			AdView.setAppSid(APP_ID);

			// The wrapper is built from the constructor-time activity and handed to AdService with
			// the centred params below.
			adViewrelativeLayout = new RelativeLayout(activity);

			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);

			adService = new AdService(context, getRandomAdType(),adViewrelativeLayout,
					adViewLayoutParams, this);

			RelativeLayout.LayoutParams adsMogoLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adsMogoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);

			adsMogoLayout.addView(adViewrelativeLayout,
					adsMogoLayoutParams);
			extra = adsMogoLayout.configCenter.adsMogoConfigDataList
					.getCurConfigData().getExtra();

		} catch (JSONException jex) {
			L.e(AdsMogoUtil.ADMOGO, "get Bidu key fail", jex);
			this.sendResult(false, adViewrelativeLayout);
		} catch (Exception ex) {
			L.e(AdsMogoUtil.ADMOGO, "create BaiduView fail", ex);
			this.sendResult(false, adViewrelativeLayout);
		}
	}

	private AdType getRandomAdType() {
		Random random = new Random();
		AdType[] adTypes = AdType.values();
		// nextFloat() lies in [0,1), so the index runs from 0 to length-1; with 3 types, 0.7 * 3 =
		// 2.1 truncates to index 2.
		return adTypes[(int) (random.nextFloat() * adTypes.length)];
	}

	@Override
	public void onAdClick() {
	}

	@Override
	public void onAdFailed(String message) {
		L.d(AdsMogoUtil.ADMOGO, "Baidu Fail msg is " + message);

		// Reports only while the constructor-time activity is live; the view fields are cleared
		// either way.
		if (activity != null && !activity.isFinishing()) {
			this.sendResult(false, adViewrelativeLayout);
		}
		if (adView != null) {
			adView = null;
		}
		if (adViewrelativeLayout != null) {
			adViewrelativeLayout = null;
		}
	}

	@Override
	public void onAdReady() {
		L.d(AdsMogoUtil.ADMOGO, "Baidu AdReady");
		try {
			// The AdView is only fetched from the service now, then given the extra's background
			// and text colours.
			adView = adService.requestAdView();

			adView.setBackgroundColor(Color.rgb(extra.bgRed, extra.bgGreen,
					extra.bgBlue));

			adView.setTextColor(Color.rgb(extra.fgRed, extra.fgGreen,
					extra.fgBlue));

			L.d(AdsMogoUtil.ADMOGO, "Baidu Success");
			// Success passes the wrapper, not the fetched AdView.
			if (activity != null && !activity.isFinishing()) {
				this.sendResult(true, adViewrelativeLayout);
			}
		} catch (Exception e) {
			L.e(AdsMogoUtil.ADMOGO, "BaiBu AdReady fail : ",e);
			// Any exception while fetching or colouring the view becomes a failure report.
			this.sendResult(false, adViewrelativeLayout);
		}
	}

	@Override
	public void onAdShow() {

	}

	@Override
	public void onAdSwitch() {

	}

	@Override
	public void finish() {
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "BaiDu Finished");
	}

	@Override
	public Ration click() {
		return this.getRation();
	}

	/**
	 * Re-reads the activity from the layout rather than using the field, and passes 44 with each
	 * success.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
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
						44);
			}
		}
	}
}
