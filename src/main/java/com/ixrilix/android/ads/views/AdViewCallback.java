package com.ixrilix.android.ads.views;

import android.view.View;

/** What an ad's view reports to its controller. */
public interface AdViewCallback {
	void onHtmlPageLoaded();

	void onClickBackground();

	void onSendActevt(String actevt);

	void onTouchEvent(View view);
}
