/* Stand-in for the MdotM ad SDK: written from MdotMAdapter's calls, not the real SDK. */
package com.mdotm.android.ads;

import android.text.TextUtils;

/** Holds the publisher id that MdotMView asks with. */
public class MdotMManager {
	static String publisherId;

	public static void setPublisherId(String id) {
		if (TextUtils.isEmpty(id))
			throw new IllegalArgumentException("publisher id is empty");
		publisherId = id;
	}

	public static void setMediationLayerName(String name) {
	}

	public static void setMediationLayerVersion(int version) {
	}
}
