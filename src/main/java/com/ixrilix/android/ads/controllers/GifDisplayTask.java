/*
 * Displays a GIF ad exactly as JpgDisplayTask does and adds no behaviour of its own.
 */
package com.ixrilix.android.ads.controllers;

import android.view.View;

import com.ixrilix.android.ads.views.AdViewCallback;

class GifDisplayTask extends JpgDisplayTask {
	GifDisplayTask(FullScreenAdController controller, View view, AdViewCallback callback) {
		super(controller, view, callback);
	}
}
