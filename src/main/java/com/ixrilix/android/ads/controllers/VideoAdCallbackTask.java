package com.ixrilix.android.ads.controllers;

/** Worker-thread part of handing a video ad's argument back. */
class VideoAdCallbackTask implements Runnable {
	private final VideoAdController controller;

	VideoAdCallbackTask(VideoAdController controller) {
		this.controller = controller;
	}

	public void run() {
		controller.logger.debug("dispatchPendingAd");
	}
}
