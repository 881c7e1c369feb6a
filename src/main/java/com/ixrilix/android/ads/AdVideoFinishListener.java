package com.ixrilix.android.ads;

import android.content.Context;

/** Gets back the argument given to showVideoAd once the video is over (or none was shown). */
public interface AdVideoFinishListener {
	void onVideoAdFinished(Context context, Object arg);
}
