/*
 * Stand-in for the Umeng feedback SDK (outside code): called members only. The feedback screen is
 * a plain dialog with a text field; Send posts the text and the app's package to the feedback
 * server (feedback.umeng.example, see stubs/server/UmengServer.java) and toasts whether it was
 * sent. The server sends no replies, so there is nothing to notify of.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(final Context context) {
		final EditText text = new EditText(context);
		new AlertDialog.Builder(context).setTitle("Feedback").setView(text)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						send(context, text.getText().toString());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private static void send(final Context context, final String text) {
		new Thread() {
			public void run() {
				boolean sent = false;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("http://feedback.umeng.example/feedback?package="
							+ URLEncoder.encode(context.getPackageName(), "UTF-8")).openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
					OutputStream out = c.getOutputStream();
					out.write(text.getBytes("UTF-8"));
					out.close();
					sent = c.getResponseCode() == 200;
					c.disconnect();
				} catch (IOException e) {
				}
				final String message = sent ? "Feedback sent" : "Feedback not sent";
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
