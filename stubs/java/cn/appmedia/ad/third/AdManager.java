/* Stand-in for the AppMedia ad SDK: written from AppMediaAdapter's calls, not the real SDK. */
package cn.appmedia.ad.third;

/** Holds the app id that Banner asks with. */
public class AdManager {
	static String aid;

	public static void setAid(String id) {
		aid = id;
	}
}
