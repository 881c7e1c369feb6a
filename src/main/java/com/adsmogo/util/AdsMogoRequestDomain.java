package com.adsmogo.util;

import java.util.ArrayList;

/**
 * Host parts and paths of the mediation's own servers. The config server is
 * "cfg." + second domain + a third domain, the custom (house) ad server "cus." + the same;
 * the counts go to the config server. The hosts are placeholders.
 */
public class AdsMogoRequestDomain {

	private static final String secondDomain = "mediation";
	private static final ArrayList<String> thirdDomains = new ArrayList<String>();
	static {
		thirdDomains.add(".example");
		thirdDomains.add(".example.net");
	}

	// appid, sdk version, ad type, country code
	public static final String urlConfig = "/config?appid=%s&ver=%d&adtype=%d&country=%s";
	// appid, "1", country code, device id, network type
	public static final String urlExchange = "/exchange?appid=%s&adtype=%s&country=%s&uuid=%s&net=%s";
	// appid, nid, "1", country code, device id, network type, 0
	public static final String urlMogo = "/mogo?appid=%s&nid=%s&adtype=%s&country=%s&uuid=%s&net=%s&n=%d";
	// appid, nid, device id, "1", country code, network type
	public static final String urlPremium = "/premium?appid=%s&nid=%s&uuid=%s&adtype=%s&country=%s&net=%s";
	public static final String urlRecommend = "/recommend?appid=%s&nid=%s&uuid=%s&adtype=%s&country=%s&net=%s";
	// appid, nid, device id, country code, "1"
	public static final String urlCustom = "/custom?appid=%s&nid=%s&uuid=%s&country=%s&adtype=%s";
	// kind ("imp", "clk" or "install"), appid, nid, ration type, ad type, country code, device id
	public static final String urlCount = "/count?kind=%s&appid=%s&nid=%s&type=%d&adtype=%d&country=%s&uuid=%s";

	/** the count request of a kind of event, to one of the config hosts */
	public static String getCountUrl(String kind, String appid, String nid, int type, int adType, String country, String uuid) {
		String third = thirdDomains.get((int) (Math.random() * thirdDomains.size()));
		return "http://cfg." + secondDomain + third + String.format(urlCount, kind, appid, nid, type, adType, country, uuid);
	}

	public static String getSecondDomain() {
		return secondDomain;
	}

	public static ArrayList<String> getThirdDomains() {
		return thirdDomains;
	}
}
