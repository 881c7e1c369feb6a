package com.adsmogo.controller.adsmogoconfigsource;

import static com.adsmogo.AdsMogoTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.CountryCodeHelp;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.FileReadWrite;
import com.renrevan.dayday.Main;
import com.renrevan.dayday.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsMogoConfigSourceTest {
	Activity activity;
	String cc;

	@Before
	public void setUp() {
		AdsMogoConfigCenter.ramConfig.clear();
		activity = activity();
		cc = CountryCodeHelp.getCountryCode(activity);
	}

	@After
	public void tearDown() throws Exception {
		StubServer.start();
	}

	/** job: server down -> offline asset (kept in ROM); next start -> ROM; same layout again -> RAM */
	@Test
	public void slotFillsThroughRamRomServerOffline() throws Exception {
		StubServer.stop();
		// Home puts the slot into R.id.ad and releases it when it closes
		ActivityController<Main> home = Robolectric.buildActivity(Main.class).setup();
		ViewGroup slot = home.get().findViewById(R.id.ad);
		AdsMogoLayout first = (AdsMogoLayout) slot.getChildAt(0);
		assertTrue(waitFor(() -> first.getChildCount() > 0));
		AdsMogoConfigData rom = FileReadWrite.readConfigRomSource(activity, APP_ID, "2", cc);
		assertEquals(6, rom.getRationList().size());
		home.destroy();
		assertTrue(first.scheduler.isShutdown());
		assertEquals(0, slot.getChildCount());
		// a full-screen layout takes the asset's full-screen config
		AdsMogoLayout full = new AdsMogoLayout(activity, APP_ID, 128, false);
		assertTrue(waitFor(() -> full.configCenter.adsMogoConfigDataList.size() > 0));
		assertEquals(3, full.configCenter.adsMogoConfigDataList.getCurConfigData().getRationList().size());

		AdsMogoConfigCenter.ramConfig.clear();
		FileReadWrite.writeConfigRomSource(activity, APP_ID, "2", cc, configJson("", "32:10:1:airad-key"));
		ShadowLog.clear();
		AdsMogoLayout second = new AdsMogoLayout(activity, APP_ID, 2, false);
		assertTrue(arrived(second, 32));
		assertEquals(1, second.configCenter.adsMogoConfigDataList.getCurConfigData().getRationList().size());

		activity.deleteFile("adsmogo_" + APP_ID + "_2_" + cc + ".json");
		ShadowLog.clear();
		AdsMogoLayout third = new AdsMogoLayout(activity, APP_ID, 2, false);
		assertTrue(arrived(third, 32));
		assertNull(FileReadWrite.readConfigRomSource(activity, APP_ID, "2", cc));
	}

	/** with the server up its config is taken and kept in ROM, in place of the offline one */
	@Test
	public void serverConfigIsTakenAndKept() throws Exception {
		StubServer.start();
		AdsMogoLayout layout = new AdsMogoLayout(activity, APP_ID, 2, false);
		assertTrue(waitFor(() -> layout.configCenter.adsMogoConfigDataList.size() > 0));
		Extra extra = FileReadWrite.readConfigRomSource(activity, APP_ID, "2", cc).getExtra();
		assertFalse(extra.timestamp.isEmpty());
		assertEquals(extra.timestamp, layout.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra().timestamp);
		layout.clearThread();
	}

	/** normal mode asks the server after a ROM hit; fast mode shows ROM first and adds the server's after */
	@Test
	public void romHitStillAsksServer() throws Exception {
		StubServer.start();
		for (boolean express : new boolean[] { false, true }) {
			AdsMogoConfigCenter.ramConfig.clear();
			FileReadWrite.writeConfigRomSource(activity, APP_ID, "2", cc, configJson("", "32:10:1:airad-key"));
			AdsMogoLayout layout = new AdsMogoLayout(activity, APP_ID, 2, express);
			AdsMogoConfigDataList list = layout.configCenter.adsMogoConfigDataList;
			assertTrue(waitFor(() -> list.size() > 0
					&& !list.getFreshConfigData(false).getExtra().timestamp.isEmpty()));
			assertEquals(express ? 2 : 1, list.size());
			layout.clearThread();
		}
		// a stored config without its extra data: fast mode still asks the server
		AdsMogoConfigCenter.ramConfig.clear();
		FileReadWrite.writeConfigRomSource(activity, APP_ID, "2", cc, "{\"rations\":[]}");
		AdsMogoLayout layout = new AdsMogoLayout(activity, APP_ID, 2, true);
		assertTrue(waitFor(() -> layout.configCenter.adsMogoConfigDataList.size() == 2));
		assertNotNull(FileReadWrite.readConfigRomSource(activity, APP_ID, "2", cc).getExtra());
		layout.clearThread();
		// normal mode with the server down keeps it: the slot starts and finds no rations
		StubServer.stop();
		AdsMogoConfigCenter.ramConfig.clear();
		FileReadWrite.writeConfigRomSource(activity, APP_ID, "2", cc, "{\"rations\":[]}");
		ShadowLog.clear();
		AdsMogoLayout normal = new AdsMogoLayout(activity, APP_ID, 2, false);
		assertTrue(waitFor(() -> ShadowLog.getLogsForTag(AdsMogoUtil.ADMOGO).stream().anyMatch(l -> l.msg.equals("config has no rations"))));
		normal.clearThread();
	}

	@Test
	public void parsesExtraAndRations() throws Exception {
		AdsMogoConfigData data = AdsMogoAnalysisJson.parseConfigurationString(
				configJson("\"adf\":33,", "29:10:3:d", "33:0:1:a", "32:5:2:{\"x\":1}"), "cn");
		Extra extra = data.getExtra();
		assertEquals(33, extra.adFirst);
		assertEquals("", extra.timestamp);
		assertEquals(-1, extra.version);
		assertEquals(255, extra.bgAlpha);
		assertEquals(255, extra.fgRed);
		int[] types = data.getRationList().stream().mapToInt(r -> r.type).toArray();
		assertArrayEquals(new int[] { 33, 32, 29 }, types);
		Ration r = data.getRationList().get(1);
		assertEquals("{\"x\":1}", r.key);
		assertFalse(r.testmodel);

		// a missing required field ends the extra there; no JSON gives no config
		Extra partial = AdsMogoAnalysisJson.parseExtraJson(new org.json.JSONObject("{\"cycle_time\":9,\"location_on\":1,\"adf\":4}"));
		assertEquals(9, partial.cycleTime);
		assertEquals(0, partial.adFirst);
		assertNull(AdsMogoAnalysisJson.parseConfigurationString("", "cn"));
	}
}
