/*
 * Holds a resolved activity, the intent that goes with it and an integer kind. All three are set
 * once in the constructor and afterwards only read through the getters.
 */
package com.adsmogo.model.obj;

import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * One share target of an ad link.
 */
public class AdsMogogShareItem {
	private ResolveInfo resolveInfo;
	private Intent intent;
	private int type;

	public AdsMogogShareItem(ResolveInfo resolveInfo, Intent intent, int type) {
		this.resolveInfo = resolveInfo;
		this.intent = intent;
		this.type = type;
	}

	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}

	public Intent getIntent() {
		return intent;
	}

	public int getType() {
		return type;
	}
}
