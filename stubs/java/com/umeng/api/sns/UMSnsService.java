/*
 * Stand-in for the Umeng share SDK (outside code): called members only. There is no social
 * network; a share is kept in memory and answered on the main thread: UPDATED for a new text,
 * REPEATED for a text already shared.
 */
package com.umeng.api.sns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UMSnsService {
	public enum RETURN_STATUS {
		UPDATED, REPEATED
	}

	public enum SHARE_TO {
		SINA
	}

	public interface DataSendCallbackListener {
		void onDataSendFailedWithException(UMSNSException exception, SHARE_TO userPlatform);

		void onDataSendFinished(RETURN_STATUS returnStatus, SHARE_TO userPlatform);
	}

	private static final Set<String> SHARED = new HashSet<String>();

	public static void share(Context context, byte[] picture, String text, DataSendCallbackListener l) {
		share(context, text, l);
	}

	public static void share(Context context, String text, final DataSendCallbackListener l) {
		final RETURN_STATUS status;
		synchronized (SHARED) {
			status = SHARED.add(text) ? RETURN_STATUS.UPDATED : RETURN_STATUS.REPEATED;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onDataSendFinished(status, SHARE_TO.SINA);
			}
		});
	}
}
