/*
 * Holds one ad's strings, passed to the constructor, plus a logo drawable attached afterwards; url
 * and uLogo can be read back, and the drawable can be read and set.
 */
package com.adsmogo.model.obj;

import android.graphics.drawable.Drawable;

public class CaseeAD {
	private String adid;
	private String adurl;
	private String adname;
	private String url;
	private String uLogo;
	/**
	 * Null until setuLogoDrawable attaches a logo.
	 */
	private Drawable uLogoDrawable;

	public CaseeAD(String adid, String adurl, String adname, String url, String uLogo) {
		this.adid = adid;
		this.adurl = adurl;
		this.adname = adname;
		this.url = url;
		this.uLogo = uLogo;
	}

	public String getUrl() {
		return url;
	}

	public String getuLogo() {
		return uLogo;
	}

	public Drawable getuLogoDrawable() {
		return uLogoDrawable;
	}

	public void setuLogoDrawable(Drawable uLogoDrawable) {
		this.uLogoDrawable = uLogoDrawable;
	}
}
