package com.norsavia.models.ui;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loggers for the model editor; they write to the log set up by LogInitializer.
 */
public class ModelEditorLog {

	/**
	 * Log4j returns the same logger instance for the same name, so callers may fetch it
	 * repeatedly.
	 */
	public static Logger getLogger(String name) {
		return LogManager.getLogger(name);
	}
}
