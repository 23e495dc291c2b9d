/*
 * Robolectric tests of the AdsManager facade against SettingsServer; the library works on
 * background threads and posts results to the main looper, so checks poll through waitFor. The
 * class sits in com.caltezo.ads so it can read AdController's config and activityRef fields
 * directly.
 */
package com.caltezo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.caltezo.AdsManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import settingsserver.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
	/**
	 * Temp copy of stubs/settings.json; the server rereads it on every request, so serve changes
	 * the answer to the library's next fetch.
	 */
	private File settings;
	private HttpServer server;
	private final List<String> events = new ArrayList<>();
	private final AdsManager.AdsStatusListener listener = new AdsManager.AdsStatusListener() {
		@Override public void onAdReady() { events.add("ready"); }
		@Override public void onAdClosed() { events.add("closed"); }
		@Override public void onAdError() { events.add("error"); }
	};

	/** Each test is a new process for the library: AdController is a process-wide singleton. */
	@Before public void startServer() throws Exception {
		resetLibrary();
		settings = File.createTempFile("settings", ".json");
		settings.deleteOnExit();
		// REPLACE_EXISTING is required because createTempFile has already created the target file.
		Files.copy(Paths.get("stubs/settings.json"), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// start also points the JVM's HTTP proxy properties at this server, which is how the
		// library's requests reach it.
		server = SettingsServer.start(settings);
	}

	@After public void stopServer() { server.stop(0); }

	/**
	 * Nulls AdController's static instance field by reflection so the next getInstance builds a
	 * fresh controller; renaming that field makes every test fail here with NoSuchFieldException.
	 */
	private static void resetLibrary() throws Exception {
		Field instance = AdController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private void serve(String appPackage, String networks) throws Exception {
		// Writes a file holding one app, e.g. serve("a.b", "[{\"name\":\"admob\"}]") gives
		// {"a.b":[{"name":"admob"}]}; both arguments are pasted in unescaped, so together they
		// must form valid JSON.
		Files.write(settings.toPath(), ("{\"" + appPackage + "\":" + networks + "}").getBytes());
	}

	/**
	 * initialize comes before setAdListener because setAdListener called earlier only prints a
	 * warning.
	 */
	private Activity start() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdsManager.initialize(activity);
		AdsManager.setAdListener(listener);
		return activity;
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps (about 10 s), idling the main looper each round so
	 * posted callbacks run, then fails the test if the condition still does not hold.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static AlertDialog shownAd() throws InterruptedException {
		// The ad appears as the AlertDialog built by InterstitialAd.show, so a showing latest
		// dialog means an ad is on screen.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test public void initializeFetchesNetworksAndAdvertisingIdThenLoadsAnAd() throws Exception {
		Activity activity = start();
		waitFor(AdsManager::hasLoadedAd);
		assertEquals(Arrays.asList("ready"), events);
		assertEquals(Arrays.asList("admob"), Arrays.asList(AdController.getInstance().config.networks));
		String gaid = activity.getSharedPreferences("advt", Context.MODE_PRIVATE).getString("gaid", "");
		// The stored id must look like a UUID string: 36 characters of hex digits and dashes.
		assertTrue(gaid.matches("[0-9a-f-]{36}"));
		assertEquals(gaid, AdsManager.getGAID());
	}

	@Test public void secondStartUsesTheStoredListWhenTheServerFails() throws Exception {
		// foo is not a supported network, so only admob should survive; stopping the server later
		// makes the second start depend on what the first one stored.
		serve("org.robolectric.default", "[{\"name\":\"foo\"},{\"name\":\"admob\",\"unit_id\":\"ca-app-pub-1/2\"}]");
		start();
		waitFor(AdsManager::hasLoadedAd);
		server.stop(0);
		resetLibrary();
		events.clear();
		start();
		waitFor(AdsManager::hasLoadedAd);
		assertEquals(Arrays.asList("ready"), events);
		assertEquals(Arrays.asList("admob"), Arrays.asList(AdController.getInstance().config.networks));
	}

	@Test public void unknownAppIsAskedAgainLater() throws Exception {
		serve("com.example.other", "[{\"name\":\"admob\",\"unit_id\":\"ca-app-pub-1/2\"}]");
		start();
		// A future-dated main-looper task means the library scheduled another request after the
		// unknown app answer.
		waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
		assertNull(AdController.getInstance().config.networks);
		serve("org.robolectric.default", "[{\"name\":\"admob\",\"unit_id\":\"ca-app-pub-1/2\"}]");
		// Advancing the clock one minute runs that scheduled retry, which now finds settings for
		// this package.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		waitFor(AdsManager::hasLoadedAd);
	}

	@Test public void getActivityFollowsTheRecreatedActivity() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		AdsManager.initialize(controller.get());
		assertSame(controller.get(), AdsManager.getActivity());
		controller.recreate();
		assertSame(controller.get(), AdsManager.getActivity());
	}

	@Test public void settingsArrivingAfterTheActivityIsGoneStillLoadAnAd() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		AdsManager.initialize(controller.get());
		AdsManager.setAdListener(listener);
		controller.destroy();
		// clear() empties the weak reference as garbage collection of the destroyed activity
		// would, which a test can't force.
		AdController.getInstance().activityRef.clear();
		waitFor(AdsManager::hasLoadedAd);
	}

	/**
	 * Before initialize every public method prints "Call method 'initialize' before '<name>'" and
	 * returns a default ("--", null, false); System.out is restored in finally even if a call
	 * throws.
	 */
	@Test public void callsBeforeInitializePrintTheirNameAndReturnDefaults() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals("--", AdsManager.getGAID());
			assertNull(AdsManager.getActivity());
			assertFalse(AdsManager.hasLoadedAd());
			AdsManager.setAdListener(listener);
			AdsManager.cacheInterstitial();
			AdsManager.cacheAndShowInterstitial();
			AdsManager.showInterstitial();
		} finally {
			System.setOut(out);
		}
		for(String name : new String[] {"getGAID", "getActivity", "hasLoadedAd", "setAdListener",
				"cacheInterstitial", "cacheAndShowInterstitial", "showInterstitial"})
			assertTrue(printed.toString().contains("Call method 'initialize' before '" + name + "'"));
		assertTrue(events.isEmpty());
	}

	@Test public void showInterstitialShowsTheAdAndClosingItIsReported() throws Exception {
		start();
		waitFor(AdsManager::hasLoadedAd);
		AdsManager.showInterstitial();
		// Clicking Close dismisses the dialog, whose dismiss listener reports onAdClosed up
		// through AdMobNetwork's listener.
		shownAd().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> events.contains("closed"));
		assertEquals(Arrays.asList("ready", "closed"), events);
		assertFalse(AdsManager.hasLoadedAd());
	}

	@Test public void cacheAndShowInterstitialShowsAnAdWhenNoneIsReady() throws Exception {
		start();
		AdsManager.cacheAndShowInterstitial();
		// No waitFor before the call: the ad must be shown even though it was requested before any
		// ad was ready.
		shownAd();
		assertFalse(AdsManager.hasLoadedAd());
	}

	@Test public void requestMadeRightAfterInitializeIsServed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdsManager.initialize(activity);
		// Called before the settings fetch can finish, with the listener passed here instead of
		// through setAdListener.
		AdsManager.cacheInterstitial(listener);
		waitFor(() -> events.contains("ready"));
	}

	@Test public void malformedAdUnitIdEndsInAnError() throws Exception {
		// ca-app-pub-1/x fails InterstitialAd's ca-app-pub-<digits>/<digits> check, so loading
		// reports onAdFailedToLoad and the listener gets error.
		serve("org.robolectric.default", "[{\"name\":\"admob\",\"unit_id\":\"ca-app-pub-1/x\"}]");
		start();
		waitFor(() -> events.contains("error"));
		assertFalse(AdsManager.hasLoadedAd());
	}

	@Test public void networkWithoutUnitIdIsDropped() throws Exception {
		// Without unit_id AdMobNetwork.isAvailable is false, so admob is expected to be left out
		// of config.networks.
		serve("org.robolectric.default", "[{\"name\":\"admob\"}]");
		start();
		waitFor(() -> events.contains("error"));
		assertFalse(Arrays.asList(AdController.getInstance().config.networks).contains("admob"));
	}
}
