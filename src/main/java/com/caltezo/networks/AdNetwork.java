/*
 * Base for ad network adapters: each holds its JSON config and a listener for load, failure and
 * close events, and subclasses decide availability from that config and implement init, load and
 * show.
 */
package com.caltezo.networks;

import org.json.JSONObject;

public abstract class AdNetwork {
	public interface AdNetworkListener {
		void onAdLoaded();
		void onAdFailed();
		void notifyAdClosed();
	}

	protected final JSONObject config;
	protected final AdNetworkListener listener;

	public AdNetwork(JSONObject config, AdNetworkListener listener) {
		this.config = config;
		this.listener = listener;
	}

	public static boolean isSupported(String className) {
		try {
			// Passing false checks only that the class can be found, without running its static
			// initializers.
			Class.forName(className, false, AdNetwork.class.getClassLoader());
			return true;
		} catch(ClassNotFoundException e) {
			return false;
		}
	}

	public abstract boolean isAvailable();
	public abstract void init();
	public abstract void load();
	public abstract void show();
}
