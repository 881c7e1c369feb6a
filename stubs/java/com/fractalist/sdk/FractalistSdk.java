/* Stand-in for the Fractalist ad SDK: written from FractalSDKAdapter's calls, not the real SDK. */
package com.fractalist.sdk;

import android.app.Activity;

import com.fractalist.sdk.ad.FtadSdk;

public class FractalistSdk {
	public static void initSdkConfig(Activity activity, boolean test) {
	}

	/** Drops the status listeners registered through FtadSdk. */
	public static void releaseSdkConfig(Activity activity) {
		FtadSdk.LISTENERS.clear();
	}
}
