package com.caltezo.ads;

public final class NetworkConfig$1 implements Runnable {
	final NetworkConfig config;

	public NetworkConfig$1(NetworkConfig config) {
		this.config = config;
	}

	@Override public void run() {
		NetworkConfig.requestSettings(config);
	}
}
