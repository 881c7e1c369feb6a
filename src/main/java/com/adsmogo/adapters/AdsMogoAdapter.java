package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.controller.AdsMogoCoreListener;
import com.adsmogo.controller.count.RIBAdcount;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;

/**
 * Base of the network adapters. The core creates one per ration, sets the listener, core
 * reference and count, and calls handle(); the adapter reports once through the listener.
 */
public abstract class AdsMogoAdapter {
	// time a network has to answer once startTimer() ran
	static final int TIMEOUT_MS = 30000;

	public WeakReference<AdsMogoLayout> adMogoLayoutReference;
	public AdsMogoCoreListener adsMogoCoreListener;
	public WeakReference<AdsMogoCore> adsMogoCoreReference;
	public RIBAdcount ribAdcount;
	private Ration ration;
	private final Handler timerHandler = new Handler(Looper.getMainLooper());
	private final Runnable timeOutRunnable = new Runnable() {
		public void run() {
			requestTimeOut();
		}
	};

	public AdsMogoAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		this.adMogoLayoutReference = new WeakReference<AdsMogoLayout>(adsMogoLayout);
		this.ration = ration;
	}

	public abstract void handle();

	public abstract void finish();

	/** the ration to count for a click, or null when the adapter counts it itself */
	public abstract Ration click();

	/** the network did not answer in time: reported as a failure */
	public void requestTimeOut() {
		L.w(AdsMogoUtil.ADMOGO, "request time out, type " + ration.type);
		if (adsMogoCoreListener != null) {
			adsMogoCoreListener.requestAdFail(null);
			adsMogoCoreListener = null;
		}
	}

	public void clearCache() {
	}

	void startTimer() {
		timerHandler.removeCallbacks(timeOutRunnable);
		timerHandler.postDelayed(timeOutRunnable, TIMEOUT_MS);
	}

	void shutdownTimer() {
		timerHandler.removeCallbacks(timeOutRunnable);
	}

	public Ration getRation() {
		return ration;
	}
}
