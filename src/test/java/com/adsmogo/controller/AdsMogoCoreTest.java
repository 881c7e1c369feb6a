package com.adsmogo.controller;

import static com.adsmogo.AdsMogoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.adsmogo.LoadingWebViewShadow;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.adview.ShowInfoDialog;
import com.adsmogo.controller.service.CountService;
import com.adsmogo.controller.service.UpdateService;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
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

	/**
	 * after the cycle time the next ration shows; the clicked-optimised type waits its turn; a
	 * closed screen's slot stops
	 */
	@Test
	public void rotatesAfterCycleTime() {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		AdsMogoLayout layout = layoutWith(screen.get(), "cycle", 2,
				configJson("", "29:0:1:domob", "32:0:2:airad").replace("\"improve_click\":0", "\"improve_click\":1"));
		screen.get().setContentView(layout);
		assertTrue(arrived(layout, 29));
		assertFalse(reported(layout, 32));
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		assertTrue(arrived(layout, 32));
		assertEquals(com.mt.airad.AirAD.class, layout.getChildAt(0).getClass());

		// the screen closes without Common.Destroy: the slot empties, and no later ration fills it
		screen.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(90, TimeUnit.SECONDS);
		assertEquals(0, layout.getChildCount());
	}

	/** a tap on a custom ad opens its link in AdsMogoWebView and counts the click (kept while offline), or opens its own dialog */
	@Test
	public void clickOpensLinkAndIsCounted() throws Exception {
		AdsMogoLayout layout = layoutWith(activity, "click", 2, configJson("", "9:10:1:nid9"));
		assertTrue(arrived(layout, 9));
		StubServer.stop();
		tap(layout);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdsMogoWebView.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("link").contains("/land?id="));
		assertTrue(waitFor(() -> offline().contains("kind=clk&appid=click")));

		// once the config server answers again, the kept counts are sent
		ShadowLog.clear();
		StubServer.start();
		AdsMogoLayout sender = new AdsMogoLayout(activity, APP_ID, 2, false);
		assertTrue(waitFor(() -> offline().isEmpty()));
		sender.clearThread();

		// an app to download opens the custom ads' own dialog, whose button fetches the APK
		AdsMogoLayout app = layoutWith(activity, "recommend", 2, configJson("", "54:10:1:nid54"));
		assertTrue(arrived(app, 54));
		// each slot keeps its own ad: the first one still opens its link
		tap(layout);
		assertEquals(AdsMogoWebView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tap(app);
		// the tap also starts the watch for the app's install
		assertEquals(CountService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ShowInfoDialog);
		button(dialog.getWindow().getDecorView(), activity.getString(android.R.string.ok)).performClick();
		Intent download = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		assertTrue(download.getStringExtra("mogo_link").endsWith(".apk"));
	}

	private static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	private String offline() {
		return activity.getSharedPreferences("adsmogo_offline", Context.MODE_PRIVATE).getString("urls", "");
	}
}
