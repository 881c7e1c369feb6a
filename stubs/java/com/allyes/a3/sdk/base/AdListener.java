/* Stand-in for the AllYes ad SDK: written from AllYesAdapter's calls, not the real SDK. */
package com.allyes.a3.sdk.base;

import com.allyes.a3.sdk.widget.AdView;

public interface AdListener {
	void onClick(String url);

	void onDismissScreen();

	void onReceiveAdStatus(AdView adView, StatusCode statusCode);
}
