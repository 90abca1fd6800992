/*
 * Tests the update check through a local HTTP server that the JVM's proxy properties route plain
 * HTTP requests to, so the check URL's host need not exist. serve starts that server with one
 * fixed JSON answer and records each request URI, and stopServer undoes it after each test. One
 * test expects a toast for a newer version when an activity starts; the others run an
 * UpdateManager directly and expect no toast once checkDone sees that the check has finished.
 */
package com.galrorex.fcdremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galrorex.android.update.UpdateManager;
import com.galrorex.android.update.UpdateSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The update check. The update server is outside: the JVM's proxy settings point the check URL's
 * host at a local server that serves the update info of stubs/update.
 */
public class UpdateCheckTest extends RemoteTestBase {
	HttpServer server;
	final List<String> requested = new ArrayList<String>();

	void serve(final String json) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same answer, and the URI is recorded only after the response is
		// closed; the list is locked because the server's handler thread and the test thread both
		// use it.
		server.createContext("/", exchange -> {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			synchronized (requested) {
				requested.add(exchange.getRequestURI().toString());
			}
		});
		server.start();
		// Through a proxy the request line carries the absolute URL, which is why requested holds
		// the full check URL rather than just a path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
		System.setProperty("http.proxyPort", "9");
	}

	/**
	 * The check counts as finished only once a request has been seen and no live thread is named
	 * UpdateManager; checking the list alone could pass before the answer has been handled.
	 */
	boolean checkDone() {
		synchronized (requested) {
			if (requested.isEmpty()) return false;
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("UpdateManager") && t.isAlive()) return false;
		}
		return true;
	}

	@Test
	public void firstStartAnnouncesANewerVersion() throws Exception {
		serve(new String(Files.readAllBytes(Paths.get("stubs/update/fcd_remote.json")), StandardCharsets.UTF_8));
		startBehindLicence();
		main.pause().stop().destroy();
		main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("A new version is available: 1.1", ShadowToast.getTextOfLatestToast());
		assertEquals("http://updates.example/fcd_remote.json", requested.get(0));
	}

	void check(String json) throws Exception {
		serve(json);
		new UpdateManager(new UpdateSettings.Builder().autoInit(app)
				.setCheckUrl("http://updates.example/fcd_remote.json")
				.setValidatePackageName(true)
				.setValidateApiVersion(true)
				.build()).requestRemoteInfo();
		waitUntil(this::checkDone);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theInstalledVersionIsNotAnnounced() throws Exception {
		check("{\"packageName\":\"com.galrorex.fcdremote\",\"versionCode\":1,\"versionName\":\"1.0\",\"minApiLevel\":16}");
	}

	@Test
	public void updateInfoOfAnotherPackageIsDropped() throws Exception {
		check("{\"packageName\":\"com.example.other\",\"versionCode\":9,\"versionName\":\"9.0\",\"minApiLevel\":16}");
	}

	@Test
	public void aVersionForANewerApiLevelIsDropped() throws Exception {
		check("{\"packageName\":\"com.galrorex.fcdremote\",\"versionCode\":9,\"versionName\":\"9.0\",\"minApiLevel\":99}");
	}
}
