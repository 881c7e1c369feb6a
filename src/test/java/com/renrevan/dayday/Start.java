package com.renrevan.dayday;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import stubserver.StubServer;

/**
 * The host's part of a start (README): the stub server, then the launcher activity Main; waits
 * for the home list, prints its rows and, where native graphics run (-Drobolectric.graphicsMode=NATIVE),
 * writes target/main.png of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StubServer.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Idle.until(() -> !main.listItems.isEmpty() && !main.isAdding);
		for (HashMap<String, Object> row : main.listItems)
			System.out.println(row.get("title") + " | " + row.get("year") + " | " + row.get("actor") + " | "
					+ row.get("intro"));
		GraphicsMode.Mode mode = ConfigurationRegistry.get(GraphicsMode.Mode.class);
		if (mode != GraphicsMode.Mode.NATIVE) {
			System.out.println("screen: no PNG drawn (graphics mode " + mode
					+ "; add -Drobolectric.graphicsMode=NATIVE where native graphics load)");
			return;
		}
		View root = main.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(new File("target/main.png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/main.png");
	}
}
