package com.adsmogo.controller.adsmogoconfigsource;

import android.app.Activity;

import com.adsmogo.controller.CountryCodeHelp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a layout asks for (app id, ad type, country, loading mode) and the configs it got.
 * ramConfig keeps the configs of this process, by app id + ad type + country.
 */
public class AdsMogoConfigCenter {
	public static Map<String, AdsMogoConfigData> ramConfig = new ConcurrentHashMap<String, AdsMogoConfigData>();

	public AdsMogoConfigDataList adsMogoConfigDataList = new AdsMogoConfigDataList();
	private String appid;
	private int adType;
	private String countryCode;
	private boolean expressMode;
	private int pngSize;
	private String cityName;
	private String latitudeAndlongitude;

	public AdsMogoConfigCenter(Activity activity, String appid, int adType, boolean expressMode) {
		this.appid = appid;
		this.adType = adType;
		this.expressMode = expressMode;
		this.countryCode = CountryCodeHelp.getCountryCode(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		// image size class of the custom ads: 1 low, 2 medium, 3 high density
		this.pngSize = density < 1 ? 1 : (density < 1.5 ? 2 : 3);
	}

	public String getAppid() {
		return appid;
	}

	public int getAdType() {
		return adType;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public boolean isExpressMode() {
		return expressMode;
	}

	public int getPngSize() {
		return pngSize;
	}

	public String getCityName() {
		return cityName;
	}

	/** "latitude,longitude", or null when unknown */
	public String getLatitudeAndlongitude() {
		return latitudeAndlongitude;
	}

	public void setLatitudeAndlongitude(String latitudeAndlongitude) {
		this.latitudeAndlongitude = latitudeAndlongitude;
	}
}
