/* Stand-in for the AppMedia ad SDK: written from AppMediaAdapter's calls, not the real SDK. */
package cn.appmedia.ad.third;

import android.view.View;

public interface ViewListener {
	void onReceiveAdFailed(View view);

	void onReceiveAdSuccess(View view);
}
