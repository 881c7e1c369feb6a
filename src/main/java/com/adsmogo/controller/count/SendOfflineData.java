package com.adsmogo.controller.count;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.AdsMogoNetWorkHelper;

import java.util.ArrayList;

/**
 * Counts are GET requests to the count server. One that does not get through is kept and sent
 * again by this runnable, which runs when the config server answered.
 */
public class SendOfflineData implements Runnable {
	private static final String PREFS = "adsmogo_offline";
	private static final String KEY = "urls";
	private static final Object LOCK = new Object();
	private AdsMogoLayout adsMogoLayout;

	public SendOfflineData(AdsMogoLayout adsMogoLayout) {
		this.adsMogoLayout = adsMogoLayout;
	}

	@Override
	public void run() {
		Context context = adsMogoLayout.activityReference.get();
		if (context == null)
			return;
		ArrayList<String> urls;
		synchronized (LOCK) {
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String kept = sp.getString(KEY, "");
			sp.edit().remove(KEY).commit();
			urls = new ArrayList<String>();
			for (String url : kept.split("\n"))
				if (!TextUtils.isEmpty(url))
					urls.add(url);
		}
		for (String url : urls)
			send(context, url);
	}

	/** sends one count now, keeping it for later when it does not get through */
	public static void send(Context context, String url) {
		if (new AdsMogoNetWorkHelper().getStatusCodeByGetType(url) == 200)
			return;
		synchronized (LOCK) {
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String kept = sp.getString(KEY, "");
			sp.edit().putString(KEY, kept + url + "\n").commit();
		}
	}
}
