/*
 * Mutable bean of one ad record held as strings: request and ad ids, show type, fee code and fee
 * type, click type and click content, main and sub text, and icon, background and picture links.
 */
package com.adsmogo.model.obj;

public class Aduu {
	/**
	 * Every field starts null, and no accessor checks or converts a value, so readers must allow
	 * for null.
	 */
	private String reqid;
	private String showtype;
	private String adid;
	private String feecode;
	private String feetype;
	/**
	 * Click type and click content are kept as raw strings; the bean does not interpret or pair
	 * them.
	 */
	private String clicktype;
	private String clickcontent;
	private String text;
	private String subtext;
	private String icon;
	private String bg;
	private String pic;

	public String getReqid() {
		return reqid;
	}

	public void setReqid(String reqid) {
		this.reqid = reqid;
	}

	public String getShowtype() {
		return showtype;
	}

	public void setShowtype(String showtype) {
		this.showtype = showtype;
	}

	public String getAdid() {
		return adid;
	}

	public void setAdid(String adid) {
		this.adid = adid;
	}

	public void setFeecode(String feecode) {
		this.feecode = feecode;
	}

	public void setFeetype(String feetype) {
		this.feetype = feetype;
	}

	public String getClicktype() {
		return clicktype;
	}

	public void setClicktype(String clicktype) {
		this.clicktype = clicktype;
	}

	public String getClickcontent() {
		return clickcontent;
	}

	public void setClickcontent(String clickcontent) {
		this.clickcontent = clickcontent;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSubtext(String subtext) {
		this.subtext = subtext;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getBg() {
		return bg;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
}
