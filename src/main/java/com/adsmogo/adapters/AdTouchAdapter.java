/*
 * Connects the ad SDK's AdManager to the host layout. handle must run first: it stores the
 * activity that the later callbacks check, sets up the SDK, registers this adapter as the listener
 * and adds the AdView centred in the layout. Each SDK callback removes the listener and passes the
 * outcome to sendResult. sendResult reports only while the layout, the activity and the core
 * listener are all still present and the activity is not finishing.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.energysource.szj.embeded.AdListener;
import com.energysource.szj.embeded.AdManager;
import com.energysource.szj.embeded.AdView;

public class AdTouchAdapter extends AdsMogoAdapter implements AdListener{

	private AdView adView;
	private Activity activity; 
	
	public AdTouchAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	@Override
	public void handle() {
		// The layout is held through a reference that may already be cleared. In that case no ad
		// is requested and nothing is reported.
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if(adsMogoLayout != null) {
			activity = adsMogoLayout.activityReference.get();
		}else {
			return;
		}
		
		if(activity != null) {
			try{
				// The SDK is set up with the package name before the view is created and the
				// listener is registered, so the callbacks below come from this request.
				AdManager.initAd(activity, activity.getPackageName());
				adView = new AdView(activity,0);
				AdManager.openPermissionJudge();
				AdManager.addAd(102, 1000, 81, 0, 0);
				AdManager.setAdListener(this);
				AdManager.openAllAdView();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
				adsMogoLayout.addView(adView, params);
			} catch(IllegalArgumentException e){
				sendResult(false , null);
			}
			
		}
	}
	
	public void failedReceiveAd(AdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "AdTouch failure");
		// Removing the listener means no later SDK callback reaches this adapter, so each request
		// reports at most once from here.
		AdManager.setAdListener(null);
		// This relies on the activity field having been set by handle.
		if(!activity.isFinishing())
		sendResult(false , null);
	}

	public void receiveAd(AdView adView) {
		L.d(AdsMogoUtil.ADMOGO, "AdTouch success");
		AdManager.setAdListener(null);
		if(!activity.isFinishing())
		sendResult(true , adView);
	}
	
	@Override
	public void finish() {
		// Once the core listener is cleared, every later sendResult call does nothing.
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "AdTouch Finished");
	}

	@Override
	public Ration click() {
		return getRation();
	}
	
	private void sendResult(boolean isOk ,ViewGroup adView ) {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if(adsMogoLayout != null) {
			Activity activity = adsMogoLayout.activityReference.get();
			if(activity != null) {
				if(!activity.isFinishing()) {
					if(adsMogoCoreListener != null) {
						if(!isOk)
							adsMogoCoreListener.requestAdFail(adView);
						else
							// 28 = AdTouch ad network type
							adsMogoCoreListener.requestAdSuccess(adView,28);
					}
		    	}
			}
		}
	}


}
