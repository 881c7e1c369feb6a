/*
 * Fetches configuration from the server by trying a shuffled list of third-level domains in turn.
 * The constructor shuffles the domains and builds a URL template that leaves one %s for the
 * domain. getConfigData fills that slot through getCfgDomain for each domain until one returns a
 * non-empty body. A body other than the ["empty"] marker is saved to storage and parsed. Null is
 * returned if every domain answers empty, if the server sends the marker, or if the layout or its
 * config center is missing.
 */
package com.adsmogo.controller.adsmogoconfigsource;

import android.app.Activity;
import android.text.TextUtils;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.AdsMogoNetWorkHelper;
import com.adsmogo.controller.count.SendOfflineData;
import com.adsmogo.util.AdsMogoRequestDomain;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.FileReadWrite;
import com.adsmogo.util.L;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AdsMogoConfigCallService {
	
	String baseRequestUrl;
	AdsMogoLayout adsMogoLayout;
	/**
	 * This list is filled once in random order, and getConfigData walks it by index.
	 */
	ArrayList<String> thirdDomains = new ArrayList<String>();
	String timestamp;

	public AdsMogoConfigCallService(AdsMogoLayout adsMogoLayout, String timestamp) {
		this.adsMogoLayout = adsMogoLayout;
		this.timestamp = timestamp;
		// The cloned copy is emptied by the shuffle below, so the list returned by getThirdDomains
		// is left unchanged.
		ArrayList<String> thirdDomainList = (ArrayList<String>) AdsMogoRequestDomain.getThirdDomains().clone();

        // shuffle the third-level domains into random order
        Random random = new Random();
        while (thirdDomainList.size() > 0) {
            // Each pass removes one remaining entry at a random index and appends it, so every
            // domain ends up in thirdDomains exactly once.
            int randomNumber = Math.abs(random.nextInt()) % thirdDomainList.size();
            thirdDomains.add(thirdDomainList.remove(randomNumber));
        }
		String httpType = "http://cfg.";
		String secondDomain = AdsMogoRequestDomain.getSecondDomain();
		String url = String.format(AdsMogoRequestDomain.urlConfig
				, adsMogoLayout.configCenter.getAppid()
				, AdsMogoUtil.VER
				, adsMogoLayout.configCenter.getAdType()
				, adsMogoLayout.configCenter.getCountryCode());
		// The app id, SDK version, ad type and country code are already filled in, and the
		// remaining %s receives a third-level domain in getCfgDomain.
		baseRequestUrl = httpType + secondDomain + "%s" + url;
	}
	
	
	public AdsMogoConfigData getConfigData() {
		AdsMogoConfigData configData = null;

		if (null == adsMogoLayout) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigCallService getConfigData adsMogoLayout is null");
			return configData;
		}
		
		if (null == adsMogoLayout.configCenter) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigCallService getConfigData configCenter is null");
			return configData;
		}
		
		AdsMogoNetWorkHelper netWorkHelper = new AdsMogoNetWorkHelper();
		L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigCallService thirdDomains size is:" + thirdDomains.size());
		// An empty response moves on to the next domain, and the first non-empty response ends the
		// loop either way.
		for (int i = 0; i < thirdDomains.size(); i++) {
			String url = getCfgDomain(i, timestamp);
			L.i(AdsMogoUtil.ADMOGO, "getConfigData url is :" + url);
			String result = netWorkHelper.getContentByGetType(url);
			L.i(AdsMogoUtil.ADMOGO, "getConfigData is :" + result);
			if (!TextUtils.isEmpty(result)) {
				L.i(AdsMogoUtil.ADMOGO, "getConfigData is not null");
				// Offline data sending is scheduled for any non-empty response, including the
				// ["empty"] marker.
				adsMogoLayout.scheduler.schedule(new SendOfflineData(adsMogoLayout), 0, TimeUnit.SECONDS);
				// Newlines are stripped first, so a marker followed by a trailing newline still
				// matches.
				if (!"[\"empty\"]".equals(result.replace("\n", ""))){
					L.i(AdsMogoUtil.ADMOGO, "getConfigData is no Empty");
					Activity context = adsMogoLayout.activityReference.get();
					if (context == null) {
						L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigCallService getConfigData activity is null");
					} else {
						String appId = adsMogoLayout.configCenter.getAppid();
						int type = adsMogoLayout.configCenter.getAdType();
						String countryCode = adsMogoLayout.configCenter.getCountryCode();
						// The raw response is cached only while the activity is alive, but parsing
						// below happens either way.
						FileReadWrite.writeConfigRomSource(context, appId, type + "", countryCode, result);
					}
					configData = AdsMogoAnalysisJson.parseConfigurationString(result, adsMogoLayout.configCenter.getCountryCode());
					break;
				} else {
					L.i(AdsMogoUtil.ADMOGO, "getConfigData is Empty");
					break;
				}
			}
		}

		return configData;
	}
	
	private String getCfgDomain(int position, String timestamp) {
		String domain = thirdDomains.get(position);
		String cfgUrl = String.format(baseRequestUrl, domain);
		// Spaces in the timestamp are encoded, so "a b" is sent as "a%20b".
		if (!TextUtils.isEmpty(timestamp)) cfgUrl += "&timestamp=" + this.timestamp.replace(" ", "%20");
		return cfgUrl;
	}
	
}
