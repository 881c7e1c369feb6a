/* Stand-in for the Fractalist ad SDK: written from FractalSDKAdapter's calls, not the real SDK. */
package com.fractalist.sdk.ad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.fractalist.sdk.ad.data.FtadReceiveState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Publisher id and status listeners of the banners, and the full-screen start view. */
public class FtadSdk {
	public static final List<FtadStatusListener> LISTENERS = new CopyOnWriteArrayList<FtadStatusListener>();
	private static String publisherId;
	private static boolean needFullScreenStartView;

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static void addFtadStatusListener(FtadStatusListener listener) {
		LISTENERS.add(listener);
	}

	public static void setNeedFullScreenStartView(boolean need) {
		needFullScreenStartView = need;
	}

	/** Shows a full-screen ad over the activity until it is tapped; the listener hears on the main thread. */
	public static void showFullScreenStartView(final String id, final Activity activity, String duration,
			final FtadStatusListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!needFullScreenStartView || TextUtils.isEmpty(id) || activity.isFinishing()) {
				listener.onReceiveAdFailad(id, FtadReceiveState.NO_PUBLISHER_ID);
				return;
			}
			TextView view = new TextView(activity);
			view.setText("Fractal full-screen ad");
			view.setGravity(Gravity.CENTER);
			view.setBackgroundColor(Color.rgb(0x30, 0x90, 0x60));
			view.setTextColor(Color.WHITE);
			Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
			dialog.setContentView(view);
			view.setOnClickListener(v -> {
				dialog.dismiss();
				listener.onAdFullScreenClose(id);
			});
			dialog.show();
			listener.onAdFullScreenShow(id);
		});
	}
}
