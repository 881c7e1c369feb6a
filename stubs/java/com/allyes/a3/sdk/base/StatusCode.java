/* Stand-in for the AllYes ad SDK: written from AllYesAdapter's calls, not the real SDK. */
package com.allyes.a3.sdk.base;

public enum StatusCode {
	SUCCESS, NO_AD
}
