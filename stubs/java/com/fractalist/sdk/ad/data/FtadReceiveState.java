/* Stand-in for the Fractalist ad SDK: written from FractalSDKAdapter's calls, not the real SDK. */
package com.fractalist.sdk.ad.data;

public enum FtadReceiveState {
	NO_PUBLISHER_ID
}
