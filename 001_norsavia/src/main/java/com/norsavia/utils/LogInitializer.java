package com.norsavia.utils;

import com.norsavia.common.PlatformSettings;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Configures log4j2: the root logger writes to &lt;log directory&gt;/&lt;name&gt;.log and to the console.
 */
public class LogInitializer {

	/**
	 * Millisecond timestamp, level padded to five characters, thread name, and only the last
	 * dot-separated part of the logger name.
	 */
	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] %logger{1} - %msg%n";

	/**
	 * @param name log file name without extension
	 * @param n passed by every caller as 2; its meaning is not given, so it is not used
	 */
	public static void initalizeLog(String name, int n) {
		File logFile = new File(PlatformSettings.GetLogDirectory(), name + ".log");

		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.setConfigurationName(name);
		LayoutComponentBuilder layout = builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN);
		builder.add(builder.newAppender("Console", "Console")
				.addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT).add(layout));
		// append is true, so each start adds to the existing file instead of replacing it.
		builder.add(builder.newAppender("File", "File")
				.addAttribute("fileName", logFile.getAbsolutePath()).addAttribute("append", true).add(layout));
		builder.add(builder.newRootLogger(Level.INFO)
				.add(builder.newAppenderRef("Console")).add(builder.newAppenderRef("File")));
		// Replaces the whole active configuration; calling again with another name moves logging
		// to that file.
		Configurator.reconfigure(builder.build());
	}
}
