package com.ixrilix.android.ads.controllers;

/** The receive loop of one start(); cancelled when the controller is started again. */
public class RecvAdJob implements Runnable {
	volatile boolean cancelled;
	private final BaseController controller;

	RecvAdJob(BaseController controller) {
		this.controller = controller;
	}

	public void run() {
		controller.runRecvAdThreadJob(this);
	}
}
