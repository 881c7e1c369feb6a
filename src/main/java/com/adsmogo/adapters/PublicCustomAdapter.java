/*
 * Fetches a custom ad over HTTP on the layout's scheduler thread, parses the JSON reply into a
 * PublicCustom, then builds the matching view on the UI thread and reports success or failure to
 * the core listener. handle() schedules FetchPublicRunnable, which calls getPublicCustom and, on a
 * non-null result, posts DisplayPublicRunnable to the layout handler so displayPublicCustom runs
 * there. Banner and icon ads report at once, while html and gif ads load into a WebView and report
 * from onPageFinished or from a timeout task. The publicCustom field is shared by the fetch,
 * display and click paths, so click() only acts after a successful fetch.
 */
package com.adsmogo.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.adview.ShowInfoDialog;
import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.controller.service.CountService;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.PublicCustom;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoRequestDomain;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.AdsMogoUtilTool;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;
import com.adsmogo.util.RepeatCheck;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to and initializes PublicCustom Ad Network
 */
public class PublicCustomAdapter extends AdsMogoAdapter {

	/**
	 * Written by FetchPublicRunnable on the scheduler thread and read later on the UI thread by
	 * display, click and counting code; stays null until a fetch succeeds and is reset to null by
	 * a failed one.
	 */
	private PublicCustom publicCustom = null;
	private WebView htmlAdView;
	private WebView gifView;
	/**
	 * Filled in by displayPublicCustom from the device density; px320 and px50 are also read by
	 * MyWebViewClient to size web ads, and every use casts to int, dropping fractional pixels.
	 */
	double density;
	double px320;
	double px50;
	double px42;
	double px20;
	double px4;
	/**
	 * Replaced each time a MyWebViewClient is built and cancelled in onPageFinished, so only the
	 * most recent web ad's timeout is tracked here.
	 */
	private Timer TimeOutConTimer;

	/**
	 * Whichever of the html or gif WebView was created last, so the timeout task can stop its
	 * loading.
	 */
	private WebView webViewParent;
	/**
	 * Web ad load timeout in milliseconds, 15000 ms being 15 seconds.
	 */
	private final int TIME_WEBLOADOUT = 15000;

	/**
	 * Kept alongside the base-class ration so the inner runnables can read its nid and type
	 * directly.
	 */
	private Ration ration;

	public PublicCustomAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		super(adMogoLayout, ration);
		this.ration = ration;
	}

	/**
	 * Method inherited from parent AdsMogoAdapter
	 */
	public void handle() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			L.w(AdsMogoUtil.ADMOGO, "handle AdsMogoLayout reference fail AdMogo will sleep");
			return;
		}
		
		// Zero delay starts the fetch at once, but on the scheduler, because getPublicCustom does
		// blocking network and image I/O that must stay off the calling thread.
		adMogoLayout.scheduler.schedule(new FetchPublicRunnable(this), 0, TimeUnit.SECONDS);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void displayPublicCustom() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}

		Activity activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		// Display without a fetched ad is reported as a failed request.
		if (publicCustom == null) {
			sendResult(false, null, 0, 0);
			return;
		}

		this.density = AdsMogoScreenCalc.getDensity(activity);
		this.px320 = AdsMogoScreenCalc.convertToScreenPixels(320, this.density);
		this.px50 = AdsMogoScreenCalc.convertToScreenPixels(50, this.density);
		this.px42 = AdsMogoScreenCalc.convertToScreenPixels(42, this.density);
		this.px20 = AdsMogoScreenCalc.convertToScreenPixels(20, this.density);
		this.px4 = AdsMogoScreenCalc.convertToScreenPixels(4, this.density);

		RelativeLayout.LayoutParams adImageParams;
		RelativeLayout.LayoutParams adDescriptionParams;
		// Supplies the background and text colours used by the icon layout.
		Extra extra = adMogoLayout.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
		RelativeLayout.LayoutParams blendViewParams ;
		ImageView blendView;
		switch (publicCustom.type) {
		case 1:
			L.d(AdsMogoUtil.ADMOGO, "Serving custom type: banner");
			RelativeLayout bannerView = new RelativeLayout(activity);
			// A banner needs its drawable; parsing leaves image null when img_url is empty.
			if (publicCustom.image == null) {
				sendResult(false, bannerView, 0, 0);
				return;
			}

			ImageView bannerImageView = new ImageView(activity);
			bannerImageView.setImageDrawable(publicCustom.image);
			bannerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The image is fixed at 320x50 in density-scaled pixels, centre-cropped and centred,
			// while the container itself is reported as wrap-content.
			adImageParams = new RelativeLayout.LayoutParams((int) this.px320, (int) this.px50);
			adImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			bannerView.addView(bannerImageView, adImageParams);

			sendResult(true, bannerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			break;
		case 2:
			L.d(AdsMogoUtil.ADMOGO, "Serving custom type: icon");
			RelativeLayout iconView = new RelativeLayout(activity);
			if (publicCustom.image == null) {
				sendResult(false, null, 0, 0);
				return;
			}
			// Icon layout: a solid configured background, a fading white sheen over the top 20
			// units, a 42-unit icon with 4-unit margins, and text to the icon's right.
			iconView.setLayoutParams(new FrameLayout.LayoutParams((int) px320, (int) px50));
			blendView = new ImageView(activity);
			// White going from alpha 100 at the top to fully transparent at the bottom.
			int[] colors = { Color.argb(100, 255, 255, 255), Color.argb(0, 255, 255, 255) };
			int iconViewBKColor = Color.rgb(extra.bgRed, extra.bgGreen,	extra.bgBlue);
			GradientDrawable blend = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			blendView.setBackgroundDrawable(blend);
			blendViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) px20);
			blendView.setBackgroundDrawable(blend);
			iconView.addView(blendView, blendViewParams);
			iconView.setBackgroundColor(iconViewBKColor);
			ImageView iconImageView = new ImageView(activity);
			iconImageView.setImageDrawable(publicCustom.image);
			// The id lets the text's RIGHT_OF rule refer to this image.
			iconImageView.setId(10);
			adImageParams = new RelativeLayout.LayoutParams((int) px42,(int) px42);
			adImageParams.setMargins((int)this.px4, (int)this.px4, (int)this.px4, (int)this.px4);
			iconView.addView(iconImageView, adImageParams);
			TextView iconTextView = new TextView(activity);
			try {
				if (publicCustom.adText == null) {
					// An icon ad without text counts as a failed request
					sendResult(false, null, 0, 0);
				}
			} catch (Exception e) {
				publicCustom.adText = "Haven't description!";
			}
			iconTextView.setText(publicCustom.adText);
			iconTextView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			iconTextView.setTextColor(Color.rgb(extra.fgRed, extra.fgGreen,	extra.fgBlue));
			iconTextView.setMaxLines(2);
			iconTextView.setTextSize(16f);
			adDescriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			adDescriptionParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());
			adDescriptionParams.addRule(RelativeLayout.CENTER_VERTICAL);
			adDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adDescriptionParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			adDescriptionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			iconTextView.setGravity(Gravity.CENTER_VERTICAL);
			iconView.addView(iconTextView, adDescriptionParams);
			// Unlike the banner, the icon ad is reported at a fixed px320 by px50.
			sendResult(true, iconView, (int) px320, (int) px50);
			break;
		case 6:
			L.d(AdsMogoUtil.ADMOGO, "Serving custom type: html");
			// For html ads the ad_text field carries the markup itself, so an empty value leaves
			// nothing to render.
			if (publicCustom == null || publicCustom.adText == null || publicCustom.adText.equals("")) {
				L.w(AdsMogoUtil.ADMOGO, "html content is null or length is 0");
				sendResult(false, null, 0, 0);
				return;
			}

			// No result is sent here; MyWebViewClient reports success on onPageFinished, or its
			// timeout reports failure after 15 seconds.
			htmlAdView = new WebView(activity);
			webViewParent = htmlAdView;
			htmlAdView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			htmlAdView.getSettings().setJavaScriptEnabled(true);
			htmlAdView.setVerticalScrollBarEnabled(false);
			htmlAdView.setHorizontalScrollbarOverlay(false);
			htmlAdView.setWebViewClient(new MyWebViewClient(this));
			htmlAdView.loadDataWithBaseURL(null, publicCustom.adText, "text/html", "UTF-8", null);

			return;
		case 7:
			L.d(AdsMogoUtil.ADMOGO, "Serving custom type: gif");
			if (publicCustom == null || publicCustom.imageLink == null || publicCustom.imageLink.equals("")) {
				L.w(AdsMogoUtil.ADMOGO, "gif image link is null or length is 0");
				sendResult(false, null, 0, 0);
				return;
			}

			gifView = new WebView(activity);
			webViewParent = gifView;
			gifView.setVerticalScrollBarEnabled(false);
			gifView.setHorizontalScrollbarOverlay(false);
			gifView.setWebViewClient(new MyWebViewClient(this));
			// The GIF is wrapped in an img tag sized 320 by 50 with zero body padding and margin,
			// so the WebView renders it as a banner.
			String data = "<body style=\"padding:0; margin:0\">" + "<img src=\"" + publicCustom.imageLink + "\" " + "width=320 " + "height=50 " + "border=0 " + "align=\"middle\" " + "/>" + "</body>";
			gifView.loadData(data, "text/html", "UTF-8");
			return;
		default:
			L.w(AdsMogoUtil.ADMOGO, "Unknown custom type!");
			sendResult(false, null, 0, 0);
			return;
		}

		// Only the banner and icon cases reach this point, since every other case returns; the
		// drawable reference is dropped once it is attached to its ImageView.
		if (publicCustom != null && publicCustom.image != null) {
			publicCustom.image = null;
		}

	}

	/**
	 * Method inherited from parent AdsMogoAdapter
	 */
	public void finish() {
		// With the listener cleared, later sendResult calls return without reporting anything.
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "Ad Finished");
	}

	/**
	 * Clears both web ads' caches, including disk files, and drops the references; webViewParent
	 * keeps its value.
	 */
	public void clearCache()
	{
		if(null != htmlAdView)
		{
			htmlAdView.clearCache(true);
			htmlAdView = null;
		}
		if(null != gifView)
		{
			gifView.clearCache(true);
			gifView = null;
		}
	}
	
	/**
	 * Method inherited from parent AdsMogoAdapter
	 */
	public Ration click() {
		// A click before a successful fetch, or on an ad without a link, only logs and returns
		// null.
		if (publicCustom == null || publicCustom.link == null) {
			L.w(AdsMogoUtil.ADMOGO, "In onInterceptTouchEvent(), but custom.link is null");
		} else {
			AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
			Context context = adMogoLayout.activityReference.get();
			boolean landscape;

			// Link types other than 2 open the link and return the ration; type 1 uses the in-app
			// web activity, the rest use ACTION_VIEW, with 4 and 5 adding video and audio MIME
			// types.
			if (publicCustom.linkType != 2) {
				if (publicCustom.linkType == 1) {
					try {
						Intent openWebView = new Intent(context, AdsMogoWebView.class);
						Bundle bundle = new Bundle();
						bundle.putString("link", publicCustom.link);
						openWebView.putExtras(bundle);
						context.startActivity(openWebView);
					} catch (Exception e) {
						// If the in-app activity cannot be started, the same link is offered to
						// any app that handles ACTION_VIEW.
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(publicCustom.link));
							context.startActivity(intent);
						} catch (Exception ef) {
							L.w(AdsMogoUtil.ADMOGO, "onclick open activity err:" + ef);
						}
					}
				} else {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(publicCustom.link));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (publicCustom.linkType == 4) {
							// setDataAndType keeps the same URI but adds a MIME type, so a media
							// player can match the intent.
							i.setDataAndType(Uri.parse(publicCustom.link), "video/*");
						}
						if (publicCustom.linkType == 5) {
							i.setDataAndType(Uri.parse(publicCustom.link), "audio/*");
						}
						context.startActivity(i);
					} catch (Exception e) {
						L.w(AdsMogoUtil.ADMOGO, "onclick open activity err:" + e);
					}
				}
				return getRation();
			} else {
				// Orientation picks how ShowInfoDialog lays itself out; undefined or square
				// orientations fall back to portrait.
				Configuration cf = context.getResources().getConfiguration();
				int ori = cf.orientation;
				if (ori == Configuration.ORIENTATION_LANDSCAPE) {
					landscape = true;
				} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
					landscape = false;
				} else {
					landscape = false;// 默认为竖屏
				}
				
				// Launch type 2 downloads the app straight away, counts the click, starts the
				// count service and records the package; any other value shows an info dialog that
				// receives this adapter.
				if (publicCustom.launchType == 2) {
					AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
					AdsMogoCore core = adsMogoCoreReference.get();
					AdsMogoUtilTool.downloadAPK(getRation().type, publicCustom.cid, publicCustom.link,publicCustom.appName, context);
					if (core != null) {
						core.countClick(getRation());
					} 
					if (adsMogoLayout != null) {
						startService(adsMogoLayout,this.ration.type);
					}
					saveCurPkName();
				} else {
					new ShowInfoDialog(
							getRation().type, 
							publicCustom.cid, 
							adMogoLayout, 
							context, 
							publicCustom.appIcon,
							publicCustom.appName,
							publicCustom.appDes, 
							publicCustom.imageUrlList, 
							publicCustom.link, 
							landscape, 
							this).show();
					startService(adMogoLayout,this.ration.type);
				}
			}
		}
		// Both the download path and the missing-link case return null instead of the ration.
		return null;
	}

	/**
	 * Hands the ad's package name to RepeatCheck; skipped when there is no ad or no package name.
	 */
	public void saveCurPkName() {
		if (publicCustom != null && !TextUtils.isEmpty(publicCustom.packageName)) {
			AdsMogoLayout adMogo = adMogoLayoutReference.get();
			RepeatCheck.isAppRepeated(adMogo.activityReference.get(),publicCustom.packageName);
		}
	}
	
	private void startService(AdsMogoLayout adMogoLayout,int adtype) {
		// Runs only when the ad's al flag is 1 and the ration type is neither 45 nor 9; the extras
		// carry the package, click time in milliseconds, app id, cid, device id and country.
		if(publicCustom.al == 1 && adtype != 45 && adtype != 9){
			Activity activity = adMogoLayout.activityReference.get();
			Intent countService = new Intent(activity,CountService.class);
			countService.putExtra("package_name", publicCustom.packageName);
			countService.putExtra("package_time", System.currentTimeMillis());
			countService.putExtra("appid", adMogoLayout.configCenter.getAppid());
			countService.putExtra("cid", publicCustom.cid);
			countService.putExtra("uuid", GetUserInfo.getDeviceID(activity));
			countService.putExtra("country", adMogoLayout.configCenter.getCountryCode());
			countService.putExtra("adtype", "2");
			countService.putExtra("type", ration.type + "");
			countService.putExtra("actype", "3");
			activity.startService(countService);
		}
	}
	
	/**
	 * Records the ad's cid and type in ribAdcount before the listener checks, so this bookkeeping
	 * happens even when nothing is reported; for cid "abc" and type 27 the entry is key "27",
	 * value "abc|27", and a missing cid gives "|27".
	 */
	private void sendResult(boolean isSucceed,ViewGroup adView,int Width,int height) {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		Activity activity = adMogoLayout.activityReference.get();
		if (activity == null || ribAdcount == null) {
			return;
		}
		String cid = "";
		if (publicCustom != null && !TextUtils.isEmpty(publicCustom.cid)) {
			cid = publicCustom.cid;
		}
		this.ribAdcount.getNidAndType().put(getRation().type + "",cid + "|" + getRation().type);
		
		// No report once the activity is finishing or after finish() has cleared the listener.
		if(activity.isFinishing() || adsMogoCoreListener == null){
			return;
		}
		if(!isSucceed){
			adsMogoCoreListener.requestAdFail(adView);
		} else {
			adsMogoCoreListener.requestAdSuccess(adView, getRation().type, Width, height);
		}
	}
	

	/**
	 * Blocking call: builds a request URL from a format template chosen by ration type, appends
	 * optional area and location, prefixes a random host, then parses the body; it returns null
	 * when the layout is gone, the body is missing, I/O fails or parsing rejects the ad.
	 */
	public PublicCustom getPublicCustom(String nid,int type) {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return null;
		}
		
		Activity context = adMogoLayout.activityReference.get();

		HttpClient httpClient = new DefaultHttpClient();
		String check = "";
		String keyAdMogo = adMogoLayout.configCenter.getAppid();
		String adType = "1";
		String countryCode = adMogoLayout.configCenter.getCountryCode();
		String deviceID = GetUserInfo.getDeviceID(context);
		String networkType = GetUserInfo.getNetworkType(context);
		String cityName = adMogoLayout.configCenter.getCityName();
		String latitudeAndlongitude = adMogoLayout.configCenter.getLatitudeAndlongitude();
		String url;
		
		// Each template takes its arguments in its own order, so any edit here must keep the order
		// of the placeholders in AdsMogoRequestDomain.
		if (type == 45) {
			url = String.format(AdsMogoRequestDomain.urlExchange, keyAdMogo,adType, countryCode, deviceID,networkType);
		} else if(type == 27){
			url = String.format(AdsMogoRequestDomain.urlMogo,keyAdMogo, nid, adType, countryCode,deviceID, networkType, 0);
			
			// Only type 27 sends a check value, a hex digest of these fields concatenated in this
			// exact order; reordering them changes the header value sent as "c".
			check = AdsMogoUtilTool.convertToHex(keyAdMogo + adType
					+ countryCode + "2" + networkType + deviceID
					+ nid + "YOUR_REQUEST_CHECK_SALT");
		}else if(type == 48){
			url = String.format(AdsMogoRequestDomain.urlPremium,keyAdMogo, nid, deviceID,adType, countryCode, networkType);
		
		}else if(type == 54){
			url = String.format(AdsMogoRequestDomain.urlRecommend,keyAdMogo, nid, deviceID,adType, countryCode, networkType);
		}else {
			url = String.format(AdsMogoRequestDomain.urlCustom,keyAdMogo, nid, deviceID, countryCode,adType);
		}
		if(!TextUtils.isEmpty(cityName)){
			// The city name is URL-encoded with the platform default charset, while the location
			// string is appended as it stands.
			url+="&area="+URLEncoder.encode(cityName);
		}
		if(!TextUtils.isEmpty(latitudeAndlongitude)){
			url+="&ll="+latitudeAndlongitude;
		}
		HttpGet httpGet = new HttpGet(getRequestUrl(url));
		
		if(type == 27){
			httpGet.setHeader("c",check);
		}

		String jsonString;
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);// 获得响应
			L.d(AdsMogoUtil.ADMOGO, httpResponse.getStatusLine().toString());
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				// The status line is only logged, so a non-success reply is still parsed and
				// usually fails as JSON.
				jsonString = EntityUtils.toString(entity);
				return parsePublicCustomJsonString(jsonString);
			}
		} catch (ClientProtocolException e) {
			L.e(AdsMogoUtil.ADMOGO, "Caught ClientProtocolException in getAd()",e);
		} catch (IOException e) {
			L.e(AdsMogoUtil.ADMOGO, "Caught IOException in getAd()", e);
		}

		return null;
	}

	/**
	 * nextDouble lies in [0, 1), so the index always falls within the list; with three domains and
	 * 0.7 the product is 2.1, which truncates to index 2.
	 */
	private static String getRequestUrl(String urlAction) {
		Random generator = new Random();
		int index = (int) (generator.nextDouble() * AdsMogoRequestDomain.getThirdDomains().size());
		return "http://cus."
				+ AdsMogoRequestDomain.getSecondDomain()
				+ AdsMogoRequestDomain.getThirdDomains().get(index)
				+ urlAction;
	}

	/**
	 * Every key read below with get... is required; a missing one throws JSONException and the
	 * whole ad is dropped, though img_url1 is read only for png size 3.
	 */
	private PublicCustom parsePublicCustomJsonString(String jsonString) {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return null;
		}

		PublicCustom custom = new PublicCustom();

		try {
			JSONObject json = new JSONObject(jsonString);
			custom.type = json.getInt("ad_type");
			custom.cid = json.getString("cid");
			custom.imageLink = json.getString("img_url");
			custom.iconLink = json.getString("AppIcon");
			custom.appName = json.getString("AppName");
			custom.link = json.getString("redirect_url");
			custom.appDes = json.getString("AppDes");
			custom.adText = json.getString("ad_text");
			custom.linkType = json.getInt("link_type");
			custom.launchType = json.getInt("launch_type");
			custom.imageUrlList = parseImageJson(json.getJSONArray("AppImage"));

			custom.al = json.getInt("al");
			custom.packageName = json.getString("pn");

			// A download ad for an app that is already installed is discarded.
			if (!TextUtils.isEmpty(custom.packageName) && custom.linkType == 2) {
				Context context = adsMogoLayout.activityReference.get();
				if (context != null) {
					if (RepeatCheck.isAppInstalled(context, custom.packageName)) {
						return null;
					}
				}
			}
			
			// Adjust image sizes to the configured png size
			switch (adsMogoLayout.configCenter.getPngSize()) {
				case 1:
					custom.iconLink = custom.iconLink.replace("76x76", "38x38");
					break;
				case 2:
					custom.iconLink = custom.iconLink.replace("76x76", "38x38");
					break;
				// Size 3 swaps in img_url1 when it is non-empty, asks for a 60x60 icon, and
				// doubles each screenshot from 104x156 to 208x312.
				case 3:
					if(!json.getString("img_url1").equals("")){
						custom.imageLink = json.getString("img_url1");
					}
					custom.iconLink = custom.iconLink.replace("76x76", "60x60");
					for (int i = 0; i < custom.imageUrlList.size(); i++) {
						custom.imageUrlList.set(i, custom.imageUrlList.get(i).replace("104x156", "208x312"));
					}
					break;
				default:
					break;
				}

			// HTML and GIF ads render inside a WebView and need no drawable; for other types, a
			// failed image download discards the ad.
			if(custom.type != 7 && custom.type != 6){
				if (custom.imageLink != null && !custom.imageLink.equals("")) {
					Drawable imageDrawable = fetchImage(custom.imageLink);
					if (imageDrawable == null) {
						return null;
					}
					custom.image = imageDrawable;
				}
			}

			// Download ads also need the app icon, which the info dialog shows; failing to fetch
			// it discards the ad.
			if (custom.linkType == 2) {
				if (custom.iconLink != null && !custom.iconLink.equals("")) {
					Drawable appiconDrawable = fetchImage(custom.iconLink);
					if (appiconDrawable == null) {
						return null;
					}
					custom.appIcon = appiconDrawable;
				}
			}
		} catch (JSONException e) {
			L.w(AdsMogoUtil.ADMOGO, "parsePublicCustomJson Exception or not have ads");
			return null;
		}

		// Writes the ad's cid into the shared ration's nid and tags download ads with
		// "&download=1", leaving an empty tag otherwise.
		if (!TextUtils.isEmpty(custom.cid)) {
			getRation().nid = custom.cid;
			String actionTag = "";
			if (custom.linkType == 2) {
				actionTag = "&download=1";
			}
			getRation().tag = actionTag;
		}

		return custom;
	}

	/**
	 * Keeps every URL from the array in order; any JSONException yields null instead of a partial
	 * list.
	 */
	private List<String> parseImageJson(JSONArray json) {
		List<String> imageList = new ArrayList<String>();
		try {

			for (int i = 0; i < json.length(); i++) {
				String imageURL = json.getString(i);
				if (imageURL != null) {
					imageList.add(imageURL);
				}
			}
			return imageList;
		} catch (JSONException e) {
			L.e(AdsMogoUtil.ADMOGO,"JSONException in parsing image JSON. This may or may not be fatal.", e);
		}
		return null;
	}

	/**
	 * Blocking download decoded into a Drawable; any exception, including a malformed URL, is
	 * logged and yields null.
	 */
	public Drawable fetchImage(String urlString) {
		Drawable d = null;

		try {
			URL url = new URL(urlString);
			InputStream is = (InputStream) url.getContent();
			d = Drawable.createFromStream(is, "src");

			is.close();
			return d;
		} catch (Exception e) {
			L.w(AdsMogoUtil.ADMOGO, "Unable to fetchImage() and imgUrl-->"+urlString,e);
			d = null;
		}
		return d;
	}

	/**
	 * Counts the click through the core only while the core is still alive.
	 */
	public void sendCountClick() {
		AdsMogoCore core = adsMogoCoreReference.get();
		if (core != null) {
			core.countClick(getRation());
		}
		L.v(AdsMogoUtil.ADMOGO, "sendCountClick finish");
	}

	/**
	 * Building this client starts the adapter's timeout timer, so the 15-second countdown begins
	 * before loading starts.
	 */
	private class MyWebViewClient extends WebViewClient {
		PublicCustomAdapter publicCustomAdapter;

		public MyWebViewClient(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
			TimeOutConTimer = new Timer();
			TimeOutConTimer.schedule(new WebViewTimeoutTask(publicCustomAdapter), TIME_WEBLOADOUT);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops every navigation inside the ad view, so it never leaves its
			// first content.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			L.d(AdsMogoUtil.ADMOGO, "PublicCustom webView load finished");
			// Cancelling first keeps the timeout from reporting failure after a successful load.
			if (TimeOutConTimer != null) {
				TimeOutConTimer.cancel();
			}

			sendResult(true, view, (int) publicCustomAdapter.px320, (int) publicCustomAdapter.px50);
			super.onPageFinished(htmlAdView, url);
		}

	}

	/**
	 * Runs on the scheduler thread: it stores the fetched ad in the shared field, reports failure
	 * from this thread, and posts display to the UI handler on success.
	 */
	private class FetchPublicRunnable implements Runnable {
		private PublicCustomAdapter publicCustomAdapter;

		public FetchPublicRunnable(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
		}

		public void run() {
			AdsMogoLayout adMogoLayout = publicCustomAdapter.adMogoLayoutReference.get();
			if (adMogoLayout != null) {
				publicCustom = getPublicCustom(publicCustomAdapter.ration.nid, publicCustomAdapter.ration.type);
				if (publicCustom == null) {
					L.w(AdsMogoUtil.ADMOGO, "getPublicCustom fail publicCustom is null");
					sendResult(false, null, 0, 0);
				} else {
					adMogoLayout.handler.post(new DisplayPublicRunnable(publicCustomAdapter));
				}
			}
		}
	}

	/**
	 * Static, so it holds the adapter only through the field it is given.
	 */
	private static class DisplayPublicRunnable implements Runnable {
		private PublicCustomAdapter publicCustomAdapter;

		public DisplayPublicRunnable(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
		}

		public void run() {
			if (publicCustomAdapter != null) {
				publicCustomAdapter.displayPublicCustom();
			}
		}
	}

	/**
	 * Fires after TIME_WEBLOADOUT and posts to the UI handler, where the WebView was made, to stop
	 * loading and report failure.
	 */
	private class WebViewTimeoutTask extends TimerTask {
		PublicCustomAdapter publicCustomAdapter;

		public WebViewTimeoutTask(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
		}

		public void run() {
			AdsMogoLayout adMogoLayout = publicCustomAdapter.adMogoLayoutReference.get();
			if (adMogoLayout == null) {
				L.w(AdsMogoUtil.ADMOGO, "WebViewTimeoutTask AdsMogoLayout reference fail AdMogo will sleep");
				return;
			}
			
			L.w(AdsMogoUtil.ADMOGO, "publiccustom webView load timeout");
			// the web view is stopped on the UI thread, where it was made
			adMogoLayout.handler.post(new Runnable() {
				public void run() {
					if (webViewParent != null) {
						webViewParent.stopLoading();
					}
					sendResult(false, null, 0, 0);
				}
			});
		}

	}

}
