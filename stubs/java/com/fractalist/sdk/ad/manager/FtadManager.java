/* Stand-in for the Fractalist ad SDK: written from FractalSDKAdapter's calls, not the real SDK. */
package com.fractalist.sdk.ad.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fractalist.sdk.ad.FtadSdk;
import com.fractalist.sdk.ad.FtadStatusListener;
import com.fractalist.sdk.ad.data.FtadReceiveState;
import com.fractalist.sdk.ad.view.FtadBannerView;

import java.util.ArrayList;
import java.util.List;

/** Fills its banners on start(); FtadSdk's status listeners hear on the main thread. */
public class FtadManager {
	private final List<FtadBannerView> needers = new ArrayList<FtadBannerView>();
	private String publisherId;
	private boolean stopped;

	public FtadManager(Activity activity) {
	}

	public void addFtadNeeder(FtadBannerView view) {
		needers.add(view);
	}

	public void setDownloadInterval(int seconds) {
	}

	public void setPublisherId(String id) {
		publisherId = id;
	}

	public void start() {
		stopped = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (stopped)
				return;
			for (FtadBannerView view : needers)
				for (FtadStatusListener l : FtadSdk.LISTENERS) {
					if (TextUtils.isEmpty(publisherId)) {
						l.onReceiveAdFailad(view.getAdIdentify(), FtadReceiveState.NO_PUBLISHER_ID);
					} else {
						l.onReceiveAdSuccess(view.getAdIdentify());
						l.onShowAdSuccess(view.getAdIdentify());
					}
				}
		});
	}

	public void stop() {
		stopped = true;
	}
}
