/*
 * Tests the built-in VideoPlayer under Robolectric's ShadowMediaPlayer, with the media registered
 * as 600000 ms long. Each test builds the player from the intent that Action.playVideo starts.
 * open() creates the surface by hand and waits until dbid shows the history row is written. The
 * first test works the controls, the aspect modes and the battery text, then reopens the same
 * intent to take the resume offer, and ends with History playing the row again. The second checks
 * that the controller hides on its own.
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RelativeLayout;

import stubserver.StubServer;

/** The built-in player and playing a history row again. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The media info is registered under this address in each test, because ShadowMediaPlayer
	 * looks it up by data source.
	 */
	static final String URL = "http://vod.media.example/5/6_2.mp4";

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	/** The player as Action opens it, once the surface is there and the video plays. */
	static ActivityController<VideoPlayer> open(Intent intent) {
		ActivityController<VideoPlayer> c = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
		VideoPlayer vp = c.get();
		// The surface callback is called directly because Robolectric does not create a real
		// surface.
		vp.surfaceCreated(vp.surfaceHolder);
		// dbid stays -1 until the history row exists, so this wait also waits for playback to
		// start.
		Idle.until(() -> vp.dbid != -1);
		return c;
	}

	static int position(VideoPlayer vp) {
		// Seeks run through the main looper, so it is idled before the position is read.
		shadowOf(vp.getMainLooper()).idle();
		return vp.player.getCurrentPosition();
	}

	@Test
	public void playsWithControlsWritesHistoryAndOffersResume() {
		// 600000 ms with no preparation delay, which shows as "00:10:00".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(600000, 0));
		Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
		Action.playVideo(ctx, URL, "《古城往事》第2集", URL, 5, 1, "6");
		Intent intent = shadowOf(ctx).getNextStartedActivity();
		ActivityController<VideoPlayer> first = open(intent);
		VideoPlayer vp = first.get();
		assertTrue(vp.player.isPlaying());
		assertEquals("《古城往事》第2集", vp.filename.getText().toString());
		assertEquals("00:10:00", vp.totalDuration.getText().toString());
		// Pausing first keeps the position from moving between reads, so each seek can be checked
		// exactly.
		vp.play.performClick();
		assertFalse(vp.player.isPlaying());
		int paused = position(vp);
		// Each forward adds 10000 ms and back takes 10000 ms away.
		vp.forward.performClick();
		assertEquals(paused + 10000, position(vp));
		vp.forward.performClick();
		assertEquals(paused + 20000, position(vp));
		vp.back.performClick();
		assertEquals(paused + 10000, position(vp));
		vp.seekBar.setProgress(20);
		// Progress 20 ends at 120000 ms, which is 20% of 600000, so the bar runs from 0 to 100.
		shadowOf(vp.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(vp.seekBar);
		assertEquals(120000, position(vp));
		vp.play.performClick();
		assertTrue(vp.player.isPlaying());
		// The shadow has no setter for the video size, so 320×240 is set on its fields.
		ReflectionHelpers.setField(shadowOf(vp.player), "videoWidth", 320);
		ReflectionHelpers.setField(shadowOf(vp.player), "videoHeight", 240);
		// Clicks step through three modes: the video's own size, 4:3 inside the screen, then the
		// whole screen. On an 800×480 screen, 4:3 gives min(800, 480 * 4 / 3) = 640.
		vp.ratio.performClick();
		assertEquals(320, vp.surface.getLayoutParams().width);
		vp.ratio.performClick();
		RelativeLayout.LayoutParams fit = (RelativeLayout.LayoutParams) vp.surface.getLayoutParams();
		assertEquals(Math.min(vp.screenWidth, vp.screenHeight * 4 / 3), fit.width);
		vp.ratio.performClick();
		assertEquals(vp.screenWidth, vp.surface.getLayoutParams().width);
		assertEquals(vp.screenHeight, vp.surface.getLayoutParams().height);
		// Level 45 out of 50 shows as 45 * 100 / 50 = 90%.
		vp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		shadowOf(vp.getMainLooper()).idle();
		assertEquals("90%", vp.batteryState.getText().toString());
		// Closing the first player stores its 120000 ms position, which the resume prompt reads
		// back as 00:02:00.
		first.pause().stop().destroy();

		VideoPlayer again = open(intent).get();
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该视频上次播放至00:02:00是否继续播放？", shadowOf(resume).getMessage().toString());
		resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A 1000 ms tolerance allows for playback moving on after the resume.
		assertEquals(120000, position(again), 1000);

		History history = Robolectric.buildActivity(History.class).setup().get();
		Idle.until(() -> history.listItems.size() == 1);
		assertEquals("00:02:00", history.listItems.get(0).get("lastduration"));
		// Tapping the row must reopen the same address with the same albumid.
		history.listView1.performItemClick(null, 0, 0);
		Idle.until(() -> shadowOf(history).peekNextStartedActivity() != null);
		Intent replay = shadowOf(history).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), replay.getComponent().getClassName());
		assertEquals(URL, replay.getDataString());
		assertEquals("6", replay.getStringExtra("albumid"));
		Cursor c = again.db.rawQuery("select totalduration from history", null);
		assertTrue(c.moveToFirst());
		// The history row also keeps the full 600000 ms length.
		assertEquals(600000, c.getInt(0));
		c.close();
	}

	@Test
	public void controllerHidesFiveSecondsAfterPlayStarts() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(600000, 0));
		Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
		Action.playVideo(ctx, URL, "《古城往事》第2集", URL, 5, 1, "6");
		// shown when the player is built and again when the video starts
		VideoPlayer vp = open(shadowOf(ctx).getNextStartedActivity()).get();
		// Timed after open(), because the controller shows again when the video starts.
		long shown = System.currentTimeMillis();
		assertTrue(vp.controllerIsShow);
		Idle.until(() -> !vp.controllerIsShow);
		// Hiding must take more than 4000 ms of real time, which fits a five-second hide.
		assertTrue(System.currentTimeMillis() - shown > 4000);
	}
}
