package com.adsmogo.util;

import android.content.Context;
import android.content.Intent;

import com.adsmogo.controller.service.UpdateService;
import com.adsmogo.encryption.MD5;
import com.adsmogo.encryption.SHA1;

public class AdsMogoUtilTool {

	/** MD5 token of the text */
	public static String encrypt(String text) {
		return MD5.MD5Encode(text);
	}

	/** hex SHA-1 check value of the text */
	public static String convertToHex(String text) {
		return SHA1.SHA(text);
	}

	/** downloads the APK of a download ad through UpdateService */
	public static void downloadAPK(int type, String cid, String link, String appName, Context context) {
		L.i(AdsMogoUtil.ADMOGO, "download apk of ad " + cid + " type " + type + ": " + link);
		Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra("mogo_title", appName);
		intent.putExtra("mogo_link", link);
		context.startService(intent);
	}
}
