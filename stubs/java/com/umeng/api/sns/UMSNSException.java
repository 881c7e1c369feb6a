/*
 * Stand-in for the Umeng share SDK (outside code).
 */
package com.umeng.api.sns;

public class UMSNSException extends Exception {
	public UMSNSException(String message) {
		super(message);
	}
}
