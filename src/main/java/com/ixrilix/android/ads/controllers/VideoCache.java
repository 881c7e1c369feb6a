package com.ixrilix.android.ads.controllers;

/** The video ad on hand: a copy of its address, invalid once played or failed. */
class VideoCache {
	private final StringBuilder videoAddr = new StringBuilder();
	private volatile boolean invalid;

	VideoCache(VideoAdController controller) {
	}

	void setVideoAddr(CharSequence addr) {
		videoAddr.setLength(0);
		videoAddr.append(addr);
	}

	StringBuilder getVideoAddr() {
		return videoAddr;
	}

	boolean isInvalid() {
		return invalid;
	}

	void invalidate() {
		invalid = true;
	}
}
