/*
 * Base of the outputs that Log.log writes to; each starts at VERBOSE, so it passes every level
 * until setLevel lowers it.
 */
package com.galrorex.android.log;

/**
 * One place that messages go to, with a level of its own that is checked after the global one.
 */
public abstract class LogOutputBase {
	private final LogLevel logLevel = new LogLevel(Log.VERBOSE);

	public LogLevel getLogLevel() {
		return logLevel;
	}

	abstract void write(int level, String tag, String msg, Throwable tr);
}
