/*
 * Bounds one pool's connections: the constructor reads the cap, getConnection moves an idle or
 * newly made connection into busy_, and releaseConnection moves it back to free_. All methods lock
 * the instance, so the two lists change together and their total never passes connQty_.
 */
package com.i2c.service.hsm;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.utils.emailing.I2cEmailer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One pool of HSM connections, read from a pool file. It opens connections lazily, up to the
 * file's no_of_connections; several threads share it.
 */
public class HSMPoolset {
	private final String NUM_OF_CONNECTIONS = "no_of_connections";

	private int connQty_;
	private List<HSMConnection> free_ = new ArrayList<HSMConnection>();
	private List<HSMConnection> busy_ = new ArrayList<HSMConnection>();

	public HSMPoolset(String poolFilePath) throws IOException {
		Properties prop = new Properties();
		InputStream is = new FileInputStream(poolFilePath);
		try {
			prop.load(is);
		} finally {
			is.close();
		}
		String temp_value = prop.getProperty(NUM_OF_CONNECTIONS);
		// A non-numeric value throws NumberFormatException here, not the IOException below.
		connQty_ = temp_value == null ? 0 : Integer.parseInt(temp_value);
		if( connQty_ <= 0 ) {
			String msg = NUM_OF_CONNECTIONS + " in '" + poolFilePath + "' is missing, zero or -ve.";
			I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
			throw new IOException(msg);
		}
	}

	/**
	 * Opened and idle connections.
	 */
	public synchronized int countFree() {
		return free_.size();
	}

	/**
	 * Idle connections plus those not yet opened.
	 */
	public synchronized int countAvailable() {
		// Example: a cap of 2 with one connection busy gives 1, whether or not the other was ever
		// opened.
		return connQty_ - busy_.size();
	}

	/**
	 * An idle connection, else a newly opened one while under the number, else null.
	 */
	public synchronized HSMConnection getConnection() {
		HSMConnection hsmConn = null;
		// Takes the last idle connection, so the most recently released one is reused first.
		if( !free_.isEmpty() )
			hsmConn = free_.remove(free_.size() - 1);
		else if( busy_.size() < connQty_ )
			hsmConn = new HSMConnection();
		if( hsmConn != null )
			busy_.add(hsmConn);
		return hsmConn;
	}

	/**
	 * True, and the connection idle again, when it is one of this pool's busy connections.
	 */
	public synchronized boolean releaseConnection(HSMConnection hsmConn) {
		// A connection that is not busy, such as one already released, returns false and so never
		// enters free_ twice.
		if( !busy_.remove(hsmConn) )
			return false;
		free_.add(hsmConn);
		return true;
	}
}
