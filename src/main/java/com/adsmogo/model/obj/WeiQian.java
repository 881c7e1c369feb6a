/*
 * Mutable bean of one ad: type, headline, body, click link, a further url and two beacon links,
 * one for views and one for clicks. All are strings, null until set, with plain accessors.
 */
package com.adsmogo.model.obj;

public class WeiQian {
	private String type;
	private String headline;
	private String body;
	private String clickUrl;
	private String url;
	/**
	 * The two beacon links are stored apart from clickUrl and from each other; the bean sends
	 * nothing itself.
	 */
	private String beaconsViewUrl;
	private String beaconsClickUrl;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBeaconsViewUrl() {
		return beaconsViewUrl;
	}

	public void setBeaconsViewUrl(String beaconsViewUrl) {
		this.beaconsViewUrl = beaconsViewUrl;
	}

	public String getBeaconsClickUrl() {
		return beaconsClickUrl;
	}

	public void setBeaconsClickUrl(String beaconsClickUrl) {
		this.beaconsClickUrl = beaconsClickUrl;
	}
}
