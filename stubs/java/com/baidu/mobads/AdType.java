/* Stand-in for the Baidu mobads ad SDK: written from BaiduJsonAdapter's calls, not the real SDK. */
package com.baidu.mobads;

public enum AdType {
	TEXT, IMAGE
}
