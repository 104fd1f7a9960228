package com.norsavia.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static log facade; an application can route it to its own logger with setAppEngineLogger.
 */
public class GriffinLogger {

	/**
	 * Volatile, so a logger installed on one thread is seen by log calls on other threads.
	 */
	private static volatile Logger logger = LogManager.getLogger(GriffinLogger.class);

	public static void setAppEngineLogger(Logger appLogger) {
		// Must not be null, because every method below calls it directly.
		logger = appLogger;
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void warn(String message) {
		logger.warn(message);
	}

	public static void error(String message) {
		logger.error(message);
	}

	public static void error(String message, Throwable ex) {
		logger.error(message, ex);
	}
}
