/*
 * Tests the ShowTv detail page opened from rows of the home list that MainTest.home builds:
 * episodes grouped twelve at a time for each site, month groups for a variety show that load when
 * expanded and play through a fetched key, the message for a failed month fetch, and the
 * favourites, share and history buttons. Each open waits until the progress layout is gone,
 * meaning the groups are in.
 */
package com.renrevan.dayday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import stubserver.StubServer;

/** The detail page from a home row: episode groups, month groups, favourites, share. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	@BeforeClass
	public static void server() throws Exception {
		// Started once for the class; monthGroupReportsAFailedFetch stops it and restarts it
		// before leaving.
		StubServer.start();
	}

	/** The detail page of the home row, once its episode or month groups are in. */
	static ShowTv open(Main main, int row) {
		// The view argument is null; the row index serves as both position and id.
		main.listView1.performItemClick(null, row, row);
		ShowTv tv = Robolectric.buildActivity(ShowTv.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Idle.until(() -> tv.progresslayout.getVisibility() == View.GONE);
		return tv;
	}

	/** Clicks episode button i of group g, as ElvAdapter shows it. */
	static void clickEpisode(ShowTv tv, int g, int i) {
		// Each group has one child view built fresh by the adapter; its subview holds one button
		// per episode.
		View child = tv.adapter.getChildView(g, 0, true, null, tv.elv);
		((ViewGroup) child.findViewById(R.id.subview)).getChildAt(i).performClick();
	}

	static void toast(String text) {
		// Waits until the latest toast has exactly this text.
		Idle.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void episodeGroupsOfEverySite() {
		Main main = MainTest.home();
		// rows 0-5 are TV series of sites 0-5 with 24, 30, 20, 36, 40 and 12 episodes
		int[] groups = { 2, 3, 2, 3, 4, 1 };
		for (int site = 0; site <= 5; site++) {
			ShowTv tv = open(main, site);
			assertEquals(site, tv.site);
			assertEquals(main.listItems.get(site).get("title"), tv.title.getText().toString());
			assertEquals(groups[site], tv.objs.size());
			assertEquals("第1集 —— 第12集", tv.objs.get(0).groupName);
			assertEquals(12, tv.objs.get(0).nums.size());
			// Only a page with a single group opens it automatically.
			assertEquals(groups[site] == 1, tv.elv.isGroupExpanded(0));
		}
	}

	@Test
	public void newIntentShowsOnlyTheNewVideosGroups() {
		Main main = MainTest.home();
		main.listView1.performItemClick(null, 0, 0);
		ActivityController<ShowTv> c = Robolectric.buildActivity(ShowTv.class, shadowOf(main).getNextStartedActivity()).setup();
		ShowTv tv = c.get();
		Idle.until(() -> tv.progresslayout.getVisibility() == View.GONE);
		main.listView1.performItemClick(null, 5, 5);
		// The same activity receives row 5's video through newIntent.
		c.newIntent(shadowOf(main).getNextStartedActivity());
		// Waits until the last group shows an episode of the new video.
		Idle.until(() -> !tv.objs.isEmpty() && tv.objs.get(tv.objs.size() - 1).nums.get(0).contains("古城往事"));
		// One group means the previous video's groups were dropped, not appended to.
		assertEquals(1, tv.objs.size());
	}

	@Test
	public void varietyMonthsLoadOnOpenAndPlayAKeyedEpisode() {
		ShowTv tv = open(MainTest.home(), 17);
		assertEquals("2012-01", tv.objs.get(0).groupName);
		assertEquals("2012-02", tv.objs.get(1).groupName);
		// Month groups start empty and fetch their episodes when expanded.
		assertTrue(tv.objs.get(0).nums.isEmpty());
		tv.elv.expandGroup(0);
		// showPb turns false once the month's fetch has ended.
		Idle.until(() -> !tv.objs.get(0).showPb);
		assertEquals(Arrays.asList("2012-01-06 第1期", "2012-01-13 第2期", "2012-01-20 第3期A", "2012-01-20 第3期B",
				"2012-01-27 第4期"), tv.objs.get(0).nums);
		// 18_3_2 has no direct address: getclist's file with getkey's key
		clickEpisode(tv, 0, 3);
		// Peeks without consuming, so the next line can still take the intent.
		Idle.until(() -> shadowOf(tv).peekNextStartedActivity() != null);
		Intent play = shadowOf(tv).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getDataString(),
				play.getDataString().startsWith("http://vod.media.example/1/18_3_2.flv?sdtfrom=v2&type=flv&vkey="));
		assertEquals("2012-01-20 第3期B", play.getStringExtra("filename"));
		assertEquals("18", play.getStringExtra("albumid"));
		toast("该视频分辨率较高，如果缓冲时间过长或在线播放卡，请下载后播放");
	}

	@Test
	public void monthGroupReportsAFailedFetch() throws Exception {
		ShowTv tv = open(MainTest.home(), 17);
		// With the server stopped, the month fetch fails; the restart in finally keeps the server
		// up for the other tests.
		StubServer.stop();
		try {
			tv.elv.expandGroup(1);
			toast("获取视频列表出错!");
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void favouritesShareAndHistoryButtons() {
		ShowTv tv = open(MainTest.home(), 1);
		tv.addfav.performClick();
		toast("已添加进收藏夹!");
		// A second add of the same video is refused with a message.
		tv.addfav.performClick();
		toast("该视频之前已经添加进收藏夹,无需再添加!");
		// The cover bitmap must be loaded before share can run.
		Idle.until(() -> tv.bmp != null);
		tv.shareto.performClick();
		toast("分享成功");
		tv.shareto.performClick();
		// A second share of the same video reports it as repeated.
		toast("重复分享");
		tv.showhistory.performClick();
		assertEquals(History.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
	}
}
