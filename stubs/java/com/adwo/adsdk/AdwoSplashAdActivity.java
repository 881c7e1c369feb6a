/* Stand-in for the Adwo ad SDK: written from AdwoAdapter's calls, not the real SDK. */
package com.adwo.adsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** Shows the loaded ad full screen; a tap closes it. */
public class AdwoSplashAdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText("Adwo full-screen ad");
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.rgb(0x30, 0x60, 0x90));
		view.setTextColor(Color.WHITE);
		view.setOnClickListener(v -> {
			setResult(RESULT_OK);
			finish();
		});
		setContentView(view);
	}
}
