/*
 * Obtains the list of ad network names and each network's settings, either from the settings
 * service or from the copy saved in prefs, and reports readiness to a ReadyListener.
 * requestSettings starts a background SettingsClient request whose result returns through
 * onSuccess or onFailure. A response is parsed only when its hash differs from the stored one or
 * no list is stored. Names are saved as one string joined with "###", and settings as a JSON
 * object keyed by name. prefs must be set before any request, since every path reads it.
 */
package com.caltezo.ads;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkConfig implements Handler.Callback, SettingsClient.ResultListener {
	public Handler handler;
	private ReadyListener listener;
	String appPackage;
	/**
	 * Retry delay in milliseconds, doubled on each failure up to two minutes.
	 */
	private long retryDelay = 30000; 
	String[] networks = null;
	String currentNetwork = null;
	public SharedPreferences prefs = null;
	
	public NetworkConfig(String appPackage, ReadyListener listener) {
		this.appPackage = appPackage; 
		this.listener = listener;
		// Bound to the constructing thread's looper; it handles no messages and only schedules
		// RequestSettingsTask runs.
		handler = new Handler(this);
	}
	
	static void requestSettings(NetworkConfig config) {
		SettingsClient client = new SettingsClient();
		String appPackage = config.appPackage;
		client.listener = config;
		TaskExecutor.getInstance().execute(new SettingsClient.RequestTask(client, appPackage));
	}
	
	private void parseNetworks(JSONObject configData) {
		StringBuilder networksList = new StringBuilder();
    	JSONObject ntwrks = configData.optJSONObject("networks");
    	JSONObject ntwrksConfig = new JSONObject();
    	if(ntwrks != null) {
    		int count = ntwrks.length();
    		// Entries are read under keys "1" to n, where n is the key count, so numbering must be
    		// contiguous from 1. For {"1":{"name":"a","id":"x"}} the list becomes "a###" and the
    		// settings {"a":{"id":"x"}}.
    		for(int i=1; i<=count; i++) {
    			JSONObject net = ntwrks.optJSONObject("" + i);
    			if(net != null) {
    				String name = net.optString("name", "--");
    				if(!name.equals("--"))
    					networksList.append(name).append("###");
    				if(!net.optString("name", "--").equals("--")) {
    					Iterator<String> keys = net.keys();
    					if(keys != null) {
    						JSONObject netConf = new JSONObject();
    						while(keys.hasNext()) {
    							String key = keys.next();
    							if(!key.equals("name")) {
    								try {
    									// Each value is copied as a string; a value that getString
    									// rejects is skipped.
    									netConf.put(key, net.getString(key));
    								} catch (JSONException ignored) {}
    							}
    						}
    						try {
    							ntwrksConfig.putOpt(net.optString("name"), netConf);
    						} catch (JSONException ignored) {}
    					}
    				}
    			}
    		}
    		// Split drops the trailing empty piece, so "a###b###" gives [a, b]. With no named
    		// entries it gives one empty name.
    		networks = networksList.toString().split("###");
    		// The hash is committed first, and readiness is signalled only if both synchronous
    		// commits succeed; otherwise nothing is reported.
    		if(prefs.edit().putString("qMOjqGvIZRraa3Cv", configData.optString("hash", "0")).commit() &&
    				prefs.edit().putString(""+"j"+"O"+"S"+"f"+"O"+"n"+"u"+"p"+"E"+"Z"+"n"+"L"+"8"+"P"+"n"+"2", networksList.toString())
    			.putString(""+"h"+"6"+"S"+"S"+"C"+"0"+"0"+"O"+"B"+"1"+"n"+"b"+"J"+"K"+"E"+"A", ntwrksConfig.toString()).commit())
    			notifyReady();
    	}else onFailure();
		
	}
	
	private void notifyReady() {
		if(listener != null) listener.onReady();
	}

	@Override public boolean handleMessage(Message msg) { return false; }
	
	/**
	 * Returns null when the stored settings cannot be parsed or have no entry for the name.
	 */
	protected final JSONObject getNetworkConfig(String networkName) {
		JSONObject retVal = null;
		try {
			retVal = new JSONObject(prefs.getString(""+"h"+"6"+"S"+"S"+"C"+"0"+"0"+"O"+"B"+"1"+"n"+"b"+"J"+"K"+"E"+"A", "")).optJSONObject(networkName);
		}catch(JSONException e) {}
		return retVal;
	}

	/**
	 * Accepts only a body that starts with a brace or bracket, parses as a JSON object and has
	 * status "ok". An unchanged hash with a stored list goes to onFailure, which then reuses the
	 * stored list.
	 */
	@Override public void onSuccess(String response) {
		if((null != response) && (response.length() > 0)) {
			JSONObject configData = null;
			if (response.startsWith("{") || response.startsWith("["))
			    try {
			        configData = new JSONObject(response);
			    } catch (JSONException ignored) {}
			if(null != configData) {
				String staticNetworks = prefs.getString(""+"j"+"O"+"S"+"f"+"O"+"n"+"u"+"p"+"E"+"Z"+"n"+"L"+"8"+"P"+"n"+"2", ""); 
				if(configData.optString("status", "--").equals("ok") &&
						(!prefs.getString("qMOjqGvIZRraa3Cv", "0").equals(
								configData.optString("hash", "-10")) || (staticNetworks.equals(""))
						))
						parseNetworks(configData);
				else onFailure();
			} else onFailure();
		} else onFailure();
	}

	/**
	 * Split always yields at least one element, so any stored list, even an empty one, counts as
	 * ready. Without a stored list the request is retried with a growing delay: 60000, then
	 * 120000, then 120000 again.
	 */
	@Override public void onFailure() {
		String staticNetworks = prefs.getString(""+"j"+"O"+"S"+"f"+"O"+"n"+"u"+"p"+"E"+"Z"+"n"+"L"+"8"+"P"+"n"+"2", ""); 
		if(prefs.contains(""+"j"+"O"+"S"+"f"+"O"+"n"+"u"+"p"+"E"+"Z"+"n"+"L"+"8"+"P"+"n"+"2")) {
			networks = staticNetworks.split("###");
			if(networks.length > 0) {
				notifyReady();
				return;
			}
		}
		
		if(retryDelay < 2*60*1000)
			retryDelay *= 2;
		else retryDelay = 2*60*1000;
		handler.postDelayed(new RequestSettingsTask(this), retryDelay);
		
	}

	/**
	 * Rebuilds the joined list without the name and saves it. Removing the only name stores an
	 * empty string, which splits back to one empty entry.
	 */
	public void removeNetwork(String name) {
		String result = "";
		for(String net : networks)
			if(!net.equals(name))
				result += net+"###";
		prefs.edit().putString(""+"j"+"O"+"S"+"f"+"O"+"n"+"u"+"p"+"E"+"Z"+"n"+"L"+"8"+"P"+"n"+"2", result).apply();
		networks = result.split("###");
	}

	public interface ReadyListener { void onReady(); }

	public static final class RequestSettingsTask implements Runnable {
		final NetworkConfig config;

		public RequestSettingsTask(NetworkConfig config) {
			this.config = config;
		}

		@Override public void run() {
			NetworkConfig.requestSettings(config);
		}
	}
}
