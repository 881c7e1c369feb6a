package com.adsmogo.model.obj;

/**
 * The "extra" part of the config: rotation, display and colour settings.
 */
public class Extra {
	public int cycleTime = 30;
	public int locationOn;
	public int transition;
	public int improveClick;
	public int closeAdOn;
	public int adFirst;
	public String timestamp = "";
	public int version = -1;
	public int SDKversion;
	public String packageName = "";
	public int bgRed;
	public int bgGreen;
	public int bgBlue;
	public int bgAlpha = 255;
	public int fgRed = 255;
	public int fgGreen = 255;
	public int fgBlue = 255;
	public int fgAlpha = 255;
}
