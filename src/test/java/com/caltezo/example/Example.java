/*
 * Builds ExampleActivity, which initializes the library and asks for an ad, while SettingsServer
 * reads stubs/settings.json in place; it then waits for the latest dialog, the form
 * InterstitialAd.show gives an ad, and clicks its Close button.
 */
package com.caltezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import settingsserver.SettingsServer;

/** Runs ExampleActivity under Robolectric against the settings server stand-in: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test public void run() throws Exception {
		HttpServer server = SettingsServer.start(new File("stubs/settings.json"));
		try {
			Robolectric.buildActivity(ExampleActivity.class).setup();
			AlertDialog ad = null;
			// Up to 500 rounds of a 20 ms sleep plus a main-looper idle, about 10 s, for the
			// background fetch and the posted load result.
			for(int i = 0; i < 500 && ad == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				ad = (AlertDialog) ShadowDialog.getLatestDialog();
			}
			if(ad == null) {
				System.out.println("No ad was shown");
				return;
			}
			System.out.println("Ad shown; pressing its Close button");
			ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling once more runs the dismissal, so ExampleActivity prints Ad closed before the
			// server stops.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}
	}
}
