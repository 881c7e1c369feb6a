/* Stand-in for the WeiQian (wqmobile) ad SDK: written from WeiQianAdapter's calls, not the real SDK. */
package com.wqmobile.sdk.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A plain banner; once Init has its ids, setting a callback asks for an ad, answered on the main thread. */
public class ADView extends FrameLayout {
	private String appId;
	private String publisherId;
	private WQCallback callback;

	public ADView(Activity activity) {
		super(activity);
		TextView label = new TextView(activity);
		label.setText("WeiQian ad");
		label.setPadding(24, 24, 24, 24);
		addView(label);
	}

	public void Init(String appId, String publisherId, int refreshSeconds, boolean test) {
		this.appId = appId;
		this.publisherId = publisherId;
	}

	public void setAdReceiveCallBack(WQCallback wqCallback) {
		callback = wqCallback;
		if (wqCallback == null)
			return;
		new Handler(Looper.getMainLooper()).post(() -> {
			WQCallback c = callback;
			if (c == null)
				return;
			if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(publisherId))
				c.didFailReceiveAd();
			else
				c.didReceiveAd();
		});
	}
}
