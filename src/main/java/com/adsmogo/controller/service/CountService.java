/*
 * Started with the extras of a download ad, it checks whether the package in package_name is
 * installed, now and then once a minute up to 30 more times, about half an hour. Once it is, it
 * builds the install count URL from the intent's extras and sends it on a new thread; if the
 * package never shows up, nothing is counted.
 */
package com.adsmogo.controller.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.adsmogo.controller.count.SendOfflineData;
import com.adsmogo.util.AdsMogoRequestDomain;
import com.adsmogo.util.RepeatCheck;

/**
 * Watches whether the app a download ad offered (extra package_name) gets installed, and
 * counts the install of that ad once it is.
 */
public class CountService extends Service {
	private static final long CHECK_MS = 60000;
	private static final int CHECKS = 30;
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("package_name") != null)
			check(intent, CHECKS);
		return START_NOT_STICKY;
	}

	private void check(final Intent intent, final int left) {
		if (RepeatCheck.isAppInstalled(this, intent.getStringExtra("package_name"))) {
			// type and adtype must hold whole numbers; parseInt throws on anything else.
			final String url = AdsMogoRequestDomain.getCountUrl("install", intent.getStringExtra("appid"),
					intent.getStringExtra("cid"), Integer.parseInt(intent.getStringExtra("type")),
					Integer.parseInt(intent.getStringExtra("adtype")), intent.getStringExtra("country"),
					intent.getStringExtra("uuid"));
			new Thread() {
				public void run() {
					SendOfflineData.send(CountService.this, url);
				}
			}.start();
		} else if (left > 0) {
			handler.postDelayed(new Runnable() {
				public void run() {
					check(intent, left - 1);
				}
			}, CHECK_MS);
		}
	}
}
