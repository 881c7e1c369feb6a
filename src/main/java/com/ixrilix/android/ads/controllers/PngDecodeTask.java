package com.ixrilix.android.ads.controllers;

/** BitmapFactory reads PNG the same way. */
class PngDecodeTask extends JpgDecodeTask {
	PngDecodeTask(FullScreenAdController controller, String path) {
		super(controller, path);
	}
}
