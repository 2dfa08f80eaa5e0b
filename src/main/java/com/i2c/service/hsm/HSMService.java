/*
 * Runs each HSM call on a pooled connection. The first construction fills the static config and
 * pool array under the class lock. Every call takes a connection through HSMConnectionManager
 * threads and hands it back in a finally block. The static fields are shared by every instance in
 * the JVM.
 */
package com.i2c.service.hsm;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.api.hsm.HSMResponse;

import java.sql.Connection;

/**
 * Encrypts values and sets PINs through the HSM, with connections taken from the pool sets. The
 * first construction in a process loads the configuration and the pool sets; later ones reuse them.
 */
public class HSMService {
	public static HSMServiceConf hsmServiceConf_ = null;
	public static HSMPoolset[] poolset_ = null;

	private Connection conn_ = null;
	private String instanceName_ = null;

	public HSMService(String confFilePath) throws Exception {
		synchronized( HSMService.class ) {
			if( hsmServiceConf_ == null ) {
				HSMServiceConf conf = new HSMServiceConf(confFilePath);
				String[] poolsetConfFilePath = conf.getPoolsetConfFilePath();
				HSMPoolset[] poolset = new HSMPoolset[poolsetConfFilePath.length];
				for( int i = 0; i < poolset.length; i++ )
					poolset[i] = new HSMPoolset(poolsetConfFilePath[i]);
				// The config is assigned last, so if any pool file fails it stays null and the
				// next construction loads everything again.
				poolset_ = poolset;
				hsmServiceConf_ = conf;
			}
		}
	}

	public HSMService(String confFilePath, Connection conn, String instanceName) throws Exception {
		this(confFilePath);
		conn_ = conn;
		instanceName_ = instanceName;
	}

	public String doEncrypt(String data) throws Exception {
		HSMConnection hsmConn = takeConnection();
		try {
			return hsmConn.encrypt(data);
		} finally {
			// Runs even when the HSM call throws, so a failure does not leave the connection busy.
			handBack(hsmConn);
		}
	}

	public HSMResponse setPin(String cardNo, String pin, int pinLength) throws Exception {
		HSMConnection hsmConn = takeConnection();
		try {
			return hsmConn.generatePinOffset(cardNo, pin, pinLength);
		} finally {
			handBack(hsmConn);
		}
	}

	/**
	 * Asks a new HSMConnectionManager for a connection, and again up to getConnWaitMaxRetry() times.
	 */
	private HSMConnection takeConnection() throws Exception {
		// Runs getConnWaitMaxRetry() + 1 times; a setting of 2 gives three attempts.
		for( int i = 0; i <= hsmServiceConf_.getConnWaitMaxRetry(); i++ ) {
			HSMConnectionManager manager = new HSMConnectionManager();
			manager.start();
			// join blocks the caller until the manager thread ends, so its result is final when it
			// is read.
			manager.join();
			if( manager.getConnection() != null )
				return manager.getConnection();
		}
		throw new Exception("No HSM connection was had.");
	}

	private void handBack(HSMConnection hsmConn) throws InterruptedException {
		HSMConnectionManager manager = new HSMConnectionManager(hsmConn);
		manager.start();
		manager.join();
	}
}
