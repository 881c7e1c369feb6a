/*
 * Serves the ad configuration from the in-memory cache AdsMogoConfigCenter.ramConfig, a static map
 * shared by every layout, as one link in a chain of config sources. On a miss it hands the request
 * to the next source. On a hit it posts the cached data to the layout's config list.
 */
package com.adsmogo.controller.adsmogoconfigsource.adsmogoconfigfast;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigData;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigSource;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

/**
 * 
 * 项目名：AdsMogo SDk for android<br>
 * 类名：AdsMogoConfigRamSourceFast<br>
 * 类描述：内存拉取配置处理类，快速加载流程<br>
 */
public class AdsMogoConfigRamSourceFast extends AdsMogoConfigSource {

	public AdsMogoConfigRamSourceFast(AdsMogoLayout layout) {
		super(layout);
	}

	@Override
	public void refreshConfig() {
		AdsMogoConfigData ramConfigData = null;
		if (adsMogoLayout == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRamSourceFast refreshConfig adsMogoLayout is null");
			return;
		}
		if (adsMogoLayout.configCenter == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRamSourceFast refreshConfig adsMogoLayout.configCenter is null");
			return;
		}
		// An empty map skips building the key.
		if (AdsMogoConfigCenter.ramConfig.size() > 0) {
			L.i(AdsMogoUtil.ADMOGO, "ramConfig size > 0");
			String appid = adsMogoLayout.configCenter.getAppid();
			int type = adsMogoLayout.configCenter.getAdType();
			String countryCode = adsMogoLayout.configCenter.getCountryCode();
			// The key joins appid, ad type and country code as text, so "abc", 1 and "CN" give
			// "abc1CN".
			ramConfigData = AdsMogoConfigCenter.ramConfig.get(appid + type + countryCode);
		}
		if (ramConfigData == null) {
			L.i(AdsMogoUtil.ADMOGO, "ram is null");
			if (nextConfigSource != null) {
				nextConfigSource.refreshConfig();
			}
		} else {
			L.i(AdsMogoUtil.ADMOGO, "ram is not null");
			// 配置列表不为null时投递配置，并终止后续来源
			if (adsMogoLayout.configCenter.adsMogoConfigDataList != null) {
				adsMogoLayout.configCenter.adsMogoConfigDataList.postConfigData(ramConfigData);
				// Dropping the link means later refreshes on this instance stop here instead of
				// reaching the next source.
				this.nextConfigSource = null;
			}
		}
	}

}
