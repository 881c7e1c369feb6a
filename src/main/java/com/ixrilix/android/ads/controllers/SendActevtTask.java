package com.ixrilix.android.ads.controllers;

/** Sends an action-event URL reported by the HTML5 page as a track. */
class SendActevtTask implements Runnable {
	private final FullScreenAdController controller;
	private final String actevt;

	SendActevtTask(FullScreenAdController controller, String actevt) {
		this.controller = controller;
		this.actevt = actevt;
	}

	public void run() {
		try {
			controller.mHttpEngine.sendTrack(actevt);
		} catch (Exception e) {
			controller.logger.debug("Failed to send actevt " + actevt + ", err = " + e);
		}
	}
}
