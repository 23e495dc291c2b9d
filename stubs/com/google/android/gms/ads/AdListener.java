// Stand-in for the Google Mobile Ads AdListener (play-services-ads): only the callbacks AdMobNetwork overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdClosed() {}
}
