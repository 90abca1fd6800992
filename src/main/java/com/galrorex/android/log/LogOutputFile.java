/*
 * Opens the file in append mode for each message and closes it again, so no handle is held between
 * messages.
 */
package com.galrorex.android.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one line a message to a file, with the time, level and tag before it.
 */
public class LogOutputFile extends LogOutputBase {
	private final File file;

	public LogOutputFile(File file) {
		this.file = file;
	}

	@Override
	synchronized void write(int level, String tag, String msg, Throwable tr) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(time + " " + Log.levelName(level) + "/" + tag + ": " + msg);
			if (tr != null) tr.printStackTrace(out);
		} catch (IOException e) {
			// A log that cannot be written is dropped; the other outputs still get the message.
		}
	}
}
