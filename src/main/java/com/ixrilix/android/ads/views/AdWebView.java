package com.ixrilix.android.ads.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an HTML5 ad; reports the loaded page, a tap on it as a click, and each link the page opens
 * as an action event.
 */
public class AdWebView extends WebView {
	public AdWebView(Context context, final AdViewCallback callback) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				callback.onHtmlPageLoaded();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				callback.onSendActevt(url);
				return true;
			}
		});
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					callback.onTouchEvent(v);
				return false;
			}
		});
	}
}
