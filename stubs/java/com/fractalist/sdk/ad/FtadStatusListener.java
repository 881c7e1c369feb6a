/* Stand-in for the Fractalist ad SDK: written from FractalSDKAdapter's calls, not the real SDK. */
package com.fractalist.sdk.ad;

import com.fractalist.sdk.ad.data.FtadReceiveState;
import com.fractalist.sdk.ad.data.FtadShowState;

public interface FtadStatusListener {
	void onAdClosed(String id);

	void onAdFullScreenClose(String id);

	void onAdFullScreenShow(String id);

	void onClick(String id);

	void onReceiveAdFailad(String id, FtadReceiveState state);

	void onReceiveAdSuccess(String id);

	void onShowAdFailed(String id, FtadShowState state);

	void onShowAdSuccess(String id);
}
