/*
 * Robolectric shadow for WebView that fires the client's successful page-load callbacks whenever
 * any of its three load methods is called, then hands the call to the base shadow.
 */
package com.adsmogo;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric has no page engine: here the pages an ad loads finish, as on a device. */
@Implements(WebView.class)
public class LoadingWebViewShadow extends ShadowWebView {
	@Implementation
	@Override
	protected void loadUrl(String url) {
		// Callbacks run first, so a WebViewClient that waits for a finished page reacts before the
		// base shadow records the load.
		performSuccessfulPageLoadClientCallbacks();
		super.loadUrl(url);
	}

	@Implementation
	@Override
	protected void loadData(String data, String mimeType, String encoding) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadData(data, mimeType, encoding);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}
