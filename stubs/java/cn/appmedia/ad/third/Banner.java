/* Stand-in for the AppMedia ad SDK: written from AppMediaAdapter's calls, not the real SDK. */
package cn.appmedia.ad.third;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner; setting a listener asks for an ad, answered on the main thread. */
public class Banner extends FrameLayout {
	private ViewListener listener;

	public Banner(Activity activity) {
		super(activity);
		TextView label = new TextView(activity);
		label.setText("AppMedia ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	public void setAdListener(ViewListener viewListener) {
		listener = viewListener;
		if (viewListener == null)
			return;
		new Handler(Looper.getMainLooper()).post(() -> {
			ViewListener l = listener;
			if (l == null)
				return;
			if (TextUtils.isEmpty(AdManager.aid))
				l.onReceiveAdFailed(this);
			else
				l.onReceiveAdSuccess(this);
		});
	}
}
