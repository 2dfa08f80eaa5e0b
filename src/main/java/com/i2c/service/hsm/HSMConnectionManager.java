/*
 * Acquires an HSM connection from the shared HSMService pool sets, or returns one to them, on its
 * own thread. Which one depends on the constructor. The no-argument form sets a deadline, and
 * run() then polls every pool: first for free connections, then for available ones, waiting until
 * the deadline between rounds. The one-argument form makes run() offer the given connection to
 * each pool. Callers read the outcome through getConnection() and isReleased().
 */
package com.i2c.service.hsm;

import com.i2c.api.hsm.HSMConnection;
import com.i2c.utils.logging.I2cLogger;

public class HSMConnectionManager extends Thread{
	private final byte GET_CONNECTION = 'G';
	private final byte RELEASE_CONNECTION = 'R';
	private HSMConnection hsmConn_ = null;
	private boolean isReleased_ = false;
	private long maxTimeToLive_ = 0L;
	private byte objective_ = GET_CONNECTION;
	
	public HSMConnectionManager() {
		// The deadline is now plus the first pool set's wait time; only index 0 is used, whatever
		// the number of pool sets.
		maxTimeToLive_ = System.currentTimeMillis() + HSMService.hsmServiceConf_.getPoolsetConnWaitTime()[0];
	}
	
	public HSMConnectionManager(HSMConnection hsmConn) {
		hsmConn_ = hsmConn;
		objective_ = RELEASE_CONNECTION;
	}
	
	public void run()
	{
		try {
			switch(objective_) {
				case GET_CONNECTION :
	                setConnection();
	                break;
				case RELEASE_CONNECTION :
					releaseConnection();
	                break;
            }
		} catch (Throwable t) {
			I2cLogger.logger.log(I2cLogger.SEVERE, "Problem found in hsm connection manager.", t);
		}           
	}

	private synchronized void setConnection()
		throws Throwable
	{
		
		for ( ; hsmConn_ == null; ) {
			for( int i = 0; i < HSMService.poolset_.length; i++ ) {
				if( hsmConn_ == null && HSMService.poolset_[i].countFree() > 0 ) {
					hsmConn_ = HSMService.poolset_[i].getConnection();
				}
			}
			if( hsmConn_ == null ) {
				for( int i = 0; i < HSMService.poolset_.length; i++ ) {
					if( hsmConn_ == null && HSMService.poolset_[i].countAvailable() > 0 ) {
						hsmConn_ = HSMService.poolset_[i].getConnection();
					}
				}
			}
			if( hsmConn_ == null ) {
				// Once the deadline has passed, the method returns with hsmConn_ still null, so
				// getConnection() yields null.
				if( maxTimeToLive_ < System.currentTimeMillis() )
					return;
				// Waits at most until the deadline, then tries the pools once more.
				wait( Math.max( 1, maxTimeToLive_ - System.currentTimeMillis() ) );
			}
		}
	}

	private synchronized void releaseConnection()
	{
		for( int i = 0; i < HSMService.poolset_.length; i++ ) {
			if( HSMService.poolset_[i].releaseConnection( hsmConn_ ) ) {
				Thread.currentThread().notifyAll();
				isReleased_ = true;
			}
		}
	}

	public boolean isReleased()
	{
		return isReleased_;
	}
	
	public HSMConnection getConnection()
	{
		return hsmConn_;
	}
}
