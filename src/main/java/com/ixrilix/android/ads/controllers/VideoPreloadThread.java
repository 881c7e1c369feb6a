/*
 * Streams url into a timestamped file in the video cache. On success it sends message 6 with {url,
 * absolute path}; on failure it logs the error and deletes the partial file.
 */
package com.ixrilix.android.ads.controllers;

import com.ixrilix.android.ads.AdConstants;
import com.ixrilix.android.ads.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Downloads a video into the video cache, then hands {url, path} to the controller (message 6). */
class VideoPreloadThread extends Thread {
	private final VideoAdController controller;
	private final String url;

	VideoPreloadThread(VideoAdController controller, String url) {
		this.controller = controller;
		this.url = url;
	}

	@Override
	public void run() {
		File dir = new File(AdConstants.VIDEO_CACHE_DIR);
		dir.mkdirs();
		// The yyyyMMddHHmmss prefix is what Utils.isCachedFileTimeout parses to age the file out
		// after seven days.
		File file = new File(dir, Utils.getNowTime("yyyyMMddHHmmss") + "video.tmp");
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = controller.mHttpEngine.openStream(url);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			// Closed before the message is sent, so the receiver gets a complete file.
			out.close();
			controller.sendMessage(6, new String[] { url, file.getAbsolutePath() });
		} catch (Exception e) {
			controller.logger.debug("Failed to preload video " + url + ", err = " + e);
			// Deletes a partial download so it cannot be taken for a cached video.
			file.delete();
		} finally {
			controller.mHttpEngine.closeStream(in);
			Utils.closeStream(out);
		}
	}
}
