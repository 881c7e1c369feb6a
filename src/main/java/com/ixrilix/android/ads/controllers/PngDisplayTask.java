/*
 * Displays a PNG ad exactly as JpgDisplayTask does and adds no behaviour of its own.
 */
package com.ixrilix.android.ads.controllers;

import android.view.View;

import com.ixrilix.android.ads.views.AdViewCallback;

class PngDisplayTask extends JpgDisplayTask {
	PngDisplayTask(FullScreenAdController controller, View view, AdViewCallback callback) {
		super(controller, view, callback);
	}
}
