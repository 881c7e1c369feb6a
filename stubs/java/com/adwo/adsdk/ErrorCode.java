/* Stand-in for the Adwo ad SDK: written from AdwoAdapter's calls, not the real SDK. */
package com.adwo.adsdk;

public class ErrorCode {
	private final String text;

	ErrorCode(String text) {
		this.text = text;
	}

	public String getErrorString() {
		return text;
	}
}
