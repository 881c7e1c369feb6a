/*
 * Mutable bean of one ad: two view params and two view links, a click type, a slogan and three
 * click links, a title, a beacon and a description, all as strings, plus an int view type. Each
 * field changes only through its own setter, with no checks or conversion.
 */
package com.adsmogo.model.obj;

public class Ftad {
	private String adviewparam1;
	private String adviewparam2;
	private String adviewurl1;
	private String adviewurl2;
	private String adclicktype;
	private String adclickslogan;
	/**
	 * The three click links are independent slots; this class neither orders them nor falls back
	 * from one to another.
	 */
	private String adclickurl1;
	private String adclickurl2;
	private String adclickurl3;
	private String adtitle;
	private String beacon;
	private String addesc;
	/**
	 * Being an int, this reads 0 when never set, while each string field reads null.
	 */
	private int adviewtype;

	public String getAdviewparam1() {
		return adviewparam1;
	}

	public void setAdviewparam1(String adviewparam1) {
		this.adviewparam1 = adviewparam1;
	}

	public String getAdviewparam2() {
		return adviewparam2;
	}

	public void setAdviewparam2(String adviewparam2) {
		this.adviewparam2 = adviewparam2;
	}

	public String getAdviewurl1() {
		return adviewurl1;
	}

	public void setAdviewurl1(String adviewurl1) {
		this.adviewurl1 = adviewurl1;
	}

	public String getAdviewurl2() {
		return adviewurl2;
	}

	public void setAdviewurl2(String adviewurl2) {
		this.adviewurl2 = adviewurl2;
	}

	public String getAdclicktype() {
		return adclicktype;
	}

	public void setAdclicktype(String adclicktype) {
		this.adclicktype = adclicktype;
	}

	public void setAdclickslogan(String adclickslogan) {
		this.adclickslogan = adclickslogan;
	}

	public String getAdclickurl1() {
		return adclickurl1;
	}

	public void setAdclickurl1(String adclickurl1) {
		this.adclickurl1 = adclickurl1;
	}

	public String getAdclickurl2() {
		return adclickurl2;
	}

	public void setAdclickurl2(String adclickurl2) {
		this.adclickurl2 = adclickurl2;
	}

	public String getAdclickurl3() {
		return adclickurl3;
	}

	public void setAdclickurl3(String adclickurl3) {
		this.adclickurl3 = adclickurl3;
	}

	public String getAdtitle() {
		return adtitle;
	}

	public void setAdtitle(String adtitle) {
		this.adtitle = adtitle;
	}

	public String getBeacon() {
		return beacon;
	}

	public void setBeacon(String beacon) {
		this.beacon = beacon;
	}

	public void setAddesc(String addesc) {
		this.addesc = addesc;
	}

	public int getAdviewtype() {
		return adviewtype;
	}

	public void setAdviewtype(int adviewtype) {
		this.adviewtype = adviewtype;
	}
}
