/* Stand-in for the Adwo ad SDK: written from AdwoAdapter's calls, not the real SDK. */
package com.adwo.adsdk;

import java.io.Serializable;

/** A loaded full-screen ad, handed to AdwoSplashAdActivity in an Intent. */
public class FSAd implements Serializable {
	final String pid;

	FSAd(String pid) {
		this.pid = pid;
	}
}
