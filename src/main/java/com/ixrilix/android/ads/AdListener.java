/*
 * Callbacks the host implements for banner, video and full-screen ad events; OnRecvSms is the only
 * one that returns a value, a boolean.
 */
package com.ixrilix.android.ads;

import com.ixrilix.android.ads.views.AdView;

public interface AdListener {
	boolean OnRecvSms(AdView adView, String sms);

	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onRefreshAd(AdView adView);

	void onFailedToRefreshAd(AdView adView);

	void onReceiveVideoAd();

	void onFailedToReceiveVideoAd();

	void onPlayVideoAd();

	void onFailedToPlayVideoAd();

	void onReceiveFullScreenAd();

	void onFailedToReceiveFullScreenAd();

	void onDisplayFullScreenAd();

	void onStartFullScreenLandPage();

	void onEndFullScreenLandpage();
}
