/*
 * Finishes the activity given at construction on every broadcast delivered, without reading the
 * intent; which broadcasts arrive depends on how it is registered.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Finishes its screen when the exit broadcast arrives. */
public class ExitReceiver extends BroadcastReceiver {
	private Activity activity;

	public ExitReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
