/* Stand-in for the WeiQian (wqmobile) ad SDK: written from WeiQianAdapter's calls, not the real SDK. */
package com.wqmobile.sdk.widget;

public interface WQCallback {
	void didReceiveAd();

	void didFailReceiveAd();
}
