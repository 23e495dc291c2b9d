/*
 * Adapts the Google Mobile Ads interstitial to AdNetwork: the network counts as available only
 * with a non-empty unit_id in its config, and init builds the interstitial on AdsManager's current
 * activity and routes its loaded, failed and closed events to the listener.
 */
package com.caltezo.networks;

import com.caltezo.AdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

public final class AdMobNetwork extends AdNetwork {
	private InterstitialAd interstitial = null;

	public AdMobNetwork(JSONObject config, AdNetworkListener listener) {
		super(config, listener);
	}

	@Override public boolean isAvailable() {
		return (config != null) && (config.optString("unit_id", "").length() > 0);
	}

	@Override public void init() {
		interstitial = new InterstitialAd(AdsManager.getActivity());
		interstitial.setAdUnitId(config.optString("unit_id"));
		interstitial.setAdListener(new AdListener() {
			@Override public void onAdLoaded() { listener.onAdLoaded(); }
			@Override public void onAdFailedToLoad(int errorCode) { listener.onAdFailed(); }
			@Override public void onAdClosed() { listener.notifyAdClosed(); }
		});
	}

	/**
	 * Needs init to have run first, since init is what creates interstitial; show likewise does
	 * nothing visible until a load has succeeded.
	 */
	@Override public void load() { interstitial.loadAd(new AdRequest.Builder().build()); }

	@Override public void show() {
		if(interstitial.isLoaded())
			interstitial.show();
	}
}
