/*
 * Maps this package's levels to android.util.Log priorities and prints the message to logcat, with
 * the throwable's stack trace appended.
 */
package com.galrorex.android.log;

/**
 * Passes messages on to logcat through android.util.Log.
 */
public class LogOutputAndroid extends LogOutputBase {

	@Override
	void write(int level, String tag, String msg, Throwable tr) {
		int priority;
		switch (level) {
		case Log.ERROR: priority = android.util.Log.ERROR; break;
		case Log.WARN: priority = android.util.Log.WARN; break;
		case Log.INFO: priority = android.util.Log.INFO; break;
		case Log.DEBUG: priority = android.util.Log.DEBUG; break;
		default: priority = android.util.Log.VERBOSE; break;
		}
		// A null message becomes the text "null"; any stack trace follows it after a line break.
		String text = String.valueOf(msg);
		if (tr != null) text += "\n" + android.util.Log.getStackTraceString(tr);
		android.util.Log.println(priority, tag, text);
	}
}
