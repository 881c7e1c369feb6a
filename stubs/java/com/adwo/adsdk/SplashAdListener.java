/* Stand-in for the Adwo ad SDK: written from AdwoAdapter's calls, not the real SDK. */
package com.adwo.adsdk;

public interface SplashAdListener {
	void onReceiveAd(FSAd ad);

	void onFailedToReceiveAd(ErrorCode errorCode);
}
