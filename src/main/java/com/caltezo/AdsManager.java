/*
 * Provides static entry points that bind a host Activity to the shared AdController singleton and
 * then pass interstitial requests on to it. initialize must run first. It sets the controller's
 * init marker, main-thread handler, weak activity reference and configuration object. Every other
 * method checks that marker and only prints a console notice when it is missing. The controller's
 * handler and callbacks do the loading, showing and listener work, and these forwarders swallow
 * exceptions, so callers see only default return values.
 */
package com.caltezo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.caltezo.ads.AdController;
import com.caltezo.ads.NetworkConfig;
import com.caltezo.ads.TaskExecutor;

import java.lang.ref.WeakReference;

public class AdsManager  {
	
	public interface AdsStatusListener {
		void onAdReady();
		void onAdClosed();
		void onAdError();
	}

	/**
	 * Setup runs once per process: a non-null initMarker makes later calls do nothing, even with a
	 * different activity. If setup throws partway, the fields already assigned stay set, including
	 * the marker, so the setup is not retried.
	 */
	public static void initialize(Activity activity) {
		if (activity != null) {
			AdController controller;
			Object initMarker;
			try {
				controller = AdController.getInstance();
				initMarker = controller.initMarker;
			} catch(Throwable e) {
				return;
			}
			try {
				if((null == initMarker) && (null != activity)) {
					controller.initMarker = new Object();
					controller.activityClassName = activity.getClass().getName();
					activity.getApplication().registerActivityLifecycleCallbacks(
							AdController.getInstance().lifecycleCallbacks);
					// The handler uses the activity's main looper with the controller as its
					// callback, so every controller message runs on the UI thread.
					controller.handler = new Handler(activity.getMainLooper(), controller);
					controller.activityRef = new WeakReference<Activity>(activity);
					SharedPreferences prefs = controller.activityRef.get().getSharedPreferences("advt", Context.MODE_PRIVATE);
					// The advertising id is cached in a private preferences file. On the first run
					// AdvertisingIdTask fetches it off-thread, so gaid stays empty until that task
					// finishes.
					if(!prefs.contains("gaid"))
						TaskExecutor.getInstance().execute(new AdController.AdvertisingIdTask(controller, prefs));
					else
						controller.gaid = prefs.getString("gaid", "");
					controller.config = new NetworkConfig(activity.getPackageName(), controller);
					NetworkConfig config = controller.config;
					// The store name comes from the activity class's simple name, so a different
					// launching activity class uses a separate store.
					config.prefs = activity.getSharedPreferences(activity.getClass().getSimpleName()+".4.0", Context.MODE_PRIVATE);
					config.handler.post(new NetworkConfig.RequestSettingsTask(config));
				}
			} catch(Throwable e) {}
		}
	}

	public static Activity getActivity() {
		Activity activity = null;
		if (AdController.getInstance().isUninitialized())
			System.out.println("Call method 'initialize' before 'getActivity'");
		else
			try {
				activity = AdController.getInstance().getActivity();
			} catch(Throwable e) {}
		return activity;
	}

	public static String getGAID() {
		// Returns "--" before initialization, and an empty string after it until the advertising
		// id is known.
		String gaid = "--";
		if (AdController.getInstance().isUninitialized())
			System.out.println("Call method 'initialize' before 'getGAID'");
		else
			gaid = AdController.getInstance().gaid;
		return gaid;
	}

	public static boolean hasLoadedAd() {
        boolean hasLoadedAd = false;
		if (AdController.getInstance().isUninitialized())
			System.out.println("Call method 'initialize' before 'hasLoadedAd'");
		else
			try {
				hasLoadedAd = AdController.getInstance().adReady;
			} catch(Throwable e) {}
		return hasLoadedAd;
	}

	public static void setAdListener(AdsStatusListener listener) {
		if (AdController.getInstance().isUninitialized())
			System.out.println("Call method 'initialize' before 'setAdListener'");
		else
			try {
				AdController.getInstance().listener = listener;
			} catch(Throwable e) {}
	}

	/**
	 * Replaces any earlier listener, then starts a load without auto-show; the outcome arrives
	 * through onAdReady or onAdError.
	 */
	public static void cacheInterstitial(AdsStatusListener listener) {
		if (AdController.getInstance().isUninitialized())
			System.out.println("Call method 'initialize' before 'cacheInterstitial'");
		else
			try {
				AdController.getInstance().listener = listener;
				AdController.getInstance().requestAd(false);
			} catch(Throwable e) {}
	}

	public static void cacheInterstitial() {
		if (AdController.getInstance().isUninitialized())
			System.out.println("Call method 'initialize' before 'cacheInterstitial'");
		else
			try {
				AdController.getInstance().requestAd(false);
			} catch(Throwable e) {}
	}

	/**
	 * The ad is shown as soon as it loads instead of onAdReady being sent; the call is ignored
	 * while a load is already running.
	 */
	public static void cacheAndShowInterstitial() {
		if (AdController.getInstance().isUninitialized())
			System.out.println("Call method 'initialize' before 'cacheAndShowInterstitial'");
		else
			try {
				AdController.getInstance().requestAd(true);
			} catch(Throwable e) {}
	}

	/**
	 * Only posts a show message; nothing appears if no ad is ready when the handler processes it.
	 */
	public static void showInterstitial() {
		if (AdController.getInstance().isUninitialized())
			System.out.println("Call method 'initialize' before 'showInterstitial'");
		else
			try {
				AdController.getInstance().showAd();
			} catch(Throwable e) {}
	}
}
