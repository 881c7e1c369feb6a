/*
 * Shows an ad's link in an activity of its own: a vertical page with a bar holding a cancel
 * button, which closes the activity, and a share button, above a web view that fills the rest.
 * Share opens a dialog listing what AdMogoShareListAdapter builds from the link.
 */
package com.adsmogo.adview;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.adsmogo.adapters.AdMogoShareListAdapter;

/**
 * Opens the link of an ad (extra "link") in a page of its own, with a way back and a way to
 * share the link.
 */
public class AdsMogoWebView extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// null when the intent carries no link; the web view then loads nothing.
		final String link = getIntent().getStringExtra("link");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		Button close = new Button(this);
		close.setText(android.R.string.cancel);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button share = new Button(this);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ListView list = new ListView(AdsMogoWebView.this);
				list.setAdapter(new AdMogoShareListAdapter(AdsMogoWebView.this, link));
				new AlertDialog.Builder(AdsMogoWebView.this).setView(list).show();
			}
		});
		bar.addView(close);
		bar.addView(share);
		root.addView(bar);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// a plain client keeps the pages the user follows inside this web view.
		webView.setWebViewClient(new WebViewClient());
		// height 0 with weight 1: the web view takes all the height the bar leaves.
		root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		if (link != null)
			webView.loadUrl(link);
	}
}
