/*
 * Drives the home screen under Robolectric against a stub server that is started once for the
 * class and shared by every test. home() builds Main and waits on worker threads until the first
 * page of 30 items is in and no fetch is running. The tests then check paging up to the server's
 * total, the network-failure toast, Common.getHtml giving null on failure, ListHandler on indented
 * XML, and the tab bar and back-key exit. The failing-server test stops the shared server and
 * always restarts it, so the tests that follow still find it running.
 */
package com.renrevan.dayday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AbsListView;

import stubserver.StubServer;

/** Home, the tab bar and the exit, and the fetch rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@BeforeClass
	public static void server() throws Exception {
		// Runs before any test in the class, and every test here fetches from this server.
		StubServer.start();
	}

	/**
	 * setup() takes the activity through create, start and resume; the wait fails with "timed out"
	 * if the first page never arrives.
	 */
	static Main home() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Idle.until(() -> main.listItems.size() == 30 && !main.isAdding);
		return main;
	}

	@Test
	public void homeLoadsPagesWithCoversUntilTotal() {
		Main main = home();
		// Covers load after the rows, so the title can already be set while "pic" is not yet a
		// Bitmap.
		Idle.until(() -> main.listItems.get(0).get("pic") instanceof Bitmap);
		assertEquals("长河落日", main.listItems.get(0).get("title"));
		// The listener is read from AbsListView's private field because the widget offers no
		// getter for it.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(main.listView1, "mOnScrollListener");
		// Marking row 29, the last of 30, as the last visible row lets the idle scroll event ask
		// for the next page.
		main.lastItem = 29;
		scroll.onScrollStateChanged(main.listView1, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The stub reports a total of 32, so the second page adds only 2 rows.
		Idle.until(() -> main.listItems.size() == 32 && !main.isAdding);
		assertEquals(2, main.currentPage);
		// 2 * 30 >= 32: the bound refuses a third page
		main.next();
		assertEquals(false, main.isAdding);
		assertEquals(32, main.listItems.size());
	}

	@Test
	public void failingServerShowsNetworkToast() {
		// The server is stopped before Main is built so that the first page fetch fails.
		StubServer.stop();
		try {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			Idle.until(() -> ShadowToast.showedToast("网络不通或服务器正在维护，请稍候再试！"));
			assertTrue(main.listItems.isEmpty());
		} catch (RuntimeException e) {
			throw e;
		} finally {
			try {
				// The method declares no checked exceptions, so a failed restart is wrapped in an
				// unchecked one.
				StubServer.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void getHtmlIsNullOnFailure() {
		// A page the stub does not have and a host that does not resolve must both give null, not
		// throw.
		assertNull(Common.getHtml("http://video.videosite.example/levideo/nothing.html", false));
		assertNull(Common.getHtml("http://unknown.host.example/", false));
	}

	@Test
	public void listXmlReadsIndentedPages() throws Exception {
		// The newlines and indentation put whitespace text between elements, and this must not
		// disturb total, title or type.
		ListHandler h = PlayTest.parse(new ListHandler(), "<root>\n  <total>1</total>\n  <video>\n    <vid>7</vid>\n"
				+ "    <title>极速追击</title>\n    <type>2</type>\n    <site>2</site>\n  </video>\n</root>\n");
		assertEquals(1, h.total);
		assertEquals("极速追击", h.videos.get(0).title);
		assertEquals(2, h.videos.get(0).type);
	}

	@Test
	public void tabsOpenScreensAndBackClosesAll() {
		Main main = home();
		Class<?>[] tabs = { Channel.class, Search.class, Fav.class, More.class };
		int[] ids = { R.id.channel, R.id.search, R.id.fav, R.id.more };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			assertEquals(tabs[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.home).performClick();
		// Home is the current screen, so its tab starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Extra screens are open so that the exit can be seen to finish all of them, not just the
		// one that got the key.
		Channel channel = Robolectric.buildActivity(Channel.class).setup().get();
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		// Back with a null event opens a confirm dialog, and only its positive button exits.
		channel.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Finishing is waited for rather than asserted at once, because it may come after the
		// click returns.
		Idle.until(() -> main.isFinishing() && channel.isFinishing() && search.isFinishing());
		// Exiting also stops the download service.
		Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
		assertEquals(DownService.class.getName(), stopped.getComponent().getClassName());
	}
}
