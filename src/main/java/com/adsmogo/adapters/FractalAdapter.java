/*
 * Fetches one ad from a remote ad server over HTTP, shows it as a banner in a WebView or as a
 * full-screen dialog, and reports the outcome to the core listener. handle() sizes the banner,
 * posts GetUserAgent to the layout handler and schedules requestFractalAD on the layout scheduler.
 * The request posts form fields, parses the JSON reply into ftadAD and builds an HTML snippet for
 * the ad's view type. DisplayFractalAD loads the banner on the handler, onPageFinished reports
 * success, and webViewClient routes taps by ftadAD's click type. sendResult reports at most once,
 * since it clears adsMogoCoreListener after use.
 */
package com.adsmogo.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.adview.ShowFullDialog;
import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.model.obj.Ftad;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汇聚分形广告渠道Adapter
 *
 */
public class FractalAdapter extends AdsMogoAdapter{
	
	/**
	 * Stays 0 when handle() finds no activity, and is then passed as is to the pixel conversions.
	 */
	private double density;   //当前设备的密度
	AdsMogoLayout adsMogoLayout;
	/**
	 * px320 by px50 is the banner width and height that sendResult passes to requestAdSuccess.
	 */
	private int px50;    //50dp在当前手机上的像素
	private int px320;  //320dp在当前手机上的像素
	private final int TIMEOUT_TIME = 30*1000;   //访问服务器的超时时间,单位毫秒
	/**
	 * Sent as the adtype form field; handle() resets it on each call, to "4" for ad type 128 and
	 * to "1,2,3" otherwise.
	 */
	private String adtype = "1,2,3";   //广告类型，等于4时是插屏广告
	private String adclicktype = "1,2,3,4"; //广告点击类型
	/**
	 * Static, so every instance shares it: GetUserAgent sets it, getUA reads the user agent from
	 * it, and finish() on any instance clears it.
	 */
	private static WebView webView;
	/**
	 * Empty until GetUserAgent runs; while it is empty, getHttpParams leaves out the deviceua
	 * field.
	 */
	private String UA = "";//用户代理
	private WebView bannerView;  //banner广告显示的控件
	/**
	 * Holds the first ad parsed from the server reply; the click handlers, the beacon calls and
	 * the full-screen dialog read it, and finish() clears it.
	 */
	Ftad ftadAD = null; //分形广告对象
	
	public FractalAdapter(AdsMogoLayout adMogoLayout,
			Ration ration) {
		super(adMogoLayout, ration);
		L.i(AdsMogoUtil.ADMOGO, "Create FractalAdapter");
	}
	
	@Override
	public void handle() {
		// Returns without sending any result if the layout is gone or has no config center.
		adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null || adsMogoLayout.configCenter == null) {
			return;
		} 
		Activity activity = adsMogoLayout.activityReference.get();
		//存储分辨率信息
		if (activity != null) {
			density = AdsMogoScreenCalc.getDensity(activity);
			// GetUserAgent runs on the handler while the request runs on the scheduler, so if the
			// request builds its fields first, UA is still empty and deviceua is left out.
			adsMogoLayout.handler.post(new GetUserAgent(activity));
		}
		// Ad type 128 asks the server for type 4, the full-screen ad, and adds click type 0 to the
		// supported list.
		if (adsMogoLayout.configCenter.getAdType() == 128) {
			adtype = "4";
			adclicktype = "0,1,2,3,4";
		} else {
			adtype = "1,2,3";
			adclicktype = "1,2,3,4";
		}

		px50 = AdsMogoScreenCalc.convertToScreenPixels(50, density);
		px320 = AdsMogoScreenCalc.convertToScreenPixels(320, density);
		// Scheduled with zero delay, so the network request runs on the scheduler rather than on
		// the caller's thread.
		adsMogoLayout.scheduler.schedule(new requestFractalADRunnable(getRation()), 0 ,
				TimeUnit.SECONDS);
	}

	/**
	 * 向汇聚服务器发送展示成功请求
	 */
	public void sendImp() {
		// Expects ftadAD to be set; the beacon GET blocks the calling thread, and only then is
		// success reported with no view.
		if(!TextUtils.isEmpty(ftadAD.getBeacon())){
			loadUrl(ftadAD.getBeacon());
		}
		sendResult(true, null);
	}
	
	
	/**
	 * 请求广告展示的Runnable
	 */
	private class requestFractalADRunnable implements Runnable{
		Ration ration;
		
		public requestFractalADRunnable(Ration ration){
			this.ration = ration;
		}
		public void run() {
			//开始请求服务
			requestFractalAD(ration.key);
		}
		
	}
	
	/**
	 * 发送客户端点击效果
	 */
	public void sendClick() {
		// Counts the click for this ration through the core, and does nothing once the core
		// reference is gone.
		AdsMogoCore adsMogoCore = adsMogoCoreReference.get();
		if (adsMogoCore != null) {
			adsMogoCore.countClick(getRation());
		}
	} 
	
	/**
	 * 点击广告
	 */
	@Override
	public Ration click() {
		if(ftadAD != null){
			String adClickType = ftadAD.getAdclicktype();
			// Type 2 shows a confirm dialog whose OK button calls sendClick, so the tap itself
			// returns no ration; any other type, or no ad yet, returns the ration.
			if (adClickType.equals("2")) {//客户端提示框才发送点击效果 
				return null;
			} 
		}
		return this.getRation();
	}

	
	@Override
	public void finish() {
		
		if(webView != null){
			webView = null;
		}
		ftadAD = null;
		// With the listener nulled, sendResult does nothing, so a request still in flight reports
		// nothing after finish().
		this.adsMogoCoreListener = null;
	}

	@Override
	public void clearCache() {
		if( bannerView != null){ 
			bannerView.clearCache(true);
			bannerView.clearView();
			// Dropping the reference means the next DisplayFractalAD builds a new WebView.
			bannerView = null;
		}
	}
	
	class GetUserAgent implements Runnable{
		Context context;
		public GetUserAgent(Context context){
			this.context = context;
		}
		public void run() {
			// The WebView has to be assigned before getUA runs, because getUA reads the user agent
			// from this static field.
			webView = new WebView(context);
			UA = getUA(context);
		}
	}

	/**
	 * 请求汇聚广告展示数据
	 * @param pid 该渠道的pid信息
	 */
	private void requestFractalAD(String pid) {
		String httpUrl = "http://www.admarket.mobi/ftad/apiadreq";
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connection and the socket read time out after TIMEOUT_TIME, 30 000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		// 创建HttpPost
		if (TextUtils.isEmpty(httpUrl)) {
			L.w(AdsMogoUtil.ADMOGO, "fractal request Fail at URl err:" + httpUrl);
			this.sendResult(false, null);
			return;
		}
		HttpPost httpPost = new HttpPost(httpUrl);
		ArrayList<NameValuePair> params = getHttpParams(pid);
		try {
			// 实体化
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"UTF-8");
			// The fields from getHttpParams go in the body as a UTF-8 form.
			httpPost.setEntity(entity);
			// 获取HttpResponse
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				// On any parse failure analysisJson has already sent the failure and left ftadAD
				// null, so the branch below is skipped.
				analysisJson(strResult);
				// Shared head for every banner: it declares UTF-8 and removes default padding,
				// margins and link underlines.
				String Adcontent = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>";
				if (ftadAD != null) {
					switch (ftadAD.getAdviewtype()) {
					case 1:// 文字广告
						// The title is HTML-escaped, and String.valueOf turns a null title into
						// the text null; the 50px line height centers one line in the 320x50 box.
						Adcontent += String
								.format("<a href='www.baidu.com'><div style='width:%dpx;height:%dpx;'><p style='line-height:%dpx;text-align:center'>%s</p></div></a>",
										320, 50, 50, TextUtils.htmlEncode(String.valueOf(ftadAD.getAdtitle())));
						break;
					case 2:// 文本带图标广告
						// A 45x45 icon from adviewurl2 floats left of the adviewparam1 text inside
						// the same 320x50 box.
						Adcontent += String
								.format("<a href='www.baidu.com'><div style='width:%dpx;height:%dpx;'><img style='width:%dpx;height:%dpx;float:left;padding:2px' src='%s'></img> <p style='line-height:%dpx;color:#000;'>%s</p></div></a>",
										320,
										50,
										45,
										45,
										TextUtils.htmlEncode(String.valueOf(ftadAD.getAdviewurl2())),
										50,
										TextUtils.htmlEncode(String.valueOf(ftadAD.getAdviewparam1())));
						break;
					case 3:// 图片
						// The image from adviewurl1 is drawn at 320 by 50.
						Adcontent += String
								.format("<a href='www.baidu.com'><img width='%d' height='%d' src='%s'></img></a>",
										320, 50, TextUtils.htmlEncode(String.valueOf(ftadAD.getAdviewurl1())));
						break;
					case 4:// 插屏动画
						// The full-screen ad uses adviewurl1 and adviewparam2 and needs the
						// activity, so the dialog opens on the layout handler and receives this
						// adapter.
						adsMogoLayout.handler.post(new Runnable() {
							
							@Override
							public void run() {
								AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
								if(adsMogoLayout != null){
									Activity context = adsMogoLayout.activityReference.get();
									if(context != null){
										new ShowFullDialog(context).showFullAdDialog(ftadAD.getAdviewurl1(),ftadAD.getAdviewparam2(),FractalAdapter.this);
									}
								}
							}
						});
						
						break;

					default:
						break;
					}
					// Any view type other than 4 is loaded as a banner, including unknown types
					// that get only the head; type 4 never reaches DisplayFractalAD.
					if(adsMogoLayout != null && ftadAD.getAdviewtype() != 4)
						adsMogoLayout.handler.post(new DisplayFractalADRunnable(Adcontent));
				}
			} else {
				L.w(AdsMogoUtil.ADMOGO, "fractal request Fail at StatusCode:"
						+ httpResponse.getStatusLine().getStatusCode());
				// Any status other than 200 counts as no ad.
				this.sendResult(false, null);
			}
		} catch (Exception e) {
			// Network, encoding and runtime errors all end as a failure result.
			L.w(AdsMogoUtil.ADMOGO, "fractal request Fail :" + e);
			this.sendResult(false, null);
		}
	}
	
	/**
	 * 开始解析数据
	 * @param adcontent json中的adcontent数组
	 */
	private Ftad analysisAdcontentJson(JSONArray adcontent){
		Ftad ftadVO = null;
		// An empty array yields null, which analysisJson reports as a failure.
		if(adcontent == null | TextUtils.isEmpty(adcontent.toString()) | adcontent.length() <= 0){
			return ftadVO;
		}
		try {
			ftadVO = new Ftad();
			JSONObject jo = null;
			
			// Only the first entry is read, and later ads in the array are ignored; getString and
			// getInt throw when a key is absent, so one missing field makes the whole ad null.
			jo = adcontent.getJSONObject(0);
			ftadVO.setAdviewparam1(jo.getString("adviewparam1"));
			ftadVO.setAdviewparam2(jo.getString("adviewparam2"));
			ftadVO.setAdviewurl1(jo.getString("adviewurl1"));
			ftadVO.setAdviewurl2(jo.getString("adviewurl2"));
			ftadVO.setAdclicktype(jo.getString("adclicktype"));
			ftadVO.setAdclickslogan(jo.getString("adclickslogan"));
			ftadVO.setAdclickurl1(jo.getString("adclickurl1"));
			ftadVO.setAdclickurl2(jo.getString("adclickurl2"));
			ftadVO.setAdclickurl3(jo.getString("adclickurl3"));
			ftadVO.setAdviewtype(jo.getInt("adviewtype"));
			ftadVO.setAdtitle(jo.getString("adtitle"));
			ftadVO.setBeacon(jo.getString("beacon"));
			ftadVO.setAddesc(jo.getString("addesc"));
			
					
		} catch (JSONException e) {
			L.w(AdsMogoUtil.ADMOGO, "fractal analysis ftad Fail :" + e);
			ftadVO = null;
		}
		return ftadVO;
	}
	
	/**
	 * 解析json
	 * @param jsonStr 服务器返回的json字符串
	 */
	private void analysisJson(String jsonStr){
		if(TextUtils.isEmpty(jsonStr)){
			L.w(AdsMogoUtil.ADMOGO, "fractal request Fail at json is null");
			this.sendResult(false, null);
			return;
		} 
		try {
			// Expects an ftad object holding adcontents, which holds the adcontent array; if any
			// level is missing, the call throws and a failure is reported.
			JSONObject ftad = new JSONObject(jsonStr);
			JSONObject adcontents = ftad.getJSONObject("ftad").getJSONObject("adcontents");
			JSONArray adcontentArray = adcontents.getJSONArray("adcontent");
			ftadAD = analysisAdcontentJson(adcontentArray);
			// The failure is reported here once; requestFractalAD then finds ftadAD null and does
			// nothing more.
			if (ftadAD == null) {
				this.sendResult(false, null);
			}
		} catch (JSONException e) {
			L.w(AdsMogoUtil.ADMOGO, "fractal analysis json Fail :" + e);
			this.sendResult(false, null);
		}
	}
	
	private ArrayList<NameValuePair> getHttpParams(String pid) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("version", "2.0"));// 接口版本
		params.add(new BasicNameValuePair("pid", pid));// 发布者ID
		params.add(new BasicNameValuePair("adtype", adtype));// ,此处能选择需要投放的广告类型，如果含4，代表插屏，其余为直接列表展示
		params.add(new BasicNameValuePair("adclicktype", adclicktype));// 客户端支持的点击类型
		params.add(new BasicNameValuePair("devicename", android.os.Build.MODEL));//型号
		// The release string follows "android" directly, with no separator.
		params.add(new BasicNameValuePair("deviceos", "android"+android.os.Build.VERSION.RELEASE));//操作系统
		if(!TextUtils.isEmpty(UA)){
			params.add(new BasicNameValuePair("deviceua",UA));//用户代理
		}
		if (adsMogoLayout != null) {
			Activity activity = adsMogoLayout.activityReference.get();
			if(activity != null){ 
				// The udid field carries the app id from the config center; it and mac are sent
				// only while the activity is still alive.
				params.add(new BasicNameValuePair("udid", adsMogoLayout.configCenter.getAppid()));//udid
				params.add(new BasicNameValuePair("mac",GetUserInfo.getIDByMAC(activity)));//mac地址(需要权限)
			}
		}

		return params;
	}
	
	private class DisplayFractalADRunnable implements Runnable{
		String html = null;
		public DisplayFractalADRunnable(String html){
			this.html = html;
		}
		
		public void run() {
		DisplayFractalAD(html);
			
		}
		
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void DisplayFractalAD(String Adcontent){
		if(TextUtils.isEmpty(Adcontent)){
			return;
		} 
		if(adsMogoLayout != null){
			Activity activity = adsMogoLayout.activityReference.get();
			if(activity != null){
				//显示广告
				bannerView = new WebView(activity);
				// Color.alpha(0) is 0, a fully transparent color, so the layout shows through
				// behind the HTML.
				bannerView.setBackgroundColor(Color.alpha(0));
				bannerView.setWebViewClient(new webViewClient());
				bannerView.getSettings().setJavaScriptEnabled(true); 
				// With a null base URL, the anchor hrefs are never followed, because webViewClient
				// intercepts every navigation.
				bannerView.loadDataWithBaseURL(null, Adcontent, "text/html", "UTF-8",null);   
				bannerView.getSettings().setDefaultTextEncodingName("UTF-8");
				bannerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			}
		}
	}
	/**
	 * Treats any navigation out of the banner page as an ad click, handled by ftadAD's click type,
	 * and reports success once the page has loaded.
	 */
	private class webViewClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(adsMogoLayout == null){
				L.d(AdsMogoUtil.ADMOGO, "Fractal click error adMogoLayout is null");
			} else {
			Activity context = adsMogoLayout.activityReference.get();
			if(context == null){
				// Returning true stops the WebView from loading the URL itself; the tapped URL is
				// never used, and every target comes from ftadAD.
				return true;
			}
			if (ftadAD != null) {
				String adClickType = ftadAD.getAdclicktype();
				if (adClickType.equals("0")) {// 0-->调用手机外链
				} else if (adClickType.equals("1")) {// 1-->WEB列表
					try {
						// Type 1 opens adclickurl1 in AdsMogoWebView under the extra key link; if
						// that launch throws, the URL goes to any activity that can view it.
						Intent intent = new Intent(context, AdsMogoWebView.class);
						Bundle bundle = new Bundle();
						bundle.putString("link", ftadAD.getAdclickurl1());
						intent.putExtras(bundle);
						context.startActivity(intent);
					} catch (Exception e) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.setData(Uri.parse(ftadAD.getAdclickurl1()));
						context.startActivity(intent);
					}
					
				} else if (adClickType.equals("2")) {// 2-->客户端提示框
					String title = "Message";
					String message = "Are you sure you want to download?";
					String yesBtn = "OK";
					String noBtn = "Cancel";
					// Country code cn switches the dialog texts to Chinese; any other code keeps
					// English.
					if (adsMogoLayout.configCenter.getCountryCode().equalsIgnoreCase("cn")) {
						title = "提示";
						message = "确定要下载吗?";
						yesBtn = "确认";
						noBtn = "取消";
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(message).setTitle(title)
							.setPositiveButton(yesBtn,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											Intent intent = new Intent();
											intent.setAction("android.intent.action.VIEW");
											intent.setData(Uri.parse(ftadAD.getAdclickurl1()));
											context.startActivity(intent);
											// Only the OK button counts the click, which is why
											// click() returns null for this type.
											sendClick();
										}
									})
							.setNegativeButton(noBtn,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
					builder.create();
					builder.show();
					
				} else if (adClickType.equals("3")) {// 3-->图片提示框
					// Type 3 shows adclickurl2 in a dialog from ShowFullDialog.
					new ShowFullDialog(context).showClickDialog(ftadAD.getAdclickurl2());
				} else if (adClickType.equals("4")) {// 4-->电话提示框 
					try {
						// Type 4 opens the dialer with adclickurl3 as the data URI, then also
						// requests the same URL by GET on this thread.
						Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse(ftadAD.getAdclickurl3()));
						context.startActivity(callIntent);
						if(!TextUtils.isEmpty(ftadAD.getAdclickurl3())){
							loadUrl(ftadAD.getAdclickurl3());
						}
					} catch (Exception e) {
						L.w(AdsMogoUtil.ADMOGO, "fractal open call err:" + e);
					}
				} else if (adClickType.equals("4.1")) {// 4.1-->电话内显

				} else if (adClickType.equals("4.2")) {// 4.2-->电话外显

				}
			}
		}
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (ftadAD != null) {
				if(adsMogoLayout == null)
					return;
				// sendResult clears the listener, so later page loads report nothing more.
				sendResult(true, view);
				if(!TextUtils.isEmpty(ftadAD.getBeacon())){
					final String beacon = ftadAD.getBeacon();
					// The beacon GET blocks, so it runs on a new thread instead of this callback's
					// thread.
					new Thread() {
						public void run() {
							loadUrl(beacon);
						}
					}.start();
				}
			}
			super.onPageFinished(view, url);
		}
	}
	
	
	/**
	 * Sends a blocking GET with the same 30 s timeouts and ignores the response; errors are only
	 * logged, so callers never see a failure.
	 */
	public void loadUrl(String url){
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(url);
		try{
			httpClient.execute(httpGet);
		}catch (Exception e) {
			L.e(AdsMogoUtil.ADMOGO, "fractal load URL err:" + e);
		}
		
	}
	
	/** 
	  * 获得UA字符串 
	  * @param Context 
	  */ 
	private static String getUA(Context context){ 
	    String ua; 
	    // A null context gives an empty UA, which getHttpParams then leaves out.
	    if ( context == null ) { 
	        ua = ""; 
	    } else { 
	        // Reads the static webView, so GetUserAgent must have assigned it first.
	        WebSettings webSettings = webView.getSettings(); 
	        ua = webSettings.getUserAgentString(); 
	    } 
	    return ua; 
	}
	 /** 
	  * 发送返回结果消息
	  * @param isSuccess
	  * @param view 
	  */
	private void sendResult(boolean isSuccess,ViewGroup view){
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if(adsMogoLayout != null){
			Activity activity = adsMogoLayout.activityReference.get();
			// Reports only while the activity is alive and not finishing, and only once, because
			// the listener is nulled after use.
			if(activity != null && !activity.isFinishing() && adsMogoCoreListener != null){
				if(!isSuccess)
					adsMogoCoreListener.requestAdFail(view);
				else
					adsMogoCoreListener.requestAdSuccess(view,50,px320,px50);
				adsMogoCoreListener = null;
			}
		}
	}
	 
}
