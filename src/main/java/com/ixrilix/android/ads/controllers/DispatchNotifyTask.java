/*
 * Main-thread step that passes the saved context and argument to the full-screen controller's
 * finishListener, if one is set.
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;

/** Main-thread part: hands the argument to the finish listener. */
class DispatchNotifyTask implements Runnable {
	private final FullScreenAdController controller;
	private final Context context;
	private final Object arg;

	DispatchNotifyTask(FullScreenAdController controller, Context context, Object arg) {
		this.controller = controller;
		this.context = context;
		this.arg = arg;
	}

	public void run() {
		// The listener is read when the task runs, not when it is built.
		if (controller.finishListener != null)
			controller.finishListener.onFullScreenAdFinished(context, arg);
	}
}
