package com.i2c.utils.logging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Stand-in for the shared logging library: hands on to java.util.logging.
 */
public class I2cLogger extends Logger {
	public static final Level INFO = Level.INFO;
	public static final Level SEVERE = Level.SEVERE;

	public static String LOG_CONTEXT_NAME;
	public static String LOG_LEVEL;
	public static String LOG_FILE_PATH;
	public static String LOG_FILE_NAME;
	public static int LOG_FILE_SIZE;
	public static int LOG_FILE_NO;
	public static I2cLogger logger;

	private I2cLogger(String contextName) {
		super(contextName, null);
	}

	/**
	 * A logger that writes through a FileHandler(file, size, count).
	 */
	public static I2cLogger getInstance(String file, int size, int count, String contextName) {
		I2cLogger instance = new I2cLogger(contextName);
		try {
			FileHandler handler = new FileHandler(file, size, count);
			handler.setFormatter(new SimpleFormatter());
			instance.addHandler(handler);
		} catch( IOException e ) {
			throw new UncheckedIOException(e);
		}
		return instance;
	}

	/**
	 * Level.parse throws IllegalArgumentException for an unknown name and NullPointerException for
	 * null.
	 */
	public static Level getLogLevel(String level) {
		return Level.parse(level);
	}
}
