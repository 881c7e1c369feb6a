/*
 * Fetches one banner ad from a remote ad server over HTTP and shows it in a WebView inside the ad
 * layout. handle() posts GetUserAgent to the layout's handler to read the WebView user agent,
 * computes pixel sizes for a 320x48 banner, and queues RequestWeiQianRunnable on the layout's
 * scheduler. That runnable builds a GET query from the ration key and device data and parses the
 * JSON reply into the shared weiqian field. It then hops back through the scheduler and handler to
 * displayWeiQianAD, which renders the ad. A finished page load fires the view beacon and reports
 * success, a touch fires the click beacon and opens the click target, and failure paths report
 * through sendResult.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.AdsMogoNetWorkHelper;
import com.adsmogo.encryption.SHA1;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.model.obj.WeiQian;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微拳adsmogo广告平台API版SDK适配器
 */
public class WeiQianAPIAdapter extends AdsMogoAdapter {

	/**
	 * Request template with twelve %s slots, filled in order by the MAC hash, publisher id, app
	 * id, package name, IP, ac, screen size, connection type, manufacturer, model, IMEI and IMSI.
	 */
	private static String APIURL = "http://s2s.adwaken.cn:8090/wqs2s/getad?dev=%s&key=%s&as=%s&pf=Android&pkg=%s&sw=320&sh=48&exm=true&IP=%s&ac=%s&sr=%s&ct=%s&mf=%s&md=%s&imei=%s&imsi=%s";
	/**
	 * Used as both the connection timeout and the socket read timeout, in milliseconds.
	 */
	private static final int TIMEOUT_TIME = 30000;
	private double density;
	/**
	 * Banner height and width converted to screen pixels in handle(); they are cast to int only
	 * when success is reported.
	 */
	private double px48;
	private double px320;
	/**
	 * URL-encoded user agent set by GetUserAgent; it is appended as the ua parameter only if that
	 * posted task has already run when the request URL is assembled.
	 */
	private String UA = "";

	Extra extra;
	private WebView bannerView;
	/**
	 * Parsed ad written by the request runnable and read later by display, touch and page-finished
	 * handling; it stays null when the reply holds no usable ad.
	 */
	private WeiQian weiqian;
	/**
	 * Static, so it is shared by every adapter instance; GetUserAgent creates it only so getUA can
	 * read its settings.
	 */
	private static WebView webView;

	public WeiQianAPIAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		super(adMogoLayout, ration);
		L.v(AdsMogoUtil.ADMOGO, "WeiQianAPIAdapter start");
	}

	@Override
	public void handle() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		Activity activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		// Posted to the layout's handler, not run here, because it constructs a WebView; the
		// request is queued separately, so the two tasks are not ordered against each other.
		adMogoLayout.handler.post(new GetUserAgent(activity));
		density = AdsMogoScreenCalc.getDensity(activity);
		px48 = AdsMogoScreenCalc.convertToScreenPixels(48, density);
		px320 = AdsMogoScreenCalc.convertToScreenPixels(320, density);
		extra = adMogoLayout.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
		// Zero delay: the request runs as soon as the layout's scheduler takes it, not on the
		// caller's thread.
		adMogoLayout.scheduler.schedule(new RequestWeiQianRunnable(this, getRation()), 0, TimeUnit.SECONDS);
	}

	/**
	 * 获取UA
	 * 
	 * @param context
	 * @return String
	 */
	private static String getUA(Context context) {
		// A null context gives an empty string; otherwise the value comes from the static webView,
		// which GetUserAgent assigns just before calling this.
		String userAgent = "";
		if (context == null) {
			return userAgent;
		} else {
			WebSettings webSet = webView.getSettings();
			userAgent = webSet.getUserAgentString();
		}
		return userAgent;

	}

	/**
	 * 请求微拳跑views和click数
	 */
	class WeiQianCountThread extends Thread {
		String url;

		public WeiQianCountThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// Sends a GET to a tracking URL on its own thread and only logs the status code, so a
			// failed beacon never changes the ad result.
			AdsMogoNetWorkHelper helper = new AdsMogoNetWorkHelper();
			int statusCode = helper.getStatusCodeByGetType(url);
			L.d(AdsMogoUtil.ADMOGO, "weiqian sendCount statusCode >" + statusCode);
		}
	}

	/**
	 * 解析返回的JSON中第一条广告
	 * 
	 * 没有广告、缺少必需字段或类型为"html"时返回null；type="text"时读取"headline"和"body"；
	 * beacons中type="view"和type="click"的url分别用于展示和点击跟踪。
	 */
	private WeiQian parseWeiQianJson(JSONObject json) {

		// Example: {"ads":[{"type":"image","url":"u","beacons":[{"type":"view","url":"v"}]}]}
		// gives type image, url u, view beacon v and no click URL. A missing type, url, beacons,
		// or headline/body for text makes getString throw, and the outer catch turns that into
		// null.
		WeiQian weiqian = new WeiQian();
		String type = "";
		try {
			JSONArray adsArray = json.getJSONArray("ads");
			if (adsArray.length() > 0) {
				JSONObject adsView = adsArray.getJSONObject(0);
				type = adsView.getString("type");
				weiqian.setType(type);
				if ("text".equals(type)) {
					weiqian.setHeadline(adsView.getString("headline")); // 推荐标题
					weiqian.setBody(adsView.getString("body")); // 推荐内容
				} else if ("html".equals(type)) {
					return null;
				}
				String clickUrl = "";
				// clickUrl is optional; when the key is absent the field stays unset, and a touch
				// then opens nothing.
				try {
					clickUrl = adsView.getString("clickUrl"); // 点击广告后打开的url

				} catch (Exception e) {
				}
				if (clickUrl != null && !clickUrl.equals("")) {
					weiqian.setClickUrl(clickUrl);
				}
				weiqian.setUrl(adsView.getString("url"));
				JSONArray beaconsArray = adsView.getJSONArray("beacons");
				int arrayCount = beaconsArray.length();
				// Beacons with other types are ignored; if two share a type, the later one
				// overwrites the earlier.
				for (int i = 0; i < arrayCount; i++) {
					JSONObject beaconsView = beaconsArray.getJSONObject(i);
					String beaconType = beaconsView.getString("type");
					if (beaconType.equals("view")) {
						weiqian.setBeaconsViewUrl(beaconsView.getString("url")); // 跟踪广告展示行为的url
					} else if (beaconType.equals("click")) {
						weiqian.setBeaconsClickUrl(beaconsView.getString("url"));// 跟踪广告点击行为的url
					}
				}

			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return weiqian;
	}

	/**
	 * 展示微拳广告
	 */
	public void displayWeiQianAD() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		Activity activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		// A new WebView is built on each call and replaces any earlier bannerView; this runs on
		// the handler thread through DisplayWeiQianRunnable.
		bannerView = new WebView(activity);
		bannerView.getSettings().setJavaScriptEnabled(true);
		bannerView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		bannerView.setHorizontalScrollBarEnabled(false);
		bannerView.setVerticalScrollBarEnabled(false);
		if (weiqian == null) {
			sendResult(false, null);
		} else {
			String type = weiqian.getType();
			if (type == null || type.equals("")) {
				sendResult(false, null);
			} else {

				if (type.equals("text")) {
					// Text ad: the url image floats left beside the headline and body. All three
					// values are HTML-escaped first, so markup in the reply cannot break the
					// template.
					String html = String.format(
							"<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
							+ "<style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>"
							+ "<div style='width:320dpx;height:48dpx; '><img style='width:42dpx;height:42dpx;float:left;padding:3px;' src='%s'>" +
							"<div style='height:50dpx;' ><p>%s</p><p>%s</p></div></div>", htmlEncode(weiqian.getUrl()), htmlEncode(weiqian.getHeadline()), htmlEncode(weiqian.getBody()));
					bannerView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				} else if (type.equals("image")) {
					// Image ad: the url becomes the source of a 320x50 img.
					String html = String.format("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' />"
							+ "<style type='text/css'>*{padding:0px;margin:0px;} </style>" + "<img width='320' height='50' src='%s'></img>", htmlEncode(weiqian.getUrl()));
					bannerView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				} else {
					// Any other type loads url directly as a page; html was already rejected
					// during parsing.
					bannerView.loadUrl(weiqian.getUrl());
				}
				bannerView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				// The client's onPageFinished is what fires the view beacon and reports success,
				// so nothing is reported until the page finishes loading.
				bannerView.setWebViewClient(new webViewClient());
				bannerView.setWebChromeClient(new MyWebChromeClient());

				bannerView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Acts only on ACTION_DOWN and always returns false, so the WebView still
						// receives and handles the touch itself.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (weiqian != null) {
								String type = weiqian.getType();
								// html and audio ads get no click handling here.
								if (type != null && !type.equals("") && !type.equals("html")&&!type.equals("audio")) {
									String clickUrl = weiqian.getBeaconsClickUrl(); // 点击跟踪URL
									// The click beacon gates everything: without one, the click
									// URL is not opened either.
									if (clickUrl != null && !clickUrl.equals("")) {
										new WeiQianCountThread(clickUrl).start();
										String webUrl = weiqian.getClickUrl();
										if (webUrl != null && !webUrl.equals("")) {
											AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
											if (adMogoLayout == null) {
												return false;
											}
											Uri uri = Uri.parse(webUrl);
											Context context = adMogoLayout.activityReference.get();
											if (context != null) {
												// Dispatch by scheme: tel opens the dialer, mailto a
												// VIEW intent, http/https the in-app AdsMogoWebView
												// with the URL under "link", and sms a SENDTO
												// intent. Any other scheme is ignored.
												if (webUrl.startsWith("tel:")) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    } catch (Exception e) {
                                                        L.e(AdsMogoUtil.ADMOGO, "Can't call");
                                                    }
												} else if (webUrl.startsWith("mailto:")) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    } catch (Exception e) {
                                                        L.e(AdsMogoUtil.ADMOGO, "Cannot send a mail");
                                                    }
												} else if (webUrl.startsWith("http:") || webUrl.startsWith("https:")) {
                                                    try {
                                                        Intent intent = new Intent(context, AdsMogoWebView.class);
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("link", webUrl);
                                                        intent.putExtras(bundle);
                                                        context.startActivity(intent);
                                                    } catch (Exception e) {
                                                        // Fallback when the in-app browser cannot be
                                                        // started: hand the link to any activity that
                                                        // handles VIEW.
                                                        try {
                                                            Intent intent = new Intent();
                                                            intent.setAction("android.intent.action.VIEW");
                                                            intent.setData(Uri.parse(webUrl));
                                                            context.startActivity(intent);
                                                        } catch (Exception ef) {
                                                            L.e(AdsMogoUtil.ADMOGO, "Cannot open the link");
                                                        }
                                                    }
												} else if (webUrl.startsWith("sms:")) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                                                        context.startActivity(intent);
                                                    } catch (Exception e) {
                                                        L.e(AdsMogoUtil.ADMOGO, "Cannot send a message");
                                                    }
												}
											}

										}
									}
								}
							}
						}
						return false;
					}
				});

			}
		}

	}

	/**
	 * 显示广告
	 */
	private class DisplayWeiQianRunnable implements Runnable {

		private WeiQianAPIAdapter weiQianAPIAdapter;

		public DisplayWeiQianRunnable(WeiQianAPIAdapter weiQianAPIAdapter) {
			this.weiQianAPIAdapter = weiQianAPIAdapter;
		}

		@Override
		public void run() {
			weiQianAPIAdapter.displayWeiQianAD();
		}
	}

	/**
	 * 请求广告
	 * 
	 */
	private class RequestWeiQianRunnable implements Runnable {

		private Ration ration;
		private WeiQianAPIAdapter weiQianAPIAdapter;

		public RequestWeiQianRunnable(WeiQianAPIAdapter weiQianAPIAdapter, Ration ration) {
			this.weiQianAPIAdapter = weiQianAPIAdapter;
			this.ration = ration;
		}

		@Override
		public void run() {
			AdsMogoLayout adMogoLayout = weiQianAPIAdapter.adMogoLayoutReference.get();
	    	if (adMogoLayout == null) {
	    		L.e(AdsMogoUtil.ADMOGO, "Request  weiQian adMogoLayout=null");
	    		return;
	    	}
	    	Activity activity = adMogoLayout.activityReference.get();
	    	if (activity == null) {
	    		return;
	    	}

			String requestUrl = null;
			String appid = "";
			String publisherId = "";
			try {
				// 获取ration的 AppID和publisherId
				JSONObject json = new JSONObject(ration.key);
				// ration.key must be JSON with AppID and PublisherID; if either is missing,
				// failure is reported before any device data is read.
				appid = json.getString("AppID");
				publisherId = json.getString("PublisherID");
			} catch (Exception e) {
				sendResult(false, null);
				L.e(AdsMogoUtil.ADMOGO, "WeiQian parse JSON or Stringformat err :" + e);
				return;
			}
			
			// The MAC loses its colons and is lowercased before hashing, so "AA:BB:CC:DD:EE:FF" is
			// hashed as "aabbccddeeff" and sent as dev.
			String mac = SHA1.SHA(GetUserInfo.getIDByMAC(activity).replace(":", "").toLowerCase());
			String packageName = GetUserInfo.getPackageName(activity);
			String ip = GetUserInfo.getIpAddress();
			String mcc = GetUserInfo.getMccInfo(activity);
			String mnc = GetUserInfo.getMncInfo(activity);
			String ac = "1";

			// 获取经度和纬度
			String latitude = "";
			String longitude = "";
			// Expected as "lat,lng": "31.2,121.5" gives lat 31.2 and lng 121.5. A value without a
			// comma leaves both empty, so neither parameter is sent.
			String latitudeandlongitude = adMogoLayout.configCenter.getLatitudeAndlongitude();
			if (latitudeandlongitude != null && !latitudeandlongitude.equals("")) {
				String[] split = latitudeandlongitude.split(",");
				if (split != null && split.length > 1) {
					latitude = split[0];
					longitude = split[1];
				}
			}
			// 尺寸
			String sr = "";
			int[] widthAndheight = AdsMogoScreenCalc.getWidthAndHeight(activity);
			if (widthAndheight != null && widthAndheight.length > 1) {
				// Width then height, e.g. {720, 1280} becomes "720x1280"; on a null or short array
				// sr is sent empty.
				sr = widthAndheight[0] + "x" + widthAndheight[1];
			}
			// 联网方式:网络类型为"2"时传1,否则传2
			String ctNet = GetUserInfo.getNetworkType(activity);
			String ct = "";
			if (ctNet.equals("2")) {
				ct = "1";
			} else {
				ct = "2";
			}
			// 制造商
			String mf = encodeInfo(Build.MANUFACTURER);
			// 设备型号
			String md = encodeInfo(Build.MODEL);

			// IMEI and IMSI are placed into the URL as returned, without URL encoding.
			String imei = GetUserInfo.getImei(activity);
			String imsi = GetUserInfo.getImsi(activity);

			try {
				// 组装请求地址
				requestUrl = String.format(APIURL, mac, publisherId, appid, packageName, ip, ac, sr, ct, mf, md, imei, imsi);
			} catch (Exception e) {
				sendResult(false, null);
				L.e(AdsMogoUtil.ADMOGO, "WeiQian URL Stringformat err :" + e);
			}
			// 可选参数有则拼接起来,没有则不传
			if (!TextUtils.isEmpty(mcc)) {
				// Optional parameters are appended only when non-empty, after the fixed template,
				// and without encoding.
				requestUrl += "&mcc=" + mcc;
			}
			if (!TextUtils.isEmpty(mnc)) {
				requestUrl += "&mnc=" + mnc;
			}
			if (!TextUtils.isEmpty(latitude)) {
				requestUrl += "&lat=" + latitude;
			}
			if (!TextUtils.isEmpty(longitude)) {
				requestUrl += "&lng=" + longitude;
			}
			// webview UA参数
			if (!TextUtils.isEmpty(UA)) {
				requestUrl += "&ua=" + UA;
			}
			
			// 处理返回值
			try {
				// 设置网络超时
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_TIME);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
				// 创建一个http请求
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				// 发送get请求
				if (!TextUtils.isEmpty(requestUrl)) {
					HttpGet request = new HttpGet(requestUrl);
					// 读取返回结果
					HttpResponse response = httpClient.execute(request);
					// 判断返回代码
					if (response.getStatusLine().getStatusCode() == 200) {
						// 返回结果转string
						String retSrc = EntityUtils.toString(response.getEntity());
						// An empty 200 body counts as a failure.
						if (TextUtils.isEmpty(retSrc)) {
							L.e(AdsMogoUtil.ADMOGO, "WeiQian return is null");
							sendResult(false, null);
						} else {
							JSONObject json = new JSONObject(retSrc);
							// 判断请求数据是否合法
							String status = json.getString("status");
							// Anything but "ok" is a server-side rejection; its message is logged
							// and failure is reported.
							if (status.equals("ok")) {
								// 解析json
								weiqian = parseWeiQianJson(json);
								if (weiqian != null) {
									// The weiqian field is assigned before this is queued, so the
									// display step reads the parsed ad. The hop goes through
									// FetchWeiQianAPIAdapterRunnable, which posts to the handler.
									adMogoLayout.scheduler.schedule(new FetchWeiQianAPIAdapterRunnable(weiQianAPIAdapter), 0,
											TimeUnit.SECONDS);
								} else {
									L.e(AdsMogoUtil.ADMOGO, "Weiqian ads is null");
									sendResult(false, null);
								}
							} else {
								String message = json.getString("message");
								L.e(AdsMogoUtil.ADMOGO, "WeiQian request err :" + message);
								sendResult(false, null);
							}
						}
					} else {
						// Only status 200 is accepted; redirects and other codes all report
						// failure.
						L.e(AdsMogoUtil.ADMOGO, "WeiQian request  err:StatusCode is not 200");
						sendResult(false, null);
					}
				}

			} catch (Exception e) {
				// Network errors and missing JSON keys such as status or message all end here as a
				// failure.
				sendResult(false, null);
				L.e(AdsMogoUtil.ADMOGO, "WeiQian request err:" + e);
			}
		}
	}

	/**
	 * 获取用户浏览器 UA
	 */
	class GetUserAgent implements Runnable {
		Context context;

		public GetUserAgent(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// The static webView must be assigned before getUA reads its settings.
			webView = new WebView(context);
			// Stored already URL-encoded so it can be appended to the query as is.
			UA = encodeInfo(getUA(context));
		}
	}

	/**
	 * HTML文本编码
	 */
	private static String htmlEncode(String text) {
		// null passes through, and String.format then writes the text "null" into the template.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * URL参数编码
	 */
	private static String encodeInfo(String info) {
		// On UnsupportedEncodingException the input is returned unencoded.
		try {
			info = URLEncoder.encode(info, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return info;
	}

	/**
	 * 在主线程展示广告
	 */
	private class FetchWeiQianAPIAdapterRunnable implements Runnable {

		private WeiQianAPIAdapter weiQianAPIAdapter;

		public FetchWeiQianAPIAdapterRunnable(WeiQianAPIAdapter weiQianAPIAdapter) {
			this.weiQianAPIAdapter = weiQianAPIAdapter;
		}

		@Override
		public void run() {
			AdsMogoLayout adMogoLayout = weiQianAPIAdapter.adMogoLayoutReference.get();
			if (adMogoLayout == null) {
				return;
			}
			// If the layout is gone, the ad is neither shown nor reported.
			adMogoLayout.handler.post(new DisplayWeiQianRunnable(weiQianAPIAdapter));
		}
	}

	private class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Each finished load fires the view beacon when one was parsed, then reports success
			// with the banner WebView.
			if (weiqian != null) {
				String beacons_url = weiqian.getBeaconsViewUrl(); // 展现跟踪URL
				if (beacons_url != null && !beacons_url.equals("")) {
					// 微拳跑view和click数
					new WeiQianCountThread(beacons_url).start();
				}
			}
			sendResult(true, view);
		}
	}

	/**
	 * 监听定义
	 */
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	}
	
	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void finish() {
		
	}
	
	/**
	 * 清除资源
	 */
	@Override
	public void clearCache() {
		if(bannerView != null){
			// Blanks the banner and drops the reference; a later display call builds a fresh
			// WebView.
			bannerView.clearView();
			bannerView = null;
		}
	}
	
	private void sendResult(boolean isSucceed, ViewGroup adViewGroup){
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		Activity activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}
		// Nothing is reported once the layout or activity is gone, the activity is finishing, or
		// no listener is set.
		if(activity.isFinishing()||adsMogoCoreListener == null){
			return;
		}
		if(!isSucceed){
			adsMogoCoreListener.requestAdFail(adViewGroup);
		}else{
			// Success passes the constant 56 plus the banner's integer pixel width and height
			// computed in handle().
			adsMogoCoreListener.requestAdSuccess(adViewGroup, 56, (int)px320, (int)px48);
		}
	}
}
