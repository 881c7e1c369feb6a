package com.ixrilix.android.ads.controllers;

/** The click-track loop of one start(); cancelled when the controller is started again. */
public class ClkTaskFlag implements Runnable {
	volatile boolean cancelled;
	private final BaseController controller;

	ClkTaskFlag(BaseController controller) {
		this.controller = controller;
	}

	public void run() {
		controller.runClkTrackJob(this);
	}
}
