/* Stand-in for the Domob ad SDK: written from DomobAdapter's calls, not the real SDK. */
package cn.domob.android.ads;

public interface DomobAdListener {
	void onFailedToReceiveFreshAd(DomobAdView adView);

	void onReceivedFreshAd(DomobAdView adView);

	void onLandingPageClose();

	void onLandingPageOpening();
}
