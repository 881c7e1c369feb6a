/*
 * Adapts the Miidi banner SDK. handle parses the ration key as JSON holding appID and appPassword,
 * then initialises AdBannerManager. It creates an AdView with this adapter as its IAdViewNotifier,
 * requests an ad and adds the view centred in the layout. The SDK then calls onSwitchAdCb on
 * success and onFailedAdCb on failure, and both are forwarded through sendResult.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import net.miidi.ad.banner.AdBannerManager;
import net.miidi.ad.banner.AdView;
import net.miidi.ad.banner.IAdViewNotifier;

import org.json.JSONObject;

/**
 * 米迪
 */
public class MidiAdapter extends AdsMogoAdapter implements IAdViewNotifier{

	/**
	 * Created in handle; both result callbacks report this field rather than the view passed to
	 * them.
	 */
	AdView adView = null;
	private Activity activity;
	public MidiAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	@Override
	public void handle() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if(adMogoLayout != null) {
			activity = adMogoLayout.activityReference.get();
			if(activity != null) {
				String appID=null,appPassword=null;
				try{
					// The key is a JSON object. Bad JSON or a missing field lands in the catch,
					// and an empty value also fails; both cases fail before the SDK is touched.
					JSONObject miidiKeyObj = new JSONObject(getRation().key);
					appID = miidiKeyObj.getString("appID");
					appPassword = miidiKeyObj.getString("appPassword");
					if(TextUtils.isEmpty(appID)||TextUtils.isEmpty(appPassword)){
						sendResult(false, null);
						return ;
					}
				} catch(Exception e){
					L.e(AdsMogoUtil.ADMOGO, "Miidi get key err");
					sendResult(false, null);
					return ;
				}
				try{
				// The ration's testmodel value is passed through to the SDK init.
				AdBannerManager.init(activity, appID, appPassword, getRation().testmodel);

				adView = new AdView(activity);
				if(adView != null) {
					adView.setAdViewListener(this);
					adView.requestAd();
					// The view is added to the layout, centred, right after the request is made
					// and while loading continues.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					adMogoLayout.addView(adView, layoutParams);
				}
				} catch(Exception e){
					e.printStackTrace();
					sendResult(false, adView);
				}
			}
			
			
		}
	}

	
	@Override
	public Ration click() {
		return getRation();
	}

	/**
	 * Empty, so the listener stays set and later SDK callbacks still report.
	 */
	@Override
	public void finish() {
	}
	/**
	 * Does not clear the listener, so every onSwitchAdCb reports another success.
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
						adsMogoCoreListener.requestAdSuccess(adView, 63);
					}
				}
			}
		}
	}

	@Override
	public void onClickedAdCb(AdView clickedView) {
	}

	@Override
	public void onFailedAdCb(String reason) {
		System.out.println(">>>>Miidi Failed");
		L.v(AdsMogoUtil.ADMOGO, "Miidi Failed:"+reason);
		sendResult(false, adView);
	}

	@Override
	public void onSwitchAdCb(AdView switchedView) {
		L.v(AdsMogoUtil.ADMOGO, "Miidi succeed");
		System.out.println(">>>>Miidi succeed");
		sendResult(true, adView);
	}

	
}
