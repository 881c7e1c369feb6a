/*
 * Drives the ad rotation of one layout on the UI thread. start() builds a RationManager from the
 * layout's config and calls rotate(), which takes the next ration, creates its adapter by
 * reflection from the type table and calls handle(). Each adapter answers through its own
 * AdapterListener, which posts the answer to the layout's handler; onSuccess shows the view,
 * counts the impression and schedules the next rotation, onFail releases the adapter and asks for
 * the next ration. stop() sets a flag every entry point checks, cancels the pending rotation and
 * releases both adapters.
 */
package com.adsmogo.controller;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.anim.AdsAnimation;
import com.adsmogo.controller.count.RIBAdcount;
import com.adsmogo.controller.count.SendOfflineData;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoRequestDomain;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Rotates the networks of a layout: asks RationManager for the next ration, lets its adapter
 * request an ad, shows the ad that arrives, falls over to the next ration on a failure, and
 * rotates again after the config's cycle time. Counts impressions and clicks. Runs on the UI
 * thread.
 */
public class AdsMogoCore {
	// ration type -> adapter class in com.adsmogo.adapters. The API and SDK twins of a network
	// report the network's type (50, 56); their rations carry types of their own.
	private static final HashMap<Integer, String> ADAPTERS = new HashMap<Integer, String>();
	static {
		// each entry is a type and a class name split at the space; types 9, 27, 45, 48 and 54 all
		// use PublicCustomAdapter.
		String[] table = { "6 MillennialAdapter", "9 PublicCustomAdapter", "12 MdotMAdapter", "21 IxriLixAdapter",
				"27 PublicCustomAdapter", "28 AdTouchAdapter", "29 DomobAdapter", "32 AirAdAdapter", "33 AdwoAdapter",
				"36 AppMediaAdapter", "41 CaseeSourceAdapter", "44 BaiduJsonAdapter", "45 PublicCustomAdapter",
				"46 LmMobAPIAdapter", "48 PublicCustomAdapter", "50 FractalAdapter", "51 SuizongAPIAdapter",
				"52 FractalSDKAdapter", "54 PublicCustomAdapter", "56 WeiQianAdapter", "57 WeiQianAPIAdapter",
				"59 AllYesAdapter", "60 AduuAdapter", "63 MidiAdapter" };
		for (String entry : table) {
			String[] typeAndName = entry.split(" ");
			ADAPTERS.put(Integer.valueOf(typeAndName[0]), typeAndName[1]);
		}
	}

	private final WeakReference<AdsMogoLayout> layoutReference;
	/**
	 * one count object is given to every adapter, so the nid|type an adapter records in it can be
	 * read when its impression is counted.
	 */
	private final RIBAdcount count = new RIBAdcount();
	private RationManager rationManager;
	// the adapter asked last, and the one whose ad shows
	private AdsMogoAdapter requestAdapter;
	private AdsMogoAdapter shownAdapter;
	/**
	 * started makes start() run once; stopped is never reset, so after stop() start(), rotate()
	 * and the answers do nothing.
	 */
	private boolean started;
	private boolean stopped;
	private final Runnable rotateRunnable = new Runnable() {
		public void run() {
			rotate(true);
		}
	};

	public AdsMogoCore(AdsMogoLayout layout) {
		this.layoutReference = new WeakReference<AdsMogoLayout>(layout);
	}

	/** starts the rotation once a config is there */
	public void start() {
		AdsMogoLayout layout = layoutReference.get();
		if (started || stopped || layout == null)
			return;
		started = true;
		rationManager = new RationManager(layout.configCenter);
		// without valid rations the rotation never starts, and started stays true, so a later
		// start() does not try again.
		if (!rationManager.isHaveValidRations()) {
			L.w(AdsMogoUtil.ADMOGO, "config has no rations");
			return;
		}
		readLocation(layout);
		rotate(true);
	}

	/** ends the rotation and releases the adapters */
	public void stop() {
		stopped = true;
		AdsMogoLayout layout = layoutReference.get();
		if (layout != null)
			layout.handler.removeCallbacks(rotateRunnable);
		release(requestAdapter);
		release(shownAdapter);
		requestAdapter = shownAdapter = null;
	}

	/** asks the next ration; lastSuccess starts a new round */
	void rotate(boolean lastSuccess) {
		AdsMogoLayout layout = layoutReference.get();
		if (stopped || layout == null || layout.activityReference.get() == null)
			return;
		Ration ration = rationManager.getNextRation(lastSuccess);
		// null means the round has run out of rations; the next try comes after the cycle time.
		if (ration == null) {
			L.i(AdsMogoUtil.ADMOGO, "round ended without an ad");
			scheduleRotation(layout);
			return;
		}
		L.i(AdsMogoUtil.ADMOGO, "next ration: type " + ration.type + " " + ration.name);
		AdsMogoAdapter adapter = createAdapter(layout, ration);
		// a type missing from the table or an adapter that cannot be built counts as a failure,
		// and the next ration is asked for at once.
		if (adapter == null) {
			rotate(false);
			return;
		}
		// set before handle() so that the answer, which runs later from the handler, passes the
		// adapter == requestAdapter check in onSuccess and onFail.
		requestAdapter = adapter;
		adapter.adsMogoCoreListener = new AdapterListener(adapter);
		adapter.adsMogoCoreReference = new WeakReference<AdsMogoCore>(this);
		adapter.ribAdcount = count;
		try {
			adapter.handle();
		} catch (RuntimeException e) {
			L.e(AdsMogoUtil.ADMOGO, "adapter of type " + ration.type + " failed", e);
			adapter.adsMogoCoreListener.requestAdFail(null);
		}
	}

	private AdsMogoAdapter createAdapter(AdsMogoLayout layout, Ration ration) {
		String name = ADAPTERS.get(ration.type);
		if (name == null) {
			L.w(AdsMogoUtil.ADMOGO, "no adapter for type " + ration.type);
			return null;
		}
		// any failure, including a class without a public (AdsMogoLayout, Ration) constructor,
		// gives null.
		try {
			// by name: adapters that are not built in are skipped
			return (AdsMogoAdapter) Class.forName("com.adsmogo.adapters." + name)
					.getConstructor(AdsMogoLayout.class, Ration.class).newInstance(layout, ration);
		} catch (Exception e) {
			L.e(AdsMogoUtil.ADMOGO, "cannot create " + name, e);
			return null;
		}
	}

	private void scheduleRotation(AdsMogoLayout layout) {
		layout.handler.removeCallbacks(rotateRunnable);
		Extra extra = layout.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
		// full screen ads (type 128) never rotate on a timer; cycleTime is in seconds, so 30 gives
		// a delay of 30000 ms, multiplied as a long.
		if (layout.configCenter.getAdType() != 128 && extra != null)
			layout.handler.postDelayed(rotateRunnable, extra.cycleTime * 1000L);
	}

	private void onSuccess(AdsMogoAdapter adapter, ViewGroup view, int type, int width, int height) {
		AdsMogoLayout layout = layoutReference.get();
		// an answer from an adapter that is no longer the one asked, such as one that answers
		// after the rotation moved on, is ignored.
		if (stopped || adapter != requestAdapter || layout == null)
			return;
		Activity activity = layout.activityReference.get();
		if (activity == null)
			return;
		L.i(AdsMogoUtil.ADMOGO, "ad of type " + type + " arrived in " + layout.configCenter.getAppid());
		requestAdapter = null;
		// a view without a parent is placed here, centered at width x height; a view that already
		// has a parent was put in by the adapter itself.
		if (view != null && view.getParent() == null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(view, params);
		}
		// goes backwards because each removal shifts the later indexes; every child but the new
		// view goes, so the previous ad disappears.
		for (int i = layout.getChildCount() - 1; i >= 0; i--) {
			View child = layout.getChildAt(i);
			if (child != view)
				layout.removeView(child);
		}
		Extra extra = layout.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
		if (view != null && extra != null)
			view.startAnimation(new AdsAnimation().setAnimation(extra.transition, AdsMogoScreenCalc.getDensity(activity)));
		// the adapter of the previous ad is released, unless the same adapter answered again.
		if (shownAdapter != adapter)
			release(shownAdapter);
		shownAdapter = adapter;
		Ration ration = adapter.getRation();
		String nidAndType = count.getNidAndType().get("" + ration.type);
		// a recorded "nid|type" that does not start with "|" gives the part before the bar, so
		// "123|50" counts nid 123; otherwise the ration's own nid is used.
		String nid = nidAndType != null && !nidAndType.startsWith("|") ? nidAndType.split("\\|")[0] : ration.nid;
		// type is the one the adapter reported, so the API and SDK twins count under the network's
		// type.
		sendCount(layout, "imp", nid, type);
		scheduleRotation(layout);
	}

	private void onFail(AdsMogoAdapter adapter, ViewGroup view) {
		AdsMogoLayout layout = layoutReference.get();
		if (stopped || adapter != requestAdapter || layout == null)
			return;
		L.i(AdsMogoUtil.ADMOGO, "type " + adapter.getRation().type + " failed");
		requestAdapter = null;
		if (view != null && view.getParent() == layout)
			layout.removeView(view);
		release(adapter);
		// false: no new round is started, the next ration is asked for.
		rotate(false);
	}

	private void release(AdsMogoAdapter adapter) {
		if (adapter == null)
			return;
		adapter.finish();
		adapter.clearCache();
	}

	/** a touch on the shown ad: the adapter opens it; counted unless it counts itself */
	public void click() {
		if (shownAdapter == null)
			return;
		Ration ration = shownAdapter.click();
		if (ration != null)
			countClick(ration);
	}

	public void countClick(Ration ration) {
		AdsMogoLayout layout = layoutReference.get();
		if (layout != null)
			sendCount(layout, "clk", ration.nid, ration.type);
	}

	private void sendCount(AdsMogoLayout layout, String kind, String nid, int type) {
		final Context context = layout.activityReference.get();
		// nothing is counted once the layout's scheduler is shut down by clearThread().
		if (context == null || layout.scheduler.isShutdown())
			return;
		final String url = AdsMogoRequestDomain.getCountUrl(kind, layout.configCenter.getAppid(), nid, type,
				layout.configCenter.getAdType(), layout.configCenter.getCountryCode(), GetUserInfo.getDeviceID(context));
		// runs on the layout's pool, off the UI thread; SendOfflineData.send keeps a count that
		// fails for a later retry.
		layout.scheduler.execute(new Runnable() {
			public void run() {
				SendOfflineData.send(context, url);
			}
		});
	}

	/** with location_on, the last known position is handed to the networks that take it */
	private void readLocation(AdsMogoLayout layout) {
		Extra extra = layout.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
		Activity activity = layout.activityReference.get();
		if (extra == null || extra.locationOn != 1 || activity == null)
			return;
		try {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			// only the last known network position is read and no updates are asked for; with none
			// known the coordinates stay unset.
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null)
				layout.configCenter.setLatitudeAndlongitude(location.getLatitude() + "," + location.getLongitude());
		} catch (SecurityException e) {
			L.w(AdsMogoUtil.ADMOGO, "no location permission");
		}
	}

	/** the listener of one adapter; answers of an adapter no longer asked are dropped */
	private class AdapterListener implements AdsMogoCoreListener {
		private final AdsMogoAdapter adapter;

		AdapterListener(AdsMogoAdapter adapter) {
			this.adapter = adapter;
		}

		public void requestAdSuccess(ViewGroup view, int type) {
			requestAdSuccess(view, type, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		public void requestAdSuccess(final ViewGroup view, final int type, final int width, final int height) {
			// answers may come from any thread; posting runs them on the UI thread after the
			// current work, and they are dropped when the layout is gone.
			post(new Runnable() {
				public void run() {
					onSuccess(adapter, view, type, width, height);
				}
			});
		}

		public void requestAdFail(final ViewGroup view) {
			post(new Runnable() {
				public void run() {
					onFail(adapter, view);
				}
			});
		}

		private void post(Runnable r) {
			AdsMogoLayout layout = layoutReference.get();
			if (layout != null)
				layout.handler.post(r);
		}
	}
}
