/*
 * Keeps one copy of the settings per process, in public fields that only updateValues refreshes.
 * storeBoolean and storeString write straight to SharedPreferences without touching the fields, so
 * a caller must call updateValues to see what it stored. storeAll goes the other way and writes
 * every field back.
 */
package com.galrorex.fcdremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, read from the default SharedPreferences into public fields. The store
 * methods write one value; updateValues reads them all back, and storeAll writes the fields.
 */
public class AppPreferences {
	private static AppPreferences _instance = null;
	private final SharedPreferences prefs;

	public boolean licence_agreement;
	public boolean auto_connect;
	public boolean keep_awake;
	public boolean device_discovery;
	public boolean check_update;
	public boolean test_mode;
	public String last_device_address;
	/** When the settings were first stored, in milliseconds since the epoch; 0 before that. */
	public long created;

	private AppPreferences(Context c) {
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		updateValues();
	}

	public static synchronized AppPreferences getInstance(Context c) {
		if (_instance == null) _instance = new AppPreferences(c);
		return _instance;
	}

	public void updateValues() {
		// These defaults apply to keys never stored: device discovery and update checks start on,
		// everything else starts off, and there is no last device address.
		licence_agreement = prefs.getBoolean("licence_agreement", false);
		auto_connect = prefs.getBoolean("auto_connect", false);
		keep_awake = prefs.getBoolean("keep_awake", false);
		device_discovery = prefs.getBoolean("device_discovery", true);
		check_update = prefs.getBoolean("check_update", true);
		test_mode = prefs.getBoolean("test_mode", false);
		last_device_address = prefs.getString("last_device_address", null);
		created = prefs.getLong("created", 0);
	}

	public void storeBoolean(String key, boolean value) {
		// commit writes synchronously, so the value is in the store when the method returns.
		prefs.edit().putBoolean(key, value).commit();
	}

	public void storeString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void storeAll() {
		// The first storeAll stamps the creation time; after that created is no longer 0 and keeps
		// its value.
		if (created == 0) created = System.currentTimeMillis();
		prefs.edit()
			.putBoolean("licence_agreement", licence_agreement)
			.putBoolean("auto_connect", auto_connect)
			.putBoolean("keep_awake", keep_awake)
			.putBoolean("device_discovery", device_discovery)
			.putBoolean("check_update", check_update)
			.putBoolean("test_mode", test_mode)
			.putString("last_device_address", last_device_address)
			.putLong("created", created)
			.commit();
	}
}
