/*
 * Tests the browsing screens of the video app against the stub server: the channel grid opening
 * the category List activity, List's sliding filter bar and the query fields it sets, the Search
 * activity, and the favourites screen backed by the "fav" table. List here is the app's activity
 * in this package, as java.util.List is not imported. Asynchronous loads are waited on with
 * Idle.until, and messages shown to the user are read through ShadowToast.
 */
package com.renrevan.dayday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import stubserver.StubServer;

/** Channel and the category list with its filter bar, Search, Favourites. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@BeforeClass
	public static void server() throws Exception {
		// Started once for the whole class; every test here reads from the same stub server.
		StubServer.start();
	}

	/**
	 * Keeps row order, so the result's toString can be compared with strings such as "[长河落日]".
	 */
	static ArrayList<Object> titles(ArrayList<HashMap<String, Object>> rows) {
		ArrayList<Object> t = new ArrayList<Object>();
		for (HashMap<String, Object> r : rows)
			t.add(r.get("title"));
		return t;
	}

	@Test
	public void channelOpensEachCategory() {
		Channel channel = Robolectric.buildActivity(Channel.class).setup().get();
		int[] buttons = { R.id.ib_tv, R.id.ib_movie, R.id.ib_carton, R.id.ib_variety, R.id.ib_mv };
		// Layout must be done before visible rectangles are measured.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < buttons.length; i++) {
			View button = channel.findViewById(buttons[i]);
			// The label is the second child of the button's parent, so label and button share one
			// parent.
			TextView word = (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
			Rect b = new Rect(), w = new Rect();
			// The label must lie inside the button's visible area and carry the button's content
			// description as its text.
			assertTrue(button.getGlobalVisibleRect(b) && word.getGlobalVisibleRect(w) && b.contains(w));
			assertEquals(button.getContentDescription(), word.getText().toString());
			long t = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
				channel.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, w.centerX(), w.centerY(), 0));
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(channel).getNextStartedActivity();
			assertEquals(List.class.getName(), next.getComponent().getClassName());
			// Buttons map to categories 1 to 5 in grid order, passed as the "type" extra.
			assertEquals(i + 1, next.getIntExtra("type", -1));
		}
	}

	/** Whether the user sees any of v on the screen. */
	static boolean seen(View v) {
		// getGlobalVisibleRect returns false when no part of the view is visible on screen.
		return v.getGlobalVisibleRect(new Rect());
	}

	/** Does what the user does and lets the filter bar slide; then the bar is seen or not, as expected. */
	static void slide(List list, Runnable action, boolean barSeen) {
		action.run();
		// One second of looper time lets the bar's slide animation finish before visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(barSeen, seen(list.findViewById(R.id.searchlayout)));
		// The title bar and the select button stay visible whether the bar is open or closed.
		assertTrue(seen(list.titlebar) && seen(list.select));
	}

	static List list(int type) {
		List list = Robolectric.buildActivity(List.class, new Intent().putExtra("type", type)).setup().get();
		// Waits for the first page of rows and for the loading flag to clear, so later filters
		// don't race the initial load.
		Idle.until(() -> !list.listItems.isEmpty() && !list.isAdding);
		return list;
	}

	@Test
	public void filterBarMapsLabelsAndReloads() {
		List list = list(2);
		// Category 2 answers six rows from the stub server.
		assertEquals(6, list.listItems.size());
		// a first page shorter than 30 gets its covers too
		Idle.until(() -> list.listItems.get(5).get("pic") instanceof Bitmap);
		assertFalse(seen(list.findViewById(R.id.searchlayout)));
		slide(list, list.select::performClick, true);
		((RadioGroup) list.findViewById(R.id.ryear)).check(R.id.lt2000);
		((RadioGroup) list.findViewById(R.id.rarea)).check(924512 + 1); // 大陆
		slide(list, list.findViewById(R.id.search_ok)::performClick, false);
		Idle.until(() -> list.listItems.size() == 1 && !list.isAdding);
		// The labels checked map to query values: the year button's name, the area label as is,
		// and an empty type since none was chosen.
		assertEquals("lt2000", list.syear);
		assertEquals("大陆", list.sarea);
		assertEquals("", list.stype);
		assertEquals("春日恋歌", list.listItems.get(0).get("title"));
		// nothing matches: the list empties and says so
		slide(list, list.select::performClick, true);
		((RadioGroup) list.findViewById(R.id.ryear)).check(R.id.y2012);
		slide(list, list.findViewById(R.id.search_ok)::performClick, false);
		Idle.until(() -> "该条件下没有视频!".equals(ShadowToast.getTextOfLatestToast()));
		// An empty answer clears the rows instead of leaving the earlier result.
		assertEquals(0, list.listItems.size());
	}

	@Test
	public void newIntentKeepsOneSetOfFilterButtons() {
		Intent tv = new Intent().putExtra("type", 1);
		ActivityController<List> c = Robolectric.buildActivity(List.class, tv).setup();
		Idle.until(() -> !c.get().listItems.isEmpty() && !c.get().isAdding);
		// Delivering the same category again must not add a second set of radio buttons.
		c.newIntent(tv);
		// Nine area and 23 type buttons, the counts after one creation, prove no duplicates were
		// added.
		assertEquals(9, ((RadioGroup) c.get().findViewById(R.id.rarea)).getChildCount());
		assertEquals(23, ((RadioGroup) c.get().findViewById(R.id.rtype)).getChildCount());
	}

	@Test
	public void mvFilterSendsSingerTypeAndRandB() {
		List list = list(5);
		slide(list, list.select::performClick, true);
		// Each click on select toggles the bar, so three clicks leave it open.
		slide(list, list.select::performClick, false);
		slide(list, list.select::performClick, true);
		// Back closes the open bar and is consumed, so the activity does not finish.
		slide(list, () -> list.onKeyDown(KeyEvent.KEYCODE_BACK, null), false);
		assertFalse(list.isFinishing());
		slide(list, list.select::performClick, true);
		((RadioGroup) list.findViewById(R.id.rtype)).check(925512 + 5); // R&B
		((RadioGroup) list.findViewById(R.id.singerType)).check(92512 + 2); // 女歌手
		slide(list, list.findViewById(R.id.search_ok)::performClick, false);
		Idle.until(() -> list.listItems.size() == 1 && !list.isAdding);
		// The R&B label is sent as "RandB" and the chosen singer type as "F".
		assertEquals("RandB", list.stype);
		assertEquals("F", list.ssingerType);
		assertEquals("夜色温柔", list.listItems.get(0).get("title"));
	}

	@Test
	public void searchByNameActorIntroAndRemembersKey() {
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		search.search_button.performClick();
		// An empty key is rejected with a message and no search.
		assertEquals("未输入关键字!", ShadowToast.getTextOfLatestToast());
		String[][] cases = { { "0", "长河", "[长河落日]" }, { "1", "林可", "[城市之光, 青春纪念册]" },
				{ "2", "草原", "[草原之歌]" } };
		for (String[] c : cases) {
			// Spinner positions 0, 1 and 2 pick search by name, by actor and by intro, as the
			// method name has it.
			search.spinner1.setSelection(Integer.parseInt(c[0]));
			search.search_key.setText(c[1]);
			search.search_button.performClick();
			// Waits until the result titles, in order, equal the expected list.
			Idle.until(() -> titles(search.listItems).toString().equals(c[2]));
		}
		Search again = Robolectric.buildActivity(Search.class).setup().get();
		// A new Search shows the last key, so the key is stored beyond the activity.
		assertEquals("草原", again.search_key.getText().toString());
	}

	@Test
	public void favouritesListDeleteAndClear() {
		// Opens database "dd" from outside the activity to seed two favourites before Fav loads.
		SQLiteDatabase db = new DBHelper(org.robolectric.RuntimeEnvironment.getApplication(), "dd")
				.getWritableDatabase();
		for (String name : new String[] { "长河落日", "江湖夜雨" }) {
			ContentValues v = new ContentValues();
			v.put("name", name);
			v.put("type", 1);
			v.put("area", "大陆");
			v.put("picurl", "http://video.videosite.example/levideo/pic/1.png");
			v.put("leid", "1");
			v.put("site", 0);
			v.put("vid", "1");
			db.insert("fav", null, v);
		}
		Fav fav = Robolectric.buildActivity(Fav.class).setup().get();
		Idle.until(() -> fav.listItems.size() == 2);
		// The row inserted last is listed first.
		assertEquals("江湖夜雨", fav.listItems.get(0).get("title"));
		// The adapter builds row 0's view, and its delete button removes that row from both the
		// list and the table.
		fav.listAdapter.getView(0, null, fav.listView1).findViewById(R.id.button1).performClick();
		assertEquals("[长河落日]", titles(fav.listItems).toString());
		assertEquals(1, count(db));
		fav.clear_fav.performClick();
		// Clearing reports itself with a message, then both table and list are empty.
		Idle.until(() -> "已清空收藏夹".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count(db));
		assertEquals(0, fav.listItems.size());
	}

	/**
	 * Number of rows in the fav table, read from the first column of a count query.
	 */
	static int count(SQLiteDatabase db) {
		android.database.Cursor c = db.rawQuery("select count(*) from fav", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
