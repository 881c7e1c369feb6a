/*
 * Fetches a banner ad from an HTTP JSON ad server and shows it in a WebView. handle records the
 * screen sizes and schedules RequestLRunnable on the layout's scheduler. That runnable builds the
 * query URL, performs a GET, parses the reply with analysisJson into the lmMob field, wraps the ad
 * in an HTML anchor and posts DisplayLmMobRunnable to the layout's handler. displayLmMobAD loads
 * that HTML, and the WebView client reports success when the page finishes loading. sendResult
 * clears adsMogoCoreListener after reporting, so one listener gets at most one success or failure.
 */
package com.adsmogo.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.LmMob;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LmMobAPIAdapter extends AdsMogoAdapter{
	/**
	 * Used for both the connection timeout and the socket read timeout, in milliseconds, so each
	 * wait is limited to 30 seconds.
	 */
	private static final int TIMEOUT_TIME = 30000;
//	 增加参数uid
	private static String APIURL = "http://adserving.imMob.cn/queryad?adu=%s&uid=%s&at=1&ua=%s&sh=48&sw=320&ip=%s&mod=3&rf=2&pv=2.1&gmo=+8";
	/**
	 * Holds the ad parsed from the last reply. analysisJson sets it on the request thread and
	 * RequestLRunnable reads it right after. It is null after a JSON parse error.
	 */
	LmMob lmMob;
	Extra extra;
	private WebView bannerView;
	AdsMogoLayout adMogoLayout;
	/**
	 * Hold what convertToScreenPixels returns for 50 and 320 at the device density. They are
	 * filled in handle and passed by sendResult with a successful result.
	 */
	private double px50, density ,px320;
	public LmMobAPIAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	@Override
	public void handle() {
		adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout != null) {
			Activity activity = adMogoLayout.activityReference.get();
			density = AdsMogoScreenCalc.getDensity(activity);
			px50 = AdsMogoScreenCalc.convertToScreenPixels(50, density);
			px320 = AdsMogoScreenCalc.convertToScreenPixels(320, density);
			extra = adMogoLayout.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
			// A delay of 0 runs the network request at once on the scheduler instead of on the
			// calling thread.
			adMogoLayout.scheduler.schedule(new RequestLRunnable(this, getRation()), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * Always reads type and clickUrl, and also reads showText when type is "1" or showImg when
	 * type is "3". Empty input or a missing key reports failure, and a parse error also resets
	 * lmMob to null.
	 */
	private void analysisJson(String json) {
		if (TextUtils.isEmpty(json)) {
			L.w(AdsMogoUtil.ADMOGO, "LmMob request Fail at json is null");
			sendResult(false, null);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(json);
				lmMob = new LmMob();
				lmMob.setType(jsonObject.getString("type"));
				if (lmMob.getType().equals("1")) {
					lmMob.setShowText(jsonObject.getString("showText"));
				} else if (lmMob.getType().equals("3")) {
					lmMob.setShowImg(jsonObject.getString("showImg"));
				}
				lmMob.setClickUrl(jsonObject.getString("clickUrl"));

			} catch (JSONException e) {
				L.w(AdsMogoUtil.ADMOGO, "LmMob analysis json Fail :" + e);
				lmMob = null;
				sendResult(false, null);
			}
		}
	}

	/**
	 * Runs through DisplayLmMobRunnable on the layout's handler and does nothing if the layout or
	 * activity is gone. No base URL is given, so the HTML loads as inline data. Success is
	 * reported later by the page-finished callback of the client set here.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void displayLmMobAD(String html) {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout != null) {
			Activity activity = adMogoLayout.activityReference.get();
			if (activity != null) {
				L.d(AdsMogoUtil.ADMOGO, "Serving LmMob type: banner");
				bannerView = new WebView(activity);
				bannerView.getSettings().setJavaScriptEnabled(true);
				bannerView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				bannerView.setHorizontalScrollBarEnabled(false);
				bannerView.setVerticalScrollBarEnabled(false);
				bannerView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				bannerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				bannerView.setWebViewClient(new webViewClient());
			}
		}
	}

	/**
	 * Carries the built HTML from the request thread to the layout's handler.
	 */
	class DisplayLmMobRunnable implements Runnable {
		private String html;

		public DisplayLmMobRunnable(String html) {
			this.html = html;
		}

		public void run() {
			displayLmMobAD(html);
		}
	}
	private class webViewClient extends WebViewClient {
		/**
		 * Returning true stops the banner WebView from navigating itself. The clicked URL opens in
		 * AdsMogoWebView under the "link" extra, and if starting that activity throws, a plain
		 * ACTION_VIEW intent for the URL is tried instead.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
			if (adMogoLayout == null) {
				
				L.d(AdsMogoUtil.ADMOGO, "LmMob click error adMogoLayout is null");
			} else {
				Context context = adMogoLayout.activityReference.get();
				try {
					Intent intent = new Intent(context, AdsMogoWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("link", url);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
				}
			}
			return true;
		}

		/**
		 * Passes the WebView itself as the ad view. Only the first finished load reaches the
		 * listener, because sendResult clears it.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			sendResult(true, view);
		}
	}
	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void finish() {
		L.d(AdsMogoUtil.ADMOGO, "LmMob Finished");
		adsMogoCoreListener = null;
	}
	/**
	 * Clears the banner WebView and drops the reference so that a later display builds a new one.
	 */
	@Override
	public void clearCache(){
		if(bannerView!=null){
			bannerView.clearView();
			bannerView = null;
		}
	}
	/**
	 * Builds MANUFACTURER/MODEL/android/RELEASE and URL-encodes it for the ua parameter. For
	 * example, manufacturer "Foo", model "X 1" and release "4.0" give "Foo/X 1/android/4.0", which
	 * is encoded as "Foo%2FX+1%2Fandroid%2F4.0".
	 */
	private static String getUA() {
		StringBuffer ua = new StringBuffer();
		
		ua.append(new StringBuilder(String.valueOf(Build.MANUFACTURER)).append("/").toString());
		ua.append(new StringBuilder(String.valueOf(Build.MODEL)).append("/").toString());
		ua.append("android/");
		ua.append(Build.VERSION.RELEASE);
		
		return encodeInfo(ua.toString());

	}

	/**
	 * If URLEncoder throws UnsupportedEncodingException, the input is returned unencoded.
	 */
	private static String encodeInfo(String info) {
		try {
			// encoding mobile info
			info = URLEncoder.encode(info, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return info;
	}
	
	/**
	 * Runs on the scheduler thread and keeps the ration so that the URL carries the ration's key.
	 */
	class RequestLRunnable implements Runnable {
		LmMobAPIAdapter lmMobAPIAdapter;
		Ration ration;
		
		public RequestLRunnable(LmMobAPIAdapter lmMobAPIAdapter, Ration ration) {
			this.lmMobAPIAdapter = lmMobAPIAdapter;
			this.ration = ration;
		}

		public void run() {

			// Logs and stops without reporting when the layout or its activity has been collected.
			AdsMogoLayout adMogoLayout = lmMobAPIAdapter.adMogoLayoutReference.get();
			if (adMogoLayout == null) {
				L.e(AdsMogoUtil.ADMOGO, "Request LmMob adMogoLayout=null");

			} else {
				Activity activity = adMogoLayout.activityReference.get();
				if (activity == null) {
					L.e(AdsMogoUtil.ADMOGO, "Request LmMob activity=null");
				} else {
					String url = null;
					try {
						String devip = GetUserInfo.getIpAddress();
						String ua = getUA();
						// 添加参数uid 移动设备唯一标识
						String uID=GetUserInfo.getLmMobUID(activity);
						// Fills adu, uid, ua and ip in that order. If anything here throws,
						// failure is reported and url stays null, so the isEmpty check below skips
						// the request.
						url = String.format(APIURL, ration.key, uID, ua, devip);
					} catch (Exception e) {
						L.e(AdsMogoUtil.ADMOGO, "LmMob parse JSON or Stringformat err :" + e);
						sendResult(false, null);
					}

					try {
						HttpParams httpParameters = new BasicHttpParams();
						// Set the timeout in milliseconds until a connection is
						// established.
						HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_TIME);
						// Set the default socket timeout (SO_TIMEOUT)
						// in milliseconds which is the timeout for waiting for
						// data.
						HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
						HttpClient httpClient = new DefaultHttpClient(httpParameters);
						if (!TextUtils.isEmpty(url)) {
							HttpGet httpGet = new HttpGet(url);
							HttpResponse httpResponse = httpClient.execute(httpGet);
							// Only status 200 is parsed; any other status is logged and reported
							// as a failure.
							if (httpResponse.getStatusLine().getStatusCode() == 200) {
								HttpEntity entity = httpResponse.getEntity();
								String json = EntityUtils.toString(entity);
								analysisJson(json);
								// lmMob is null after a parse error, which analysisJson has
								// already reported.
								if (lmMob != null) {

									// Resets padding, margins and link underline around the 320x50
									// content. clickUrl and the text or image URL are HTML-escaped
									// before going into single-quoted attributes or the paragraph.
									String html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
											+ "<style type='text/css'>*{padding:0px;margin:0px;}"
											+ " a:link{text-decoration:none;}</style>";

									if (lmMob.getType().equals("1")) {
										html += String
												.format(
														"<a href='%s'><div style='width:320px;height:50px;'><p style='line-height:50px;text-align:center'>%s</p></div></a>",
														TextUtils.htmlEncode(lmMob.getClickUrl()), TextUtils.htmlEncode(lmMob.getShowText()));
									} else if (lmMob.getType().equals("3")) {
										html += String
												.format(
														"<a href='%s'><img width='320' height='50' src='%s'></img></a>",
														TextUtils.htmlEncode(lmMob.getClickUrl()), TextUtils.htmlEncode(lmMob.getShowImg()));
									}

									if (adMogoLayout != null) {

										// Posting to the layout's handler moves WebView creation
										// off the scheduler thread.
										adMogoLayout.handler.post(new DisplayLmMobRunnable(html));
									}

								}
							} else {
								L.e(AdsMogoUtil.ADMOGO, "LmMob request StatusCode:" + httpResponse.getStatusLine().getStatusCode());
								sendResult(false, null);
							}
						}
					} catch (Exception e) {
						// Connection, timeout and entity read errors all end here as a failure.
						sendResult(false, null);
						L.e(AdsMogoUtil.ADMOGO, "LmMob request err:" + e);
					}
				}
			}
		}
	}

	/**
	 * Reports only while the layout and activity exist and the activity is not finishing. Success
	 * passes the view with the constant 46, then px320 and px50. The listener is cleared after
	 * either outcome.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout != null) {
			Activity activity = adsMogoLayout.activityReference.get();
			if (activity != null && !activity.isFinishing()) {
				if (adsMogoCoreListener != null) {
					if (!isSucceed) {
						adsMogoCoreListener.requestAdFail(adView);
					} else {
						adsMogoCoreListener.requestAdSuccess(adView, 46, (int) px320, (int) px50);
					}
					adsMogoCoreListener = null;
				}
			}
		}
	}

}
