package com.adsmogo.controller;

import android.view.ViewGroup;

/**
 * How an adapter reports its request to the core.
 */
public interface AdsMogoCoreListener {
	/** the adapter has put the view into the layout itself */
	void requestAdSuccess(ViewGroup view, int type);

	/** the core puts the view into the layout at width x height */
	void requestAdSuccess(ViewGroup view, int type, int width, int height);

	void requestAdFail(ViewGroup view);
}
