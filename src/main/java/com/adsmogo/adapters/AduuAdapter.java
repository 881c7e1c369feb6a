/*
 * Fetches one banner ad from a remote ad-list service, shows it as HTML in a WebView, and posts
 * impression and click events to a second endpoint. handle works out the pixel sizes and schedules
 * requestAduuRunnable, which reads appid and appsecret from the ration key and then calls
 * requestAduu. requestAduu posts form parameters and passes the JSON reply to analysisJson, which
 * fills the shared aduu field. It then builds HTML for the show type and posts DisplayADRunnable
 * to the layout handler. When the page finishes loading, success is reported and event "1" is
 * sent; a link tap sends event "2" and acts on the ad's click type, while each failed step reports
 * sendResult(false, null).
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.service.UpdateService;
import com.adsmogo.model.obj.Aduu;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.AdsMogoUtilTool;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AduuAdapter extends AdsMogoAdapter {
	/**
	 * Created anew by each DisplayAdView call and released by clearCache.
	 */
	private WebView bannerView = null;
	private AdsMogoLayout adsMogoLayout;
	/**
	 * Holds appid at index 0 and appsecret at index 1; set by requestAduuRunnable before
	 * requestAduu runs, and only index 0 goes into requests.
	 */
	public String[] aduuKey;
	private String REURL = "http://api.adcome.cn/v1/adlist";
	private String EVTURL = "http://api.adcome.cn/v1/evt";
	/**
	 * Milliseconds, used as both connect and socket timeout for ad and event posts.
	 */
	private final int TIMEOUT_TIME = 30000;
	/**
	 * Keeps its default when the activity is gone at handle time, and is still passed to
	 * convertToScreenPixels.
	 */
	private double density;
	/**
	 * Banner size for a 320x50 slot, reported to the listener on success.
	 */
	private int px50, px320;

	public AduuAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		super(adMogoLayout, ration);
	}

	@Override
	public void handle() {
		adsMogoLayout = adMogoLayoutReference.get();
		if (null == adsMogoLayout || null == adsMogoLayout.configCenter) {
			return;
		}
		Activity activity = adsMogoLayout.activityReference.get();
		if (null != activity) {
			density = AdsMogoScreenCalc.getDensity(activity);
		}
		px50 = AdsMogoScreenCalc.convertToScreenPixels(50, density);
		px320 = AdsMogoScreenCalc.convertToScreenPixels(320, density);

		// A zero delay runs the network work on the scheduler thread right away instead of on the
		// caller's thread.
		adsMogoLayout.scheduler.schedule(new requestAduuRunnable(getRation()),
				0, TimeUnit.SECONDS);

	}

	@Override
	public Ration click() {
		return getRation();
	}

	/**
	 * Parsed ad, written by analysisJson on the scheduler thread and read by the WebView
	 * callbacks; null means no usable ad, which blocks both the success report and click handling.
	 */
	private Aduu aduu;

	@Override
	public void finish() {
		// Once cleared, a later onPageFinished sees null and reports nothing.
		if (aduu != null)
			aduu = null;
	}

	@Override
	public void clearCache() {
		if (null != bannerView) {
			bannerView.clearView();
			bannerView = null;
		}
	}

	private void requestAduu() {

		// A new client with 30-second timeouts is built for every ad request.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		if (TextUtils.isEmpty(REURL)) {
			L.w(AdsMogoUtil.ADMOGO, "aduu request Fail at URl err:" + REURL);
			sendResult(false, null);
		} else {

			HttpPost httpPost = new HttpPost(REURL);
			ArrayList<NameValuePair> params = getReHttpParams();
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Only status 200 is parsed; any other code is reported as a failure.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(httpResponse
							.getEntity());
					if (TextUtils.isEmpty(strResult)) {
						L.e(AdsMogoUtil.ADMOGO, "aduu return is null");
						sendResult(false, null);
					} else {
						// analysisJson sets or clears aduu as a side effect, and the null check
						// below reads that outcome.
						analysisJson(strResult);
						if (aduu != null) {
							String html = null;
							// Common head: UTF-8 meta plus styles that zero padding and margins
							// and remove link underlines.
							html = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>";
							// The anchor's fixed href only has to trigger
							// shouldOverrideUrlLoading, which ignores the URL and acts on the ad's
							// click fields. Type 1 tiles the background image across a 320x50 box
							// with a 44px icon and one text line, all escaped by htmlText.
							if (aduu.getShowtype().equals("1")) {
								html += String
										.format("<a href='www.baidu.com'><div style='width:320px;height:50px;background-image:url(%s);background-repeat :repeat-x';><img style='width:44px;height:44px;float:left;padding:3px' src='%s'></img> <p style='line-height:50px;color:#000;'>%s</p></div></a>",htmlText(aduu.getBg()),htmlText(aduu.getIcon()), htmlText(aduu.getText()));
							} else if (aduu.getShowtype().equals("2")) {
								html += String
										.format("<a href='www.baidu.com'><img style='width:320px;height:50px;' src='%s'></img></a>",htmlText(aduu.getPic()));
							} else if (aduu.getShowtype().equals("4")) {
								html += String
										.format("<a href='www.baidu.com'><div style='width:320px;height:50px; background-color:#FFF'><p style='line-height:50px;color:#000;'>%s</p></div></a>",htmlText(aduu.getText()));
							} else {
								// Type 3 is parsed by analysisJson but has no template here, so it
								// ends as a failure.
								html = null;
							}
							if (null != adsMogoLayout && null != html) {
								// WebView creation is posted to the layout's handler rather than
								// done on the scheduler thread.
								adsMogoLayout.handler
										.post(new DisplayADRunnable(html));
							} else {
								L.e(AdsMogoUtil.ADMOGO, "html is null");
								sendResult(false, null);

							}
						} else {
							L.e(AdsMogoUtil.ADMOGO, "aduu is null");
							sendResult(false, null);

						}
					}
				} else {
					L.w(AdsMogoUtil.ADMOGO, "aduu request Fail at StatusCode:"
							+ httpResponse.getStatusLine().getStatusCode());
					sendResult(false, null);

				}

			} catch (Exception e) {
				L.w(AdsMogoUtil.ADMOGO, "aduu request Fail :" + e);
				sendResult(false, null);

			}
		}
	}

	/**
	 * Escapes HTML special characters; null passes through, and String.format then writes the text
	 * "null".
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * A non-null "result" key marks an error: its "msg" is logged and aduu is left as it was.
	 * Otherwise a fresh Aduu is filled from the first ad.
	 */
	private void analysisJson(String jsonStr) {

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean resultIsNull = jsonObject.isNull("result");
			if (!resultIsNull) {
				String msg = jsonObject.getString("msg");
				L.e(AdsMogoUtil.ADMOGO, "result is :" + msg);
			} else {
				

				aduu = new Aduu();
				aduu.setReqid(jsonObject.getString("reqid"));
				JSONArray ja = jsonObject.getJSONArray("ads");
				// Only the first ad is used, which matches the request's count of 1.
				if (ja.length() > 0) {
					JSONObject jo = ja.getJSONObject(0);
					String showtype = jo.getString("showtype");
					aduu.setShowtype(showtype);
					aduu.setAdid(jo.getString("adid"));
					aduu.setFeecode(jo.getString("feecode"));
					aduu.setFeetype(jo.getString("feetype"));
					// Click type 5 is rejected before any display fields are read.
					if (jo.getString("clicktype").equals("5")) {
						L.e(AdsMogoUtil.ADMOGO, "return Ads is not support");
						aduu = null;
					} else {

						aduu.setClicktype(jo.getString("clicktype"));
						aduu.setClickcontent(jo.getString("clickcontent"));

				
						// Required fields depend on show type; getString throws on a missing key,
						// which the catch turns into aduu = null.
						if ("1".equals(showtype)) {
							aduu.setText(jo.getString("text"));
							aduu.setSubtext(jo.getString("subtext"));
							aduu.setIcon(jo.getString("icon"));
							aduu.setBg(jo.getString("bg"));

						} else if ("2".equals(showtype)) {
							aduu.setPic(jo.getString("pic"));

						} else if ("3".equals(showtype)) {
							aduu.setPic(jo.getString("pic"));

						} else if ("4".equals(showtype)) {
							aduu.setText(jo.getString("text"));
							aduu.setSubtext(jo.getString("subtext"));

						} else if ("5".equals(showtype)) {
							L.e(AdsMogoUtil.ADMOGO, "return ads is not support");
							aduu = null;
						} else {

							L.e(AdsMogoUtil.ADMOGO,
									"return ads  not support");
							aduu = null;
						}
					}

				} else {

					L.e(AdsMogoUtil.ADMOGO, "return ads is 0");
					aduu = null;
				}

			}

		} catch (Exception e) {
			// Any parse error clears aduu, so requestAduu reports failure.
			L.e(AdsMogoUtil.ADMOGO, "analysisJson err:" + e);
			aduu = null;
		}
	}

	/**
	 * Builds the ad-list form; returns null when fewer than two key parts are set or when the
	 * layout or activity is gone.
	 */
	private ArrayList<NameValuePair> getReHttpParams() {
		ArrayList<NameValuePair> params = null;

		if (aduuKey.length < 2) {
			return null;
		}
		if (null == adsMogoLayout) {
			return null;
		}
		Context context = adsMogoLayout.activityReference.get();
		if (null == context) {
			return null;
		}

		String timestamp = System.currentTimeMillis() + "";
		// The token is the encrypted form of a fixed source string followed by the timestamp and
		// IMEI; the event token below omits the IMEI.
		String token = AdsMogoUtilTool.encrypt("mogo_ban_androidSOURCE_KEY_PLACEHOLDER" + timestamp
				+ GetUserInfo.getImei(context));

		// Colons are stripped from the device ID and "00" is appended.
		String uuid = GetUserInfo.getDeviceID(context).replace(":", "") + "00";
		String imei = GetUserInfo.getImei(context);
		String imsi = GetUserInfo.getImsi(context);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sourceid", "mogo_ban_android"));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("timestamp", timestamp));
		params.add(new BasicNameValuePair("count", "1"));// 参数添加
		params.add(new BasicNameValuePair("adpos", "adsmogo"));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("brand", Build.MODEL));
		params.add(new BasicNameValuePair("platform", "android-"
				+ Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("nettype", GetUserInfo
				.getAduuNetworkType(context)));
		params.add(new BasicNameValuePair("macaddr", GetUserInfo.getIDByMAC(
				context).replace(":", "")));
		// Index 1 comes first, then index 0, so {480, 800} gives "800S480"; "0S0" stays when no
		// size is returned.
		String screen = "0S0";
		int[] wAndH = AdsMogoScreenCalc.getWidthAndHeight(context);
		if (null != wAndH && wAndH.length >= 2) {
			screen = wAndH[1] + "S" + wAndH[0];
		}

		params.add(new BasicNameValuePair("screen", screen));
		params.add(new BasicNameValuePair("appid", aduuKey[0]));// 参数添加

		return params;
	}

	/**
	 * Builds the event form for evttype "1" (page loaded) or "2" (tap); it reads reqid and adid
	 * from aduu, so a parsed ad must exist.
	 */
	private ArrayList<NameValuePair> getEvtHttpParams(String evttype) {

		ArrayList<NameValuePair> params = null;
		if (aduuKey.length < 2) {
			return null;
		}
		if (null == adsMogoLayout) {
			return null;
		}
		Context context = adsMogoLayout.activityReference.get();
		if (null == context) {
			return null;
		}

		String timestamp = System.currentTimeMillis() + "";
		String token = AdsMogoUtilTool.encrypt("mogo_ban_androidSOURCE_KEY_PLACEHOLDER" + timestamp);

		String uuid = GetUserInfo.getDeviceID(context).replace(":", "") + "00";
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sourceid", "mogo_ban_android"));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("uuid", uuid));

		// The same millisecond timestamp is sent as evttime and mixed into the token.
		params.add(new BasicNameValuePair("evttime", timestamp));

		params.add(new BasicNameValuePair("reqid", aduu.getReqid()));
		params.add(new BasicNameValuePair("evttype", evttype));
		params.add(new BasicNameValuePair("nettype", GetUserInfo
				.getAduuNetworkType(context)));
		params.add(new BasicNameValuePair("appid", aduuKey[0]));
		params.add(new BasicNameValuePair("adid", aduu.getAdid()));

		return params;
	}

	/**
	 * Any previous bannerView reference is replaced. JavaScript is on, and a null base URL loads
	 * the HTML with no origin.
	 */
	public void DisplayAdView(String html) {
		if (!TextUtils.isEmpty(html)) {
			if (null != adsMogoLayout) {
				Activity activity = adsMogoLayout.activityReference.get();
				if (null != activity) {
					bannerView = new WebView(activity);

					// Color.alpha(0) evaluates to 0, a fully transparent background.
					bannerView.setBackgroundColor(Color.alpha(0));
					bannerView.setWebViewClient(new webViewClient());
					bannerView.getSettings().setJavaScriptEnabled(true);
					bannerView.loadDataWithBaseURL(null, html, "text/html",
							"UTF-8", null);
					bannerView.getSettings().setDefaultTextEncodingName("UTF-8");
					bannerView
							.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				}
			}
		}
	}

	private class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (adsMogoLayout == null) {
				L.d(AdsMogoUtil.ADMOGO, "aduu click error adMogoLayout is null");
				return true;

			}
			// The tap event is queued before aduu is checked, so it is sent even if the click
			// cannot be handled.
			adsMogoLayout.scheduler.execute(new SendAduuCountRunnable("2"));

			if (aduu == null) {
				return true;
			}
			String clickcontent = aduu.getClickcontent();
			String clicktype = aduu.getClicktype();
			if (TextUtils.isEmpty(clicktype) || TextUtils.isEmpty(clickcontent)) {
				return true;

			}

			// The layout is read again from the weak reference to get a live activity context.
			AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
			if (null == adMogoLayout) {
				return true;
			}
			Context context = adMogoLayout.activityReference.get();
			if (null == context) {
				return true;
			}
			// Type 1 opens the link in AdsMogoWebView and falls back to a system VIEW intent if
			// that fails to start.
			if (clicktype.equals("1")) {

				try {
					Intent intent = new Intent(context, AdsMogoWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("link", clickcontent);
					intent.putExtras(bundle);// 把数据放入到intent当中去
					context.startActivity(intent);// 跳转的界面
				} catch (Exception e) {
					try {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(clickcontent));
						context.startActivity(intent);// 跳转的界面
					} catch (Exception ef) {
						L.e(AdsMogoUtil.ADMOGO, "Can't open the link");
					}
				}

			} else if (clicktype.equals("2")) {// 打开新页面并下载
				if (clickcontent.toLowerCase().endsWith(".apk")) {
					try {
						Intent intent = new Intent(context,
								UpdateService.class);
						intent.putExtra("mogo_title", "APK");
						intent.putExtra("mogo_link",
								clickcontent);
						context.startService(intent);
					} catch (Exception e) {
						try {
							Intent intent = new Intent(context,
									AdsMogoWebView.class);
							Bundle bundle = new Bundle();
							bundle.putString("link", clickcontent);
							intent.putExtras(bundle);// 把数据放入到intent当中去
							context.startActivity(intent);// 跳转的界面
						} catch (Exception ef) {
							try {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								intent.setData(Uri.parse(clickcontent));
								context.startActivity(intent);// 跳转的界面
							} catch (Exception eb) {
								L.e(AdsMogoUtil.ADMOGO, "Can't open the link");
							}
						}
					}
				}
			} else if (clicktype.equals("3")) {
				try {
					// Type 3 opens the dialer with the content as the number, in a new task.
					Intent intent = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + clickcontent));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} catch (Exception e) {
					L.e(AdsMogoUtil.ADMOGO, "Can't call");
				}
			} else if (clicktype.equals("4")) {
				try {
					// Content is "number,body", e.g. "5551234,Hi" gives smsto:5551234 with body
					// "Hi"; text after a second comma is dropped, and fewer than two parts does
					// nothing.
					String[] sms = clickcontent.split(",");
					if (sms.length >= 2) {

						Intent intent = new Intent("android.intent.action.SENDTO",
								Uri.parse("smsto:" + sms[0]));
						intent.putExtra("sms_body", sms[1]);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					L.e(AdsMogoUtil.ADMOGO, "Cannot send a message");
				}

			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			if (aduu != null && adsMogoLayout != null) {
				sendResult(true, view);
				adsMogoLayout.scheduler
						.execute(new SendAduuCountRunnable("1"));
			}
		}
	}

	/**
	 * Carries the HTML to the handler thread, which creates the WebView.
	 */
	private class DisplayADRunnable implements Runnable {
		String html;

		public DisplayADRunnable(String html) {
			this.html = html;
		}

		@Override
		public void run() {
			DisplayAdView(html);
		}
	}

	/**
	 * Reads the ration key as JSON with "appid" and "appsecret"; a missing or empty value, or bad
	 * JSON, reports failure and no request is sent.
	 */
	private class requestAduuRunnable implements Runnable {
		Ration ration;

		public requestAduuRunnable(Ration ration) {
			this.ration = ration;
		}

		@Override
		public void run() {
			try {
				JSONObject aduuKeyObj = new JSONObject(getRation().key);
				String appID = aduuKeyObj.getString("appid");
				String appsecret = aduuKeyObj.getString("appsecret");
				if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(appsecret)) {
					L.e(AdsMogoUtil.ADMOGO, "get key err");
					sendResult(false, null);

					return;
				} else {
					aduuKey = new String[] { appID, appsecret };
				}

			} catch (Exception e) {
				L.e(AdsMogoUtil.ADMOGO, "get key err");
				sendResult(false, null);

				return;
			}

			requestAduu();

		}

	}

	/**
	 * Posts one event to the event endpoint. Every outcome is only logged; a "result" of "0" is
	 * logged as ok, and sendResult is never called from here.
	 */
	class SendAduuCountRunnable implements Runnable {

		String evttype;

		public SendAduuCountRunnable(String evttype) {
			this.evttype = evttype;
		}

		@Override
		public void run() {

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					TIMEOUT_TIME);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			if (TextUtils.isEmpty(EVTURL)) {
				L.w(AdsMogoUtil.ADMOGO, " request Fail at URl err:" + EVTURL);
			} else {

				HttpPost httpPost = new HttpPost(EVTURL);
				ArrayList<NameValuePair> params = getEvtHttpParams(evttype);
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

					HttpResponse httpResponse = httpClient.execute(httpPost);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						L.v(AdsMogoUtil.ADMOGO, "aduu send Count 200");
						String strResult = EntityUtils.toString(httpResponse
								.getEntity());
						if (TextUtils.isEmpty(strResult)) {
							L.e(AdsMogoUtil.ADMOGO,
									"aduu send Count return null");
						} else {
							JSONObject jo = new JSONObject(strResult);
							boolean resultIsNull = jo.isNull("result");
							if (!resultIsNull) {
								String result = jo.getString("result");
								if (result.equals("0")) {
									L.v(AdsMogoUtil.ADMOGO, "aduu send Count ok");
								}

							}
						}
					} else {
						L.e(AdsMogoUtil.ADMOGO, "aduu send Count not 200");
					}

				} catch (Exception e) {
					L.e(AdsMogoUtil.ADMOGO, "aduu send Count err:" + e);
				}
			}

		}
	}

	/**
	 * Reports only while the layout exists, its activity is not finishing and a listener is set.
	 * Failure passes adView through, and success adds 60 and the 320x50 pixel size.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (null != adsMogoLayout) {
			Activity activity = adsMogoLayout.activityReference.get();
			if (null != activity && !activity.isFinishing()
					&& null != adsMogoCoreListener) {
				if (!isSucceed)
					adsMogoCoreListener.requestAdFail(adView);
				else
					adsMogoCoreListener.requestAdSuccess(adView, 60, px320, px50);
			}
		}
	}

}
