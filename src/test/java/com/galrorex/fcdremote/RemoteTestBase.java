/*
 * Shared setup for the app's Robolectric tests. Before each test, the app's singletons and the
 * static command queue are reset, and Wi-Fi is faked on the loopback. A test then calls
 * startBehindLicence or startConnected and waits on the main looper and the network threads with
 * waitUntil or expectCommand. main and device are fields so that tearDownApp can stop both.
 * Screens started later are built by nextActivity from the intent the previous screen sent.
 */
package com.galrorex.fcdremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.galrorex.android.net.DeviceBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.FcdDevice;

/**
 * Starts the app as its user does: the application and the launcher activity from the manifest,
 * the licence accepted on its screen. Wi-Fi is this machine's loopback (127.0.0.1/8), where the
 * device stand-in listens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteTestBase {
	Application app;
	ActivityController<CDP2RemoteMainActivity> main;
	FcdDevice device;

	@Before
	public void setUpApp() throws Exception {
		// The app's singletons outlive a test in this JVM; each test starts from a new process's state.
		for (Class<?> c : new Class<?>[] {NetServiceManager.class, DeviceStatus.class, NetworkStatus.class, AppPreferences.class, DeviceBrowser.class}) {
			// Each class's private _instance field is set to null through reflection.
			setStatic(c, "_instance", null);
		}
		// The command queue is a static list, so commands left over from an earlier test are
		// dropped as well.
		Field queue = FcdSessionThread.class.getDeclaredField("commandRequestQueue");
		queue.setAccessible(true);
		((List<?>) queue.get(null)).clear();

		app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("loopback");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	@After
	public void tearDownApp() {
		// The activity is shut down before the device is closed; idle then runs what the shutdown
		// posted.
		if (main != null) main.pause().stop().destroy();
		if (device != null) device.close();
		idle();
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Launches the main screen and accepts the licence on the licence screen. */
	CDP2RemoteMainActivity startBehindLicence() {
		main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		ShadowActivity.IntentForResult licence = shadowOf(main.get()).getNextStartedActivityForResult();
		// Robolectric records a start for result in both queues. Taking it from the plain queue
		// too keeps later peekNextStartedActivity and nextActivity calls from seeing the licence
		// screen.
		shadowOf(main.get()).getNextStartedActivity();
		LicenceActivity screen = Robolectric.buildActivity(LicenceActivity.class, licence.intent).setup().get();
		screen.findViewById(R.id.btnAccept).performClick();
		shadowOf(main.get()).receiveResult(licence.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return main.get();
	}

	/** Starts the device stand-in, then the app behind its licence, connected to the device. */
	CDP2RemoteMainActivity startConnected() throws Exception {
		device = new FcdDevice("Test FCD");
		device.start();
		startBehindLicence();
		AppPreferences.getInstance(app).storeString("last_device_address", "127.0.0.1");
		// With the address stored, the restart makes the activity connect to it.
		main.pause().stop().restart().resume();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Connected, with the device's first status and playlist shown.
				return DeviceStatus.getInstance().isConnected && device.commands().contains("gcp")
						&& text(main.get(), R.id.lbArtist).equals("Beethoven");
			}
		});
		return main.get();
	}

	/** Runs what is due on the main thread, with the clock 100 ms further. */
	static void idle() {
		// The main looper is paused, so posted work runs only here, and moving the clock by 100 ms
		// brings delayed posts due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Lets the main thread and the network threads work until the condition holds (15 s at most). */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		waitUntil(condition, 15000);
	}

	static void waitUntil(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			// Checked only while the condition is false, so a condition that holds late still
			// passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			// Real time for the network threads, which the looper clock does not drive.
			Thread.sleep(10);
		}
		// One last idle runs the work posted by the change that made the condition true.
		idle();
	}

	/** Waits until the device has received the command. */
	void expectCommand(final String command) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return device.commands().contains(command);
			}
		});
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The activity that the screen started last, created and shown. */
	<T extends Activity> T nextActivity(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if nothing was started or if a different activity was started.
		assertTrue("no " + type.getSimpleName() + " started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
