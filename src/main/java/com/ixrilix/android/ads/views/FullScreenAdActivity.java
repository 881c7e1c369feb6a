/*
 * Builds the full-screen ad screen. The content is an AdWebView when the "mAdType" extra contains
 * "HTML5", otherwise an ImageView that the controller fills through showFullScreenAdImg. A timer
 * label sits top left and a close button top right. When the controller gives a positive time,
 * tick counts it down once per second, then reports onFullScreenAdEnded and finishes. onDestroy
 * stops the countdown and, on a real finish, hands the "ArgName" extra back through
 * dispatchFullScreenAd.
 */
package com.ixrilix.android.ads.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.controllers.FullScreenAdController;
import com.renrevan.dayday.R;

/** Shows the full-screen ad (image or HTML5 page) for its time, with a close button. */
public class FullScreenAdActivity extends Activity {
	private FullScreenAdController controller;
	private String argName;
	private TextView timer;
	private int secondsLeft;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		public void run() {
			// Reached one second after "1s" is shown. Ending here, and not when the count reaches
			// one, gives the last second its full length.
			if (secondsLeft <= 0) {
				controller.onFullScreenAdEnded();
				finish();
				return;
			}
			// Shows the current value, then lowers it. With refTime 3 the label reads "3s", "2s",
			// "1s", and the ad ends on the fourth tick, about three seconds after the start.
			timer.setText(secondsLeft-- + "s");
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = FullScreenAdController.getInstance(this);
		argName = getIntent().getStringExtra("ArgName");
		FrameLayout root = new FrameLayout(this);
		View content;
		// String.valueOf turns a missing extra into "null", so the contains check cannot throw.
		if (String.valueOf(getIntent().getStringExtra("mAdType")).contains("HTML5")) {
			content = new AdWebView(this, controller);
		} else {
			ImageView img = new ImageView(this);
			// A resource id of 0 means no loading image is configured, so the view stays empty
			// until the ad image is set.
			if (AdManager.getLoadingImg() != 0)
				img.setImageResource(AdManager.getLoadingImg());
			content = img;
		}
		root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		timer = new TextView(this);
		timer.setTextColor(AdManager.getFullScreenTimerTextColor());
		timer.setVisibility(AdManager.getShowFullScreenTimer() ? View.VISIBLE : View.GONE);
		root.addView(timer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		addCloseButton(this, root, new Runnable() {
			public void run() {
				controller.onClickCloseButton();
			}
		});
		setContentView(root);
		// The controller is also the AdViewCallback, so a tap on the shown image comes back to it
		// as onTouchEvent.
		controller.showFullScreenAdImg(content, controller);
		// Without a time the ad stays until it is closed.
		secondsLeft = controller.getRefTime();
		if (secondsLeft > 0)
			tick.run();
	}

	/** The close button of both ad screens, top right: runs onClose, then finishes the screen. */
	static void addCloseButton(final Activity a, FrameLayout root, final Runnable onClose) {
		Button close = new Button(a);
		// Shared with the video screen, so both close buttons look the same.
		close.setBackgroundResource(R.drawable.ixrilix_close);
		close.setText("Close");
		close.setTextColor(Color.WHITE);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClose.run();
				a.finish();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	@Override
	protected void onDestroy() {
		// Removes a pending tick, so a destroyed screen cannot report the ad as ended or call
		// finish again.
		handler.removeCallbacks(tick);
		// Only on a real finish; a destroy for recreation leaves the argument undelivered.
		if (isFinishing())
			controller.dispatchFullScreenAd(this, argName);
		super.onDestroy();
	}
}
