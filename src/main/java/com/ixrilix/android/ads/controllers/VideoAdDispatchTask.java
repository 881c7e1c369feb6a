/*
 * Main-thread step that passes the saved context and argument to the video controller's
 * finishListener, if one is set.
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;

/** Main-thread part: hands the argument to the video finish listener. */
class VideoAdDispatchTask implements Runnable {
	private final VideoAdController controller;
	private final Context context;
	private final Object arg;

	VideoAdDispatchTask(VideoAdController controller, Context context, Object arg) {
		this.controller = controller;
		this.context = context;
		this.arg = arg;
	}

	public void run() {
		// The listener is read when the task runs, not when it is built.
		if (controller.finishListener != null)
			controller.finishListener.onVideoAdFinished(context, arg);
	}
}
