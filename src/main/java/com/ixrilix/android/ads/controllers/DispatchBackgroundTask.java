package com.ixrilix.android.ads.controllers;

/** Worker-thread part of handing a full-screen ad's argument back. */
class DispatchBackgroundTask implements Runnable {
	private final FullScreenAdController controller;

	DispatchBackgroundTask(FullScreenAdController controller) {
		this.controller = controller;
	}

	public void run() {
		controller.logger.debug("dispatchFullScreenAd");
	}
}
