package com.adsmogo.controller.adsmogoconfigsource;

import java.util.ArrayList;

/**
 * The configs a layout received, newest last. The rotation takes the newest into use; the
 * adapters read the one in use.
 */
public class AdsMogoConfigDataList {
	private final ArrayList<AdsMogoConfigData> dataList = new ArrayList<AdsMogoConfigData>();
	private AdsMogoConfigData curConfigData;

	public synchronized int size() {
		return dataList.size();
	}

	public synchronized void postConfigData(AdsMogoConfigData configData) {
		dataList.add(configData);
	}

	/** replaces the newest config (adds it when there is none) */
	public synchronized void refreshData(AdsMogoConfigData configData) {
		if (dataList.isEmpty())
			dataList.add(configData);
		else
			dataList.set(dataList.size() - 1, configData);
	}

	/** the newest config, or null; with use, it becomes the one in use */
	public synchronized AdsMogoConfigData getFreshConfigData(boolean use) {
		AdsMogoConfigData fresh = dataList.isEmpty() ? null : dataList.get(dataList.size() - 1);
		if (use && fresh != null)
			curConfigData = fresh;
		return fresh;
	}

	public synchronized AdsMogoConfigData getCurConfigData() {
		return curConfigData != null ? curConfigData : getFreshConfigData(false);
	}
}
