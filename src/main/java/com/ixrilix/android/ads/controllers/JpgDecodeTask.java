package com.ixrilix.android.ads.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes the cached full-screen image on a worker thread for the display task that follows. */
class JpgDecodeTask implements Runnable {
	/** The last decoded image; only one full-screen ad is shown at a time. */
	static volatile Bitmap decoded;
	private final FullScreenAdController controller;
	private final String path;

	JpgDecodeTask(FullScreenAdController controller, String path) {
		this.controller = controller;
		this.path = path;
	}

	public void run() {
		decoded = path == null ? null : BitmapFactory.decodeFile(path);
		controller.logger.debug("decoded " + path + ": " + decoded);
	}
}
