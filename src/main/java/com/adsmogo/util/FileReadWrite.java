/*
 * Stores the config text as UTF-8 in a file named after the app id, ad type and country code.
 * Reads pass the text and the country code on to the JSON parser. A missing file gives null; an
 * I/O failure is logged and gives null on read and no write on write.
 */
package com.adsmogo.util;

import android.app.Activity;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoAnalysisJson;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ROM copy of the config: one file per app id, ad type and country in the app's files.
 */
public class FileReadWrite {

	/**
	 * The name joins the three keys, so app id a1, ad type 1 and country CN map to
	 * adsmogo_a1_1_CN.json.
	 */
	private static File configFile(Activity activity, String appid, String adType, String countryCode) {
		return new File(activity.getFilesDir(), "adsmogo_" + appid + "_" + adType + "_" + countryCode + ".json");
	}

	/** the stored config, or null when there is none */
	public static AdsMogoConfigData readConfigRomSource(Activity activity, String appid, String adType, String countryCode) {
		File file = configFile(activity, appid, adType, countryCode);
		if (!file.exists())
			return null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				// The buffer is sized to the file's current length.
				byte[] data = new byte[(int) file.length()];
				int n = 0;
				// A read may return fewer bytes than asked, so the loop runs until the buffer is
				// full or the stream ends, and n counts the bytes actually read.
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0)
						break;
					n += r;
				}
				// Only the n bytes read are decoded, so a file that shrank during the read leaves
				// no trailing zero bytes in the text.
				return AdsMogoAnalysisJson.parseConfigurationString(new String(data, 0, n, "UTF-8"), countryCode);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			L.e(AdsMogoUtil.ADMOGO, "readConfigRomSource", e);
			return null;
		}
	}

	public static void writeConfigRomSource(Activity activity, String appid, String adType, String countryCode, String json) {
		try {
			// FileOutputStream truncates the file, so each write replaces the previous config
			// wholly.
			OutputStream out = new FileOutputStream(configFile(activity, appid, adType, countryCode));
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			L.e(AdsMogoUtil.ADMOGO, "writeConfigRomSource", e);
		}
	}
}
