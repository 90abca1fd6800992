/*
 * Sends each message to every added output whose own level passes it, but only after the shared
 * global level has passed it. Levels are powers of two from ERROR (1) to VERBOSE (16), and a lower
 * value is more severe, so LogLevel's at-most test lets a message through when it is at least as
 * severe as the setting. Outputs are only ever added, never removed.
 */
package com.galrorex.android.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logging front end. A message goes to each added output when its level passes the global level
 * and then the output's own level.
 */
public final class Log {
	public static final int ERROR = 1;
	public static final int WARN = 2;
	public static final int INFO = 4;
	public static final int DEBUG = 8;
	public static final int VERBOSE = 16;

	private static final LogLevel logLevel = new LogLevel(VERBOSE);
	/**
	 * A copy-on-write list lets log() walk a snapshot while another thread adds an output, with no
	 * ConcurrentModificationException.
	 */
	private static final List<LogOutputBase> outputs = new CopyOnWriteArrayList<LogOutputBase>();

	private Log() {
	}

	public static LogLevel getLogLevel() {
		return logLevel;
	}

	public static void addLogOutput(LogOutputBase output) {
		outputs.add(output);
	}

	public static void v(String tag, String msg) {
		log(VERBOSE, tag, msg, null);
	}

	public static void d(String tag, String msg) {
		log(DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		log(WARN, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		log(ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(ERROR, tag, msg, tr);
	}

	static String levelName(int level) {
		switch (level) {
		case ERROR: return "E";
		case WARN: return "W";
		case INFO: return "I";
		case DEBUG: return "D";
		default: return "V";
		}
	}

	private static void log(int level, String tag, String msg, Throwable tr) {
		if (!logLevel.passes(level)) return;
		for (LogOutputBase output : outputs) {
			if (output.getLogLevel().passes(level)) output.write(level, tag, msg, tr);
		}
	}
}
