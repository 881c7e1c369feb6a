/* Stand-in for the Baidu mobads ad SDK: written from BaiduJsonAdapter's calls, not the real SDK. */
package com.baidu.mobads;

public interface AdViewListener {
	void onAdClick();

	void onAdFailed(String message);

	void onAdReady();

	void onAdShow();

	void onAdSwitch();
}
