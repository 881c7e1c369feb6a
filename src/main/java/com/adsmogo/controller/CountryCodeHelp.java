/*
 * Works out a lowercase two-letter country code for the device. getCountryCode uses the network
 * country ISO from the telephony service when a device id is present, and otherwise the default
 * locale's country. Each candidate must be exactly two lowercase letters and must pass
 * isCountryCode, which looks the code up in upper case in a table it builds on every call. A
 * candidate that fails either check falls back to "cn". The one exception is a network value that
 * is not two lowercase letters, which falls back to the locale and then to "cn".
 */
package com.adsmogo.controller;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 国家、地区码帮助类
 * 
 */

public class CountryCodeHelp {
	/**
	 * 获取国家、地区编码（小写），如中国 cn /美国us /台湾tw 等
	 * 
	 * @param context
	 * @return 国家、地区编码，无法识别时为 cn
	 */

	public static String getCountryCode(Context context) {
		// matches() tests the whole string, so "us" passes while "usa" or "US" fails; inputs are
		// lowercased first.
		String pat = "[a-z][a-z]";
		String result = null;
		Pattern p = Pattern.compile(pat);

		Locale locale;
		// getDeviceId on this manager decides the source: without a usable id the network ISO is
		// never consulted.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// A null id or the fifteen-zero id both send the lookup to the locale only.
		if (imei == null || imei.equals("000000000000000")) {
			locale = Locale.getDefault();
			result = locale.getCountry().toLowerCase();
			Matcher m = p.matcher(result);
			if (m.matches())
			{
				// The empty branch keeps result as is; only unknown codes are replaced.
				if(isCountryCode(result))
				{
					
				}
				else {
					result = "cn";
				}
			} else {
				result = "cn";
			}
		} else {
			// Reached only when a device id exists; the network ISO is preferred over the locale
			// here.
			String code = tm.getNetworkCountryIso();
			result = code.toLowerCase();
			// A value that is not two lowercase letters drops to the locale branch below, not
			// straight to "cn".
			Matcher m = p.matcher(result);
			if (m.matches())
			{
				if(isCountryCode(result))
				{
					
				}
				else {
					// A well-formed network code missing from the table yields "cn" at once,
					// without trying the locale.
					result = "cn";
				}
			} else {
				// Same checks as the no-device-id path: locale country, pattern, table, else "cn".
				locale = Locale.getDefault();
				result = locale.getCountry().toLowerCase();
				p = Pattern.compile(pat);
				m = p.matcher(result);
				if (m.matches())
				{
					if(isCountryCode(result))
					{
						
					}
					else {
						result = "cn";
					}
				} else {
					result = "cn";
				}
			}
		}
		// The result is either a code found in the table, in lowercase, or "cn".
		return result;
	}
	
	
	/**
	 * 判断是否是合法的国家地区码
	 * 
	 * @param key
	 * @return true 合法/false 不合法
	 */
	public static boolean isCountryCode(String key) {
		// The map is rebuilt on each call and only its keys are read; the Boolean values are all
		// true. Keys put twice, such as "LC", "VC" and "ZA", just overwrite the same entry.
		HashMap<String, Boolean> codeMap = new HashMap<String, Boolean>();
		codeMap.put("AO", true);
		codeMap.put("AF", true);
		codeMap.put("AL", true);
		codeMap.put("DZ", true);
		codeMap.put("AD", true);
		codeMap.put("AI", true);
		codeMap.put("AG", true);
		codeMap.put("AR", true);
		codeMap.put("AM", true);
		codeMap.put("AU", true);
		codeMap.put("AT", true);
		codeMap.put("AZ", true);
		codeMap.put("BS", true);
		codeMap.put("BH", true);
		codeMap.put("BD", true);
		codeMap.put("BB", true);
		codeMap.put("BY", true);
		codeMap.put("BE", true);
		codeMap.put("BZ", true);
		codeMap.put("BJ", true);
		codeMap.put("BM", true);
		codeMap.put("BO", true);
		codeMap.put("BW", true);
		codeMap.put("BR", true);
		codeMap.put("BN", true);
		codeMap.put("BG", true);
		codeMap.put("BF", true);
		codeMap.put("MM", true);
		codeMap.put("BI", true);
		codeMap.put("CM", true);
		codeMap.put("CA", true);
		codeMap.put("CF", true);
		codeMap.put("TD", true);
		codeMap.put("CL", true);
		codeMap.put("CN", true);
		codeMap.put("CO", true);
		codeMap.put("CG", true);
		codeMap.put("CK", true);
		codeMap.put("CR", true);
		codeMap.put("CU", true);
		codeMap.put("CY", true);
		codeMap.put("CZ", true);
		codeMap.put("DK", true);
		codeMap.put("DJ", true);
		codeMap.put("DO", true);
		codeMap.put("EC", true);
		codeMap.put("EG", true);
		codeMap.put("SV", true);
		codeMap.put("EE", true);
		codeMap.put("ET", true);
		codeMap.put("FJ", true);
		codeMap.put("FI", true);
		codeMap.put("FR", true);
		codeMap.put("GF", true);
		codeMap.put("GA", true);
		codeMap.put("GM", true);
		codeMap.put("GE", true);
		codeMap.put("DE", true);
		codeMap.put("GH", true);
		codeMap.put("GI", true);
		codeMap.put("GR", true);
		codeMap.put("GD", true);
		codeMap.put("GU", true);
		codeMap.put("GT", true);
		codeMap.put("GN", true);
		codeMap.put("GY", true);
		codeMap.put("HT", true);
		codeMap.put("HN", true);
		codeMap.put("HK", true);
		codeMap.put("HU", true);
		codeMap.put("IS", true);
		codeMap.put("IN", true);
		codeMap.put("ID", true);
		codeMap.put("IR", true);
		codeMap.put("IQ", true);
		codeMap.put("IE", true);
		codeMap.put("IL", true);
		codeMap.put("IT", true);
		codeMap.put("JM", true);
		codeMap.put("JP", true);
		codeMap.put("JO", true);
		codeMap.put("KH", true);
		codeMap.put("KZ", true);
		codeMap.put("KE", true);
		codeMap.put("KR", true);
		codeMap.put("KW", true);
		codeMap.put("KG", true);
		codeMap.put("LA", true);
		codeMap.put("LV", true);
		codeMap.put("LB", true);
		codeMap.put("LS", true);
		codeMap.put("LR", true);
		codeMap.put("LY", true);
		codeMap.put("LI", true);
		codeMap.put("LT", true);
		codeMap.put("LU", true);
		codeMap.put("MO", true);
		codeMap.put("MG", true);
		codeMap.put("MW", true);
		codeMap.put("MY", true);
		codeMap.put("MV", true);
		codeMap.put("ML", true);
		codeMap.put("MT", true);
		codeMap.put("MU", true);
		codeMap.put("MX", true);
		codeMap.put("MD", true);
		codeMap.put("MC", true);
		codeMap.put("MN", true);
		codeMap.put("MS", true);
		codeMap.put("MA", true);
		codeMap.put("MZ", true);
		codeMap.put("NA", true);
		codeMap.put("NR", true);
		codeMap.put("NP", true);
		codeMap.put("NL", true);
		codeMap.put("NZ", true);
		codeMap.put("NI", true);
		codeMap.put("NE", true);
		codeMap.put("NG", true);
		codeMap.put("KP", true);
		codeMap.put("NO", true);
		codeMap.put("OM", true);
		codeMap.put("PK", true);
		codeMap.put("PA", true);
		codeMap.put("PG", true);
		codeMap.put("PY", true);
		codeMap.put("PE", true);
		codeMap.put("PH", true);
		codeMap.put("PL", true);
		codeMap.put("PF", true);
		codeMap.put("PT", true);
		codeMap.put("PR", true);
		codeMap.put("QA", true);
		codeMap.put("RO", true);
		codeMap.put("RU", true);
		codeMap.put("LC", true);
		codeMap.put("VC", true);
		codeMap.put("SM", true);
		codeMap.put("ST", true);
		codeMap.put("SA", true);
		codeMap.put("SN", true);
		codeMap.put("SC", true);
		codeMap.put("SL", true);
		codeMap.put("SG", true);
		codeMap.put("SK", true);
		codeMap.put("SI", true);
		codeMap.put("SB", true);
		codeMap.put("SO", true);
		codeMap.put("ZA", true);
		codeMap.put("ES", true);
		codeMap.put("LK", true);
		codeMap.put("LC", true);
		codeMap.put("VC", true);
		codeMap.put("SD", true);
		codeMap.put("SR", true);
		codeMap.put("SZ", true);
		codeMap.put("SE", true);
		codeMap.put("CH", true);
		codeMap.put("SY", true);
		codeMap.put("TW", true);
		codeMap.put("TJ", true);
		codeMap.put("TZ", true);
		codeMap.put("TH", true);
		codeMap.put("TG", true);
		codeMap.put("TO", true);
		codeMap.put("TT", true);
		codeMap.put("TN", true);
		codeMap.put("TR", true);
		codeMap.put("TM", true);
		codeMap.put("UG", true);
		codeMap.put("UA", true);
		codeMap.put("AE", true);
		codeMap.put("GB", true);
		codeMap.put("US", true);
		codeMap.put("UY", true);
		codeMap.put("UZ", true);
		codeMap.put("VE", true);
		codeMap.put("VN", true);
		codeMap.put("YE", true);
		codeMap.put("YU", true);
		codeMap.put("ZA", true);
		codeMap.put("ZW", true);
		codeMap.put("ZR", true);
		codeMap.put("ZM", true);
		// Upper-casing lets lowercase input match, so "tw" finds "TW". A null key throws
		// NullPointerException, but getCountryCode only passes strings that already matched the
		// pattern.
		return codeMap.containsKey(key.toUpperCase());
	}

}
