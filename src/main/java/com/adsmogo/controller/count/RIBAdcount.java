package com.adsmogo.controller.count;

import java.util.HashMap;
import java.util.Map;

/**
 * What the adapters tell the counting about their ads: ration type to "nid|type" of the ad
 * they served.
 */
public class RIBAdcount {
	private final Map<String, String> nidAndType = new HashMap<String, String>();

	public Map<String, String> getNidAndType() {
		return nidAndType;
	}
}
