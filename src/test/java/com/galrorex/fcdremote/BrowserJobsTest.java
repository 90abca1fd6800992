/*
 * Robolectric tests of the device browser screen and its way back to the main screen. They cover
 * starting with and without a remembered device, listing found devices, retry and cancel, the
 * Wi-Fi dialogs, auto-connect and manual host entry. returnToMain hands the activity result to the
 * main screen, so each test decides when that happens. A connection made afterwards is checked
 * with expectCommand.
 */
package com.galrorex.fcdremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.net.DeviceBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import stubs.FcdDevice;

/** Auto start, the device browser, auto-connect and manual entry. */
public class BrowserJobsTest extends RemoteTestBase {
	/**
	 * The browser's request, kept so that its result can be delivered to the main screen against
	 * the same intent.
	 */
	ShadowActivity.IntentForResult browserIntent;
	ActivityController<DeviceBrowserActivity> controller;
	DeviceBrowserActivity browser;

	/** The app behind its licence, at the next start, which opens the device browser. */
	DeviceBrowserActivity openBrowser() {
		startBehindLicence();
		// The browser opens on the start that follows the one behind the licence, so the activity
		// goes through stop and restart first.
		main.pause().stop().restart().resume();
		browserIntent = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(DeviceBrowserActivity.class.getName(), browserIntent.intent.getComponent().getClassName());
		return showBrowser();
	}

	DeviceBrowserActivity showBrowser() {
		controller = Robolectric.buildActivity(DeviceBrowserActivity.class, browserIntent.intent).setup();
		browser = controller.get();
		return browser;
	}

	ListView deviceList() {
		return (ListView) browser.findViewById(R.id.container);
	}

	void returnToMain() {
		// Only a browser that has finished itself has a result to hand back.
		assertTrue(browser.isFinishing());
		controller.pause().stop().destroy();
		shadowOf(main.get()).receiveResult(browserIntent.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	void startDevice() throws Exception {
		device = new FcdDevice("Living room");
		device.start();
	}

	@Test
	public void autoStartConnectsTheRememberedDevice() throws Exception {
		startConnected();
		assertEquals("127.0.0.1", NetServiceManager.getInstance().getSessionAddress());
	}

	@Test
	public void autoStartOpensTheBrowserOnceWithoutARememberedDevice() throws Exception {
		openBrowser();
		browser.findViewById(R.id.btnCancel).performClick();
		returnToMain();
		main.pause().stop().restart().resume();
		// A second restart opens no browser, so cancelling once stops the automatic opening.
		assertEquals(null, shadowOf(main.get()).getNextStartedActivityForResult());
	}

	@Test
	public void browserListsFoundDevicesAndATapConnects() throws Exception {
		startDevice();
		openBrowser();
		waitUntil(() -> deviceList().getAdapter().getCount() == 1);
		View row = deviceList().getAdapter().getView(0, null, deviceList());
		assertEquals("Living room", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		// The second text is the answer's address and port, in the form DeviceInfo prints them.
		assertEquals("127.0.0.1:9001", ((TextView) row.findViewById(R.id.textSongInfo)).getText().toString());

		shadowOf(deviceList()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		returnToMain();
		// Returning the result makes the main screen connect to the tapped device, which is
		// checked through expectCommand.
		expectCommand("rid AndroidV01");
	}

	@Test
	public void answersThatAreNotFromAnFcdDeviceAreIgnored() throws Exception {
		// Bound to the loopback broadcast address on the discovery port, this socket receives the
		// browser's probe; address reuse lets it share that port.
		final DatagramSocket probes = new DatagramSocket(null);
		probes.setReuseAddress(true);
		probes.bind(new InetSocketAddress(InetAddress.getByName("127.255.255.255"), DeviceBrowser.DISCOVERY_PORT));
		final DatagramSocket answers = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		new Thread(() -> {
			try {
				DatagramPacket probe = new DatagramPacket(new byte[64], 64);
				probes.receive(probe);
				// HELLO fails the three-part test, the second answer fails the digits test for the
				// port, and only the third becomes a device.
				for (String answer : new String[] {"HELLO", "FCD_DEVICE port Kitchen", "FCD_DEVICE 9001 Kitchen"}) {
					// Answers go back to the probe's source address, where the search socket is
					// waiting.
					answers.send(new DatagramPacket(answer.getBytes(), answer.length(), probe.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by the test
			}
		}).start();
		try {
			openBrowser();
			waitUntil(() -> deviceList().getAdapter().getCount() == 1);
			// The count is checked again after Retry is enabled, so a second entry that arrived
			// late would show.
			waitUntil(() -> browser.findViewById(R.id.btnRetry).isEnabled());
			assertEquals(1, deviceList().getAdapter().getCount());
			assertEquals("Kitchen", ((DeviceBrowser.DeviceInfo) deviceList().getAdapter().getItem(0)).name);
		} finally {
			probes.close();
			answers.close();
		}
	}

	@Test
	public void retrySearchesAgainAndCancelReturnsNoDevice() throws Exception {
		startDevice();
		openBrowser();
		waitUntil(() -> deviceList().getAdapter().getCount() == 1);
		waitUntil(() -> browser.findViewById(R.id.btnRetry).isEnabled());
		browser.findViewById(R.id.btnRetry).performClick();
		// startDeviceSearch clears the list at once, so the count is 0 right after the click.
		assertEquals(0, deviceList().getAdapter().getCount());
		waitUntil(() -> deviceList().getAdapter().getCount() == 1);

		browser.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
		returnToMain();
		assertEquals(null, NetServiceManager.getInstance().getSession());
	}

	@Test
	public void wifiOffOrWithoutAddressShowsItsDialog() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		openBrowser();
		assertEquals(browser.getString(R.string.dialog_wifi_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		wifi.setWifiEnabled(true);
		// A fresh WifiInfo has no address, so the retry shows the error dialog instead of the
		// disabled one.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		browser.findViewById(R.id.btnRetry).performClick();
		assertEquals(browser.getString(R.string.dialog_wifi_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void autoConnectReturnsTheFirstDeviceAtOnce() throws Exception {
		startDevice();
		openBrowser();
		browser.findViewById(R.id.checkBoxAutoConnect).performClick();
		// Retry starts a search with the box checked, and the first device found is returned at
		// once.
		browser.findViewById(R.id.btnRetry).performClick();
		waitUntil(() -> browser.isFinishing());
		assertEquals("127.0.0.1", shadowOf(browser).getResultIntent().getStringExtra("dev_addr"));
		returnToMain();
		expectCommand("rid AndroidV01");

		// The device of the live session is not returned again.
		main.get().browseNetDevices();
		browserIntent = shadowOf(main.get()).getNextStartedActivityForResult();
		showBrowser();
		waitUntil(() -> deviceList().getAdapter().getCount() == 1);
		// The device that is already connected is still listed, but only a toast names it and the
		// browser stays open.
		assertEquals("Already connected to 127.0.0.1", ShadowToast.getTextOfLatestToast());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void autoConnectChoiceIsStoredBeforeTheMainScreenReloadsTheSettings() throws Exception {
		openBrowser();
		main.pause().stop();
		browser.findViewById(R.id.checkBoxAutoConnect).performClick();
		browser.findViewById(R.id.btnCancel).performClick();
		// Android's order: the browser pauses, the main screen comes back, then the browser stops.
		controller.pause();
		main.restart();
		shadowOf(main.get()).receiveResult(browserIntent.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// The main screen resumes after the result and before the browser stops, so the choice
		// must already be stored when the browser pauses.
		main.resume();
		controller.stop().destroy();

		shadowOf(main.get()).clickMenuItem(R.id.item2);
		browserIntent = shadowOf(main.get()).getNextStartedActivityForResult();
		showBrowser();
		// The new browser shows the box checked, and the shared preferences hold auto_connect as
		// true.
		assertTrue(((CheckBox) browser.findViewById(R.id.checkBoxAutoConnect)).isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_connect", false));
	}

	void enterHost(String host) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(host);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void manualEntryResolvesTestsAndReturnsTheHost() throws Exception {
		openBrowser();
		browser.findViewById(R.id.btnManual).performClick();
		enterHost("[not-an-address");
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not resolve"));

		enterHost("127.0.0.2");
		// The wait allows up to 15 s for the connect attempt to be reported as failed.
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed connecting"), 15000);

		// A player too busy to answer the first attempt in time, whose test connection is closed
		// once it has answered.
		ServerSocket player = new ServerSocket(FcdDevice.CMD_PORT, 1, InetAddress.getByName("127.0.0.1"));
		player.setSoTimeout(8000);
		List<Socket> queued = new ArrayList<Socket>();
		// Connects until an attempt times out after 300 ms, at which point the player's queue,
		// opened with a backlog of 1, takes no more.
		for (Socket s = new Socket(); ; s = new Socket()) {
			try {
				s.connect(player.getLocalSocketAddress(), 300);
			} catch (SocketTimeoutException e) {
				break;
			}
			queued.add(s);
		}
		enterHost("localhost");
		long entered = System.currentTimeMillis();
		// Nothing is accepted for 2.5 s after the host is entered, so the browser's first attempt
		// gets no answer in time.
		waitUntil(() -> System.currentTimeMillis() > entered + 2500);
		// The queued sockets are accepted first, so the next accept is the browser's connection.
		for (Socket s : queued) player.accept();
		Socket test = player.accept();
		player.close();
		waitUntil(() -> browser.isFinishing());
		test.setSoTimeout(5000);
		// A read of -1 means the browser closed its test connection after it was accepted.
		assertEquals(-1, test.getInputStream().read());
		assertEquals("Connecting to  (127.0.0.1)", ShadowToast.getTextOfLatestToast());
		Intent result = shadowOf(browser).getResultIntent();
		assertEquals("127.0.0.1", result.getStringExtra("dev_addr"));
		startDevice();
		returnToMain();
		expectCommand("rid AndroidV01");
	}
}
