/* Stand-in for the Fractalist ad SDK: written from FractalSDKAdapter's calls, not the real SDK. */
package com.fractalist.sdk.ad.data;

public enum FtadShowState {
	NOT_SHOWN
}
