package com.ixrilix.android.ads;

import android.os.Handler;
import android.os.Looper;

public class ThreadHelper {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/** Runs background on a worker thread, then posts ui (if any) to the main thread. */
	public static void execute(final Runnable background, final Runnable ui) {
		new Thread() {
			@Override
			public void run() {
				background.run();
				if (ui != null)
					MAIN.post(ui);
			}
		}.start();
	}
}
