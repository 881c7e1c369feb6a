/*
 * Sends GET requests with 20 s connect and read timeouts: one returns the body of a 200 answer as
 * UTF-8 text, the other only the status code. Each failure is logged and gives null or -1, and
 * each opened connection is disconnected in finally.
 */
package com.adsmogo.controller;

import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs of the mediation code.
 */
public class AdsMogoNetWorkHelper {
	private static final int TIMEOUT_MS = 20000;

	/** the body of a 200 answer, else null */
	public String getContentByGetType(String url) {
		HttpURLConnection con = null;
		try {
			con = open(url);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// copies until read() reports the end of the stream, then decodes the bytes as a
			// whole, so a character split between reads stays intact.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			L.w(AdsMogoUtil.ADMOGO, "GET " + url + " failed: " + e);
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	/** the status code of the answer, or -1 when there is none */
	public int getStatusCodeByGetType(String url) {
		HttpURLConnection con = null;
		try {
			con = open(url);
			// getResponseCode() sends the request and reads the status; the body is never read.
			return con.getResponseCode();
		} catch (Exception e) {
			L.w(AdsMogoUtil.ADMOGO, "GET " + url + " failed: " + e);
			return -1;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		return con;
	}
}
