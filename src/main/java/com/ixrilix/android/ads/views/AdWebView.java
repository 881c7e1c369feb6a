package com.ixrilix.android.ads.views;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows an HTML5 ad; reports the loaded page, and each link the page opens as an action event. */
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
	}
}
