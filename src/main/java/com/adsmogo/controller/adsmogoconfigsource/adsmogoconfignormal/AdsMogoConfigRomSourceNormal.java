/*
 * Reads the ad configuration stored on the device for the layout's appid, ad type and country
 * code, as one link in a chain of config sources. Data that is found is posted to the layout's
 * config list and copied into the shared in-memory cache. The next source is then called either
 * way, directly rather than through a scheduler. This way stored data appears first and the next
 * source still runs after it.
 */
package com.adsmogo.controller.adsmogoconfigsource.adsmogoconfignormal;

import android.app.Activity;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigData;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigSource;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.FileReadWrite;
import com.adsmogo.util.L;

/**
 * 
 * 项目名：AdsMogo SDk for android<br>
 * 类名：AdsMogoConfigRomSourceNormal<br>
 * 类描述：本地拉取配置处理类，常规流程<br>
 */
public class AdsMogoConfigRomSourceNormal extends AdsMogoConfigSource {

	public AdsMogoConfigRomSourceNormal(AdsMogoLayout adsMogoLayout) {
		super(adsMogoLayout);
	}

	@Override
	public void refreshConfig() {
		AdsMogoConfigData romConfigData = null;
		if (adsMogoLayout == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRomSourceNormal refreshConfig adsMogoLayout is null");
			return;
		}
		if (adsMogoLayout.configCenter == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRomSourceNormal refreshConfig configCenter is null");
			return;
		}
		if (adsMogoLayout.configCenter.adsMogoConfigDataList == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRomSourceNormal refreshConfig configList is null");
			return;
		}
		Activity activity = adsMogoLayout.activityReference.get();
		if (activity == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRomSourceNormal refreshConfig activity is null");
			return;
		} 
		String appid = adsMogoLayout.configCenter.getAppid();
		int type = adsMogoLayout.configCenter.getAdType();
		String countryCode = adsMogoLayout.configCenter.getCountryCode();
		romConfigData = FileReadWrite.readConfigRomSource(activity, appid, type + "", countryCode);
		// All work after the read depends on a next source being set. With none, the data read is
		// neither posted nor cached.
		if (nextConfigSource != null) {
			if (romConfigData == null) {
				L.i(AdsMogoUtil.ADMOGO, "rom is null");
				nextConfigSource.refreshConfig();
			} else {
				L.i(AdsMogoUtil.ADMOGO, "rom is no null");
				adsMogoLayout.configCenter.adsMogoConfigDataList.postConfigData(romConfigData);
				// The key is built the same way as in the memory sources, so "abc", 1 and "CN"
				// give "abc1CN".
				AdsMogoConfigCenter.ramConfig.put(appid + type + countryCode, romConfigData);
				nextConfigSource.refreshConfig();
			}
		}
	}
}
