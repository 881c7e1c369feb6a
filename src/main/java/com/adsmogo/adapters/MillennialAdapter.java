/*
 * Adapts the Millennial Media SDK for two ad types read from the config: a banner (type 2) centred
 * in the layout and a full-screen interstitial (type 128). handle first builds targeting metadata
 * from AdsMogoTargeting, then creates the matching MMAdView, attaches this adapter as listener and
 * calls for an ad. MMAdReturned and MMAdFailed detach the listener and report through sendResult.
 * sendResult clears adsMogoCoreListener after its first report, and finish clears it too.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoTargeting;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.millennialmedia.android.MMAdView;

import java.util.Hashtable;

/**
 *  千禧广告adapter
 * 
 *
 */
public class MillennialAdapter extends AdsMogoAdapter implements MMAdView.MMAdListener {
	
	public MillennialAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	public void handle() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if(adMogoLayout  != null) {
			activity = adMogoLayout.activityReference.get();
			// A fresh map is built on each call and holds only the values that are set. Gender is
			// added only for MALE or FEMALE, age unless it is -1, and zip only if non-empty.
			metaValues = new Hashtable<String, String>();
			AdsMogoTargeting.Gender gender = AdsMogoTargeting.getGender();
			if(gender == AdsMogoTargeting.Gender.MALE) {
				metaValues.put("gender", "male");
			} else if(gender == AdsMogoTargeting.Gender.FEMALE) {
				metaValues.put("gender", "female");
			}
			
			int age = AdsMogoTargeting.getAge();
			if(age != -1) {
				metaValues.put("age", String.valueOf(age));
			}
			
			String postalCode = AdsMogoTargeting.getPostalCode();
			if(!TextUtils.isEmpty(postalCode)) {
				metaValues.put("zip", postalCode);
				
			}
			
			String keywords = null;
			// The keyword set takes priority over the plain keyword string; a set of "news" and
			// "sport" is sent as "news,sport".
			if(AdsMogoTargeting.getKeywordSet() != null) {
				keywords = TextUtils.join(",", AdsMogoTargeting.getKeywordSet());
			} else {
				keywords = AdsMogoTargeting.getKeywords();
			}
			
			if(!TextUtils.isEmpty(keywords)) {
				metaValues.put("keywords", keywords);
			}
			// 2: banner
			if(adMogoLayout.configCenter.getAdType() == 2){
				// Added before the banner is created, so setMetaValues below sends them.
				metaValues.put("height", "53");
				metaValues.put("width", "320");
				metaValues.put("vendor", "adMogo");
			}
			
			// 128: full screen
			if(adMogoLayout.configCenter.getAdType() == 128){
				// Start tracking startup
				MMAdView.startConversionTrackerWithGoalId(activity, "12345");
				showInterstitial(activity, getRation().key);
			}else if(adMogoLayout.configCenter.getAdType() == 2){
				// The ration key identifies the banner placement. The view is added to the layout
				// before the ad is requested.
				adView = new MMAdView(activity, getRation().key, "MMBannerAdBottom", -1);
				adView.setId(1897808289);
				RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				adMogoLayout.addView(adView, adViewLayoutParams);
				
				adView.setMetaValues(metaValues);
				adView.setListener(this);
				adView.callForAd();
			}
		}
	}
	
	
	/**
	 * Builds the interstitial view only on the first call, with the current metaValues, and reuses
	 * it afterwards. The listener is attached again on each call because MMAdReturned removes it.
	 */
	public void showInterstitial(Activity activity, String key) {
		if(activity != null) {
			if(interAdView == null) {
				//Save a reference to the interstitial ad
				interAdView = new MMAdView(activity, key, "MMFullScreenAdTransition", true , metaValues);
				interAdView.setId(1897808290);
			} 
			interAdView.setListener(this);

			interAdView.callForAd(); 
		}
	}

	@Override
	public void MMAdClickedToNewBrowser(MMAdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "Millennial Ad clicked, new browser launched");
		
		
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "Millennial Ad Clicked to overlay");
		
	}

	/**
	 * Uses the activity field set in handle to skip reporting once the activity is finishing.
	 */
	@Override
	public void MMAdFailed(MMAdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "Millennial failure");
		adView.setListener(null);
		if(!activity.isFinishing()) {
			sendResult(false, adView);
		}
		
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "Millennial Ad Overlay Launched");
		
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "Millennial Ad Request Is Caching");
		
	}

	/**
	 * Detaches the listener from the callback's view and the interstitial, then re-reads the
	 * activity. It reports success with the callback's view for type 2 and with no view for type
	 * 128; other types report nothing.
	 */
	@Override
	public void MMAdReturned(MMAdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "Millennial success");
		if(adView != null) {
			adView.setListener(null);
		}
		
		if(interAdView != null) {
			interAdView.setListener(null);
		}
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if(adMogoLayout != null) {
			activity = adMogoLayout.activityReference.get();
			if(activity != null && !activity.isFinishing()) {
				if(adMogoLayout.configCenter.getAdType() == 2){
					sendResult(true,adView);
				}else if(adMogoLayout.configCenter.getAdType() == 128){
					L.d(AdsMogoUtil.ADMOGO, "Full Screen Count Imp.");
						sendResult(true,null);
				}
			}
		}
	}

	
	/**
	 * Set in handle and refreshed in MMAdReturned.
	 */
	private Activity activity;
	
	/**
	 * Created only for ad type 2.
	 */
	private MMAdView adView;
	private Hashtable<String, String> metaValues;
	/**
	 * Kept across showInterstitial calls so that the interstitial view is built once.
	 */
	private MMAdView interAdView;

	public void finish() {
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "Millennial Finished");
	}

	@Override
	public Ration click() {
		return getRation();
	}
	/**
	 * Success passes the constant 6 with the view.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if(adsMogoLayout != null) {
			Activity activity = adsMogoLayout.activityReference.get();
			if(activity != null && !activity.isFinishing()) {
				if (adsMogoCoreListener != null) {
					if (!isSucceed) {
						adsMogoCoreListener.requestAdFail(adView);
					} else {
						adsMogoCoreListener.requestAdSuccess(adView, 6);
					}
					adsMogoCoreListener = null;
				}
			}
		}
	}
}
