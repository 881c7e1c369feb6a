/*
 * Resolves play addresses for site codes 0 to 5 through Action and the stub server, and checks
 * them against the stub's media paths under MEDIA. play() takes the album's episode list from
 * Common.getVideoList, starts Action, and waits for the activity to start the intent that opens
 * the player. Other tests cover site 9 with no resolver, the external-player preference, and the
 * SAX handlers that read the server's answers. parse() runs those handlers and is reused by
 * MainTest. Each test gets a fresh bare Activity as ctx.
 */
package com.renrevan.dayday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrevan.qiyi.QiYi;
import com.renrevan.qq.GetKeyHandler;
import com.renrevan.qq.QQVideoUrlHandler;
import com.renrevan.qq.VarietyMonth;
import com.renrevan.sohu.MonthHandler;
import com.renrevan.sohu.Sohu;

import stubserver.StubServer;

/** Online play through Action for every site, the player choice, and the rules beneath. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * Expected addresses are MEDIA + site + "/" + album_episode + extension; for example, site 0,
	 * album 1, third episode gives "0/1_3.mp4".
	 */
	static final String MEDIA = "http://vod.media.example/";
	Activity ctx;

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Before
	public void screen() {
		// A new activity per test keeps started intents and preferences from leaking between
		// tests.
		ctx = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Plays episode k of an album as the detail page does; the intent that opens the player. */
	Intent play(String albumid, int site, int type, int k) {
		// k is zero-based while episode numbers start at 1, so k = 2 is the third episode.
		VideoInfo v = Common.getVideoList(albumid, site, type, ctx, "").get(k);
		new Action(ctx, false, v.vid, site, "", v.num, type, albumid).start();
		// peek waits without consuming the intent, and get then consumes it, so a later play()
		// call sees only its own intent.
		Idle.until(() -> shadowOf(ctx).peekNextStartedActivity() != null);
		return shadowOf(ctx).getNextStartedActivity();
	}

	@Test
	public void everySiteResolvesIntoTheBuiltInPlayer() {
		// Site 0, album 1, type 1, index 2 gives 1_3.mp4 and a filename naming episode 3.
		Intent le = play("1", 0, 1, 2);
		assertEquals(VideoPlayer.class.getName(), le.getComponent().getClassName());
		assertEquals(MEDIA + "0/1_3.mp4", le.getDataString());
		assertEquals("video/mp4", le.getType());
		assertEquals("《长河落日》第3集", le.getStringExtra("filename"));
		assertEquals("1", le.getStringExtra("albumid"));
		assertEquals(0, le.getIntExtra("site", -1));
		assertEquals(MEDIA + "1/2_1.mp4", play("2", 1, 1, 0).getDataString());
		// Site 1's second episode has no direct address, so it resolves to an flv whose query
		// carries a fetched key.
		String keyed = play("2", 1, 1, 1).getDataString();
		assertTrue(keyed, keyed.startsWith(MEDIA + "1/2_2.flv?sdtfrom=v2&type=flv&vkey="));
		// The stub serves the file only when the key is valid, so a non-null body shows the key
		// was accepted.
		assertNotNull("the key opens the file", Common.getHtml(keyed, false));
		assertEquals(MEDIA + "2/3_1.mp4", play("3", 2, 1, 0).getDataString());
		// Album 24 is asked for as type 5, which getFlvUrlBranchesBySite shows is needed for it to
		// resolve.
		assertEquals(MEDIA + "2/24_1.mp4", play("24", 2, 5, 0).getDataString());
		assertEquals(MEDIA + "3/4_1.mp4", play("4", 3, 1, 0).getDataString());
		assertEquals(MEDIA + "4/5_1.mp4", play("5", 4, 1, 0).getDataString());
		assertEquals(MEDIA + "5/6_1.mp4", play("6", 5, 1, 0).getDataString());
	}

	@Test
	public void unknownSiteAsksForUpgradeOnEachTry() {
		// Site 9 is outside the codes resolved above.
		new Action(ctx, false, "x", 9, "", "x", 1, "1").start();
		DetailTest.toast("无法获取视频地址!");
		int upgrades = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "该视频必须升级到新版本后才能播放，请打开设置，点击检查更新！"
					.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				upgrades++;
		// Three upgrade dialogs means one for each try the name refers to, and exactly one dialog
		// of another kind is shown besides them.
		assertEquals(3, upgrades);
		assertEquals(1, ShadowDialog.getShownDialogs().size() - upgrades);
	}

	@Test
	public void externalPlayerChooserAndStoredPlayer() {
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Turning off the built-in player sends playVideo down the external-player path.
		pre.edit().putBoolean("InternalPlayer", false).commit();
		String url = MEDIA + "5/6_1.mp4";
		Action.playVideo(ctx, url, "a", url, 5, 1, "6");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有设置默认播放器", shadowOf(ask).getTitle().toString());
		// The negative button is expected to store the string "null" as the player and start a
		// plain VIEW intent with no component, so the system picks the app.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs work posted by the click before the preference is read.
		shadowOf(ctx.getMainLooper()).idle();
		assertEquals("null", pre.getString("player", null));
		Intent chooser = shadowOf(ctx).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, chooser.getAction());
		assertEquals(url, chooser.getDataString());
		assertNull(chooser.getComponent());
		// With "null" now stored, no dialog is shown: the latest dialog is still the first one,
		// and the VIEW intent starts directly.
		Action.playVideo(ctx, url, "a", url, 5, 1, "6");
		assertEquals(url, shadowOf(ctx).getNextStartedActivity().getDataString());
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		// A stored package name makes the intent target that package's MainActivity class with the
		// same data.
		pre.edit().putString("player", "com.clov4r.android.nil").commit();
		Action.playVideo(ctx, url, "a", url, 5, 1, "6");
		Intent stored = shadowOf(ctx).getNextStartedActivity();
		assertEquals("com.clov4r.android.nil.MainActivity", stored.getComponent().getClassName());
		assertEquals(url, stored.getDataString());
	}

	/**
	 * Returns the handler it was given, typed as its own subclass, so callers read its fields
	 * right after the parse.
	 */
	static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
		org.xml.sax.XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		return handler;
	}

	@Test
	public void handlersReadTheirAnswers() throws Exception {
		String qq = "http://vv.video.qq.com/";
		assertEquals(MEDIA + "1/2_1.mp4",
				parse(new QQVideoUrlHandler(), Common.getHtml(qq + "geturl?otype=xml&format=100001&vid=2_1", true)).videourl);
		// For vid 2_2, geturl carries no address, which is why that episode goes through getclist
		// and getkey.
		assertNull(parse(new QQVideoUrlHandler(), Common.getHtml(qq + "geturl?otype=xml&format=100001&vid=2_2", true)).videourl);
		assertEquals(MEDIA + "1/2_2.flv", parse(new QQVideoUrlHandler(),
				Common.getHtml(qq + "getclist?otype=xml&platform=1&format=1&vid=2_2", true)).videourl);
		assertNotNull(parse(new GetKeyHandler(),
				Common.getHtml(qq + "getkey?filename=2_2%2Eflv&format=1&vid=2_2&otype=xml&platform=1", true)).key);
		// A getkey query whose filename does not match the vid returns no key.
		assertNull(parse(new GetKeyHandler(), Common.getHtml(qq + "getkey?filename=2_1.mp4&vid=2_2", true)).key);
		assertEquals(Arrays.asList("2012-01", "2012-02"), parse(new VarietyMonth(),
				Common.getHtml("http://server2.site.example/levideo/varietymonth_new.php?columnid=18", true)).months);
		// An answer with no months gives an empty list, not null.
		assertTrue(parse(new VarietyMonth(), "<root></root>").months.isEmpty());
		// Months are grouped under the value attribute of the year that encloses them, and years
		// keep their document order.
		MonthHandler mh = parse(new MonthHandler(), "<root><plist_id>77</plist_id><year value=\"2011\"><month>11</month>"
				+ "<month>12</month></year><year value=\"2012\"><month>01</month></year></root>");
		assertEquals("77", mh.plist_id);
		assertEquals("2011", mh.dates.get(0).year);
		assertEquals(Arrays.asList("11", "12"), mh.dates.get(0).months);
		assertEquals(Arrays.asList("01"), mh.dates.get(1).months);
		ArrayList<VideoInfo> qiyi = QiYi.getList("5");
		// Album 5 lists 40 episodes, each vid a cache address that getVideoUrl turns into a media
		// address.
		assertEquals(40, qiyi.size());
		assertEquals("http://cache.video.qiyi.com/m/5_1/", qiyi.get(0).vid);
		assertEquals(MEDIA + "4/5_1.mp4", QiYi.getVideoUrl(qiyi.get(0).vid));
		assertEquals("3.第3期", Sohu.getList("19", 4).get(2).num);
		// the app server lists QQ, Youku, LeTV and plain albums, and a QQ cover's parts
		assertEquals(30, Common.getVideoList("2", 1, 1, ctx, "").size());
		// An episode's vid is the cover id followed by its part number: cover 18_3, second entry,
		// gives 18_3_2.
		assertEquals("18_3_2", Common.getVideoList("18_3", 1, 4, ctx, "").get(1).vid);
		// Album 2 on site 0 gives an empty list rather than null.
		assertTrue(Common.getVideoList("2", 0, 1, ctx, "").isEmpty());
	}

	@Test
	public void getFlvUrlBranchesBySite() {
		assertEquals(MEDIA + "2/3_1.mp4", Action.getFlvUrl("3_1", 2, 1, null));
		// a Youku MV answers only when asked for as one (type 5)
		assertNull(Action.getFlvUrl("24_1", 2, 1, null));
		assertEquals(MEDIA + "2/24_1.mp4", Action.getFlvUrl("24_1", 2, 5, null));
		// Sites 3 and 5 hand the vid back unchanged, and site 6 gives null.
		assertEquals("any", Action.getFlvUrl("any", 3, 1, null));
		assertEquals("any", Action.getFlvUrl("any", 5, 1, null));
		assertNull(Action.getFlvUrl("any", 6, 1, null));
	}
}
