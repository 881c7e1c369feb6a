/*
 * Fetches a banner ad from a remote HTTP ad server and shows it in a WebView for the host layout.
 * The constructor starts a 40-second timeout, and handle() reads screen metrics and schedules a
 * background fetch. The fetch makes a request call, a body call and a separate-thread impression
 * call, each signed with a SHA1 check and an MD5 check over that hash plus serial_key. All calls
 * share the static url field, set just before each httpRequest, and the suizongAD object, whose
 * status decides whether the next step runs. The WebView client reports success when the page
 * finishes and routes clicks; sendResult cancels the timer and clears the listener, so each
 * listener gets at most one result.
 */
package com.adsmogo.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.controller.service.UpdateService;
import com.adsmogo.encryption.MD5;
import com.adsmogo.encryption.SHA1;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.model.obj.SuizongAD;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Adapter driven by handle(); results reach adsMogoCoreListener only through sendResult, and
 * finish() detaches that listener.
 */
public class SuizongAPIAdapter extends AdsMogoAdapter {
	/** 广告服务器API地址 **/
	static final String API = "http://api.suizong.com/mobile/";

	private AdsMogoLayout adMogoLayout;
	private String serial_key = "YOUR_SERIAL_KEY";
	private boolean isClick = false;

	/**
	 * Cached local address shared by every instance; filled on the first request while empty and
	 * reused afterwards.
	 */
	public static String ip;

	/**
	 * 读取内容的缓冲区大小
	 */
	public static final int CONTENT_BUF_SIZE = 4096;
	/**
	 * Endpoint read by createConnection at call time; since it is static and shared, each caller
	 * assigns it right before starting its request.
	 */
	private static String url = "";

	/**
	 * Per-instance timer armed once in the constructor and cancelled by handle's early exits or by
	 * sendResult.
	 */
	private Timer timeoutTimer = new Timer();
	private SuizongAD suizongAD;

	// 用来展示广告的WebView
	WebView bannerView;
	Activity activity;
	/**
	 * Screen density plus the pixel sizes of a 320 by 48 banner, computed in handle and reported
	 * as the ad size on success.
	 */
	private double density;
	private double px48;
	private double px320;
	private TimerTask task;

	private boolean isFinish = false;

	private SuizongScreenManager suizongScreenManager;

	/**
	 * Handler created with no looper argument, so it binds to the constructing thread; any message
	 * it receives is treated as the timeout and reported as a failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			L.e(AdsMogoUtil.ADMOGO, "suizong Time out.");
			sendResult(false, null);
		};
	};

	/**
	 * Schedules the timeout 40000 ms ahead; the task only posts a message so that the failure is
	 * reported on the handler's thread, not the Timer thread.
	 */
	public SuizongAPIAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		super(adMogoLayout, ration);
		L.i(AdsMogoUtil.ADMOGO, "Create SuizongAPIAdapter");
		task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		timeoutTimer.schedule(task, 40000);// 40秒后超时
	}

	/**
	 * Cancels the timeout and returns with no result sent when the layout or activity is already
	 * gone.
	 */
	@Override
	public void handle() {
		L.i(AdsMogoUtil.ADMOGO, "Suizong handle");
		adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			L.e(AdsMogoUtil.ADMOGO, "handle  adMogoLayout is null");
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			return;
		}
		activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			L.e(AdsMogoUtil.ADMOGO, "handle  activity is null");
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			return;
		}
		suizongAD = new SuizongAD();
		// Metrics are read before the fetch is scheduled because requestSuizongAD sends density
		// and sendResult uses px320 and px48.
		density = AdsMogoScreenCalc.getDensity(activity);
		px48 = AdsMogoScreenCalc.convertToScreenPixels(48, density);
		px320 = AdsMogoScreenCalc.convertToScreenPixels(320, density);
		adMogoLayout.scheduler.schedule(new FetchSuizongADRunnable(this,
				getRation()), 0, TimeUnit.SECONDS);

	}

	/**
	 * Runs on the layout scheduler; the network calls block here, and display is posted to the
	 * layout handler only if the final status is still "1".
	 */
	private class FetchSuizongADRunnable implements Runnable {
		private SuizongAPIAdapter suizongADAdapter;
		private Ration ration;

		public FetchSuizongADRunnable(SuizongAPIAdapter suizongADAdapter,
				Ration ration) {
			this.suizongADAdapter = suizongADAdapter;
			this.ration = ration;
		}

		@Override
		public void run() {

			AdsMogoLayout adMogoLayout = suizongADAdapter.adMogoLayoutReference
					.get();
			if (adMogoLayout != null) {
				requestSuizongAD(adMogoLayout, ration.key);
				if (suizongAD.status.equals("1")) {
					adMogoLayout.handler.post(new DisplaySuizongADRunnable(
							suizongADAdapter));
				}
			}
		}
	}

	/**
	 * Builds a JavaScript-enabled WebView from the fetched HTML body; the view is not attached
	 * here but handed to the listener from onPageFinished.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void displaySuizongAD() {
		if (adMogoLayout == null || activity == null) {
			return;
		}
		L.d(AdsMogoUtil.ADMOGO, "Serving SuizongAD type: banner");
		bannerView = new WebView(activity);
		WebSettings webSettings = bannerView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		bannerView.loadDataWithBaseURL("http://api.suizong.com/mobile",
				suizongAD.data, "text/html", "UTF-8", null);
		bannerView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// The client is set after loading begins; its onPageFinished is what delivers the success
		// result.
		bannerView.setWebViewClient(new webViewClient());
	}
	/**
	 * Handles every navigation itself by returning true, so the banner WebView never leaves the ad
	 * page.
	 */
	private class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (adMogoLayout == null) {
				L.d(AdsMogoUtil.ADMOGO, "Suizong click error adMogoLayout is null");
				return true;
			}
			Context context = adMogoLayout.activityReference.get();
			// Links ending in .apk go to the download service with title and link extras; other
			// links open the in-app web view, falling back to an ACTION_VIEW intent if that start
			// throws.
			if (url.toLowerCase().endsWith(".apk")) {
				Intent intent = new Intent(context, UpdateService.class);
				intent.putExtra("mogo_title", "APK");
				intent.putExtra("mogo_link", url);
				context.startService(intent);
				sendCountClick();
			}
			else {
				sendCountClick();
				try {
					Intent intent = new Intent(context, AdsMogoWebView.class);
					Bundle bundle = new Bundle();
					bundle.putString("link", url);
					intent.putExtras(bundle);	
					context.startActivity(intent);
				} catch (Exception e) {
					try {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(url));
						context.startActivity(intent);		
					} catch (Exception ef) {
						L.e(AdsMogoUtil.ADMOGO, "Suizong cannot open the link");
					}
				}
			}
			return true;
		}
		/**
		 * Passes the WebView as the ad view; because sendResult clears the listener, later
		 * page-finished events have no effect.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			sendResult(true, view);
		}
	}
	private class DisplaySuizongADRunnable implements Runnable {
		private SuizongAPIAdapter suizongADAdapter;

		public DisplaySuizongADRunnable(SuizongAPIAdapter suizongADAdapter) {
			this.suizongADAdapter = suizongADAdapter;
		}

		@Override
		public void run() {
			suizongADAdapter.displaySuizongAD();
		}
	}
	
	/**
	 * Dropping the listener makes any later sendResult a no-op, including the pending timeout.
	 */
	@Override
	public void finish() {
		L.d(AdsMogoUtil.ADMOGO, "SuizongAD Finished");
		adsMogoCoreListener = null;
	}

	@Override
	public void clearCache() {
		if (bannerView != null) {
			bannerView.clearCache(true);
			bannerView.clearView();
			bannerView = null;
		}
	}

	/**
	 * The local click is counted once per adapter via isClick, but the server click report is sent
	 * on every call, each on its own thread.
	 */
	public void sendCountClick() {
		if (!isClick) {
			isClick = true;
			AdsMogoCore	adsMogoCore = adsMogoCoreReference.get();
			if (adsMogoCore != null) {
				adsMogoCore.countClick(getRation());
			}
		}
		url = API + "ADServerClickAPI";
		new Thread() {
			public void run() {
				httpRequest(putInfoToRequestCount(), "click");
			}
		}.start();
	}

	@Override
	public Ration click() {
		return null;
	}

	/**
	 * Runs the request step, then the body step, then the impression report; any exception is
	 * swallowed, leaving the 40-second timer as the only failure report.
	 */
	private void requestSuizongAD(AdsMogoLayout adMogoLayout, String appkey) {
		if (adMogoLayout == null || activity == null) {
			return;
		}
		try {

			if (TextUtils.isEmpty(ip)) {
				ip = getLocalIPAddress();
			}

			// The width passed is fixed at 320, so calc always chooses 320 by 48: 320 is below
			// 468.
			suizongScreenManager = new SuizongScreenManager(320);

			HashMap<String, String> data = new HashMap<String, String>();
			data.put("appkey", appkey);
			data.put("uuid", GetUserInfo.getDeviceID(activity));
			data.put("client", "2");
			data.put("ip", ip);
			data.put("density", density + "");
			// net is "1" only when the device network type is "2", otherwise "0".
			data.put("net", GetUserInfo.getNetworkType(activity).equals("2") ? "1"
					: "0");

			int[] wAndh = AdsMogoScreenCalc.getWidthAndHeight(activity);
			if (wAndh.length >= 2) {
				data.put("pw", wAndh[0] + "");
				data.put("ph", wAndh[1] + "");
			} else {
				// Empty strings are sent when the screen query returns fewer than two values.
				data.put("pw", "");
				data.put("ph", "");
			}

			data.put("aw", suizongScreenManager.getAw());
			data.put("ah", suizongScreenManager.getAh());

			// makePcheck ignores the pcheck key, so the second call below yields the same hash;
			// icheck is MD5 of that hash followed by serial_key.
			data.put("pcheck", makePcheck(data));

			data.put("icheck",
					MD5.MD5Encode(makePcheck(data) + serial_key));
			
			url = API + "ADServerGetAPI";

			httpRequest(data, "request");

			L.d(AdsMogoUtil.ADMOGO, "suizong reauest status is " + suizongAD.status);

			// Status "1" means an ad was offered; its adid and updatetime are needed to fetch the
			// body.
			if (suizongAD.status.equals("1")) {
				HashMap<String, String> getBodyData = new HashMap<String, String>();

				getBodyData.put("adid", suizongAD.adid);
				getBodyData.put("updatetime", suizongAD.updateTime);

				String pcheck = makePcheck4GetBody(getBodyData);
				
				getBodyData.put("pcheck", pcheck);
				getBodyData.put("icheck",
						MD5.MD5Encode(pcheck + serial_key));
				
				url = API + "ADServerGetBodyAPI";

				httpRequest(getBodyData, "getbody");
				// httpRequest sets status to "2" on a non-200 reply or exception, which skips the
				// impression here and the display in FetchSuizongADRunnable.
				if (!suizongAD.status.equals("1"))
					return;

				url = API + "ADServerShowAPI";
				new Thread() {
					public void run() {
						httpRequest(putInfoToRequestCount(), "imps");
					}
				}.start();

			} else {
				// Any other status, including the "2" set on HTTP failure, is reported at once
				// instead of waiting for the timer.
				L.d(AdsMogoUtil.ADMOGO, "Suizong Fail : request status not is 1");
				sendResult(false, null);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the signed parameters for impression and click reports; returns null when the layout
	 * or activity is gone, in which case createConnection sends no parameter headers.
	 */
	private HashMap<String, String> putInfoToRequestCount() {
		HashMap<String, String> params = null;
		if (adMogoLayout == null) {
			L.e(AdsMogoUtil.ADMOGO, "suizong putInfoToRequestClick adMogoLayout is null");
		}
		else {
			Context context = adMogoLayout.activityReference.get();
			if (context == null) {
				L.e(AdsMogoUtil.ADMOGO, "suizong putInfoToRequestClick context is null");
			}
			else {
				params = new HashMap<String, String>();
				params.put("appkey", getRation().key);
				params.put("uuid", GetUserInfo.getDeviceID(context));
				params.put("adid", suizongAD.adid);
				params.put("updatetime", suizongAD.updateTime);
				params.put("client", "2");
				// A fresh address lookup is made here rather than reusing the cached ip.
				params.put("ip", getLocalIPAddress());
				int[] widthAndHeight = AdsMogoScreenCalc
						.getWidthAndHeight(context);
				if (widthAndHeight.length >= 2) {
					params.put("pw", widthAndHeight[0] + "");
					params.put("ph", widthAndHeight[1] + "");
				} else {
					params.put("pw", "");
					params.put("ph", "");
				}

				String pcheck = makePcheck4Show(params);
				params.put("pcheck", pcheck);
				params.put("icheck",
						MD5.MD5Encode(pcheck + serial_key));
			}
		}
		return params;
	}

	/**
	 * Returns the first non-loopback address in interface enumeration order, which may be IPv4 or
	 * IPv6; returns an empty string when none is found or the lookup throws.
	 */
	private String getLocalIPAddress() {
		try {
			Enumeration<NetworkInterface> mEnumeration = NetworkInterface
					.getNetworkInterfaces();
			while (mEnumeration.hasMoreElements()) {
				NetworkInterface intf = mEnumeration.nextElement();
				Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();
				while (enumIPAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIPAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			L.e("Error", ex.toString());
		}
		return "";
	}

	private void sendResult(boolean isSucceed, ViewGroup adView) {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		// A result is delivered only while the layout is alive, the activity is not finishing and
		// a listener is still attached.
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout != null
				&& (activity != null && !activity.isFinishing()
						&& adsMogoCoreListener != null)) {
			if (!isSucceed) {
				adsMogoCoreListener.requestAdFail(adView);
			} else {
				adsMogoCoreListener.requestAdSuccess(adView, 51,
						(int) px320, (int) px48);
			}
			adsMogoCoreListener = null;
		}
	}

	/**
	 * Parameters travel as request headers and the body carries only the tag; answers come back in
	 * response headers, or in the body for getbody.
	 */
	private void httpRequest(HashMap<String, String> parms, String tag) {
		HttpURLConnection conn = null;
		BufferedReader in = null;
		boolean nothandle = true;
		InputStream ins = null;
		nothandle = false;
		BufferedWriter conw = null;
		try {
			conn = createConnection(parms, tag, "POST", true, true, false,
					false, 30000, 30000);

			// 返回
			int responseCode = conn.getResponseCode();
			// Any non-200 reply marks the shared ad as failed with status "2", whichever step made
			// the call.
			if (HttpURLConnection.HTTP_OK != responseCode) {
				suizongAD.status = "2";
				return;
			}
			// The request step copies the offer's metadata from response headers when status is
			// "1", otherwise keeps the server's msg for logging.
			if (tag.equals("request")) {
				suizongAD.status = conn.getHeaderField("status");
				if (suizongAD.status.equals("1")) {
					suizongAD.adid = conn.getHeaderField("adid");
					suizongAD.updateTime = conn.getHeaderField("updatetime");
					suizongAD.awidth = conn.getHeaderField("width");
					suizongAD.aheight = conn.getHeaderField("height");
					suizongAD.awidth = conn.getHeaderField("width");
					suizongAD.refreshTime = conn.getHeaderField("refresh");
					suizongAD.impURL = conn.getHeaderField("imps_url");
					suizongAD.clickURL = conn.getHeaderField("click_url");
					suizongAD.priceType = conn.getHeaderField("price_type");
					suizongAD.price = conn.getHeaderField("price");
				} else {
					suizongAD.msg = conn.getHeaderField("msg");
					L.w(AdsMogoUtil.ADMOGO, "suizong status != 1 msg->" + suizongAD.msg);
				}
			} else if (tag.equals("getbody")) {
				// Lines are concatenated without their line breaks, and each "%20" is turned back
				// into a space before the HTML is loaded.
				ins = conn.getInputStream();
				in = new BufferedReader(new InputStreamReader(ins),
						CONTENT_BUF_SIZE);
				String lineStr = "";
				while ((lineStr = in.readLine()) != null) {
					suizongAD.data += lineStr.replace("%20", " ");
				}
			} else if (tag.equals("imps")) {
				if (conn.getHeaderField("result") != null) {
					conn.getHeaderField("result").equals("1");
				}
			} else if (tag.equals("click")) {
				if (conn.getHeaderField("result") != null) {
					conn.getHeaderField("result").equals("1");
				}
			}
		} catch (Exception ex) {
			suizongAD.status = "2";
			L.e("httpRequest", "httpRequest", ex);
		} finally {
			// The reader and stream are closed separately so a failure closing one still lets the
			// other close and the connection disconnect.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (nothandle) {
				try {
					conw.flush();
					conw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Opens a connection to the shared url, copies every map entry into a request header, connects
	 * and writes the tag's bytes in the platform default charset as the body; the caller must
	 * disconnect.
	 */
	public static HttpURLConnection createConnection(HashMap<String, String> post_data , String tag,
			String Method, boolean setDoInput, boolean setDoOutput,
			boolean setUseCaches, boolean setInstanceFollowRedirects,
			int ConnectTimeout, int ReadTimeout) throws Exception {

		HttpURLConnection conn = null;
		URL requestUrl = new URL(url);
		conn = (HttpURLConnection) requestUrl.openConnection();
		// 参数
		conn.setDoInput(setDoInput); // 允许输入流，即允许下载
		conn.setDoOutput(setDoOutput); // 允许输出流，即允许上传
		conn.setRequestMethod(Method); // 请求方式
		conn.setUseCaches(setUseCaches); // 是否使用缓冲
		conn.setInstanceFollowRedirects(setInstanceFollowRedirects);

		conn.setConnectTimeout(ConnectTimeout);// 设置连接超时
		conn.setReadTimeout(ReadTimeout);// 设置读取数据超时

		// 设置请求属性
		if (post_data != null && !post_data.isEmpty()) {
			Iterator<String> it_key = post_data.keySet().iterator();
			while (it_key.hasNext()) {
				String key = it_key.next();
				String value = post_data.get(key);
				conn.addRequestProperty(key, value);
			}
		}

		// 开始连接
		conn.connect();
		OutputStream os = conn.getOutputStream();
		os.write(tag.getBytes());
		os.flush();
		os.close();
		return conn;
	}

	/**
	 * Null adid or updatetime become empty strings, so adid "A" and updatetime "B" hash as "AB";
	 * returns null if hashing throws.
	 */
	private String makePcheck4GetBody(HashMap<String, String> params) {
		String pcheck = null;
		String adid = params.get("adid") == null ? "" : params.get("adid");
		String updatetime = params.get("updatetime") == null ? "" : params
				.get("updatetime");
		try {
			StringBuffer temp = new StringBuffer();
			temp.append(adid);
			temp.append(updatetime);
			pcheck = SHA1.SHA(temp.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pcheck;
	}

	/**
	 * Fields are joined in a fixed order different from insertion order; StringBuffer appends
	 * "null" for a missing value, so the server must see the same fields to match.
	 */
	private String makePcheck4Show(HashMap<String, String> params) {
		String pcheck = null;
		String appkey = params.get("appkey");
		String uuid = params.get("uuid");
		String adid = params.get("adid");
		String updatetime = params.get("updatetime");
		String client = params.get("client");
		String ip = params.get("ip");
		String pw = params.get("pw");
		String ph = params.get("ph");
		try {
			StringBuffer temp = new StringBuffer();
			temp.append(appkey);
			temp.append(uuid);
			temp.append(client);
			temp.append(ip);
			temp.append(adid);
			temp.append(updatetime);
			temp.append(pw);
			temp.append(ph);
			pcheck = SHA1.SHA(temp.toString());
		} catch (Exception e) {
		}
		return pcheck;
	}

	/**
	 * Covers appkey, uuid, client, ip, density, aw, ah, pw and ph in that order; net, pcheck and
	 * icheck are left out, so adding pcheck does not change the result.
	 */
	private String makePcheck(HashMap<String, String> params) {
		String pcheck = null;
		String appkey = params.get("appkey");
		String uuid = params.get("uuid");
		String client = params.get("client");
		String ip = params.get("ip");
		String screenDensity = params.get("density");
		String adWidth = params.get("aw");
		String adHeight = params.get("ah");
		String pw = params.get("pw");
		String ph = params.get("ph");
		try {
			StringBuffer temp = new StringBuffer();
			temp.append(appkey);
			temp.append(uuid);
			temp.append(client);
			temp.append(ip);
			temp.append(screenDensity);
			temp.append(adWidth);
			temp.append(adHeight);
			temp.append(pw);
			temp.append(ph);
			pcheck = SHA1.SHA(temp.toString());
		} catch (Exception e) {
		}
		return pcheck;
	}

	/**
	 * Maps a width to a banner size, starting from 320 by 48: under 468 gives 320 by 48, under 728
	 * gives 468 by 60, and anything larger gives 728 by 90, so 500 yields 468 by 60 and 800 yields
	 * 728 by 90.
	 */
	class SuizongScreenManager {

		private String aw = "320";
		private String ah = "48";

		private int screenWidth = -1;

		public SuizongScreenManager(int screenWidth) {
			this.screenWidth = screenWidth;
			// Sizes are fixed at construction; a later width change needs a new instance or the
			// setters.
			calc();
		}

		public String getAw() {
			return aw;
		}

		public void setAw(String aw) {
			this.aw = aw;
		}

		public String getAh() {
			return ah;
		}

		public void setAh(String ah) {
			this.ah = ah;
		}

		private void calc() {
			if (screenWidth < 468) {
				aw = "320";
				ah = "48";
			} else if (screenWidth < 728) {
				aw = "468";
				ah = "60";
			} else if (screenWidth >= 728) {
				aw = "728";
				ah = "90";
			}
		}
	}

}
