/*
 * Fetches the ad configuration from the server through AdsMogoConfigCallService, as one link in a
 * chain of config sources. The request carries the timestamp of the config already in the layout's
 * list. The timestamp is an empty string when the list is empty or that config has no extra data.
 * New data is cached in the shared in-memory map and handed to the list through refreshData, where
 * the fast variant calls postConfigData.
 */
package com.adsmogo.controller.adsmogoconfigsource.adsmogoconfignormal;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCallService;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigData;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigSource;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

/**
 * 类描述：服务器拉取配置处理类，常规流程.<br>
 */
public class AdsMogoConfigServiceSourceNormal extends AdsMogoConfigSource {

	public AdsMogoConfigServiceSourceNormal(AdsMogoLayout layout) {
		super(layout);
	}

	@Override
	public void refreshConfig() {
		if (adsMogoLayout == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigServiceSource refreshConfig adsMogoLayout is null");
			return;
		}
		if (adsMogoLayout.configCenter == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigServiceSource refreshConfig configCenter is null");
			return;
		}
		if (adsMogoLayout.configCenter.adsMogoConfigDataList == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigServiceSource refreshConfig configList is null");
			return;
		}
		
		
		String timeStamp = "";
		int size = adsMogoLayout.configCenter.adsMogoConfigDataList.size();
		if(size > 0){
			Extra  extra = adsMogoLayout.configCenter.adsMogoConfigDataList.getFreshConfigData(false).getExtra();
			if(extra != null){
				timeStamp = extra.timestamp;
			}
		}
		L.i(AdsMogoUtil.ADMOGO, "Config timeStamp is :" + timeStamp);
		AdsMogoConfigCallService configCallService = new AdsMogoConfigCallService(adsMogoLayout, timeStamp);
		
		AdsMogoConfigData configData = configCallService.getConfigData();
		if (configData != null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigCallService configData is not null");
			String appid = adsMogoLayout.configCenter.getAppid();
			int type = adsMogoLayout.configCenter.getAdType();
			String countryCode = adsMogoLayout.configCenter.getCountryCode();
			// Caching lets a later memory-source refresh for the same key return this data without
			// a new request.
			AdsMogoConfigCenter.ramConfig.put(appid + type + countryCode, configData);
			adsMogoLayout.configCenter.adsMogoConfigDataList.refreshData(configData);
		} else {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigCallService configData is null");
			// An empty result falls back to the next source only while the list holds nothing, so
			// a config the list already has is kept rather than replaced.
			if (adsMogoLayout.configCenter.adsMogoConfigDataList.size() <= 0) {
				nextConfigSource.refreshConfig();
			}
		}
	}

}
