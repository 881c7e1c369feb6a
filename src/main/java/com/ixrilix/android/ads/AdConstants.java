package com.ixrilix.android.ads;

import android.os.Environment;

public class AdConstants {
	/** Full-screen images; every file here that the image list does not name is deleted. */
	public static final String CACHE_DIR = Environment.getExternalStorageDirectory() + "/ixrilix/fsimgs";
	/** Videos; kept apart from CACHE_DIR for the same reason. */
	public static final String VIDEO_CACHE_DIR = Environment.getExternalStorageDirectory() + "/ixrilix/videos";
	public static final String DEBUG_SERVER_URL = "http://debug.adserver.example/a.htm";
}
