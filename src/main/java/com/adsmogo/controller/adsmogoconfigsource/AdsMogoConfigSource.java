/*
 * Drives a configuration refresh by chaining sources. refreshConfig starts a network ping, and
 * pingSuccess schedules RefreshConfigRunnable on the layout's scheduler. The runnable builds a
 * RAM, ROM, server and offline-file chain, using the fast or the normal variants depending on
 * express mode, links the sources through nextConfigSource and calls refreshConfig on the first.
 * When that call returns with data in the config list, the layout is told it can load ads and an
 * update check is posted to its handler.
 */
package com.adsmogo.controller.adsmogoconfigsource;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.adsmogoconfigsource.adsmogoconfigfast.AdsMogoConfigRamSourceFast;
import com.adsmogo.controller.adsmogoconfigsource.adsmogoconfigfast.AdsMogoConfigRomSourceFast;
import com.adsmogo.controller.adsmogoconfigsource.adsmogoconfigfast.AdsMogoConfigServiceSourceFast;
import com.adsmogo.controller.adsmogoconfigsource.adsmogoconfignormal.AdsMogoConfigRamSourceNormal;
import com.adsmogo.controller.adsmogoconfigsource.adsmogoconfignormal.AdsMogoConfigRomSourceNormal;
import com.adsmogo.controller.adsmogoconfigsource.adsmogoconfignormal.AdsMogoConfigServiceSourceNormal;
import com.adsmogo.util.AdsMogoNetworkState;
import com.adsmogo.util.AdsMogoUpDate;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.util.concurrent.TimeUnit;

public class AdsMogoConfigSource implements AdsMogoNetworkState.PingStateDelegate{
	
	/**
	 * This link is left null on the offline-file source, which ends the chain.
	 */
	public AdsMogoConfigSource nextConfigSource;
	protected AdsMogoLayout adsMogoLayout;
	AdsMogoConfigSource configRamSourceFast;
	AdsMogoConfigSource configRomSourceFast;
	AdsMogoConfigSource configServiceSourceFast;
	AdsMogoConfigSource configRamSourceNormal;
	AdsMogoConfigSource configRomSourceNormal;
	AdsMogoConfigSource configServiceSourceNormal;
	AdsMogoConfigSource configSourceOfflineFile;
	
	public AdsMogoConfigSource(AdsMogoLayout adsMogoLayout) {
		this.adsMogoLayout = adsMogoLayout;
	}
	
	/**
	 * Subclasses override this method, so calling refreshConfig on a chain member does not start
	 * another ping.
	 */
	public void refreshConfig(){
		AdsMogoNetworkState networkState = new AdsMogoNetworkState();
		networkState.startPing(this);
	}

	@Override
	public void pingSuccess() {
		// Only a successful ping starts the refresh here, and the delay of 0 runs it as soon as
		// the scheduler is free.
		adsMogoLayout.scheduler.schedule(new RefreshConfigRunnable(), 0, TimeUnit.SECONDS);
	}
	
	class RefreshConfigRunnable implements Runnable {

		@Override
		public void run() {
			if (null == adsMogoLayout) {
				L.e(AdsMogoUtil.ADMOGO, "AdsMogoConfigSource refreshConfig adsMogoLayout is null");
				return;
			}
			
			// chain: RAM -> ROM -> service -> offline asset file
			if (adsMogoLayout.configCenter.isExpressMode()) {
				L.i(AdsMogoUtil.ADMOGO, "ad is expressModel");
				configRamSourceFast = new AdsMogoConfigRamSourceFast(adsMogoLayout);
				configRomSourceFast = new AdsMogoConfigRomSourceFast(adsMogoLayout);
				configServiceSourceFast = new AdsMogoConfigServiceSourceFast(adsMogoLayout);
				configSourceOfflineFile = new AdsMogoConfigSourceOfflineFile(adsMogoLayout);
				
				configRamSourceFast.nextConfigSource = configRomSourceFast;
				configRomSourceFast.nextConfigSource = configServiceSourceFast;
				configServiceSourceFast.nextConfigSource = configSourceOfflineFile;
				
				// The config list size check below runs as soon as this call returns.
				configRamSourceFast.refreshConfig();
			} else {
				L.i(AdsMogoUtil.ADMOGO, "ad not is expressModel");
				configRamSourceNormal = new AdsMogoConfigRamSourceNormal(adsMogoLayout);
				configRomSourceNormal = new AdsMogoConfigRomSourceNormal(adsMogoLayout);
				configServiceSourceNormal = new AdsMogoConfigServiceSourceNormal(adsMogoLayout);
				configSourceOfflineFile = new AdsMogoConfigSourceOfflineFile(adsMogoLayout);
				
				configRamSourceNormal.nextConfigSource = configRomSourceNormal;
				configRomSourceNormal.nextConfigSource = configServiceSourceNormal;
				configServiceSourceNormal.nextConfigSource = configSourceOfflineFile;
				
				configRamSourceNormal.refreshConfig();
			}
			
			L.i(AdsMogoUtil.ADMOGO, "get config ok");
			L.i(AdsMogoUtil.ADMOGO, "configList size:" + adsMogoLayout.configCenter.adsMogoConfigDataList.size());
			// With an empty list the layout is not marked ready and no update check runs.
			if (adsMogoLayout.configCenter.adsMogoConfigDataList.size() > 0) {
				 adsMogoLayout.isReadyLoadAd();
				 try {
					 // upDate runs on the layout handler's thread rather than the scheduler's, and
					 // an exception thrown by post is caught and printed.
					 adsMogoLayout.handler.post(new Runnable() {
						 @Override
						 public void run() {
							 new AdsMogoUpDate(adsMogoLayout).upDate();
						 }
					 });
					 } catch (Exception e) {
						 e.printStackTrace();
					}
				 }
			}
		
	}
}
