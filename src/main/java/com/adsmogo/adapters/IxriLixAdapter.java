/*
 * Puts IxriLix ads from the SDK's AdManager and AdEngine into the layout. handle passes optional
 * targeting values and the device's line number to the SDK. It then either starts a full-screen
 * ad, when the configured ad type matches, or creates a banner AdView centred in the layout.
 * Results come back through the AdEngine listener callbacks, and the banner and full-screen paths
 * use different ones. sendResult removes the listener and clears the core listener after it
 * reports. The awaitingFirstRefresh flag decides which banner refresh counts as a result.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdListener;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.views.AdView;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoTargeting;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.renrevan.dayday.R;

/**
 * Adapter for the IxriLix network. It handles both the banner and the full-screen modes, and each
 * request reports its result once through sendResult.
 */
public class IxriLixAdapter extends AdsMogoAdapter implements AdListener{

	private Activity activity;
	
	private AdView adView;
	
	/**
	 * This is true after construction and set to true again before each banner starts, so
	 * onRefreshAd reports only the first refresh of that banner.
	 */
	private boolean awaitingFirstRefresh;
	
	public IxriLixAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
		awaitingFirstRefresh=true;
	}

	@Override
	public void handle() {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if(adsMogoLayout != null) {
			activity = adsMogoLayout.activityReference.get();
		}else {
			return;
		}
		
		if(activity != null) {
			AdManager.setDebugMode(false);
			AdManager.setLogMode(false);
			AdManager.setRefershinterval(-1);
			String appName = AdsMogoTargeting.getAppName();
			// Each targeting value is passed on only when it is non-empty. A null or empty value
			// leaves its setter uncalled.
			if(!TextUtils.isEmpty(appName))
				AdManager.setAppName(appName);
			String keywords = AdsMogoTargeting.getKeywords();
			if(!TextUtils.isEmpty(keywords))
				AdManager.setContentTargeting(keywords);
			String birthDay = AdsMogoTargeting.getBirthday();
			if(!TextUtils.isEmpty(birthDay))
				AdManager.setBirthday(birthDay);
			String postalCode = AdsMogoTargeting.getPostalCode();
			if(!TextUtils.isEmpty(postalCode))
				AdManager.setPostalCode(postalCode);
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The line-1 number is passed on only when the telephony service returns a non-empty
			// value.
			String phoneNum = tm.getLine1Number();
			if(!TextUtils.isEmpty(phoneNum))
				AdManager.setTelephoneNumber(phoneNum);
			try{
				// 128 = full-screen ad type
				if(adsMogoLayout.configCenter.getAdType() == 128){
					// The engine is set up before the listener, the timer options and the adspace
					// id from the ration key. Only then is the full-screen ad started. This path
					// adds no view to the layout, so the adView field is left as it was.
					AdEngine.initAdEngine(activity);
					AdManager.setLoadingImg(R.drawable.channel_main_mv);
					AdEngine.setAdListener(this);
					AdManager.setFullScreenTimerTextColor(Color.WHITE);
					AdManager.setShowFullScreenTimer(true);
					AdManager.setFullScreenAdspaceId(getRation().key);
					AdEngine.getAdEngine().startFullScreenAd();
				}else{
					AdEngine.setAdListener(this); 
					adView = new AdView(activity, getRation().key, true, false);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
					adsMogoLayout.addView(adView, params);
					// Reset here so the first onRefreshAd from this new banner is reported as
					// success.
					awaitingFirstRefresh=true;
					adView.start();
				}
			} catch(IllegalArgumentException e){
				// Only IllegalArgumentException is reported as a failure. Other exceptions leave
				// handle.
				sendResult(false , null);
			}
		}
	}
	
	@Override
	public boolean OnRecvSms(AdView adView, String sms) {
		return false;
	}
	
	@Override
	public void onFailedToPlayVideoAd() {
		
		L.d(AdsMogoUtil.ADMOGO, "IxriLix onFailedToPlayVideoAd");
	}

	@Override
	public void onReceiveAd(AdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "IxriLix BannerAd success");
		AdEngine.getAdEngine().setAdListener(null);
		if(!activity.isFinishing())
		sendResult(true , adView);
		
	}

	@Override
	public void onFailedToReceiveAd(AdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "IxriLix onFailedToReceiveAd");
		AdEngine.getAdEngine().setAdListener(null);
		
			// There is no isFinishing check here, but sendResult does that check itself before
			// reporting.
			sendResult(false , adView);
			// This adView is the callback's parameter, not the field.
			adView.destroyDrawingCache();
	}

	@Override
	public void onFailedToReceiveVideoAd() {
		L.d(AdsMogoUtil.ADMOGO, "IxriLix onFailedToReceiveVideoAd");
		AdEngine.getAdEngine().setAdListener(null);
		if(!activity.isFinishing()){
			AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
			if(adsMogoLayout != null) {
				// This reports the failure with the field adView and then drops the adapter's
				// reference to that view.
				sendResult(false , adView);
				adView.destroyDrawingCache();
				adView=null;
			}
		}
	}

	@Override
	public void onFailedToRefreshAd(AdView adView) {
		
	}

	@Override
	public void onPlayVideoAd() {
		L.d(AdsMogoUtil.ADMOGO, "IxriLix PlayVideoAd success");
		
	}

	@Override
	public void onReceiveVideoAd() {
		
	}

	@Override
	public void onRefreshAd(AdView adView) {
		// A banner refresh counts as success only the first time. Later refreshes are ignored
		// until awaitingFirstRefresh is set again.
		if(awaitingFirstRefresh){
			L.d(AdsMogoUtil.ADMOGO, "IxriLix onRefreshAd");
			awaitingFirstRefresh=false;
			AdEngine.getAdEngine().setAdListener(null);
			if(!activity.isFinishing()){
			sendResult(true , adView);
			}
		}
	}


	@Override
	public void finish() {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		// The banner view is taken out of the layout before the references are cleared.
		adsMogoLayout.removeView(adView);
		L.d(AdsMogoUtil.ADMOGO, "IxriLix Finished");
		if(adView != null) {
			adView = null;
		}
		// With the core listener cleared, any callback that arrives after finish reports nothing.
		adsMogoCoreListener = null;
	}

	@Override
	public void onDisplayFullScreenAd() {
	}

	@Override
	public void onFailedToReceiveFullScreenAd() {
		L.d(AdsMogoUtil.ADMOGO, "IxriLix onFailedToReceiveFullScreenAd");
		AdEngine.getAdEngine().setAdListener(null);
		if(!activity.isFinishing())
		sendResult(false, null);
	}

	@Override
	public void onReceiveFullScreenAd() {
		L.d(AdsMogoUtil.ADMOGO, "IxriLix FullScreenAd success");
		AdEngine.setAdListener(null);
		if(!activity.isFinishing()){
			AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
			if(adsMogoLayout != null) {
				// The full-screen ad is shown as soon as it arrives. Success is then reported with
				// no view, because this ad is never added to the layout.
				AdEngine.getAdEngine().showFullScreenAd(null);
				sendResult(true, null);
			}
		}
	}

	@Override
	public void onStartFullScreenLandPage() {
		
	}

	@Override
	public void onEndFullScreenLandpage() {

	}

	@Override
	public Ration click() {
		return getRation();
	}
	
	private void sendResult(boolean isOk ,ViewGroup adView ) {
		// The listener is removed even when the checks below stop the report, so this request gets
		// no further callbacks.
		AdEngine.setAdListener(null);
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if(adsMogoLayout != null) {
			Activity activity = adsMogoLayout.activityReference.get();
			if(activity != null) {
				if(!activity.isFinishing()) {
					if(adsMogoCoreListener != null) {
						if(!isOk) {
							adsMogoCoreListener.requestAdFail(adView);
						}else {
							// 21 = IxriLix ad network type
							adsMogoCoreListener.requestAdSuccess(adView,21);
						}
						// After one report, later calls find no core listener, so the layout is
						// told the outcome only once.
						adsMogoCoreListener = null;
					}
				}
			}
		}
	}

}
