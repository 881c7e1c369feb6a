package com.ixrilix.android.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ixrilix.android.ads.controllers.FullScreenAdController;
import com.ixrilix.android.ads.controllers.VideoAdController;

/** Entry point of the SDK: holds the host's context and listener and drives the full-screen controller. */
public class AdEngine {
	private static AdEngine engine;
	private static AdListener adListener;
	private final Context context;

	private AdEngine(Context context) {
		this.context = context;
	}

	/** Creates the engine once; later calls keep the first context. */
	public static void initAdEngine(Context context) {
		if (engine == null)
			engine = new AdEngine(context.getApplicationContext());
	}

	public static AdEngine getAdEngine() {
		return engine;
	}

	public static AdListener getAdListener() {
		return adListener;
	}

	/** Sets the listener of the SDK and of the controllers already created. */
	public static void setAdListener(AdListener listener) {
		adListener = listener;
		if (FullScreenAdController.getInstance() != null)
			FullScreenAdController.getInstance().mAdListener = listener;
		if (VideoAdController.getInstance() != null)
			VideoAdController.getInstance().mAdListener = listener;
	}

	/** Fetches one full-screen ad; the listener hears onReceiveFullScreenAd or onFailedToReceiveFullScreenAd. */
	public void startFullScreenAd() {
		FullScreenAdController.getInstance(context).setKeepAlive(false);
	}

	public void showFullScreenAd(Object arg) {
		FullScreenAdController.getInstance(context).showFullScreenAd(arg);
	}

	public void openBrowser(String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Log.e("IxriLixError", "Failed to open " + url + ", err = " + e);
		}
	}
}
