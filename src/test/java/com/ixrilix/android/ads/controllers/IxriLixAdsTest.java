/*
 * Exercises the IxriLix ad SDK under Robolectric against a local stub server: banner and
 * full-screen ads received through a mediation layout, HTML5 and video ads, JSON parsing, the
 * image cache and click tracking. Before each test, setUp starts the stub server, clears its
 * recorded hits and nulls the static singletons of both controllers and the engine, so no ad state
 * carries over from an earlier test; tearDown stops whichever controllers exist. Assertions read
 * the request paths the stub server records, through hits and hitIndex, and the names of listener
 * callbacks gathered by a dynamic proxy. Asynchronous steps are waited on with await, which fails
 * with the recorded hits when its condition never turns true.
 */
package com.ixrilix.android.ads.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.adsmogo.AdsMogoTestSupport;
import com.adsmogo.adview.AdsMogoLayout;
import com.ixrilix.android.ads.AdConstants;
import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdListener;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdModel;
import com.ixrilix.android.ads.RecvAdStatus;
import com.ixrilix.android.ads.views.AdView;
import com.ixrilix.android.ads.views.AdVideoPlayerActivity;
import com.ixrilix.android.ads.views.AdWebView;
import com.ixrilix.android.ads.views.FullScreenAdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.IxServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IxriLixAdsTest {
	/**
	 * Base address that click and page URLs in the stub server's ad answers start with, used to
	 * build the expected URLs.
	 */
	static final String AD = "http://adserver.example";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized so the proxy can append from whatever thread the SDK calls back on while await
	 * polls the list from the test thread.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Records the name of every AdListener method the SDK calls, in order; boolean methods answer
	 * false and all others null, so the listener never alters the SDK's flow.
	 */
	final AdListener listener = (AdListener) Proxy.newProxyInstance(AdListener.class.getClassLoader(),
			new Class<?>[] { AdListener.class }, (p, m, a) -> {
				events.add(m.getName());
				return m.getReturnType() == boolean.class ? false : null;
			});
	/**
	 * Arguments handed to finish listeners, letting a test check which show call, such as
	 * showFullScreenAd(7), has ended.
	 */
	final List<Object> finished = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Cleared after the start so counts and indexes cover only the requests of this test.
		IxServer.HITS.clear();
		// The controllers and engine are static singletons; without nulling them, getInstance
		// would hand back the previous test's object with its fetched ad and run state.
		reset(FullScreenAdController.class, "instance");
		reset(VideoAdController.class, "sInstance");
		reset(AdEngine.class, "engine");
		AdEngine.setAdListener(listener);
	}

	@After
	public void tearDown() {
		// Both getInstance calls return the current singleton or null, so only controllers a test
		// actually created are stopped.
		for (BaseController c : new BaseController[] { FullScreenAdController.getInstance(),
				VideoAdController.getInstance() })
			if (c != null)
				c.stop();
	}

	/**
	 * Nulls a private static field by reflection; passing null as the target object works only
	 * because the field is static.
	 */
	static void reset(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	static void await(BooleanSupplier done) {
		// The failure message lists every recorded hit, which shows how far the request flow got
		// before the wait ran out.
		if (!AdsMogoTestSupport.waitFor(done))
			fail("timed out; hits " + IxServer.HITS);
	}

	/**
	 * Counts recorded paths that start with prefix, so a prefix without a query matches every
	 * request to that path; e.g. hits ["/track/a?e=1,0,0,0", "/track/a?e=2"] give
	 * hits("/track/a?e=") = 2. Iterates while holding HITS's monitor.
	 */
	static int hits(String prefix) {
		synchronized (IxServer.HITS) {
			int n = 0;
			for (String h : IxServer.HITS)
				if (h.startsWith(prefix))
					n++;
			return n;
		}
	}

	/**
	 * Position of the first recorded path with the prefix, or -1 when none has it; tests compare
	 * two positions to check the order of requests.
	 */
	static int hitIndex(String prefix) {
		synchronized (IxServer.HITS) {
			for (int i = 0; i < IxServer.HITS.size(); i++)
				if (IxServer.HITS.get(i).startsWith(prefix))
					return i;
			return -1;
		}
	}

	/** Fetches the full-screen ad of an ad space through the engine, as the adapter does. */
	FullScreenAdController receiveFullScreenAd(String adspace) throws Exception {
		// The ad space id is set before initAdEngine so the engine requests that space.
		AdManager.setFullScreenAdspaceId(adspace);
		AdEngine.initAdEngine(app);
		// Cleared after init and before the fetch, so the wait below and later assertions see only
		// this fetch's callbacks.
		events.clear();
		AdEngine.getAdEngine().startFullScreenAd();
		// Returns on success or failure, so a test can assert either outcome afterwards.
		await(() -> events.contains("onReceiveFullScreenAd") || events.contains("onFailedToReceiveFullScreenAd"));
		FullScreenAdController c = FullScreenAdController.getInstance();
		// Records each finish argument, letting tests see that a show call ended and with which
		// argument.
		c.setFinishListener((context, arg) -> finished.add(arg));
		return c;
	}

	ActivityController<FullScreenAdActivity> showFullScreenAd(Object arg) {
		// Robolectric only records the started activity, so the test takes the intent and builds
		// FullScreenAdActivity itself.
		AdEngine.getAdEngine().showFullScreenAd(arg);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FullScreenAdActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup();
	}

	/**
	 * The content frame's first child is taken as the ad's root layout; only its direct children
	 * are searched, and the first of the type wins, or null.
	 */
	static View child(Activity activity, Class<?> type) {
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++)
			if (type.isInstance(root.getChildAt(i)))
				return root.getChildAt(i);
		return null;
	}

	/** Fills a mediation slot of the ad type with one IxriLix ration (type 21) keyed by the ad space. */
	static AdsMogoLayout ixriLixSlot(int adType, String adspace) {
		ShadowLog.clear();
		Activity activity = AdsMogoTestSupport.activity();
		// nanoTime makes each call's app id distinct, e.g. "ix-128-fs-img-123456789", so two slots
		// for the same type and space, as in the cache test, still get separate ids.
		String appid = "ix-" + adType + "-" + adspace + "-" + System.nanoTime();
		AdsMogoLayout layout = AdsMogoTestSupport.layoutWith(activity, appid, adType,
				AdsMogoTestSupport.configJson("", "21:100:1:" + adspace));
		// Fails the test at once if the type-21 ration never reaches the layout.
		assertTrue(AdsMogoTestSupport.arrived(layout, 21));
		return layout;
	}

	@Test
	public void bannerFillsTheSlotThroughTheAdapter() {
		AdsMogoLayout layout = ixriLixSlot(2, "ix-banner");
		// Ad type 2 puts the AdView as the layout's first child, and the stub answers with the
		// text "IxriLix " plus the ad space.
		AdView banner = (AdView) layout.getChildAt(0);
		assertEquals("IxriLix ix-banner", ((TextView) banner.getChildAt(0)).getText().toString());
	}

	@Test
	public void fullScreenImageAdThroughTheAdapterIsCachedShownTimedAndTracked() throws Exception {
		ixriLixSlot(128, "fs-img");
		// The image is downloaded once while the ad is fetched, before any activity shows it.
		assertEquals(1, hits("/img/fs-img.jpg"));
		FullScreenAdController c = FullScreenAdController.getInstance();
		// Set after the adapter has already fetched; it still takes effect because the listener is
		// only called when the shown ad ends.
		c.setFinishListener((context, arg) -> finished.add("done"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FullScreenAdActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<FullScreenAdActivity> ac = Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup();
		ImageView image = (ImageView) child(ac.get(), ImageView.class);
		// The cached image is loaded into the ImageView asynchronously, so the test waits for the
		// drawable.
		await(() -> image.getDrawable() instanceof BitmapDrawable);
		await(() -> hits("/thd/imp1/fs-img") == 1);
		// The e=210 report carrying the aid must reach the server before the e=2 report.
		assertTrue(hitIndex("/track/fs-img?e=210,0,0,0&aid=fs-img") < hitIndex("/track/fs-img?e=2,0,0,0"));
		TextView timer = (TextView) child(ac.get(), TextView.class);
		assertEquals("3s", timer.getText().toString());
		assertEquals(Color.WHITE, timer.getCurrentTextColor());
		// Advancing the main looper by three seconds runs the countdown out, and the activity
		// finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(ac.get().isFinishing());
		await(() -> hits("/track/fs-img?e=212,0,0,0") == 1);
		// The finish listener fires only once the activity is destroyed.
		ac.destroy();
		await(() -> finished.contains("done"));

		// the next fetch of the same ad reuses the cached image
		await(() -> c.mStop && c.mRunState == RecvAdStatus.EReceiveAd);
		ixriLixSlot(128, "fs-img");
		// Two ad requests but still one image download: the second fetch is served from the cache
		// list.
		assertEquals(2, hits("/a.htm?aid=fs-img"));
		assertEquals(1, hits("/img/fs-img.jpg"));
	}

	@Test
	public void html5AdIsCheckedAndShownInWebView() throws Exception {
		receiveFullScreenAd("fs-html5");
		assertTrue(events.contains("onReceiveFullScreenAd"));
		assertEquals(1, hits("/h5/fs-html5.htm"));
		ActivityController<FullScreenAdActivity> ac = showFullScreenAd(7);
		AdWebView web = (AdWebView) child(ac.get(), AdWebView.class);
		// The page address as the ad server returns it, followed by the query parameters the SDK
		// appends.
		String url = AD + "/h5/fs-html5.htm?1=1&sensor=1&display=android";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView loads nothing, so the page end is signalled by hand; the display
		// callback and the e=210 report follow from it.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		await(() -> events.contains("onDisplayFullScreenAd") && hits("/track/fs-html5?e=210") == 1);
		// a tap on the page opens the click address and sends the click tracks, as on the image ad
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and point (5,5) make a tap on the page.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			web.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
		assertEquals(AD + "/click/fs-html5", shadowOf(app).getNextStartedActivity().getDataString());
		await(() -> hits("/thd/clk1/fs-html5") == 1 && hits("/thd/clk2/fs-html5") == 1);
		((Button) child(ac.get(), Button.class)).performClick();
		// The close button sends the e=211 report; destroying the activity then hands 7 to the
		// finish listener.
		await(() -> hits("/track/fs-html5?e=211,0,0,0") == 1);
		ac.destroy();
		await(() -> finished.contains(7));
	}

	@Test
	public void failedRequestReportsFailure() throws Exception {
		// An empty ad space makes the fetch fail, and only the failure callback is recorded.
		receiveFullScreenAd("");
		assertEquals(Collections.singletonList("onFailedToReceiveFullScreenAd"), events);
		AdEngine.getAdEngine().showFullScreenAd("back");
		// With no ad, showing starts no activity but still calls the finish listener with its
		// argument, so the caller carries on.
		assertNull(shadowOf(app).getNextStartedActivity());
		await(() -> finished.contains("back"));
	}

	@Test
	public void videoAdIsPreloadedPlayedAndTracked() throws Exception {
		AdManager.setVideoAdspaceId("video-1");
		VideoAdController v = VideoAdController.getInstance(app);
		v.setAdVideoFinishListener((context, arg) -> finished.add(arg));
		// Before any video is fetched, showVideoAd starts no player and ends at once with "early".
		v.showVideoAd("early");
		assertNull(shadowOf(app).getNextStartedActivity());
		await(() -> finished.contains("early"));

		v.setAutoRefresh(true);
		// Auto refresh starts the fetch; the wait covers both the callback and a non-empty cache
		// list file.
		await(() -> events.contains("onReceiveVideoAd") && app.getFileStreamPath("ixrilixVideos.fc").length() > 0);
		v.showVideoAd("late");
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The player gets the local cached copy under VIDEO_CACHE_DIR, not the server address.
		String path = intent.getStringExtra("ADUrl");
		assertTrue(path, path.startsWith(AdConstants.VIDEO_CACHE_DIR) && new File(path).length() > 0);
		ActivityController<AdVideoPlayerActivity> ac = Robolectric.buildActivity(AdVideoPlayerActivity.class, intent)
				.setup();
		VideoView video = (VideoView) child(ac.get(), VideoView.class);
		assertEquals(path, shadowOf(video).getVideoPath());
		// The shadow VideoView plays nothing, so its prepared and completion listeners are called
		// by hand.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		await(() -> events.contains("onPlayVideoAd") && hits("/thd/started1/video-1") == 1);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// Third-party trackers are counted with >= 1, while the ad server's own reports must
		// arrive exactly once.
		await(() -> hits("/track/video-1?e=208,0,0,0") == 1 && hits("/thd/ended1/video-1") >= 1);
		((Button) child(ac.get(), Button.class)).performClick();
		await(() -> hits("/track/video-1?e=209,0,0,0") == 1 && hits("/thd/closed1/video-1") >= 1);
		// The e=207 report is sent once over the whole playback.
		assertEquals(1, hits("/track/video-1?e=207,0,0,0"));
		ac.destroy();
		await(() -> finished.contains("late"));
	}

	@Test
	public void adserverJsonIsReadIntoFieldsAndFcSentBack() throws Exception {
		AdManager.setFullScreenAdspaceId("fs-json");
		FullScreenAdController c = FullScreenAdController.getInstance(app);
		// Every value is a JSON string, refTime and fc included.
		c.readAdserverInfoJson(new ByteArrayInputStream(("{\"adType\":\"GIF\",\"imgAddr\":\"i\",\"adClickUrl\":\"c\","
				+ "\"refTime\":\"5\",\"reportBaseUrl\":\"r\",\"thdClkTrack\":\"a;b\",\"thdImpTrack\":\"d\",\"fc\":\"41\"}")
				.getBytes()));
		assertEquals(AdModel.EAdGIF, c.mAdModel);
		assertEquals("GIF|i|c|r|a;b|d", String.join("|", c.mAdType, c.mImgAddr, c.mAdClickUrl, c.mReportBaseUrl,
				c.mThdClkTrack, c.mThdImpTrack));
		assertEquals(5, c.getRefTime());
		// The next request starts with the ad space id and the fc just read, e.g.
		// "aid=fs-json&fc=41&".
		assertTrue(c.setupAdserverUrl().startsWith("aid=fs-json&fc=41&"));
		// a later answer replaces every field, missing keys included
		c.readAdserverInfoJson(new ByteArrayInputStream("{\"adType\":\"SWF\"}".getBytes()));
		// The model is EAdNONE for "SWF", and the keys the answer lacks leave their fields empty,
		// not holding the old values.
		assertEquals(AdModel.EAdNONE, c.mAdModel);
		assertEquals(0, c.mImgAddr.length() + c.mThdClkTrack.length() + c.mRefTime.length());
		// the server counts on from the stored fc
		receiveFullScreenAd("fs-json");
		assertEquals("42", c.readFcParams());
	}

	@Test
	public void imageListKeepsOnlyExistingFreshFilesAndCleansTheCache() throws Exception {
		File dir = new File(AdConstants.CACHE_DIR);
		dir.mkdirs();
		// The name starts with the current time in yyyyMMddHHmmss form; old carries a long-past
		// time in the same form, and stray has no time prefix.
		File fresh = new File(dir, com.ixrilix.android.ads.Utils.getNowTime("yyyyMMddHHmmss") + "fsImg.tmp");
		File old = new File(dir, "20000101000000fsImg.tmp");
		File stray = new File(dir, "stray.tmp");
		for (File f : new File[] { fresh, old, stray })
			new FileOutputStream(f).close();
		// One entry per line as "address|||local path"; the third entry points to a file that does
		// not exist.
		String list = AD + "/img/fs-cache.jpg|||" + fresh + "\n" + AD + "/img/fs-old.jpg|||" + old + "\n" + AD
				+ "/img/fs-gone.jpg|||" + dir + "/gone.tmp\n";
		FileOutputStream out = app.openFileOutput("ixrilixFSImgs.fc", Context.MODE_PRIVATE);
		out.write(list.getBytes());
		out.close();
		receiveFullScreenAd("fs-cache");
		// No image request: the fresh entry matching fs-cache.jpg serves the ad.
		assertEquals(0, hits("/img/"));
		assertTrue(fresh.exists());
		// Fetching cleans the cache folder, deleting the dated-out file and the one outside the
		// timestamp naming, while the fresh file stays.
		assertFalse(old.exists() || stray.exists());
	}

	/** a tap opens the browser, reports the click to the ad server, then drains the third-party clicks from the tail */
	@Test
	public void clickOpensBrowserAndDrainsThirdPartyClicksFromTheTail() throws Exception {
		FullScreenAdController c = receiveFullScreenAd("fs-click");
		// The controller takes a null event, so the tap needs no MotionEvent.
		c.onTouchEvent(null);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(AD + "/click/fs-click", browser.getDataString());
		await(() -> hits("/thd/clk1/fs-click") == 1);
		assertEquals(1, hits("/track/fs-click?e=1,0,0,0"));
		// The ad server's e=1 click report goes first; then the third-party clicks go out from the
		// end of the list, clk2 before clk1.
		assertTrue(hitIndex("/track/fs-click?e=1,") < hitIndex("/thd/clk2/fs-click"));
		assertTrue(hitIndex("/thd/clk2/fs-click") < hitIndex("/thd/clk1/fs-click"));
		// Each third-party click is removed from the list as it is sent.
		assertTrue(c.mThdClkTrackList.isEmpty());
	}
}
