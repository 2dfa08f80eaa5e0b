/*
 * Exercises taking and releasing pool connections. Each test starts from cleared static state,
 * builds configs under a temporary folder, and checks pool counts, release results, waiting on a
 * busy pool, and three threads sharing one connection.
 */
package com.i2c.service.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.i2c.api.hsm.HSMConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HSMConnectionManagerTest {
	@Rule
	public TemporaryFolder dir_ = new TemporaryFolder();

	private String oneConnConf_;

	@Before
	public void setUp() throws Exception {
		// Clears the static config so this test's file is loaded, not one left by an earlier test.
		TestConf.reset();
		oneConnConf_ = TestConf.write(dir_.getRoot(), "pool_file_1", TestConf.pool(dir_.getRoot(), "one.ini", 1),
				"con_waiting_time_1", "1000");
	}

	@Test
	public void handsBackEveryConnectionOfTwoPoolsets() throws Exception {
		// TestConf.write always writes dir/wrapper.ini, so this replaces setUp's file. Both pools
		// then read conf/poolset_1.ini, and the counts below need that file to allow two
		// connections.
		HSMService srvc = new HSMService(TestConf.write(dir_.getRoot(), "no_of_pool_set", "2",
				"pool_file_2", "conf/poolset_1.ini", "con_waiting_time_2", "1000"));
		srvc.doEncrypt("temp_mcp");
		assertEquals(1, HSMService.poolset_[0].countFree() + HSMService.poolset_[1].countFree());
		assertEquals(2, HSMService.poolset_[0].countAvailable());
		assertEquals(2, HSMService.poolset_[1].countAvailable());
	}

	@Test
	public void isReleasedOnlyForPoolConnection() throws Exception {
		new HSMService("conf/wrapper.ini");
		assertTrue(release(HSMService.poolset_[0].getConnection()).isReleased());
		assertFalse(release(new HSMConnection()).isReleased());
	}

	@Test(timeout = 20000)
	public void requestWaitsUntilDeadline() throws Exception {
		HSMService srvc = new HSMService(oneConnConf_);
		final HSMConnection held = HSMService.poolset_[0].getConnection();
		try {
			// The only connection is held, so every retry must fail. fail's AssertionError is an
			// Error, so the Exception catch below does not swallow it.
			srvc.doEncrypt("temp_mcp");
			fail("a busy pool gave a connection");
		} catch( Exception e ) {
		}
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
					release(held);
				} catch( InterruptedException e ) {
				}
			}
		}.start();
		// Passes only if the wait outlasts the 300 ms before the helper thread releases the held
		// connection.
		assertNotNull(srvc.doEncrypt("temp_mcp"));
	}

	@Test
	public void testThreadsShareOneConnection() throws Exception {
		System.setProperty("hsm.ini", oneConnConf_);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		TestThread[] threads = { new TestThread(), new TestThread(), new TestThread() };
		try {
			for( TestThread thread : threads )
				thread.start();
			for( TestThread thread : threads )
				thread.join(15000);
		} finally {
			System.setOut(out);
			System.clearProperty("hsm.ini");
		}
		for( TestThread thread : threads )
			assertFalse(thread.isAlive());
		// split with -1 keeps trailing empties, so the number of pieces minus one counts the
		// markers: "ENC is: A ENC is: B" splits into 3, giving 2.
		assertEquals(printed.toString(), 3, printed.toString().split("ENC is: ", -1).length - 1);
	}

	private static HSMConnectionManager release(HSMConnection hsmConn) throws InterruptedException {
		HSMConnectionManager manager = new HSMConnectionManager(hsmConn);
		manager.start();
		manager.join();
		return manager;
	}
}
