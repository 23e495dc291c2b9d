// Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient (play-services-ads-identifier):
// the served client needs Google Play services, which this host lacks. Only the members the library calls;
// the device's advertising id is a random UUID made once per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public final class AdvertisingIdClient {
	private static final Info DEVICE_INFO = new Info(UUID.randomUUID().toString());

	/**
	 * Never throws and ignores context, unlike the real call, which throws IllegalStateException
	 * on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) { return DEVICE_INFO; }

	public static final class Info {
		private final String id;

		Info(String id) { this.id = id; }

		public String getId() { return id; }
	}
}
