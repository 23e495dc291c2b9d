// Stand-in for the Google Mobile Ads InterstitialAd (play-services-ads): no ad service is reached.
// loadAd answers on the main looper: loaded for an ad unit id of the form ca-app-pub-<digits>/<digits>,
// else onAdFailedToLoad(1), an invalid request. show() opens a dialog whose Close button closes the ad.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) { this.context = context; }

	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

	public void setAdListener(AdListener listener) { this.listener = listener; }

	/**
	 * The request argument is ignored here, unlike the real InterstitialAd, which sends the
	 * request's settings along with the ad request.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			loaded = (adUnitId != null) && adUnitId.matches("ca-app-pub-\\d+/\\d+");
			if(loaded) listener.onAdLoaded();
			else listener.onAdFailedToLoad(1);
		});
	}

	public boolean isLoaded() { return loaded; }

	public void show() {
		loaded = false;
		new AlertDialog.Builder(context).setMessage("Interstitial ad " + adUnitId)
				.setPositiveButton("Close", null)
				.setOnDismissListener(dialog -> listener.onAdClosed())
				.show();
	}
}
