/*
 * Loads one banner ad over HTTP off the calling thread and shows it as a centred image. handle
 * queues FetchCaseeRunnable on the layout's scheduler, which calls getCaseeAD to send the ration
 * key and device ID, parse the JSON reply and download the logo. The result is stored in the
 * shared caseeAD field, and a failure is reported to the core listener. Otherwise
 * DisplayCaseeADRunnable is posted to the layout's handler so displayCaseeAD builds the views
 * there. click reads the same caseeAD field, so it only opens a link after a fetch has stored an
 * ad with a URL.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.model.obj.CaseeAD;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseeSourceAdapter extends AdsMogoAdapter {

	/**
	 * Written by the fetch task and read by display and click; null means no ad is loaded or the
	 * last load failed.
	 */
	private CaseeAD caseeAD;
	/**
	 * Stays null until displayCaseeAD builds the banner wrapper.
	 */
	private RelativeLayout bannerLayout;
	
	public CaseeSourceAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	@Override
	public void handle() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if(adMogoLayout != null) {
			// A zero delay starts the fetch as soon as the scheduler can run it; nothing is queued
			// if the layout has already been collected.
			adMogoLayout.scheduler.schedule(new FetchCaseeRunnable(getRation(), this), 0, TimeUnit.SECONDS);
		}
	}

	@Override
	public Ration click() {
		Ration actionRation = null;
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if(adMogoLayout != null && caseeAD!= null && caseeAD.getUrl() != null) {
			Context context = adMogoLayout.activityReference.get();
            // The in-app web view gets the ad URL under the "link" extra; if starting it throws, a
            // generic VIEW intent for the same URL is started instead.
            try {
                Intent intent = new Intent(context, AdsMogoWebView.class);
                Bundle bundle = new Bundle();
                bundle.putString("link", caseeAD.getUrl());
                intent.putExtras(bundle);
                context.startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");    
                intent.setData(Uri.parse(caseeAD.getUrl()));  
                context.startActivity(intent);
            }
			// The ration is returned only when a link was opened, so a null result tells the
			// caller no click action happened.
			actionRation = getRation();
		} else {
			L.d(AdsMogoUtil.ADMOGO, "adMogoLayout or caseeAD or caseeAD lost");
		}
		return actionRation;
	}
	

	@Override
	public void finish() {
		// With the listener cleared, any fetch or display still in flight no longer reports
		// success or failure.
		adsMogoCoreListener = null;
	}

	private static class FetchCaseeRunnable implements Runnable {

		private Ration ration;

		private AdsMogoLayout adsMogoLayout;

		private CaseeSourceAdapter caseeAdAdapter;
		
		public FetchCaseeRunnable(Ration ration, CaseeSourceAdapter caseeAdAdapter) {
			this.ration = ration;
			this.caseeAdAdapter = caseeAdAdapter;
		}

		public void run() {
			// The weak reference is read again on the worker thread because the layout may be gone
			// by the time the task runs.
			adsMogoLayout = caseeAdAdapter.adMogoLayoutReference.get();
			if (adsMogoLayout != null) {
				caseeAdAdapter.caseeAD = getCaseeAD(adsMogoLayout, ration.key );
				if (caseeAdAdapter.caseeAD == null && caseeAdAdapter.adsMogoCoreListener != null) {
					caseeAdAdapter.adsMogoCoreListener.requestAdFail(caseeAdAdapter.bannerLayout);
				}else{
					L.d(AdsMogoUtil.ADMOGO, "CaseeAD load success");
					// Views are built on the handler's thread, so display is posted here rather
					// than called directly.
					adsMogoLayout.handler.post(new DisplayCaseeADRunnable(caseeAdAdapter));
				}
			}
		}
	}
	
	/**
	 * Returns null on a non-200 status, on an empty or "{}" body, on a parse or logo failure, and
	 * on any exception, which is logged.
	 */
	private static CaseeAD getCaseeAD(AdsMogoLayout adsMogoLayout , String appid) {
		CaseeAD caseeAD = null;
			try {
				String imei = getImei(adsMogoLayout.activityReference.get());
				// The query sends the method name getAd, the ration key as appid and the device ID
				// as imei, inserted as they are.
				String url = String.format("%s?_m=%s&appid=%s&imei=%s", "http://wap.casee.cn/mo/Mogo.ad", "getAd", appid, imei);
				HttpGet get = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String jsonStr = EntityUtils.toString(response.getEntity());
					if (jsonStr != null && !jsonStr.equals("") && !jsonStr.equals("{}")) {
						caseeAD = getCaseeADByJson(jsonStr);
					}else{
						L.w(AdsMogoUtil.ADMOGO, "CaseeAD json is null");
					}
				}
				client.getConnectionManager().shutdown();
			} catch (SocketException sex) {
				L.e(AdsMogoUtil.ADMOGO, "getCaseeAD SocketException", sex);
			} catch (Exception ex) {
				L.e(AdsMogoUtil.ADMOGO, "getCaseeAD", ex);
			}
			return caseeAD;
	}
	
	private static String getImei(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getDeviceId();
	}
	
	/**
	 * All five fields are required, because getString throws JSONException when any key is
	 * missing, and that is logged and yields null; a body of "ad is null" is also treated as no
	 * ad.
	 */
	private static CaseeAD getCaseeADByJson(String json) {
		CaseeAD caseeAD = null;
		if (!TextUtils.isEmpty(json) && !json.equals("ad is null")) {
			try {
				JSONObject jo = new JSONObject(json);
				caseeAD = new CaseeAD(
					    jo.getString("adid"),
					    jo.getString("adurl"),
					    jo.getString("adname"),
					    jo.getString("url"),
					    jo.getString("ulogo")
					    );
				// An ad whose logo cannot be downloaded is discarded, since the banner shows
				// nothing but the logo image.
				if (caseeAD.getuLogo() != null) {
					Drawable uLogoDrawable = fetchImage(caseeAD.getuLogo());
					if (uLogoDrawable != null) {
						caseeAD.setuLogoDrawable(uLogoDrawable);
					} else {
						caseeAD = null;
					}
				}else{
					caseeAD = null;
				}
			} catch (JSONException e) {
				L.e(AdsMogoUtil.ADMOGO, "Get CaseeAD By Json Fail", e);
			}
		}
		return caseeAD;
	}
	
	private static Drawable fetchImage(String urlString) {
	    Drawable d = null;
	    try {
	        URL url = new URL(urlString);
	        InputStream is = (InputStream) url.getContent();
	        // createFromStream returns null when the stream cannot be decoded, and the caller then
	        // drops the ad.
	        d = Drawable.createFromStream(is, "src");
	        is.close();
	    } catch (Exception e) {
	    	L.w(AdsMogoUtil.ADMOGO, "Unable to fetchImage(): ", e);
	    }
	    return d;
	}
	
	private void displayCaseeAD() {
		L.d(AdsMogoUtil.ADMOGO, "will display CaseeAD");
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout != null) {
			Activity activity = adMogoLayout.activityReference.get();
			if (activity != null) {
				double density = AdsMogoScreenCalc.getDensity(activity);
				// The banner box is 320 by 50 density-independent units, converted to pixels with
				// the screen density.
				double height = AdsMogoScreenCalc.convertToScreenPixels(50, density);
				double width = AdsMogoScreenCalc.convertToScreenPixels(320, density);
					//Banner type
					L.d(AdsMogoUtil.ADMOGO, "CaseeAD type: banner");
					if (caseeAD != null && caseeAD.getuLogoDrawable() != null) {
						ImageView imageView = new ImageView(activity);
						imageView.setImageDrawable(caseeAD.getuLogoDrawable());
						// CENTER_CROP fills the whole box and crops the logo's edges when its
						// aspect ratio differs from 320:50.
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						RelativeLayout.LayoutParams bannerViewParams = new RelativeLayout.LayoutParams((int)width, (int)height);
						bannerViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						bannerLayout = new RelativeLayout(activity);
						bannerLayout.addView(imageView, bannerViewParams);
						if (adsMogoCoreListener != null) {
							// The wrapper is reported as WRAP_CONTENT, while the image inside
							// keeps its fixed pixel size.
							adsMogoCoreListener.requestAdSuccess(bannerLayout, getRation().type, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
						}
					} else {
						if (adsMogoCoreListener != null) {
							adsMogoCoreListener.requestAdFail(bannerLayout);
						}
					}
			}
		}
	}

	/**
	 * Holds the adapter and only forwards to displayCaseeAD, so the display step runs on whichever
	 * thread the layout's handler uses.
	 */
	private static class DisplayCaseeADRunnable implements Runnable {

		CaseeSourceAdapter caseeSourceAdapter;
		
		public DisplayCaseeADRunnable(CaseeSourceAdapter caseeSourceAdapter) {
			this.caseeSourceAdapter = caseeSourceAdapter;
		}

		public void run() {
			caseeSourceAdapter.displayCaseeAD();
		}
	}
}
