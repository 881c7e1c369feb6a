package com.renrevan.youku;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.renrevan.dayday.Common;

/**
 * Resolves a playable address for a Youku video id from its play-list page, swallowing failures
 * instead of throwing.
 */
public class Youku {
	/**
	 * Returns null when the fetch fails or the page holds no "url" value.
	 */
	public static String getVideoUrl(String vid) {
		return getUrl("http://v.youku.com/player/getPlayList/VideoIDS/" + vid);
	}

	/**
	 * The same for a music video, whose list is asked for with ctype mv.
	 */
	public static String getMVUrl(String vid) {
		return getUrl("http://v.youku.com/player/getPlayList/VideoIDS/" + vid + "/ctype/mv");
	}

	private static String getUrl(String page) {
		String videourl = null;
		String content = Common.getHtmlByProxy(page, false);
		try {
			Matcher match = Pattern.compile("\"url\":\"([\\S]+?)\"").matcher(content);
			if (match.find()) {
				videourl = match.group(1);
			}
		} catch (Exception e) {
		}
		return videourl;
	}
}
