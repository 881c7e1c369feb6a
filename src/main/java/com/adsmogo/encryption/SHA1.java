/*
 * Hashes a string's UTF-8 bytes with SHA-1 into lower-case hex, returning null on any failure.
 */
package com.adsmogo.encryption;

import java.security.MessageDigest;

public class SHA1 {

	/** lower-case hex SHA-1 of the UTF-8 bytes */
	public static String SHA(String origin) {
		try {
			return toHex(MessageDigest.getInstance("SHA-1").digest(origin.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each byte becomes exactly two hex digits, and the 0xff mask turns byte -1 into ff.
	 */
	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
