package com.adsmogo.util;

public class AdsMogoUtil {
	// log tag, also the mediation name handed to the networks
	public static final String ADMOGO = "AdsMOGO SDK";
	// version of this mediation code, sent with the config request
	public static final int VER = 295;
}
