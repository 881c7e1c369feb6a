/* Stand-in for the AdTouch (energysource) ad SDK: written from AdTouchAdapter's calls, not the real SDK. */
package com.energysource.szj.embeded;

public interface AdListener {
	void failedReceiveAd(AdView adView);

	void receiveAd(AdView adView);
}
