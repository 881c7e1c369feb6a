package com.renrevan.dayday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@Test
	public void homeLoadsFirstPageWithCovers() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Idle.until(() -> main.listItems.size() == 30 && main.listItems.get(0).get("pic") instanceof Bitmap);
		assertEquals("长河落日", main.listItems.get(0).get("title"));
		assertEquals(32, main.total);
	}
}
