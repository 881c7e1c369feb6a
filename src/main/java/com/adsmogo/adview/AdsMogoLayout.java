package com.adsmogo.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.adsmogo.controller.AdsMogoCore;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigSource;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The ad slot: a view that fetches the config of an app id and ad type (2 banner, 128 full
 * screen) and shows the ads the core rotates through it.
 */
public class AdsMogoLayout extends RelativeLayout {
	public final AdsMogoConfigCenter configCenter;
	public final WeakReference<Activity> activityReference;
	public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
	public final Handler handler = new Handler(Looper.getMainLooper());
	private final AdsMogoCore core;

	public AdsMogoLayout(Activity activity, String appid, int adType, boolean expressMode) {
		super(activity);
		activityReference = new WeakReference<Activity>(activity);
		configCenter = new AdsMogoConfigCenter(activity, appid, adType, expressMode);
		core = new AdsMogoCore(this);
		new AdsMogoConfigSource(this).refreshConfig();
	}

	/** the config is there: the rotation starts (called off the UI thread) */
	public void isReadyLoadAd() {
		handler.post(new Runnable() {
			public void run() {
				core.start();
			}
		});
	}

	/** a touch on the ad is a click on it; the touch still goes on to the ad view */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			core.click();
		super.dispatchTouchEvent(event);
		return true;
	}

	/** ends the rotation and the layout's threads */
	public void clearThread() {
		core.stop();
		scheduler.shutdownNow();
		removeAllViews();
	}

	/** a slot taken off its screen (the screen closed) stops too */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearThread();
	}
}
