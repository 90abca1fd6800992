/*
 * Runs the app once the way a user would and prints what it shows instead of asserting. The
 * licence is accepted, then the activity is destroyed and built again, so the second start checks
 * for updates and opens the device browser. The test taps the found device and hands the browser's
 * result to the main screen. It then presses Play and waits until the time reads 0:01. A local
 * HTTP server answers every path with the stub update file, and the finally block stops it and
 * resets the proxy port.
 */
package com.galrorex.fcdremote;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.FcdDevice;

/**
 * Starts the app the way its user does, with Robolectric as its host: the licence is accepted on
 * its screen, the device browser finds the FCD device stand-in, a tap connects, and the main
 * screen's content is printed. The update check's host is pointed at a local server that serves
 * stubs/update. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends RemoteTestBase {

	@Test
	public void start() throws Exception {
		final byte[] updateInfo = Files.readAllBytes(Paths.get("stubs/update/fcd_remote.json"));
		// Port 0 lets the system choose a free port.
		HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		updates.createContext("/", exchange -> {
			// Sends the exact length, so the body is complete when the exchange closes.
			exchange.sendResponseHeaders(200, updateInfo.length);
			exchange.getResponseBody().write(updateInfo);
			exchange.close();
		});
		updates.start();
		// Points the http.proxyPort system property at the server, so the update check's request
		// reaches it.
		System.setProperty("http.proxyPort", String.valueOf(updates.getAddress().getPort()));
		device = new FcdDevice("FCD Player (stand-in)");
		device.start();
		try {
			// First start: the licence screen; Accept is pressed.
			startBehindLicence();
			System.out.println("Licence accepted.");
			main.pause().stop().destroy();

			// Next start: the update check, then the device browser.
			main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
			ShadowActivity.IntentForResult browserIntent = shadowOf(main.get()).getNextStartedActivityForResult();
			DeviceBrowserActivity browser = Robolectric.buildActivity(DeviceBrowserActivity.class, browserIntent.intent).setup().get();
			final ListView devices = (ListView) browser.findViewById(R.id.container);
			// Waits both for the browser to list the device and for the update check's toast.
			waitUntil(() -> devices.getAdapter().getCount() > 0 && ShadowToast.getTextOfLatestToast() != null);
			System.out.println("Update check: " + ShadowToast.getTextOfLatestToast());
			System.out.println("Device browser found: " + devices.getAdapter().getItem(0));
			shadowOf(devices).performItemClick(0);
			// The tap sets the browser's result, which is handed to the main screen here.
			shadowOf(main.get()).receiveResult(browserIntent.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

			final CDP2RemoteMainActivity screen = main.get();
			waitUntil(() -> text(screen, R.id.lbArtist).length() > 0);
			System.out.println("Main screen:");
			System.out.println("  time:   " + text(screen, R.id.lbTime));
			System.out.println("  song:   " + text(screen, R.id.lbSong));
			System.out.println("  artist: " + text(screen, R.id.lbArtist));
			screen.findViewById(R.id.btnPlay).performClick();
			waitUntil(() -> text(screen, R.id.lbTime).equals("0:01"));
			System.out.println("Play pressed; time: " + text(screen, R.id.lbTime));
			System.out.println("Commands the device received: " + device.commands());
		} finally {
			updates.stop(0);
			// The property is left pointing away from the server that has just stopped.
			System.setProperty("http.proxyPort", "9");
		}
	}

}
