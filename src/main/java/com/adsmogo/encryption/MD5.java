package com.adsmogo.encryption;

import java.security.MessageDigest;

public class MD5 {

	/** lower-case hex MD5 of the UTF-8 bytes */
	public static String MD5Encode(String origin) {
		try {
			return SHA1.toHex(MessageDigest.getInstance("MD5").digest(origin.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}
}
