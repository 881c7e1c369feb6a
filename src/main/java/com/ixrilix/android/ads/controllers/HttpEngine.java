package com.ixrilix.android.ads.controllers;

import com.ixrilix.android.ads.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The controllers' HTTP calls: the ad request, material downloads and tracks. */
public class HttpEngine {
	private static final int TIMEOUT_MS = 15000;

	public InputStream requestAdserver(String baseUrl, String query) throws IOException {
		return openStream(baseUrl + (baseUrl.indexOf('?') < 0 ? "?" : "&") + query);
	}

	/** The body of a GET; fails unless the answer is 200. */
	public InputStream openStream(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
		}
		return conn.getInputStream();
	}

	public void sendTrack(String url) throws IOException {
		closeStream(openStream(url));
	}

	public void closeStream(InputStream in) {
		Utils.closeStream(in);
	}
}
