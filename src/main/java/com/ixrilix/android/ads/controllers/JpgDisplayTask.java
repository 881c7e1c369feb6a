/*
 * Must run after a decode task, because it reads the static JpgDecodeTask.decoded. It sends code
 * 18 when there is no bitmap, and otherwise shows the bitmap and sends 17.
 */
package com.ixrilix.android.ads.controllers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ixrilix.android.ads.views.AdViewCallback;

/** Shows the decoded image in the activity's view (main thread); a tap on it is a click. */
class JpgDisplayTask implements Runnable {
	private final FullScreenAdController controller;
	private final View view;
	private final AdViewCallback callback;

	JpgDisplayTask(FullScreenAdController controller, View view, AdViewCallback callback) {
		this.controller = controller;
		this.view = view;
		this.callback = callback;
	}

	public void run() {
		Bitmap bitmap = JpgDecodeTask.decoded;
		if (bitmap == null) {
			controller.sendMessage(18, "Failed to decode FullScreen Img");
			return;
		}
		((ImageView) view).setImageBitmap(bitmap);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callback.onTouchEvent(v);
			}
		});
		controller.sendMessage(17, "Displayed FullScreen Ad");
	}
}
