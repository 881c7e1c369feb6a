/* Stand-in for the AirAD ad SDK: written from AirAdAdapter's calls, not the real SDK. */
package com.mt.airad;

public interface AirADListener {
	void onAdBannerShown();

	void onAdContentClose();

	void onAdContentLoadFinished();

	void onAdContentShow();

	void onAdReceivedFailed(int code);

	void onAdReceived();
}
