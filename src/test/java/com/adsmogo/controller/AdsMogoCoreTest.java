package com.adsmogo.controller;

import static com.adsmogo.AdsMogoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.adsmogo.LoadingWebViewShadow;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebViewShadow.class)
public class AdsMogoCoreTest {
	Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		AdsMogoConfigCenter.ramConfig.clear();
		activity = activity();
	}

	@After
	public void tearDown() throws Exception {
		StubServer.start();
	}

	/** after the cycle time the next ration shows; the clicked-optimised type waits its turn */
	@Test
	public void rotatesAfterCycleTime() {
		AdsMogoLayout layout = layoutWith(activity, "cycle", 2,
				configJson("", "29:0:1:domob", "32:0:2:airad").replace("\"improve_click\":0", "\"improve_click\":1"));
		assertTrue(arrived(29));
		assertFalse(arrived(32));
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		assertTrue(arrived(32));
		assertEquals(com.mt.airad.AirAD.class, layout.getChildAt(0).getClass());
	}

	/** a tap on a custom ad opens its link in AdsMogoWebView and counts the click (kept while offline) */
	@Test
	public void clickOpensLinkAndIsCounted() throws Exception {
		AdsMogoLayout layout = layoutWith(activity, "click", 2, configJson("", "9:10:1:nid9"));
		assertTrue(arrived(9));
		StubServer.stop();
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdsMogoWebView.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("link").contains("/land?id="));
		assertTrue(waitFor(() -> offline().contains("kind=clk&appid=click")));

		// once the config server answers again, the kept counts are sent
		ShadowLog.clear();
		StubServer.start();
		new AdsMogoLayout(activity, APP_ID, 2, false);
		assertTrue(waitFor(() -> offline().isEmpty()));
	}

	private String offline() {
		return activity.getSharedPreferences("adsmogo_offline", Context.MODE_PRIVATE).getString("urls", "");
	}
}
