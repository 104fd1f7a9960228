/*
 * Initializes logging under a given name and checks that both the project logger and a plain log4j
 * logger write into that name's .log file in the platform log directory.
 */
package com.norsavia.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

class LogInitializerTest {

	/** After initalizeLog the root logger (and so GriffinLogger) writes to <logs>/<name>.log. */
	@Test
	void logGoesToNamedFileInLogDirectory() throws Exception {
		LogInitializer.initalizeLog("loginit_test", 2);
		GriffinLogger.info("griffin line");
		// A logger with an unrelated name shows that the root logger, not only GriffinLogger, is
		// routed to the file.
		LogManager.getLogger("some.Class").warn("other line");
		String log = Files.readString(new File(PlatformSettings.GetLogDirectory(), "loginit_test.log").toPath());
		assertTrue(log.contains("griffin line") && log.contains("other line"), log);
	}
}
