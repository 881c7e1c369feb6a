package com.adsmogo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Remembers the packages a download ad offered, and tells installed apps apart.
 */
public class RepeatCheck {

	/** records pkg; true when it was recorded before */
	public static boolean isAppRepeated(Context context, String pkg) {
		if (context == null)
			return false;
		SharedPreferences sp = context.getSharedPreferences("adsmogo_packages", Context.MODE_PRIVATE);
		boolean repeated = sp.contains(pkg);
		sp.edit().putLong(pkg, System.currentTimeMillis()).commit();
		return repeated;
	}

	public static boolean isAppInstalled(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
