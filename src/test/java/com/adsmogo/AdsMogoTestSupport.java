package com.adsmogo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.CountryCodeHelp;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoAnalysisJson;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.util.AdsMogoUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Shared steps of the mediation tests. */
public class AdsMogoTestSupport {
	public static final String APP_ID = "YOUR_ADSMOGO_APP_ID";

	public static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** a finger pressed and lifted on the view */
	public static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** runs the main looper until cond holds, at most 60 s of real time */
	public static boolean waitFor(BooleanSupplier cond) {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** a config JSON with the given extra fields and rations ("type:weight:priority:key" each) */
	public static String configJson(String extraFields, String... rations) {
		StringBuilder sb = new StringBuilder("{\"extra\":{\"cycle_time\":30,\"location_on\":0,\"transition\":0,\"improve_click\":0,"
				+ extraFields + "\"background_color_rgb\":{\"red\":0,\"green\":0,\"blue\":0,\"alpha\":1},"
				+ "\"text_color_rgb\":{\"red\":255,\"green\":255,\"blue\":255,\"alpha\":1}},\"rations\":[");
		for (int i = 0; i < rations.length; i++) {
			String[] r = rations[i].split(":", 4);
			sb.append(i == 0 ? "" : ",").append("{\"nid\":\"n").append(i).append("\",\"type\":").append(r[0])
					.append(",\"nname\":\"net").append(r[0]).append("\",\"weight\":").append(r[1])
					.append(",\"priority\":").append(r[2]).append(",\"testmodel\":0,\"key\":")
					.append(org.json.JSONObject.quote(r[3])).append("}");
		}
		return sb.append("]}").toString();
	}

	/** a layout whose config comes from RAM: the given config for a fresh app id */
	public static AdsMogoLayout layoutWith(Activity activity, String appid, int adType, String json) {
		String cc = CountryCodeHelp.getCountryCode(activity);
		AdsMogoConfigCenter.ramConfig.put(appid + adType + cc, AdsMogoAnalysisJson.parseConfigurationString(json, cc));
		return new AdsMogoLayout(activity, appid, adType, false);
	}

	/** whether the core has reported an ad of that type for the layout's app id (slots of other tests may still report) */
	public static boolean reported(AdsMogoLayout layout, int type) {
		return ShadowLog.getLogsForTag(AdsMogoUtil.ADMOGO).stream()
				.anyMatch(l -> l.msg.equals("ad of type " + type + " arrived in " + layout.configCenter.getAppid()));
	}

	/** waits for the core's report of an ad of that type for the layout's app id */
	public static boolean arrived(AdsMogoLayout layout, int type) {
		return waitFor(() -> reported(layout, type));
	}
}
