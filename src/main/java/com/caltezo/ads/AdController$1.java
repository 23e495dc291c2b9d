package com.caltezo.ads;

import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class AdController$1 implements Runnable {
	final AdController controller;
	final SharedPreferences prefs;

	public AdController$1(AdController controller, SharedPreferences prefs) {
		this.controller = controller;
		this.prefs = prefs;
	}

	@Override public void run() {
		try {
			String gaid = AdvertisingIdClient.getAdvertisingIdInfo(controller.getActivity()).getId();
			controller.gaid = gaid;
			prefs.edit().putString("gaid", gaid).apply();
		} catch(Throwable e) {}
	}
}
