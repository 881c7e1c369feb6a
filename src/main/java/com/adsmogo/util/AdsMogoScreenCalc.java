/*
 * Screen helpers that read the display metrics of the given activity or context.
 */
package com.adsmogo.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class AdsMogoScreenCalc {

	public static double getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}

	public static int convertToScreenPixels(int dipPixels, double density) {
		// Adding 0.5 before truncating rounds non-negative results half up: 33 dp at density 1.5
		// gives 49.5 + 0.5 = 50.
		return (int) (dipPixels * density + 0.5);
	}

	/** [0] width, [1] height in pixels */
	public static int[] getWidthAndHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
