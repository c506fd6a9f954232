package com.mivarex.vmsee.agent.lib;

import java.nio.file.Path;
import java.util.Optional;

public final class Logging {

	public enum Level {
		TRACE, DEBUG, INFO, WARN, ERROR, OFF
	}

	private Logging() {
	}

	/**
	 * Configures slf4j-simple, so must be called before the first logger is created.
	 */
	public static void init(Optional<Level> level, Optional<Path> logFile) {
		// WARN unless a level is given; the name is passed in lower case, so WARN becomes "warn".
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", level.orElse(Level.WARN).name().toLowerCase());
		// With no file, slf4j-simple keeps writing to System.err.
		logFile.ifPresent(file -> System.setProperty("org.slf4j.simpleLogger.logFile", file.toString()));
	}
}
