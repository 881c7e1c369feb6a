package com.renrevan.dayday;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import com.adsmogo.AdsMogoTestSupport;

/** Runs the main looper until the app's worker threads have brought about cond. */
final class Idle {
	static void until(BooleanSupplier cond) {
		if (!AdsMogoTestSupport.waitFor(cond))
			fail("timed out");
	}
}
