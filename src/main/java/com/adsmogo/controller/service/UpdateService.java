/*
 * Each start command with a mogo_link extra downloads that link on a new thread into a cache file,
 * then opens the system installer on it. Without a link the command stops at once; after the
 * download, whether it worked or not, the service stops itself for that start.
 */
package com.adsmogo.controller.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the APK of a download ad (extras mogo_title, mogo_link) and opens the installer.
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String title = intent == null ? null : intent.getStringExtra("mogo_title");
		final String link = intent == null ? null : intent.getStringExtra("mogo_link");
		if (link == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			public void run() {
				// the external cache directory when there is one, else the internal one; the name
				// comes from the link's hash, so the same link writes to the same file.
				File apk = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(),
						Math.abs(link.hashCode()) + ".apk");
				try {
					InputStream in = new URL(link).openStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
					out.close();
					in.close();
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// a service has no task of its own, so it needs NEW_TASK to start an activity.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
					L.e(AdsMogoUtil.ADMOGO, "download of " + title + " failed", e);
				}
				// stopSelf(startId) stops the service only if no later start came in meanwhile.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}
