package com.adsmogo.util;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigData;

/**
 * Tells, once a config is there, when the config names a newer mediation version than this one.
 */
public class AdsMogoUpDate {
	private AdsMogoLayout adsMogoLayout;

	public AdsMogoUpDate(AdsMogoLayout adsMogoLayout) {
		this.adsMogoLayout = adsMogoLayout;
	}

	public void upDate() {
		AdsMogoConfigData data = adsMogoLayout.configCenter.adsMogoConfigDataList.getCurConfigData();
		if (data != null && data.getExtra() != null && data.getExtra().SDKversion > AdsMogoUtil.VER)
			L.w(AdsMogoUtil.ADMOGO, "mediation version " + data.getExtra().SDKversion + " is out, this is " + AdsMogoUtil.VER);
	}
}
