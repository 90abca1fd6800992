/*
 * Collects, through its Builder, the values that UpdateManager reads from the package-private
 * fields. autoInit fills in the context, package name, version code and API level. The URL and the
 * two validation flags are set separately, and both flags are false unless set.
 */
package com.galrorex.android.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galrorex.android.log.Log;

/**
 * What an update check compares against (this package, its version and the API level) and where
 * it fetches the update info.
 */
public class UpdateSettings {
	final Context context;
	final String packageName;
	final int versionCode;
	final int apiLevel;
	final String checkUrl;
	final boolean validatePackageName;
	final boolean validateApiVersion;

	/**
	 * The builder's values are copied, so changing the builder after build() does not change these
	 * settings.
	 */
	private UpdateSettings(Builder b) {
		context = b.context;
		packageName = b.packageName;
		versionCode = b.versionCode;
		apiLevel = b.apiLevel;
		checkUrl = b.checkUrl;
		validatePackageName = b.validatePackageName;
		validateApiVersion = b.validateApiVersion;
	}

	public static class Builder {
		private Context context;
		private String packageName;
		/**
		 * Stays 0 when the package info cannot be found, and then any remote versionCode above 0
		 * counts as newer.
		 */
		private int versionCode;
		private int apiLevel;
		private String checkUrl;
		private boolean validatePackageName;
		private boolean validateApiVersion;

		/** Takes the package name, the installed version code and the API level from the context. */
		public Builder autoInit(Context c) {
			// Without autoInit, context stays null, and this is the context that the update toast
			// uses.
			context = c.getApplicationContext();
			packageName = c.getPackageName();
			apiLevel = Build.VERSION.SDK_INT;
			try {
				versionCode = c.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("UpdateSettings", e.getMessage());
			}
			return this;
		}

		public Builder setCheckUrl(String url) {
			checkUrl = url;
			return this;
		}

		public Builder setValidatePackageName(boolean validate) {
			validatePackageName = validate;
			return this;
		}

		public Builder setValidateApiVersion(boolean validate) {
			validateApiVersion = validate;
			return this;
		}

		public UpdateSettings build() {
			return new UpdateSettings(this);
		}
	}
}
