/*
 * Stand-in for the Umeng update SDK (outside code): called members only. A check asks the update
 * server (update.umeng.example, see stubs/server/UmengServer.java) with the app's package and
 * versionCode, and answers the listener set at answer time, on the main thread: 0 with the newer
 * version, 1 when there is none, 3 when the server can't be reached, and 2 without asking when only
 * Wi-Fi is allowed and the network is not Wi-Fi. With auto popup on, an update also shows the
 * update dialog. update(context, interval) asks only when the last check is interval ms old.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;
	private static boolean autoPopup;
	private static boolean onlyWifi;

	public static void update(final Context context) {
		checks(context).edit().putLong("last", System.currentTimeMillis()).commit();
		if (onlyWifi) {
			NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (net == null || net.getType() != ConnectivityManager.TYPE_WIFI) {
				answer(context, 2, null);
				return;
			}
		}
		new Thread() {
			public void run() {
				int status = 3;
				UpdateResponse response = null;
				try {
					PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					HttpURLConnection c = (HttpURLConnection) new URL("http://update.umeng.example/check?package="
							+ URLEncoder.encode(info.packageName, "UTF-8") + "&versionCode=" + info.versionCode)
							.openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					if (c.getResponseCode() == 200) {
						Properties p = new Properties();
						p.load(new InputStreamReader(c.getInputStream(), "UTF-8"));
						status = "Yes".equals(p.getProperty("update")) ? 0 : 1;
						if (status == 0)
							response = new UpdateResponse(p.getProperty("versionName"), p.getProperty("notes"),
									p.getProperty("path"));
					}
					c.disconnect();
				} catch (IOException | NameNotFoundException e) {
				}
				answer(context, status, response);
			}
		}.start();
	}

	public static void update(Context context, long interval) {
		if (System.currentTimeMillis() - checks(context).getLong("last", 0) >= interval)
			update(context);
	}

	private static SharedPreferences checks(Context context) {
		return context.getSharedPreferences("umeng_update", Context.MODE_PRIVATE);
	}

	private static void answer(final Context context, final int status, final UpdateResponse response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onUpdateReturned(status, response);
				if (status == 0 && autoPopup)
					showUpdateDialog(context, response);
			}
		});
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		UmengUpdateAgent.autoPopup = autoPopup;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		UmengUpdateAgent.onlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	/** A plain dialog with the new version and its notes; Update opens the download address. */
	public static void showUpdateDialog(final Context context, final UpdateResponse response) {
		new AlertDialog.Builder(context).setTitle("Update available")
				.setMessage("Version " + response.versionName + "\n\n" + response.notes)
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.path)));
					}
				}).setNegativeButton("Later", null).show();
	}
}
