package com.ixrilix.android.ads;

import android.content.Context;

/** Gets back the argument given to showFullScreenAd once the ad is over (or none was shown). */
public interface AdFullScreenFinishListener {
	void onFullScreenAdFinished(Context context, Object arg);
}
