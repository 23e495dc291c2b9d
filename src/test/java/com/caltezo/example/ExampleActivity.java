/*
 * initialize runs first in onCreate, since calls made before it only print a warning; the activity
 * is its own AdsStatusListener, passed to cacheInterstitial, and onAdReady shows the ad at once
 * while the other callbacks only print.
 */
package com.caltezo.example;

import android.app.Activity;
import android.os.Bundle;

import com.caltezo.AdsManager;

/** An app's part: initialize the library, cache an interstitial and show it as soon as it is ready. */
public class ExampleActivity extends Activity implements AdsManager.AdsStatusListener {
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdsManager.initialize(this);
		AdsManager.cacheInterstitial(this);
	}

	@Override public void onAdReady() {
		System.out.println("Ad ready (advertising id " + AdsManager.getGAID() + ")");
		AdsManager.showInterstitial();
	}

	@Override public void onAdClosed() { System.out.println("Ad closed"); }

	@Override public void onAdError() { System.out.println("Ad error"); }
}
