package com.adsmogo.adapters;

import static com.adsmogo.AdsMogoTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.adsmogo.LoadingWebViewShadow;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.util.AdsMogoUtil;
import com.adwo.adsdk.AdwoSplashAdActivity;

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
public class AdaptersTest {
	Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		AdsMogoConfigCenter.ramConfig.clear();
		activity = activity();
	}

	/** each ration type: its adapter's ad shows in the banner slot and reports its type */
	@Test
	public void everyNetworkFillsTheBanner() {
		String pair = "{\"AppID\":\"a1\",\"AppSEC\":\"s1\",\"PublisherID\":\"p1\",\"appID\":\"a1\",\"appPassword\":\"s1\",\"appid\":\"a1\",\"appsecret\":\"s1\"}";
		// ration type, reported type
		int[][] types = { { 6, 6 }, { 9, 9 }, { 12, 12 }, { 27, 27 }, { 28, 28 }, { 29, 29 }, { 32, 32 }, { 33, 33 },
				{ 36, 36 }, { 41, 41 }, { 44, 44 }, { 45, 45 }, { 46, 46 }, { 48, 48 }, { 50, 50 }, { 51, 51 },
				{ 52, 50 }, { 54, 54 }, { 56, 56 }, { 57, 56 }, { 59, 59 }, { 60, 60 }, { 63, 63 } };
		for (int[] t : types) {
			ShadowLog.clear();
			// the JSON keys of Baidu, WeiQian, Aduu and Miidi; plain keys else
			String key = ",44,56,57,60,63,".contains("," + t[0] + ",") ? pair : "key" + t[0];
			AdsMogoLayout layout = layoutWith(activity, "app" + t[0], 2, configJson("", t[0] + ":10:1:" + key));
			assertTrue("type " + t[0], arrived(layout, t[1]));
			assertEquals("type " + t[0], 1, layout.getChildCount());
			layout.clearThread();
		}
	}

	/** a tap opens an https click link; one that no app on the device opens is dropped, not a crash */
	@Test
	public void tapsOpenClickLinksAndSurviveLinksNoAppOpens() {
		String key = "{\"AppID\":\"%s\",\"PublisherID\":\"p1\"}";
		AdsMogoLayout https = layoutWith(activity, "wq-https", 2, configJson("", "57:10:1:" + String.format(key, "https://land.example/w")));
		assertTrue(arrived(https, 56));
		tap(https.getChildAt(0));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdsMogoWebView.class.getName(), opened.getComponent().getClassName());
		assertEquals("https://land.example/w", opened.getStringExtra("link"));
		https.clearThread();

		// a device with no mail app: WeiQian's mailto link
		shadowOf(activity.getApplication()).checkActivities(true);
		AdsMogoLayout mail = layoutWith(activity, "wq-mail", 2, configJson("", "57:10:1:" + String.format(key, "mailto:ad@land.example")));
		assertTrue(arrived(mail, 56));
		tap(mail.getChildAt(0));
		mail.clearThread();
		// a host without AdsMogoWebView on a device with no browser: the links of Aduu's and Suizong's pages and of a custom ad
		shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, AdsMogoWebView.class));
		for (String ration : new String[] { "60:10:1:{\"appid\":\"a1\",\"appsecret\":\"s1\"}", "51:10:1:key51" }) {
			AdsMogoLayout paged = layoutWith(activity, "open" + ration.substring(0, 2), 2, configJson("", ration));
			assertTrue(arrived(paged, Integer.parseInt(ration.substring(0, 2))));
			WebView page = (WebView) paged.getChildAt(0);
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://land.example/p");
			paged.clearThread();
		}
		AdsMogoLayout custom = layoutWith(activity, "custom-open", 2, configJson("", "9:10:1:nid9"));
		assertTrue(arrived(custom, 9));
		tap(custom);
		assertNull(shadowOf(activity).getNextStartedActivity());
		custom.clearThread();
	}

	/** full-screen layout: the adapters with a full-screen branch run it */
	@Test
	public void fullScreenBranches() {
		for (int type : new int[] { 6, 50, 52 }) {
			ShadowLog.clear();
			AdsMogoLayout layout = layoutWith(activity, "full" + type, 128, configJson("", type + ":10:1:key" + type));
			assertTrue("type " + type, arrived(layout, type == 52 ? 50 : type));
			layout.clearThread();
		}
		AdsMogoLayout splash = layoutWith(activity, "full33", 128, configJson("", "33:10:1:key33"));
		assertTrue(waitFor(() -> {
			android.content.Intent i = shadowOf(activity).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(AdwoSplashAdActivity.class.getName());
		}));
		assertTrue(arrived(splash, 33));
		splash.clearThread();
	}

	/** a fetch that brings no ad falls over to the next ration: Fractal answering no ad, Casee without the phone-state right */
	@Test
	public void fetchWithoutAdFallsOver() {
		AdsMogoLayout fractal = layoutWith(activity, "none50", 2, configJson("", "50:0:1:", "32:0:2:airad"));
		assertTrue(arrived(fractal, 32));
		fractal.clearThread();
		AdsMogoLayout casee = layoutWith(activity, "none41", 2, configJson("", "41:0:1:casee", "32:0:2:airad"));
		// taken after the layout, which reads the country code through the same right
		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		assertTrue(arrived(casee, 32));
		casee.clearThread();
	}

	/** each Casee slot keeps its own ad: a tap opens the tapped slot's link */
	@Test
	public void caseeSlotsKeepTheirOwnAd() {
		AdsMogoLayout one = layoutWith(activity, "casee1", 2, configJson("", "41:10:1:k1"));
		assertTrue(arrived(one, 41));
		AdsMogoLayout two = layoutWith(activity, "casee2", 2, configJson("", "41:10:1:k2"));
		assertTrue(arrived(two, 41));
		tap(one);
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("link").endsWith("id=ck1"));
		one.clearThread();
		two.clearThread();
	}

	/** a Millennial full-screen ad in a second screen shows there, not in the closed first one */
	@Test
	public void millennialFullScreenInSecondActivity() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		AdsMogoLayout one = layoutWith(first.get(), "mm1", 128, configJson("", "6:10:1:mm1"));
		assertTrue(arrived(one, 6));
		one.clearThread();
		first.get().finish();
		first.pause().stop().destroy();
		int shown = ShadowDialog.getShownDialogs().size();
		AdsMogoLayout two = layoutWith(activity, "mm2", 128, configJson("", "6:10:1:mm2"));
		assertTrue(arrived(two, 6));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		two.clearThread();
	}

	/** a failing network and one that does not answer in time both fall over to the next ration */
	@Test
	public void failureAndTimeoutFallOver() {
		// Domob without a publisher id fails; AirAD is next
		AdsMogoLayout layout = layoutWith(activity, "fail", 2, configJson("", "29:0:1:", "32:0:2:airad"));
		assertTrue(arrived(layout, 32));
		assertEquals(com.mt.airad.AirAD.class, layout.getChildAt(0).getClass());
		// AirAD asks nothing for a full-screen slot and never reports: after the timeout, Millennial is asked
		ShadowLog.clear();
		AdsMogoLayout full = layoutWith(activity, "timeout", 128, configJson("", "32:0:1:airad", "6:0:2:mm"));
		assertTrue(waitFor(() -> ShadowLog.getLogsForTag(AdsMogoUtil.ADMOGO).stream().anyMatch(l -> l.msg.startsWith("next ration: type 32"))));
		assertFalse(reported(full, 6));
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		assertTrue(arrived(full, 6));
		full.clearThread();
	}
}
