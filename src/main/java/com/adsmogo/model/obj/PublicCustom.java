/*
 * Plain public fields with no logic: ids, links and texts, int codes for link and launch handling,
 * and drawable slots for the image and app icon.
 */
package com.adsmogo.model.obj;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * An ad of the mediation's own custom ad server.
 */
public class PublicCustom {
	public int type;
	public String cid;
	public String imageLink;
	public String iconLink;
	public String appName;
	public String link;
	public String appDes;
	public String adText;
	public int linkType;
	public int launchType;
	/**
	 * Null until assigned; no empty list is created here.
	 */
	public List<String> imageUrlList;
	public int al;
	public String packageName;
	public Drawable image;
	public Drawable appIcon;
}
