/*
 * Stand-in for the Umeng feedback SDK (outside code): called members only. There is no feedback
 * server; opening the feedback screen shows a plain dialog.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		new AlertDialog.Builder(context).setTitle("Feedback").setMessage("Feedback service stand-in")
				.setPositiveButton("OK", null).show();
	}
}
