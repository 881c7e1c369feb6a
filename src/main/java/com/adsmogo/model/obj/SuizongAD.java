/*
 * Public string fields of one ad response; every field starts null except data, which starts as an
 * empty string.
 */
package com.adsmogo.model.obj;

public class SuizongAD {
	public String status;
	public String adid;
	public String updateTime;
	public String awidth;
	public String aheight;
	public String refreshTime;
	public String impURL;
	public String clickURL;
	public String priceType;
	public String price;
	public String msg;
	public String data = "";
}
