/*
 * Maps each supported network type to the fully qualified name of its adapter class.
 */
package com.caltezo.networks;

public final class NetworkTypes {
	public enum NetworkType {
		ADMOB("com.caltezo.networks.AdMobNetwork");

		public final String className;

		NetworkType(String className) { this.className = className; }
	}
}
