/*
 * Wraps the network's SDK banner view for the mediation layout. handle builds a 320x50 view from
 * the ration key, colours it from the current config, passes the targeting data, adds it centred
 * to the layout and then requests an ad. The SDK answers through the listener callbacks, and each
 * callback first detaches the listener. The result is passed to the core listener unless the
 * activity is finishing or finish has cleared that listener.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import cn.domob.android.ads.DomobAdListener;
import cn.domob.android.ads.DomobAdView;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoTargeting;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.util.GregorianCalendar;

public class DomobAdapter extends AdsMogoAdapter implements DomobAdListener {

	/**
	 * Created anew on each handle call and released by finish.
	 */
	private DomobAdView adView;
		/**
		 * ACTIVITY
		 */
		private Activity activity = null;
		
		public DomobAdapter(AdsMogoLayout adsMogoLayout,
				Ration ration) {
			super(adsMogoLayout, ration);
		}

		@Override
		public void handle() {
			AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
			if (adMogoLayout != null) {
				activity = adMogoLayout.activityReference.get();
				if(activity !=null){
				
					// The background colour comes from the RGB components in the current config's
					// extra data.
					Extra extra =  adMogoLayout.configCenter.adsMogoConfigDataList
							.getCurConfigData().getExtra();
					int bgColor = Color.rgb(extra.bgRed, extra.bgGreen,
							extra.bgBlue);
	
				
					adView = new DomobAdView(activity, getRation().key,"320x50");
					adView.setOnAdListener(this);
	
					
					// Only MALE and FEMALE set a gender, so any other value leaves it unset; the
					// birthday is sent only when a birth date is set, and the postcode only when
					// it is non-empty.
					AdsMogoTargeting.Gender gender = AdsMogoTargeting.getGender();
					if (gender == AdsMogoTargeting.Gender.FEMALE) {
						adView.setUserGender("female");
					} else if (gender == AdsMogoTargeting.Gender.MALE) {
						adView.setUserGender("male");
					}
					GregorianCalendar birthDate = AdsMogoTargeting.getBirthDate();
					if (birthDate != null) {
						adView.setUserBirthdayStr(AdsMogoTargeting.getBirthday());
					}
					String postalCode = AdsMogoTargeting.getPostalCode();
					if (!TextUtils.isEmpty(postalCode)) {
						adView.setUserPostcode(postalCode);
					}
	
					adView.setBackgroundColor(bgColor);
					
					RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
							RelativeLayout.TRUE);
					
					// The view is attached to the layout before the request, so it is already in
					// place when an ad arrives.
					adMogoLayout.addView(adView,	adViewLayoutParams);
					L.i(AdsMogoUtil.ADMOGO, "adViewRequest");
		
					// 请求广告
					adView.requestAdForAggregationPlatform();
				}
			}
		}

		@Override
		public void onFailedToReceiveFreshAd(DomobAdView adView) {
			L.d(AdsMogoUtil.ADMOGO, "Domob Failed");
			// 把回调置为空，不再接收回调
			adView.setOnAdListener(null);
	
			// activity is the one stored by handle; no failure is reported while it is finishing.
			if (!activity.isFinishing() && adsMogoCoreListener != null) {
				adsMogoCoreListener.requestAdFail(adView);
			}
		}

		@Override
		public void onReceivedFreshAd(DomobAdView adView) {
			L.d(AdsMogoUtil.ADMOGO, "Domob Success");
	
			// 把回调置为空，不再接收回调
			adView.setOnAdListener(null);
			// Success is relayed only while the activity is alive and the core listener has not
			// been cleared by finish.
			if (!activity.isFinishing() && adsMogoCoreListener != null) {
				adsMogoCoreListener.requestAdSuccess(adView,29);
			}
		}

		@Override
		public void finish() {
			 // Once the listener is cleared, any late SDK callback still reaching this adapter
			 // reports nothing.
			 if (adView != null) {
				 adView = null;
			 }
			 adsMogoCoreListener = null;
			 L.d(AdsMogoUtil.ADMOGO, "Domob Finished");
		}

		@Override
		public void onLandingPageClose() {
			L.d(AdsMogoUtil.ADMOGO, "Domob LandingPageClose");
		}
	
		@Override
		public void onLandingPageOpening() {
			L.d(AdsMogoUtil.ADMOGO, "Domob LandingPageOpening");
		}

		@Override
		public Ration click() {
			// Returns the ration unconditionally, because the click itself is handled inside the
			// SDK view.
			return getRation();
		}
}
