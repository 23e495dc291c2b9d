/*
 * Coordinates interstitial loading across several ad network adapters from one shared instance.
 * When NetworkConfig reports ready, the main-thread handler builds one adapter per configured name
 * by reflection, drops unavailable ones, initializes the rest and starts loading. Loading rotates
 * through the networks in a persisted order: each failure moves on to the next network, and coming
 * back to the round's first network reports an error. Messages 0 to 3 (init, load, show, timeout)
 * all run on the handler. The loading, pendingShow and firstNetwork state is reset on success,
 * round failure or timeout.
 */
package com.caltezo.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.caltezo.AdsManager;
import com.caltezo.networks.AdNetwork;
import com.caltezo.networks.NetworkTypes;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class AdController implements Handler.Callback, NetworkConfig.ReadyListener, AdNetwork.AdNetworkListener {
    
	private AdController() {
		lifecycleCallbacks = new ActivityCallbacks();
	}

	/**
	 * Created lazily on first access; every caller shares this one instance.
	 */
	private static AdController instance = null;
	public static AdController getInstance() {
		if(instance == null)
			instance = new AdController();
		return instance;
	}
	
	public AdsManager.AdsStatusListener listener;
	public ActivityCallbacks lifecycleCallbacks = null;
	private HashMap<String, AdNetwork> networks = null; 
	public WeakReference<Activity> activityRef = null;
	public NetworkConfig config = null;
	public Object initMarker = null;
	public boolean adReady;
	private boolean loading = false;
	private boolean pendingShow = false;
	private boolean configLoaded = false;
	public Handler handler = null;
	public String gaid = "";
	public String activityClassName = "";
	private String firstNetwork = "";
	
	/**
	 * Ignored while loading is set, so overlapping requests collapse into one round. A cached ad
	 * skips straight to onAdLoaded.
	 */
	public void requestAd(boolean autoShow) {
		if(!loading) {
			loading = true;
			final int msgLoad = 1;
			final int msgTimeout = 3;
			// The timeout allows 30 seconds per network. For example, 3 networks give 90000 ms,
			// and 30000 ms applies before networks are built. An empty map gives 0 ms.
			handler.sendEmptyMessageDelayed(msgTimeout, (networks == null) ? 30000 : networks.size()*30*1000);
			pendingShow = autoShow;
			if(adReady) {
				onAdLoaded();
			}else {
				handler.sendEmptyMessage(msgLoad);
			}
		}
	}
	
	public void showAd() {
		final int msgShow = 2;
		handler.sendEmptyMessage(msgShow);
	}
	
	public Activity getActivity() { return activityRef.get(); }
	
	private void rotateNetwork() {
		try {
			if(configLoaded) {
				// advance to the network after the one stored last, or start with the first
				String lastNetwork = config.prefs.getString("zKm1MzStbIGYyLmr", "--");
				// With networks [a, b, c] and stored b, current becomes c; stored c wraps to a. A
				// stored name no longer in the list leaves currentNetwork unchanged.
				if(!lastNetwork.equals("--")) {
					for(int i=0; i<config.networks.length; i++) {
						if(config.networks[i].equals(lastNetwork)) {
							config.currentNetwork = config.networks[(((i+1) < config.networks.length) ? i+1 : 0)];
							break;
						}
					}
				}else config.currentNetwork = config.networks[0];
				// Saved right away so the next load, even in a later session, continues after this
				// network.
				config.prefs.edit().putString("zKm1MzStbIGYyLmr", config.currentNetwork).apply();
	            // firstNetwork marks where this round began. If a, b and c fail in turn, rotation
	            // returns to a and the round ends with onLoadFailed.
	            if(firstNetwork.equals("")) {
	            	firstNetwork = config.currentNetwork;
	            }else {
		    		if(firstNetwork.equals(config.currentNetwork)) {
	            		firstNetwork = "";
	    	        	onLoadFailed();
	    	        	return;
	            	}
	            }
			    if(networks != null && networks.size() > 0) {
			        AdNetwork adapter = networks.get(config.currentNetwork);
			        // A name with no adapter counts as a failed load and rotates again.
			        if(adapter != null)
			        	adapter.load();
			        else onAdFailed();
			    }else onLoadFailed();
		    }
        }catch(Exception e) {onLoadFailed();}
	}
	
	/**
	 * Clears the load state and cancels the pending timeout so the next requestAd can start a
	 * fresh round.
	 */
	private void onLoadFailed() {
        loading = false;
        firstNetwork = "";
        final int msgTimeout = 3;
        handler.removeMessages(msgTimeout);
        if(listener != null) listener.onAdError();
	}
	
	/**
	 * NetworkConfig calls this once names are known; building the adapters moves to the handler
	 * thread through message 0.
	 */
	@Override public void onReady() {
		configLoaded = true;
		final int msgInit = 0;
		handler.sendEmptyMessage(msgInit); // initialize networks
	}

	@Override public boolean handleMessage(Message msg) {
		final int msgInit = 0;
		final int msgLoad = 1;
		final int msgShow = 2;
		final int msgTimeout = 3;
		switch(msg.what) {
		case msgInit:
			// Each name is upper-cased to a NetworkTypes constant, and its class is built with the
			// stored JSON settings and this controller as listener. Unknown names and failing
			// constructors are also removed from the config.
			networks = new HashMap<String, AdNetwork>();
			for (String name : config.networks) {
				ClassLoader classLoader = AdController.class.getClassLoader();
				try {
					Class<?> clazz;
					NetworkTypes.NetworkType type = NetworkTypes.NetworkType.valueOf(name.toUpperCase(Locale.US));
					if(AdNetwork.isSupported(type.className)) {
						clazz = classLoader.loadClass(type.className);
						Constructor<?> ctor = clazz.getConstructor(JSONObject.class, AdNetwork.AdNetworkListener.class);
						networks.put(name, (AdNetwork) ctor.newInstance(config.getNetworkConfig(name), this));
					}
				} catch(Exception ignored) {
					config.removeNetwork(name);
				}
			}

			// Unavailable adapters are collected first and removed afterwards, so the map is not
			// changed while it is being iterated.
			Iterator<Map.Entry<String, AdNetwork>> it = networks.entrySet().iterator();
			ArrayList<String> toRemove = new ArrayList<String>(); 
			while (it.hasNext()) {
				Map.Entry<String, AdNetwork> entry = it.next();
				if(!entry.getValue().isAvailable()) {
					toRemove.add(entry.getKey());
				}
			}
			for(String name : toRemove) {
				config.removeNetwork(name);
				networks.remove(name);
			}
			for (Iterator<Map.Entry<String, AdNetwork>> iterator = networks.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, AdNetwork> entry = iterator.next();
				// An init failure is ignored and the adapter stays in the map.
				try { entry.getValue().init(); } catch (Exception ignored) {}
			}

			// Loading begins right after setup even if no request was made.
			handler.sendEmptyMessage(msgLoad);
			break;
		case msgLoad:
			rotateNetwork();
			break;
		case msgShow:
			try {
				// adReady is cleared before show so one loaded ad is shown at most once.
				if(adReady) {
					adReady = false;
					AdNetwork adapter = networks.get(config.currentNetwork);
					if(adapter != null)
						adapter.show();
				}
			}catch(Exception ignored) {}
			break;
		case msgTimeout:
			// A timeout only unlocks requestAd; an adapter still loading may later call onAdLoaded
			// or onAdFailed.
			loading = false;
			firstNetwork = "";
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * Success ends the round: it cancels the timeout, then either shows the ad for a
	 * cache-and-show request or notifies the listener.
	 */
	@Override public void onAdLoaded() {
		loading = false;
		firstNetwork = "";
		final int msgTimeout = 3;
		handler.removeMessages(msgTimeout);
		final int msgShow = 2;
		adReady = true;
		if(pendingShow) {
			pendingShow = false;
			handler.sendEmptyMessage(msgShow);
		}else {
			if(listener != null) listener.onAdReady();
		}
	}

	/**
	 * Moves to the next network within the same round.
	 */
	@Override public void onAdFailed() {
		adReady = false;
		rotateNetwork();
	}

	@Override public void notifyAdClosed() { if(listener != null) listener.onAdClosed(); }

	public boolean isUninitialized() { return (initMarker == null); }

	/**
	 * Runs on the executor because the Play services lookup must not run on the main thread. On
	 * failure nothing is stored, so the next initialize tries again.
	 */
	public static final class AdvertisingIdTask implements Runnable {
		final AdController controller;
		final SharedPreferences prefs;

		public AdvertisingIdTask(AdController controller, SharedPreferences prefs) {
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
}
