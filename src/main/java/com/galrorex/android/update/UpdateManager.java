/*
 * Fetches the update info on a background thread, parses it as a JSON object and compares it with
 * the settings. Only a version newer than the installed one produces a toast, which is posted to
 * the main thread because a toast must be shown there. Every failure along the way ends in a log
 * line.
 */
package com.galrorex.android.update;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galrorex.android.log.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the update info, a JSON object with packageName, versionCode, versionName and
 * minApiLevel, from the check URL and tells the user when it names a newer version.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private final UpdateSettings settings;

	public UpdateManager(UpdateSettings settings) {
		this.settings = settings;
	}

	/**
	 * Fetches on a background thread. A failed fetch or a failed validation is only logged.
	 */
	public void requestRemoteInfo() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// A body that is not a JSON object makes the constructor throw, and that is
					// caught below just like a network failure.
					checkRemoteInfo(new JSONObject(fetch(settings.checkUrl)));
				} catch (Exception e) {
					Log.w(TAG, "Update check failed: " + e);
				}
			}
		}, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// Any status other than 200 is thrown as an exception that carries the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private void checkRemoteInfo(JSONObject info) {
		// optString gives an empty string and optInt gives 0 for a missing key, so a missing
		// minApiLevel always passes and a missing versionCode is never newer than an installed
		// version of 0 or more.
		String packageName = info.optString("packageName");
		if (settings.validatePackageName && !packageName.equals(settings.packageName)) {
			Log.w(TAG, "Update info is for another package: " + packageName);
			return;
		}
		int minApiLevel = info.optInt("minApiLevel");
		if (settings.validateApiVersion && minApiLevel > settings.apiLevel) {
			Log.w(TAG, "Update needs API level " + minApiLevel + ", this device has " + settings.apiLevel);
			return;
		}
		int versionCode = info.optInt("versionCode");
		// Equal counts as not newer: with 12 installed, a remote 12 stops here and a remote 13
		// goes on.
		if (versionCode <= settings.versionCode) {
			Log.i(TAG, "No newer version: " + versionCode + ", installed " + settings.versionCode);
			return;
		}
		final String versionName = info.optString("versionName");
		Log.i(TAG, "New version " + versionName + " (" + versionCode + ")");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(settings.context, "A new version is available: " + versionName, Toast.LENGTH_LONG).show();
			}
		});
	}
}
