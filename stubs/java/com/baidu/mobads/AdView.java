/* Stand-in for the Baidu mobads ad SDK: written from BaiduJsonAdapter's calls, not the real SDK. */
package com.baidu.mobads;

import android.content.Context;
import android.widget.TextView;

/** A plain text banner of the given type. */
public class AdView extends TextView {
	static String appSid;
	static String appSec;

	AdView(Context context, AdType type) {
		super(context);
		setText("Baidu " + type.name().toLowerCase() + " ad");
		setPadding(24, 24, 24, 24);
	}

	public static void setAppSid(String sid) {
		appSid = sid;
	}

	public static void setAppSec(String sec) {
		appSec = sec;
	}
}
