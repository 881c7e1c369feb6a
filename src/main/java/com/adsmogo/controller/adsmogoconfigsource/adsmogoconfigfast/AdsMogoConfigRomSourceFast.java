/*
 * Reads the ad configuration stored on the device for the layout's appid, ad type and country
 * code, as one link in a chain of config sources. When nothing is read, it passes the request
 * straight to the next source. When data is read, it posts the data to the layout's config list at
 * once and copies it into the shared in-memory cache, so the memory source finds it next time. It
 * then queues a call to the next source on the layout's scheduler with zero delay, so stored data
 * is shown first and the next source still runs afterwards.
 */
package com.adsmogo.controller.adsmogoconfigsource.adsmogoconfigfast;

import android.app.Activity;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigData;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigSource;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.FileReadWrite;
import com.adsmogo.util.L;

import java.util.concurrent.TimeUnit;

/**
 * 类描述：本地拉取配置处理类，快速加载流程<br>
 */
public class AdsMogoConfigRomSourceFast extends AdsMogoConfigSource {

	public AdsMogoConfigRomSourceFast(AdsMogoLayout layout) {
		super(layout);
	}

	@Override
	public void refreshConfig() {
		AdsMogoConfigData romConfigData = null;
		if (adsMogoLayout == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRomSourceFast refreshConfig adsMogoLayout is null");
			return;
		}
		if (adsMogoLayout.configCenter == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRomSourceFast refreshConfig configCenter is null");
			return;
		}
		if (adsMogoLayout.configCenter.adsMogoConfigDataList == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRomSourceFast refreshConfig adsMogoConfigDataList is null");
			return;
		}
		// The activity comes through a reference that may be cleared. If it has been, nothing is
		// read and the chain is not continued.
		Activity activity = adsMogoLayout.activityReference.get();
		if (activity == null) {
			L.i(AdsMogoUtil.ADMOGO, "AdsMogoConfigRomSourceFast refreshConfig adsMogoLayout is null");
		} else {
			String appid = adsMogoLayout.configCenter.getAppid();
			int type = adsMogoLayout.configCenter.getAdType();
			String countryCode = adsMogoLayout.configCenter.getCountryCode();
			// The ad type is passed to the file reader as a string, so 1 becomes "1".
			romConfigData = FileReadWrite.readConfigRomSource(activity, appid, type + "", countryCode);
			if (romConfigData == null) {
				L.i(AdsMogoUtil.ADMOGO, "rom is null");
				if (nextConfigSource != null) {
					nextConfigSource.refreshConfig();
				}
			} else {
				L.i(AdsMogoUtil.ADMOGO, "rom not is null");
				adsMogoLayout.configCenter.adsMogoConfigDataList.postConfigData(romConfigData);
				AdsMogoConfigCenter.ramConfig.put(appid + type + countryCode, romConfigData);
				// 立即调度一次服务器拉取
				if (adsMogoLayout != null) {
					adsMogoLayout.scheduler.schedule(new ConfigCallServiceRunnable(
							romConfigData.getExtra() != null ? romConfigData.getExtra().timestamp : "", this), 0, TimeUnit.SECONDS);
				}
			}
		}
	}

	/**
	 * Defers the owning instance's next source to the scheduler. It reads nextConfigSource when it
	 * runs, not when it is scheduled.
	 */
	class ConfigCallServiceRunnable implements Runnable {

		String timeStamp;

		AdsMogoConfigRomSourceFast adsMogoConfigRomSourceFast;

		public ConfigCallServiceRunnable(String timeStamp, AdsMogoConfigRomSourceFast adsMogoConfigRomSourceFast) {
			this.timeStamp = timeStamp;
			this.adsMogoConfigRomSourceFast = adsMogoConfigRomSourceFast;
		}

		@Override
		public void run() {
			L.i(AdsMogoUtil.ADMOGO, "Runnable call service");
			if (adsMogoConfigRomSourceFast.nextConfigSource != null) {
				adsMogoConfigRomSourceFast.nextConfigSource.refreshConfig();
			}

		}
	}
}
