/*
 * Exercises the More list, Settings and History under Robolectric against the shared stub server.
 * UmengServer serves as both the update source and the feedback sink. More's rows run in order:
 * three screens, an update check, help and about. The update test changes UmengServer.LATEST and
 * stops the server, and it restarts the server in finally so later tests see the shipped data
 * again. The History tests write rows straight into the "history" table before opening the screen.
 * The list shows the newest row first, so index 0 is the row inserted last.
 */
package com.renrevan.dayday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;

import stubserver.StubServer;
import stubserver.UmengServer;

/** More, Settings and History. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	/**
	 * Consumes the next started intent; with none started, it fails with a NullPointerException.
	 */
	static String started(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void moreOpensEntriesAndAnswersUpdate() {
		More more = Robolectric.buildActivity(More.class).setup().get();
		ListView list = more.findViewById(R.id.morelist);
		Class<?>[] opens = { History.class, DownActivity.class, Setting.class };
		for (int i = 0; i < opens.length; i++) {
			// Rows 0 to 2 open History, DownActivity and Setting, in that order.
			list.performItemClick(null, i, i);
			assertEquals(opens[i].getName(), started(more));
		}
		list.performItemClick(null, 3, 3);
		// With the shipped data, the check finds no newer version and says so in a toast.
		Idle.until(() -> "您使用的是最新版本,无需更新".equals(ShadowToast.getTextOfLatestToast()));
		list.performItemClick(null, 4, 4);
		assertEquals("帮助", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		list.performItemClick(null, 5, 5);
		assertEquals("关于天天影视", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void moreUpdateOffersNewerVersionOrReportsServerDown() throws Exception {
		More more = Robolectric.buildActivity(More.class).setup().get();
		ListView list = more.findViewById(R.id.morelist);
		try {
			// versionCode 2 is higher than the app's own, so the check offers an update built from
			// these properties.
			UmengServer.LATEST.setProperty("versionCode", "2");
			UmengServer.LATEST.setProperty("versionName", "1.1");
			UmengServer.LATEST.setProperty("notes", "新版说明：列表更快，站点慢时少卡顿。");
			list.performItemClick(null, 3, 3);
			Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Update available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog text is "Version " + versionName, a blank line, and the notes.
			assertEquals("Version 1.1\n\n" + UmengServer.LATEST.getProperty("notes"),
					shadowOf(update).getMessage().toString());
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The button's handler is posted, so the looper is idled before the started intent is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent download = shadowOf(more).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals(UmengServer.LATEST.getProperty("path"), download.getDataString());

			// With the server down, the same row ends in the timeout toast instead.
			StubServer.stop();
			list.performItemClick(null, 3, 3);
			Idle.until(() -> "连接服务器超时,请稍后重试!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// a restart brings the server back with its shipped data
			StubServer.stop();
			StubServer.start();
		}
	}

	@Test
	public void settingsOpenFromMenuAndButtonsAndClearCache() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Menu item 0 and the settings button both open Setting.
		shadowOf(main).clickMenuItem(0);
		assertEquals(Setting.class.getName(), started(main));
		main.findViewById(R.id.settingbutton).performClick();
		assertEquals(Setting.class.getName(), started(main));

		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		ListPreference player = (ListPreference) setting.findPreference("player");
		// The player list holds only the always-ask entry, and tapping it reports that no player
		// was found.
		assertEquals("[每次弹出提示]", java.util.Arrays.toString(player.getEntries()));
		assertTrue(((CheckBoxPreference) setting.findPreference("InternalPlayer")).isChecked());
		assertEquals("/sdcard/video/", ((EditTextPreference) setting.findPreference("downdir")).getText());
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), player);
		assertEquals("没有找到播放器", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("clearCache"));
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		// Clearing the cache shows a progress dialog that closes once the work is done.
		Idle.until(() -> !pd.isShowing());
	}

	@Test
	public void settingsFeedbackReachesServer() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("feedback"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("换台时偶尔卡住");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle.until(() -> "Feedback sent".equals(ShadowToast.getTextOfLatestToast()));
		// The server records each message as the package name, a colon and the text.
		assertTrue(UmengServer.FEEDBACK.contains("com.renrevan.dayday: 换台时偶尔卡住"));
	}

	@Test
	public void historyPlaysTheRowTappedLast() {
		// Rows written through this helper are what History reads when it opens.
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "dd").getWritableDatabase();
		// Row 0 is a site-0 page address that needs a lookup, and row 1 is a direct site-5 file.
		String[][] rows = { { "长河落日 2", "http://m.letv.com/play/1_2.html", "0", "1" },
				{ "古城往事 1", "http://vod.media.example/5/6_1.mp4", "5", "6" } };
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("videoname", r[0]);
			v.put("vid", r[1]);
			v.put("site", Integer.parseInt(r[2]));
			v.put("type", 1);
			v.put("albumid", r[3]);
			db.insert("history", null, v);
		}
		History history = Robolectric.buildActivity(History.class).setup().get();
		Idle.until(() -> history.listItems.size() == 2);
		// The list shows the newest row first, so index 0 is the site-5 file and index 1 is the
		// page that needs a lookup.
		history.play(0);
		// the first lookup has answered, and the screen has not yet handled it, when the user taps again
		for (long end = System.currentTimeMillis() + 60000; !history.handler.hasMessages(7) && System.currentTimeMillis() < end;)
			Thread.yield();
		// This tap is the last, so its row, which resolves to 0/1_2.mp4, must be the one played.
		history.play(1);
		Idle.until(() -> shadowOf(history).peekNextStartedActivity() != null && !history.pd.isShowing());
		Intent play = shadowOf(history).getNextStartedActivity();
		assertEquals("长河落日 2", play.getStringExtra("filename"));
		assertEquals("http://vod.media.example/0/1_2.mp4", play.getDataString());
		// The first tap's answer is dropped: no second player intent is started.
		assertEquals(null, shadowOf(history).getNextStartedActivity());
		// The progress dialog and any other dialog must all be closed at the end.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	@Test
	public void historyListsDeletesAndClears() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "dd").getWritableDatabase();
		for (String name : new String[] { "长河落日 1", "长河落日 2" }) {
			ContentValues v = new ContentValues();
			v.put("videoname", name);
			// 65000 ms is stored so the list's lastduration can be checked against
			// millisecondToTime.
			v.put("duration", 65000);
			v.put("totalduration", 3600000);
			v.put("vid", "1");
			v.put("site", 5);
			v.put("type", 1);
			v.put("albumid", "1");
			db.insert("history", null, v);
		}
		History history = Robolectric.buildActivity(History.class).setup().get();
		Idle.until(() -> history.listItems.size() == 2);
		assertEquals("长河落日 2", history.listItems.get(0).get("videoname"));
		assertEquals(VideoPlayer.millisecondToTime(65000), history.listItems.get(0).get("lastduration"));
		// Deleting asks first, and the row goes only on the positive button.
		history.delete(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle.until(() -> "记录已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("长河落日 1", history.listItems.get(0).get("videoname"));
		// Clearing empties both the list and the table.
		history.clear_down.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle.until(() -> "记录已清空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, history.listItems.size());
		assertFalse(db.rawQuery("select id from history", null).moveToFirst());
	}
}
