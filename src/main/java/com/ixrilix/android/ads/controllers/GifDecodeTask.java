package com.ixrilix.android.ads.controllers;

/** BitmapFactory reads GIF (its first frame) the same way. */
class GifDecodeTask extends JpgDecodeTask {
	GifDecodeTask(FullScreenAdController controller, String path) {
		super(controller, path);
	}
}
