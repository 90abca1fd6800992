/*
 * Holds one threshold, either the global one or an output's; volatile makes a setLevel on one
 * thread visible to loggers on others.
 */
package com.galrorex.android.log;

/**
 * The highest message level that passes: a message passes where its level is at most this one.
 */
public class LogLevel {
	private volatile int level;

	LogLevel(int level) {
		this.level = level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	boolean passes(int messageLevel) {
		return messageLevel <= level;
	}
}
