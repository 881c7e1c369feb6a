package com.ixrilix.android.ads;

/** The kind of material an ad carries, from the ad server's "adType" ("JPG", "HTML5", ...). */
public enum AdModel {
	EAdNONE, EAdJPG, EAdPNG, EAdGIF, EAdHTML5, EAdIHTML5
}
