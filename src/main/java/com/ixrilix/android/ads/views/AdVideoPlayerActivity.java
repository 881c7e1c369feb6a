/*
 * Plays the video given by the "ADUrl" extra full screen and turns player events into calls on the
 * VideoAdController singleton: prepared, completed, failed, tapped and closed. When the screen
 * finishes for good, onDestroy hands the "ArgName" extra back through dispatchPendingAd.
 */
package com.ixrilix.android.ads.views;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixrilix.android.ads.controllers.VideoAdController;

/** Plays the video ad ("ADUrl": cached file or remote address) and reports its events. */
public class AdVideoPlayerActivity extends Activity {
	private VideoAdController controller;
	private String argName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = VideoAdController.getInstance(this);
		// Kept until onDestroy, where it is the argument handed back.
		argName = getIntent().getStringExtra("ArgName");
		FrameLayout root = new FrameLayout(this);
		VideoView video = new VideoView(this);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				controller.onDisplayAd();
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				controller.onVideoPlayEnded();
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Reports the failure, then ends the screen, so onDestroy still dispatches the
				// pending argument.
				controller.onPlayVideoFailed();
				finish();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		video.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controller.onVideoClick();
			}
		});
		root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		FullScreenAdActivity.addCloseButton(this, root, new Runnable() {
			public void run() {
				controller.onClosedVideo();
			}
		});
		setContentView(root);
		video.setVideoPath(getIntent().getStringExtra("ADUrl"));
		video.start();
	}

	@Override
	protected void onDestroy() {
		// isFinishing is false when the activity is only being recreated, for example after a
		// rotation, so the argument is handed back only once, when the screen really ends.
		if (isFinishing())
			controller.dispatchPendingAd(this, argName);
		super.onDestroy();
	}
}
