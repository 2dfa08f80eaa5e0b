/*
 * Builds config files for tests by copying conf/wrapper.ini, a path relative to the working
 * directory, with overrides applied. It also clears HSMService's static state between tests.
 */
package com.i2c.service.hsm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Writes test configurations into a folder, from conf/wrapper.ini with some keys changed.
 */
class TestConf {

	/**
	 * Pairs of key and value; a null value drops the key. Returns the new wrapper.ini's path.
	 */
	static String write(File dir, String... keyValues) throws IOException {
		Properties prop = new Properties();
		try( InputStream is = new FileInputStream("conf/wrapper.ini") ) {
			prop.load(is);
		}
		// Walks the arguments in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for( int i = 0; i < keyValues.length; i += 2 ) {
			if( keyValues[i + 1] == null )
				prop.remove(keyValues[i]);
			else
				prop.setProperty(keyValues[i], keyValues[i + 1]);
		}
		// The name is always the same, so a second call in one folder overwrites the first.
		File file = new File(dir, "wrapper.ini");
		try( OutputStream os = new FileOutputStream(file) ) {
			prop.store(os, null);
		}
		return file.getPath();
	}

	static String pool(File dir, String name, int connections) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), ("no_of_connections=" + connections).getBytes());
		return file.getPath();
	}

	static void reset() {
		// Without this, the next HSMService reuses the config loaded earlier.
		HSMService.hsmServiceConf_ = null;
		HSMService.poolset_ = null;
	}
}
