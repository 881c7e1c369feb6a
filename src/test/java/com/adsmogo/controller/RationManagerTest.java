package com.adsmogo.controller;

import static com.adsmogo.AdsMogoTestSupport.*;
import static org.junit.Assert.*;

import com.adsmogo.controller.adsmogoconfigsource.AdsMogoAnalysisJson;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.model.obj.Ration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RationManagerTest {

	/** the types picked by a row of calls: true a success before, false a failure */
	private static String picks(String json, boolean... success) {
		AdsMogoConfigCenter center = new AdsMogoConfigCenter(activity(), "rm", 2, false);
		center.adsMogoConfigDataList.postConfigData(AdsMogoAnalysisJson.parseConfigurationString(json, "cn"));
		RationManager manager = new RationManager(center);
		StringBuilder sb = new StringBuilder();
		for (boolean s : success) {
			Ration r = manager.getNextRation(s);
			sb.append(r == null ? "-" : r.type).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void firstChoiceThenWeightThenPriority() {
		// the first choice on every success; after it fails the weighted pick (weight 0 never
		// wins), then by priority without the type that failed
		assertEquals("29 29 32 33 -", picks(configJson("\"adf\":29,", "33:0:1:a", "32:10:2:b", "29:0:3:c"),
				true, true, false, false, false));
		// no first choice: weighted on success, by priority after failures
		assertEquals("32 32 33 29 -", picks(configJson("", "33:0:1:a", "32:10:2:b", "29:0:3:c"),
				true, true, false, false, false));
	}

	@Test
	public void clickOptimisedTypeGoesLast() {
		assertEquals("33 32 29 33 -", picks(configJson("", "33:0:1:a", "32:0:2:b", "29:0:3:c")
				.replace("\"improve_click\":0", "\"improve_click\":1"), true, true, false, false, false));
	}
}
