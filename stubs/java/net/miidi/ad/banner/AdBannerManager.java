/* Stand-in for the Miidi ad SDK: written from MidiAdapter's calls, not the real SDK. */
package net.miidi.ad.banner;

import android.app.Activity;

/** Holds the app id and password that AdView asks with. */
public class AdBannerManager {
	static String appId;
	static String appPassword;

	public static void init(Activity activity, String id, String password, boolean test) {
		appId = id;
		appPassword = password;
	}
}
