/*
 * Mutable bean of one ad: a type, text to show, an image link and a click link, all strings that
 * start null and pass through the accessors unchanged.
 */
package com.adsmogo.model.obj;

public class LmMob {
	private String type;
	private String showText;
	private String showImg;
	private String clickUrl;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getShowText() {
		return showText;
	}

	public void setShowText(String showText) {
		this.showText = showText;
	}

	public String getShowImg() {
		return showImg;
	}

	public void setShowImg(String showImg) {
		this.showImg = showImg;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}
}
