/* Stand-in for the Miidi ad SDK: written from MidiAdapter's calls, not the real SDK. */
package net.miidi.ad.banner;

public interface IAdViewNotifier {
	void onClickedAdCb(AdView clickedView);

	void onFailedAdCb(String reason);

	void onSwitchAdCb(AdView switchedView);
}
