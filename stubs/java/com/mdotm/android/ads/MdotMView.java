/* Stand-in for the MdotM ad SDK: written from MdotMAdapter's calls, not the real SDK. */
package com.mdotm.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner that asks for an ad as it is made; the listener hears on the main thread. */
public class MdotMView extends FrameLayout {
	private final TextView label;
	private MdotMActionListener listener;

	public interface MdotMActionListener {
		void adRequestCompletedSuccessfully(MdotMView adView);

		void adRequestFailed(MdotMView adView);
	}

	public MdotMView(Activity activity, MdotMActionListener actionListener) {
		super(activity);
		listener = actionListener;
		label = new TextView(activity);
		label.setText("MdotM ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
		final String id = MdotMManager.publisherId;
		new Handler(Looper.getMainLooper()).post(() -> {
			MdotMActionListener l = listener;
			if (l == null)
				return;
			if (TextUtils.isEmpty(id))
				l.adRequestFailed(this);
			else
				l.adRequestCompletedSuccessfully(this);
		});
	}

	public void setListener(MdotMActionListener actionListener) {
		listener = actionListener;
	}

	public void setTextColor(int color) {
		label.setTextColor(color);
	}
}
