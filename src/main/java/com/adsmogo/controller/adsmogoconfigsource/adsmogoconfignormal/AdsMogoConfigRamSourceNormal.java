/*
 * Serves the ad configuration from the static in-memory cache AdsMogoConfigCenter.ramConfig, keyed
 * by appid, ad type and country code joined as text, as one link in a chain of config sources. A
 * miss passes the request to the next source. A hit is posted to the layout's config list.
 */
package com.adsmogo.controller.adsmogoconfigsource.adsmogoconfignormal;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigData;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigSource;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

/**
 * 
 * 项目名：AdsMogo SDk for android<br>
 * 类名：AdsMogoConfigRamSourceNormal<br>
 * 类描述：内存拉取配置处理类，常规流程<br>
 */
public class AdsMogoConfigRamSourceNormal extends AdsMogoConfigSource {

	public AdsMogoConfigRamSourceNormal(AdsMogoLayout adsMogoLayout) {
		super(adsMogoLayout);
	}

	@Override
	public void refreshConfig() {
		AdsMogoConfigData ramConfigData = null;
		if (adsMogoLayout == null) {
			return;
		}
		if (adsMogoLayout.configCenter == null) {
			return;
		}
		if (AdsMogoConfigCenter.ramConfig.size() > 0) {
			String appid = adsMogoLayout.configCenter.getAppid();
			int type = adsMogoLayout.configCenter.getAdType();
			String countryCode = adsMogoLayout.configCenter.getCountryCode();
			ramConfigData = AdsMogoConfigCenter.ramConfig.get(appid + type + countryCode);
		}
		if (ramConfigData == null) {
			L.i(AdsMogoUtil.ADMOGO, "ram is null");
			if (nextConfigSource != null) {
				nextConfigSource.refreshConfig();
			}
		} else {
			L.i(AdsMogoUtil.ADMOGO, "ram is no null");
			// Unlike the fast memory source, a hit keeps the chain link, so a later miss on this
			// instance still reaches the next source.
			if (adsMogoLayout.configCenter.adsMogoConfigDataList != null) {
				adsMogoLayout.configCenter.adsMogoConfigDataList.postConfigData(ramConfigData);
			}
		}
	}
}
