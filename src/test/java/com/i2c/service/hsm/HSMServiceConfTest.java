/*
 * Checks that the sample configuration loads, and that each bad setting, changed one at a time
 * from that sample, is refused with an IOException.
 */
package com.i2c.service.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.i2c.utils.logging.I2cLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HSMServiceConfTest {
	@Rule
	public TemporaryFolder dir_ = new TemporaryFolder();

	@Before
	public void reset() {
		TestConf.reset();
	}

	@Test
	public void loadsSampleConfAndSetsUpLog() throws Exception {
		HSMServiceConf conf = new HSMServiceConf("conf/wrapper.ini");
		assertArrayEquals(new String[] { "conf/poolset_1.ini" }, conf.getPoolsetConfFilePath());
		assertArrayEquals(new long[] { 5000 }, conf.getPoolsetConnWaitTime());
		assertEquals(2, conf.getConnWaitMaxRetry());

		// The nanoTime suffix keeps a record from an older log file from matching.
		String record = "record " + System.nanoTime();
		I2cLogger.logger.info(record);
		boolean logged = false;
		// Passes only if loading the config set I2cLogger.logger to write under target, in a file
		// whose name starts with hsm.log.
		for( File file : new File("target").listFiles() )
			if( file.getName().startsWith("hsm.log") && new String(Files.readAllBytes(file.toPath())).contains(record) )
				logged = true;
		assertTrue(logged);
	}

	@Test
	public void badConfsEndInIOException() throws Exception {
		assertRefused(new File(dir_.getRoot(), "missing.ini").getPath());
		// A null value drops log_level from the copy entirely.
		assertRefused(TestConf.write(dir_.getRoot(), "log_level", null));
		assertRefused(TestConf.write(dir_.getRoot(), "log_file_size", "9999"));
		assertRefused(TestConf.write(dir_.getRoot(), "no_of_log_files", "1"));
		assertRefused(TestConf.write(dir_.getRoot(), "no_of_pool_set", "0"));
		assertRefused(TestConf.write(dir_.getRoot(), "max_con_waiting_tries", "-1"));
		assertRefused(TestConf.write(dir_.getRoot(), "con_waiting_time_1", "0"));
		try {
			// The connection count is checked by HSMPoolset, so this case goes through HSMService
			// rather than HSMServiceConf.
			new HSMService(TestConf.write(dir_.getRoot(), "pool_file_1", TestConf.pool(dir_.getRoot(), "empty.ini", 0)));
			fail("a pool of no connections was accepted");
		} catch( IOException e ) {
		}
	}

	private void assertRefused(String confFilePath) throws Exception {
		try {
			// Only IOException counts as refused; any other exception escapes and fails the test.
			new HSMServiceConf(confFilePath);
			fail(confFilePath + " was accepted");
		} catch( IOException e ) {
		}
	}
}
