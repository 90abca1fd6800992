/*
 * Robolectric tests that drive the app from its main activity through the licence, settings, about
 * and help screens, crash reporting and logging. They check the results in views, stored
 * preferences, log files and logcat. Several tests read AppPreferences fields only after
 * updateValues, because the store methods do not refresh them. Log's global level and its added
 * outputs are static and outlive a test, so the logging test restores the levels in a finally
 * block.
 */
package com.galrorex.fcdremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.log.LogOutputBase;
import com.galrorex.android.log.LogOutputFile;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Start, licence, settings, keep awake, about, help, crash reports and logging. */
public class AppJobsTest extends RemoteTestBase {


	@Test
	public void startSetsUpLoggingAndShowsNoConnection() throws Exception {
		CDP2RemoteMainActivity activity = startBehindLicence();
		idle();
		assertEquals("-:--", text(activity, R.id.lbTime));
		assertEquals(activity.getString(R.string.no_connection), text(activity, R.id.lbSong));
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "fcdremote.log").toPath()));
		// The log file holds info and debug lines but not the verbose onStart line, so the file
		// output's level passes DEBUG and stops VERBOSE.
		assertTrue(log, log.contains("I/Application: onCreate com.galrorex.fcdremote"));
		assertTrue(log.contains("D/CDP2RemoteMainActivity: Keep screen bright OFF."));
		assertFalse(log.contains("V/CDP2RemoteMainActivity: onStart"));
		boolean inLogcat = false;
		// The same info message must also reach logcat at android.util.Log.INFO, which is the
		// mapping that LogOutputAndroid makes.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Application")) {
			inLogcat |= item.msg.equals("onCreate com.galrorex.fcdremote") && item.type == android.util.Log.INFO;
		}
		assertTrue(inLogcat);
	}

	@Test
	public void licenceIsAskedUntilAcceptedAndNothingConnectsBefore() throws Exception {
		// A remembered address is stored first, so a connection would be attempted if the licence
		// did not hold everything back.
		AppPreferences.getInstance(app).storeString("last_device_address", "127.0.0.1");
		main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		ShadowActivity.IntentForResult licence = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(LicenceActivity.class.getName(), licence.intent.getComponent().getClassName());
		// The licence is the only activity started: the same intent is next in both lists, and
		// nothing follows it.
		assertEquals(licence.intent, shadowOf(main.get()).getNextStartedActivity());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		// No session and licence_agreement still false show that nothing went ahead behind the
		// open licence.
		assertNull(NetServiceManager.getInstance().getSession());
		assertFalse(AppPreferences.getInstance(app).licence_agreement);

		// Exit refuses the licence and ends the main screen.
		LicenceActivity screen = Robolectric.buildActivity(LicenceActivity.class, licence.intent).setup().get();
		screen.findViewById(R.id.btnExit).performClick();
		assertTrue(screen.isFinishing());
		// Delivers the licence screen's result code to the main screen, which then finishes.
		shadowOf(main.get()).receiveResult(licence.intent, shadowOf(screen).getResultCode(), null);
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();
		main = null;

		// Accepting it once is remembered: the next start does not ask.
		startBehindLicence();
		// updateValues runs first, since the stored flag is not in the fields until they are read
		// again.
		AppPreferences.getInstance(app).updateValues();
		assertTrue(AppPreferences.getInstance(app).licence_agreement);
		main.pause().stop().destroy();
		main = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
		// A later start may open another screen, but not the licence.
		assertTrue(next == null || !next.intent.getComponent().getClassName().equals(LicenceActivity.class.getName()));
		// That start, the first behind the licence, stored all settings with their creation time.
		AppPreferences.getInstance(app).updateValues();
		// A created value above 0 shows that storeAll ran at least once.
		assertTrue(AppPreferences.getInstance(app).created > 0);
	}

	@Test
	public void settingsShowAndStoreTheSixPreferences() throws Exception {
		CDP2RemoteMainActivity activity = startBehindLicence();
		AppPreferences prefs = AppPreferences.getInstance(app);
		prefs.storeString("last_device_address", "10.1.2.3");
		shadowOf(activity).clickMenuItem(R.id.item1);
		PrefsActivity settings = nextActivity(activity, PrefsActivity.class);
		idle();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		CheckBoxPreference autoConnect = (CheckBoxPreference) fragment.findPreference("prefAutoConnect");
		assertFalse(autoConnect.isChecked());
		assertFalse(((CheckBoxPreference) fragment.findPreference("prefKeepAwake")).isChecked());
		assertTrue(((CheckBoxPreference) fragment.findPreference("prefDeviceDiscovery")).isChecked());
		assertTrue(((CheckBoxPreference) fragment.findPreference("prefCheckUpdate")).isChecked());
		assertFalse(((CheckBoxPreference) fragment.findPreference("prefTestMode")).isChecked());
		EditTextPreference address = (EditTextPreference) fragment.findPreference("prefLastDeviceAddress");
		assertEquals("10.1.2.3", address.getText());

		String[] keys = {"prefAutoConnect", "prefKeepAwake", "prefDeviceDiscovery", "prefCheckUpdate", "prefTestMode"};
		for (String key : keys) {
			CheckBoxPreference pref = (CheckBoxPreference) fragment.findPreference(key);
			// Each change listener is called directly with the inverted value, which tests what
			// the listener stores rather than a click on the box.
			pref.getOnPreferenceChangeListener().onPreferenceChange(pref, !pref.isChecked());
		}
		address.getOnPreferenceChangeListener().onPreferenceChange(address, "fcd.local");
		// All five flags read back flipped from their defaults, and the address reads back from
		// the text preference.
		prefs.updateValues();
		assertTrue(prefs.auto_connect);
		assertTrue(prefs.keep_awake);
		assertFalse(prefs.device_discovery);
		assertFalse(prefs.check_update);
		assertTrue(prefs.test_mode);
		assertEquals("fcd.local", prefs.last_device_address);
	}

	@Test
	public void keepAwakeFollowsTheSetting() throws Exception {
		CDP2RemoteMainActivity activity = startBehindLicence();
		AppPreferences.getInstance(app).storeBoolean("keep_awake", true);
		// The setting is checked only after a pass through stop, restart and resume, and this is
		// done both times.
		main.pause().stop().restart().resume();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AppPreferences.getInstance(app).storeBoolean("keep_awake", false);
		main.pause().stop().restart().resume();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void aboutShowsNetworkInfoAndSendsACrashReport() throws Exception {
		CDP2RemoteMainActivity activity = startBehindLicence();
		shadowOf(activity).clickMenuItem(R.id.item3);
		AboutActivity about = nextActivity(activity, AboutActivity.class);
		String info = text(about, R.id.txtNetworkInfo);
		assertTrue(info, info.contains("Wi-Fi: on"));
		assertTrue(info, info.contains("loopback"));
		assertTrue(info, info.contains("This phone: 127.0.0.1"));

		// ACRA keeps the application it was first set up with in this JVM: its reports go there.
		Field field = ACRA.class.getDeclaredField("mApplication");
		field.setAccessible(true);
		Application acraApp = (Application) field.get(null);
		// listFiles returns null when the directory does not exist yet, which counts as no
		// reports.
		File[] before = acraApp.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		about.findViewById(R.id.btnACRA).performClick();
		File[] after = acraApp.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		// Exactly one new stack trace file per click.
		assertEquals((before == null ? 0 : before.length) + 1, after.length);

		// The report is announced with a notification.
		ErrorReporter.getInstance().checkReportsOnApplicationStart();
		NotificationManager notifications = (NotificationManager) acraApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		CDP2RemoteMainActivity activity = startBehindLicence();
		shadowOf(activity).clickMenuItem(R.id.item4);
		HelpActivity help = nextActivity(activity, HelpActivity.class);
		// The help layout's first child is a group whose first text view holds the introduction
		// paragraph.
		ViewGroup texts = (ViewGroup) ((ViewGroup) shadowOf(help).getContentView()).getChildAt(0);
		assertEquals(help.getString(R.string.help_intro_p), ((TextView) texts.getChildAt(0)).getText().toString());
	}

	@Test
	public void logPassesMessagesByGlobalAndOutputLevel() throws Exception {
		startBehindLicence();
		File file = new File(app.getFilesDir(), "levels.log");
		LogOutputBase output = new LogOutputFile(file);
		output.getLogLevel().setLevel(Log.DEBUG);
		Log.addLogOutput(output);
		try {
			// With the output level at DEBUG (8), debug passes both levels and verbose (16) fails
			// the output's test.
			Log.d("T", "debug passes");
			Log.v("T", "verbose is above the output's level");
			// A null message reaches the file as "E/T: null" through string joining, followed by
			// the stack trace.
			Log.e("T", null, new IllegalStateException("boom"));
			// With the global level at WARN (2), info (4) stops before any output, while warn (2)
			// still passes the output's DEBUG.
			Log.getLogLevel().setLevel(Log.WARN);
			Log.i("T", "info is above the global level");
			Log.w("T", "warn passes");
		} finally {
			// 255 passes every level and 0 passes none, so this file output, which stays in Log's
			// list, gets nothing in later tests.
			Log.getLogLevel().setLevel(255);
			output.getLogLevel().setLevel(0);
		}
		String log = new String(Files.readAllBytes(file.toPath()));
		assertTrue(log.contains("D/T: debug passes"));
		assertFalse(log.contains("verbose"));
		assertTrue(log.contains("E/T: null"));
		assertTrue(log.contains("java.lang.IllegalStateException: boom"));
		assertFalse(log.contains("info is above"));
		assertTrue(log.contains("W/T: warn passes"));
	}
}
