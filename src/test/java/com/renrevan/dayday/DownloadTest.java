/*
 * Tests the download flow: queueing an episode from the detail page or through Action, the
 * DownService worker writing the file into a temporary folder and the "down" table while it
 * broadcasts progress, and the DownActivity manager that pauses, resumes, plays, deletes and
 * clears tasks. Android's service lifecycle is played out by deliver, which hands each recorded
 * start intent to the running service or a new one. Timing is controlled by replacing the
 * service's progress DecimalFormat with stepping, so a test can slow a worker or hold it mid-step
 * while a pause arrives. After each test, Common.sdok is reset.
 */
package com.renrevan.dayday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;

import stubserver.StubServer;

/** Queueing a download, the download service and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * The service a test talks to, kept between deliver calls until it stops itself.
	 */
	ServiceController<DownService> service;

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@After
	public void unmount() {
		// A static flag, so without the reset a later test would start with it already set.
		Common.sdok = false;
	}

	/** Storage mounted, downloads into the temporary folder. */
	void mount(Context ctx) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Common's cache is cleared before the storage state and folder apply, so they are read
		// afresh.
		Common.clearCache();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("downdir", dir.getRoot().getPath()).commit();
	}

	/** Hands the next startService intent to the running service, or to a new one as Android would. */
	DownService deliver(Application app) {
		Intent intent = shadowOf(app).getNextStartedService();
		// A service that stopped itself is destroyed and rebuilt with the intent, as Android would
		// create a new instance.
		if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
			if (service != null)
				service.destroy();
			service = Robolectric.buildService(DownService.class, intent).create();
		} else
			service.withIntent(intent);
		// Runs onStartCommand with flags 0 and start id 1 and returns the service, so the test can
		// read its list or swap its format.
		return service.startCommand(0, 1).get();
	}

	/** The download manager once its rows and covers are in (covers are not cached on the host). */
	ActivityController<DownActivity> manager() {
		// Storage counts as removed while the manager loads, so the covers are fetched over the
		// network and not cached in the folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<DownActivity> dc = Robolectric.buildActivity(DownActivity.class).setup();
		DownActivity da = dc.get();
		// Both rows and both covers must be in before storage is mounted again.
		Idle.until(() -> da.listItems.size() == 2 && da.listItems.get(0).get("pic") instanceof Bitmap
				&& da.listItems.get(1).get("pic") instanceof Bitmap);
		mount(da);
		return dc;
	}

	/** A step of the service's worker, run where it formats its progress text. */
	interface Step {
		void run() throws InterruptedException;
	}

	/** The service's progress text, running step first each time, so a test can slow or hold a worker mid-step. */
	static DecimalFormat stepping(Step step) {
		return new DecimalFormat("0.000") {
			// Runs the step before each progress format; an interrupt is ignored so the format
			// still happens, and the worker goes on.
			public StringBuffer format(double d, StringBuffer sb, FieldPosition pos) {
				try {
					step.run();
				} catch (InterruptedException e) {
				}
				return super.format(d, sb, pos);
			}
		};
	}

	static byte[] media(String url) throws Exception {
		// Fetches the bytes the stub server serves, to compare them with the downloaded file.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void queueFromDetailPageFetchesIntoDownloadFolder() throws Exception {
		// the first album's page, as a home row opens it (covers are not cached while mounted here)
		Intent row = new Intent(RuntimeEnvironment.getApplication(), ShowTv.class).putExtra("type", 1)
				.putExtra("site", 0).putExtra("title", "长河落日").putExtra("videoid", "1").putExtra("vid", "1")
				.putExtra("picurl", "http://video.videosite.example/levideo/pic/1.png");
		ShowTv tv = Robolectric.buildActivity(ShowTv.class, row).setup().get();
		// Storage is mounted only after the cover and both groups are in, as the comment above
		// notes covers are not cached while mounted.
		Idle.until(() -> tv.bmp != null && tv.objs.size() == 2);
		mount(tv);
		tv.tb.setChecked(true);
		DetailTest.clickEpisode(tv, 0, 0);
		DetailTest.toast("开始后台下载 !");
		// The same episode a second time is refused as already queued.
		DetailTest.clickEpisode(tv, 0, 0);
		DetailTest.toast("该任务之前已经添加，不再重复添加!");
		// The checked toggle is stored as "tbstat" in the "dd" preferences.
		assertTrue(tv.getSharedPreferences("dd", Activity.MODE_PRIVATE).getBoolean("tbstat", false));
		ArrayList<String> broadcasts = new ArrayList<>();
		// Records each progress broadcast as "isdown progress", e.g. "false 100".
		tv.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				HashMap<?, ?> m = (HashMap<?, ?>) i.getSerializableExtra("hashmap");
				broadcasts.add(m.get("isdown") + " " + m.get("progress"));
			}
		}, new IntentFilter("com.renrevan.dayday"));
		// Delivers the start intent that the episode click queued.
		DownService s = deliver(tv.getApplication());
		assertEquals(1, s.list.size());
		// The value is compared as text, whatever type the service stores.
		Idle.until(() -> "1".equals(s.list.get(0).get("isfinish").toString()));
		File f = new File(dir.getRoot(), "《长河落日》第1集.mp4");
		assertArrayEquals(media("http://vod.media.example/0/1_1.mp4"), Files.readAllBytes(f.toPath()));
		// Exactly one row, holding the file's path, its length and a finished flag of 1.
		Cursor c = s.dbHelper.getReadableDatabase().rawQuery("select filepath, filelen, isfinish from down", null);
		assertTrue(c.moveToFirst());
		assertEquals(f.getPath(), c.getString(0));
		assertEquals(String.valueOf(f.length()), c.getString(1));
		assertEquals(1, c.getInt(2));
		assertFalse(c.moveToNext());
		c.close();
		Idle.until(() -> broadcasts.contains("false 100"));
		// The first broadcast reports the download as running.
		assertTrue(broadcasts.get(0).startsWith("true "));
	}

	@Test
	public void errorAnswerIsNoFinishedDownload() throws Exception {
		Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
		mount(ctx);
		// an episode the media server does not have: it answers 404 with a short page
		new Action(ctx, true, "http://vod.media.example/5/6_99.mp4", 5, "", "《古城往事》第99集", 1, "6").start();
		DetailTest.toast("开始后台下载 !");
		DownService s = deliver(ctx.getApplication());
		// The task returns to button code 0 without being marked finished, since the 404 page is
		// not a download.
		Idle.until(() -> "0".equals(s.list.get(0).get("Button_Code").toString()));
		assertEquals("0", s.list.get(0).get("isfinish").toString());
		DetailTest.toast("网络异常,无法下载!");
	}

	@Test
	public void quickPauseAndResumeLeaveOneWorker() throws Exception {
		Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
		mount(ctx);
		new Action(ctx, true, "http://vod.media.example/5/6_3.mp4", 5, "http://video.videosite.example/levideo/pic/6.png",
				"《古城往事》第3集", 1, "6").start();
		DetailTest.toast("开始后台下载 !");
		// Drops the start request made by Action, so the next delivered intent is the manager's
		// own.
		shadowOf(ctx.getApplication()).clearStartedServices();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DownActivity da = Robolectric.buildActivity(DownActivity.class).setup().get();
		Idle.until(() -> da.listItems.size() == 1 && da.listItems.get(0).get("pic") instanceof Bitmap);
		mount(da);
		da.start(0);
		// the first worker stops in its first step until released
		AtomicReference<Thread> first = new AtomicReference<>();
		CountDownLatch go = new CountDownLatch(1);
		// Only the first thread to format waits on the latch; compareAndSet lets every later
		// worker pass straight through.
		deliver(da.getApplication()).format = stepping(() -> {
			if (first.compareAndSet(null, Thread.currentThread()))
				go.await();
		});
		// The first worker is now held inside its first progress step.
		Idle.until(() -> first.get() != null);
		// A second start on a running row asks for a pause.
		da.start(0);
		// a progress report sent before the service takes the pause leaves the row disconnecting
		int sent = shadowOf(da.getApplication()).getBroadcastIntents().size();
		Idle.until(() -> shadowOf(da.getApplication()).getBroadcastIntents().size() > sent);
		// Runs the manager's receiver for the new broadcast on the main looper.
		shadowOf(da.getMainLooper()).idle();
		assertEquals(3, da.listItems.get(0).get("Button_Code"));
		// The pause reaches the service, then the resume below starts a new worker.
		deliver(da.getApplication());
		da.start(0);
		DownService s = deliver(da.getApplication());
		go.countDown();
		// The held worker is released and must end without taking over the task.
		Idle.until(() -> !first.get().isAlive());
		// The ending held worker does not mark the task finished.
		assertEquals("0", s.list.get(0).get("isfinish").toString());
		Idle.until(() -> "100".equals(da.listItems.get(0).get("progress").toString()));
		File f = new File(dir.getRoot(), "《古城往事》第3集.mp4");
		assertArrayEquals(media("http://vod.media.example/5/6_3.mp4"), Files.readAllBytes(f.toPath()));
	}

	@Test
	public void managerPausesResumesPlaysDeletesAndClears() throws Exception {
		Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
		mount(ctx);
		String pic = "http://video.videosite.example/levideo/pic/6.png";
		new Action(ctx, true, "http://vod.media.example/5/6_1.mp4", 5, pic, "《古城往事》第1集", 1, "6").start();
		DetailTest.toast("开始后台下载 !");
		new Action(ctx, true, "http://vod.media.example/5/6_2.mp4", 5, pic, "《古城往事》第2集", 1, "6").start();
		// The second Action is not waited on through its message, so the test waits for both
		// service starts.
		Idle.until(() -> shadowOf(ctx.getApplication()).getAllStartedServices().size() == 2);
		shadowOf(ctx.getApplication()).clearStartedServices();

		ActivityController<DownActivity> dc = manager();
		DownActivity first = dc.get();
		// The task queued last is listed first.
		assertEquals("《古城往事》第2集", first.listItems.get(0).get("title"));
		// both rows show their name and progress beside their buttons
		for (int i = 0; i < 2; i++) {
			android.view.View row = first.listView1.getChildAt(i);
			assertTrue(BrowseTest.seen(row.findViewById(R.id.textView1)) && BrowseTest.seen(row.findViewById(R.id.progressBar1)));
		}
		// Starts the first episode, the row at position 1.
		first.listView1.getChildAt(1).findViewById(R.id.button1).performClick();
		// a progress text that takes a while keeps the worker mid-step when the pause comes
		deliver(first.getApplication()).format = stepping(() -> Thread.sleep(3));
		File f = new File(dir.getRoot(), "《古城往事》第1集.mp4");
		Idle.until(() -> f.length() > 0);
		first.start(1);
		// The row shows code 3 at once, before the service has taken the pause.
		assertEquals(3, first.listItems.get(1).get("Button_Code"));
		deliver(first.getApplication());
		Idle.until(() -> "0".equals(first.listItems.get(1).get("Button_Code").toString()));
		dc.pause().stop().destroy();
		// Destroying the manager unregisters its receiver for the exit filter.
		assertFalse(shadowOf(first.getApplication()).hasReceiverForIntent(new Intent(first.getString(R.string.exitFilter))));

		dc = manager();
		DownActivity da = dc.get();
		byte[] whole = media("http://vod.media.example/5/6_1.mp4");
		assertTrue(f.length() < whole.length);
		// Progress is truncated to a whole percent, e.g. a quarter of the file gives 25.
		assertEquals((int) ((double) f.length() / whole.length * 100), da.listItems.get(1).get("progress"));
		da.play(1);
		// Playing an unfinished file asks for confirmation instead of starting the player.
		assertEquals("强行播放", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		da.start(1);
		deliver(da.getApplication());
		Idle.until(() -> "100".equals(da.listItems.get(1).get("progress").toString()));
		assertArrayEquals(whole, Files.readAllBytes(f.toPath()));
		da.play(1);
		Intent play = shadowOf(da).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		// A finished task plays from its local path.
		assertEquals(f.getPath(), play.getDataString());

		// With "isdelete" set, deleting a task also removes its file.
		PreferenceManager.getDefaultSharedPreferences(da).edit().putBoolean("isdelete", true).commit();
		da.delete(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DetailTest.toast("任务已删除");
		assertFalse(f.exists());
		assertEquals(1, da.listItems.size());
		// with isdelete a task never started (no file path) would stay in the table
		PreferenceManager.getDefaultSharedPreferences(da).edit().putBoolean("isdelete", false).commit();
		// Clearing after unsetting "isdelete" empties both the list and the down table.
		da.clear_down.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle.until(() -> da.listItems.isEmpty());
		assertEquals(0, DatabaseUtils.queryNumEntries(da.db, "down"));
	}
}
