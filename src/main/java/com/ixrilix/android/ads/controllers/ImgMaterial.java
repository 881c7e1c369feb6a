package com.ixrilix.android.ads.controllers;

/** The full-screen ad being shown: a copy of its address, consumed once ended or closed. */
class ImgMaterial {
	private final StringBuilder imgAddr = new StringBuilder();
	private volatile boolean consumed;

	ImgMaterial(BaseController controller) {
	}

	void setImgAddr(CharSequence addr) {
		imgAddr.setLength(0);
		imgAddr.append(addr);
	}

	StringBuilder getImgAddr() {
		return imgAddr;
	}

	boolean isConsumed() {
		return consumed;
	}

	void markConsumed() {
		consumed = true;
	}
}
