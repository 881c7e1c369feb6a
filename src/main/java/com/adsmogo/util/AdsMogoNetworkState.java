package com.adsmogo.util;

import java.net.InetAddress;

/**
 * Checks off the calling thread that the config server's name resolves, i.e. the device is
 * online, and then tells the delegate.
 */
public class AdsMogoNetworkState {

	public interface PingStateDelegate {
		void pingSuccess();
	}

	public void startPing(final PingStateDelegate delegate) {
		new Thread() {
			@Override
			public void run() {
				for (String third : AdsMogoRequestDomain.getThirdDomains()) {
					try {
						InetAddress.getByName("cfg." + AdsMogoRequestDomain.getSecondDomain() + third);
						delegate.pingSuccess();
						return;
					} catch (Exception e) {
						L.w(AdsMogoUtil.ADMOGO, "ping failed: " + e);
					}
				}
			}
		}.start();
	}
}
