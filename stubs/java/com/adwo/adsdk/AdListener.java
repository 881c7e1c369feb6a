/* Stand-in for the Adwo ad SDK: written from AdwoAdapter's calls, not the real SDK. */
package com.adwo.adsdk;

public interface AdListener {
	void onReceiveAd(AdwoAdView adView);

	void onFailedToReceiveAd(AdwoAdView adView, ErrorCode errorCode);
}
