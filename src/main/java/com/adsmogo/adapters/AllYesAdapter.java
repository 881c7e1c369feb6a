/*
 * Adds a banner SDK's AdView to AdsMogoLayout and relays its status callback. handle() builds the
 * view with the ration key, registers this adapter as its listener, colours it from the current
 * config's extra data and centres it in the layout. onReceiveAdStatus then maps SUCCESS to a
 * success report and any other status to a failure through sendResult.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.allyes.a3.sdk.base.AdListener;
import com.allyes.a3.sdk.base.StatusCode;
import com.allyes.a3.sdk.widget.AdView;

public class AllYesAdapter extends AdsMogoAdapter implements AdListener {
	private Activity activity;
	private AdView adView;

	public AllYesAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	public void handle() {

		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}
		activity = adsMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		// The colour comes from the current config entry's extra, read before the try block, so an
		// error here is not caught by it.
		Extra extra = adsMogoLayout.configCenter.adsMogoConfigDataList
				.getCurConfigData().getExtra();

		int bgColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);

		try {
			adView = new AdView(activity, getRation().key);

			adView.setAdListener(this);
			adView.setBackgroundColor(bgColor);
		} catch (Exception e) {
			sendResult(false, null);
			L.e(AdsMogoUtil.ADMOGO, "AllYes request err:" + e);
			return;
		}

		RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		// The outcome arrives later through onReceiveAdStatus.
		adsMogoLayout.addView(adView, adViewLayoutParams);
		L.i(AdsMogoUtil.ADMOGO, "adViewRequest");
	}

	/**
	 * The click and dismiss callbacks only log and never report to the core listener.
	 */
	public void onClick(String url) {
		L.d(AdsMogoUtil.ADMOGO, "AllYes onClick");

	}

	public void onDismissScreen() {
		L.d(AdsMogoUtil.ADMOGO, "AllYes onDismissScreen");
	}

	/**
	 * a status callback
	 * 
	 * @param statusCode
	 */
	public void onReceiveAdStatus(AdView adView, StatusCode statusCode) {
		// Only SUCCESS counts as success; every other status is a failure that still passes the
		// view.
		if (statusCode == StatusCode.SUCCESS) { // requset success
			L.d(AdsMogoUtil.ADMOGO, "AllYes Succeed");
			this.sendResult(true, adView);
		} else { // requset failed
			L.d(AdsMogoUtil.ADMOGO, "AllYes Failed");
			this.sendResult(false, adView);
		}
	}

	@Override
	public Ration click() {
		return this.getRation();
	}

	@Override
	public void finish() {
		// Drops the field reference only; the view is not removed from the layout.
		if (adView != null) {
			adView = null;
		}
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "AllYes Finished");
	}

	/**
	 * Reports only while the layout and activity are alive and the activity is not finishing; 59
	 * goes with each success.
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
						59);
			}
		}
	}

}
