/*
 * Acts as the last config source: it reads a bundled asset named after the app id plus ".config".
 * One section is chosen by ad type and country code, parsed through AdsMogoAnalysisJson, cached in
 * ramConfig, posted to the layout's config list and written to storage. A missing asset is logged
 * and nothing is posted.
 */
package com.adsmogo.controller.adsmogoconfigsource;

import android.app.Activity;
import android.text.TextUtils;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.FileReadWrite;
import com.adsmogo.util.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsMogoConfigSourceOfflineFile extends AdsMogoConfigSource {

	public AdsMogoConfigSourceOfflineFile(AdsMogoLayout adsMogoLayout) {
		super(adsMogoLayout);
	}
	
	@Override
	public void refreshConfig() {
		// Each guard below returns without posting any config.
		try {
			L.v(AdsMogoUtil.ADMOGO,"read Offline File");
			if (null == adsMogoLayout) {
				L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigSourceOfflineFile refreshConfig adsMogoLayout is null");
				return;
			}
			
			Activity activity = adsMogoLayout.activityReference.get();
			if (null == activity) {
				L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigSourceOfflineFile refreshConfig activity is null");
				return;
			}
			
			if (null == adsMogoLayout.configCenter) {
				L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigSourceOfflineFile refreshConfig configCenter is null");
				return;
			}
			
			String appid = adsMogoLayout.configCenter.getAppid();
			int type = adsMogoLayout.configCenter.getAdType();
			// For app id "abc" the asset read is "abc.config", and a missing asset raises the
			// IOException caught below.
			InputStream stream = activity.getAssets().open(appid + ".config");
			String resultString = convertStreamToString(stream);
			parseOfflineConfigurationString(resultString, type, appid);
		} catch (IOException e) {
			L.v(AdsMogoUtil.ADMOGO,"No Offline File");
		}
	}
	
	/**
	 * Reads the stream line by line through an 8 KB buffer and appends "\n" after every line,
	 * including the last. The stream is closed in finally whether or not reading succeeds. A read
	 * or close failure returns null, which makes the JSONObject constructor throw a
	 * NullPointerException that parseOfflineConfigurationString catches.
	 */
	public String convertStreamToString(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream),
				8 * 1024);
		StringBuilder stringBuilder = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
		} catch (IOException e) {
			L.e(AdsMogoUtil.ADMOGO, "Caught IOException in convertStreamToString()", e);
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				L.e(AdsMogoUtil.ADMOGO, "Caught IOException in convertStreamToString()", e);
				return null;
			}
		}

		return stringBuilder.toString();
	}
	
	private void parseOfflineConfigurationString(String parseJson, int type, String appId) {
		try {
			JSONObject jsonObject = new JSONObject(parseJson);
			String countryCode = adsMogoLayout.configCenter.getCountryCode();
			// Type 128 picks a fullscreen section and any other type picks a banner section. A
			// country code of "cn" in any case picks _cn, and every other code picks _en. A
			// missing section throws JSONException, and a null country code throws
			// NullPointerException, both caught below.
			if (type==128) {
				if (countryCode.equalsIgnoreCase("cn")) {
					jsonObject = jsonObject.getJSONObject("fullscreen_cn");
				} else {
					jsonObject = jsonObject.getJSONObject("fullscreen_en");
				}
			} else {
				if (countryCode.equalsIgnoreCase("cn")) {
					jsonObject = jsonObject.getJSONObject("banner_cn");
				} else {
					jsonObject = jsonObject.getJSONObject("banner_en");
				}
			}
			
			if (!TextUtils.isEmpty(jsonObject.toString())) {
				AdsMogoConfigData configData = AdsMogoAnalysisJson.parseConfigurationString(jsonObject.toString(), countryCode);
				if (null != configData) {
					// The cache key joins the three values, so "abc", 128 and "cn" give
					// "abc128cn".
					AdsMogoConfigCenter.ramConfig.put(appId + type + countryCode, configData);
					adsMogoLayout.configCenter.adsMogoConfigDataList.postConfigData(configData);
				}
				Activity context = adsMogoLayout.activityReference.get();
				if (context == null) {
					L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigCallService getConfigData activity is null");
				} else {
					// Only the selected section is written, not the whole asset, and it is written
					// whether or not parsing produced a config.
					FileReadWrite.writeConfigRomSource(context, appId, type + "", countryCode, jsonObject.toString());
				}
			}
		} catch (JSONException e) {
			L.e(AdsMogoUtil.ADMOGO, "Unable to parse response from JSON. This may or may not be fatal.", e);
		} catch (NullPointerException e) {
			L.e(AdsMogoUtil.ADMOGO, "Unable to parse response from JSON. This may or may not be fatal.", e);
		}
	}
	

}
