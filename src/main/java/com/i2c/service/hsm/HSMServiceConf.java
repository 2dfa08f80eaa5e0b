/*
 * Reads a properties file into HSM service settings: logging parameters, the number of pool sets,
 * and each pool set's configuration file path and connection wait time. The constructor calls
 * loadConf, which opens the file and hands the parsed Properties to parseConf. parseConf checks
 * the keys in a fixed order and emails an error, returning false, at the first missing or
 * out-of-range value. Only after every check passes does it configure the shared I2cLogger. A
 * false result makes the constructor throw, so a built object holds a full set of values.
 */
package com.i2c.service.hsm;

import com.i2c.utils.emailing.I2cEmailer;
import com.i2c.utils.logging.I2cLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HSMServiceConf {
    private final String ERROR = "ERROR: ";
    private final String WARNING = "WARNING: ";
    private final String NUM_OF_POOL_SET = "no_of_pool_set";
    private final String POOL_FILE_ = "pool_file_";
    private final String CONN_WAIT_TIME_ = "con_waiting_time_";
    private final String CONN_WAIT_MAX_RETRIES = "max_con_waiting_tries";

    private final String LOG_FILE_PATH = "log_file_path";
    private final String LOG_FILE_NAME = "log_file_name";
    private final String LOG_CONTEXT_NAME = "log_context_name";
    private final String LOG_LEVEL = "log_level";
    private final String LOG_FILE_SIZE = "log_file_size";
    private final String NO_OF_LOG_FILES = "no_of_log_files";

    public int poolsetQty_;

    private String[] poolsetConfFilePath_;
    private long[] connWaitingTime_;
    private int connWaitingMaxRetry;
    private String confFilePath_;

    private String logFilePath_;
    private String logFileName_;
    private String logContextName_;
    private String logLevel_;
    private int logFileSize_;
    private int noOfLogFiles_;


    /**
     * A false result from loadConf becomes an IOException; parse errors such as
     * NumberFormatException pass through unchanged.
     */
    public HSMServiceConf(String confFilePath) throws Exception{
        if(loadConf(confFilePath)) {
            confFilePath_ = confFilePath;
        }
        else {
            throw new IOException("Problem while loading '" + confFilePath + "'");
        }
    }

    /**
     * Public, so it can be called again on an existing object; fields parsed before a failure are
     * then overwritten, leaving a mix of old and new values.
     */
    public boolean loadConf(String confPath) throws FileNotFoundException, IOException {
        boolean loaded = false;


        File confFile = new File(confPath);
        if (confFile.isFile() && confFile.exists()) {
            InputStream is = new FileInputStream(confPath);
            Properties prop = new Properties();
            // The stream is closed in finally even if load or parseConf throws.
            try {
                prop.load(is);
                confFilePath_ = confPath;
                loaded = parseConf(prop);
                prop.clear();
            } finally {
                is.close();
            }
            prop = null;
            is = null;
        }
        else {
            String msg = "Configuration file '"
                    + confFile.getAbsolutePath() + "' does not exist.";
            // loaded is still false on this path, so the message goes to standard output.
            if (loaded) {
                I2cLogger.logger.log(I2cLogger.INFO, msg);
            }
            else {
                System.out.println(msg);
            }
            // Every missing-file case also sends an error-subject email.
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, msg);
            loaded = false;
        }
        return loaded;
    }

    /**
     * Returns false at the first problem, so later keys are never read, while earlier settings
     * stay assigned. Integer values use Integer.parseInt, so a non-numeric value throws
     * NumberFormatException instead of returning false.
     */
    private boolean parseConf(Properties prop) {
        String temp_value = "";
        
        //Getting & setting Log-conf parameters.
        temp_value = prop.getProperty(LOG_CONTEXT_NAME);
        if (temp_value == null) {
        	I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(LOG_CONTEXT_NAME, ERROR));
        	return false;
        }
        else {
        	logContextName_ = temp_value;
        }
        
        temp_value = prop.getProperty(LOG_LEVEL);
        if (temp_value == null) {
        	I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(LOG_LEVEL, ERROR));
        	return false;
        }
        else {
        	logLevel_ = temp_value;
        }
        
        temp_value = prop.getProperty(LOG_FILE_PATH);
        if (temp_value == null) {
        	I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(LOG_FILE_PATH, ERROR));
        	return false;
        }
        else {
        	logFilePath_ = temp_value;
        }

		temp_value = prop.getProperty(LOG_FILE_NAME);
		if (temp_value == null) {
			I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(LOG_FILE_NAME, ERROR));
			return false;
		}
		else {
			logFileName_ = temp_value;
		}
		
        temp_value = prop.getProperty(LOG_FILE_SIZE);
        if (temp_value == null) {
        	I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(LOG_FILE_SIZE, ERROR));
        	return false;
        }
        else {
            logFileSize_ = Integer.parseInt(temp_value);
            // The log file size must be at least 10000: 9999 fails and 10000 passes.
            if( logFileSize_ < 10000) {
                I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, LOG_FILE_SIZE+" should not be less than 10000.");
                return false;
            }
        }

        temp_value = prop.getProperty(NO_OF_LOG_FILES);
        if (temp_value == null) {
        	I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(NO_OF_LOG_FILES, ERROR));
        	return false;
        }
        else {
        	noOfLogFiles_ = Integer.parseInt(temp_value);
            // At least two log files are required: 1 fails and 2 passes.
            if( noOfLogFiles_ <= 1) {
                I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, NO_OF_LOG_FILES+" should not be less than 2.");
                return false;
            }
        }

        
        temp_value = prop.getProperty(NUM_OF_POOL_SET);
        if (temp_value == null) {
        	I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(NUM_OF_POOL_SET, ERROR));
            return false;
        }
        else {
            poolsetQty_ = Integer.parseInt(temp_value);
            // Must be positive because it sizes the per-pool-set arrays below.
            if( poolsetQty_ <= 0) {
                I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, NUM_OF_POOL_SET+" is set either as zero or -ve.");
                return false;
            }
        }

        temp_value = prop.getProperty(CONN_WAIT_MAX_RETRIES);
        if (temp_value == null) {
            I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(CONN_WAIT_MAX_RETRIES, ERROR));
            return false;
        }
        else {
            connWaitingMaxRetry = Integer.parseInt(temp_value);
            // A negative retry count fails the load; zero is accepted.
            if( connWaitingMaxRetry < 0) {
                I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, CONN_WAIT_MAX_RETRIES+" is set as -ve. Proceeding with zero value.");
                return false;
            }
        }

        // Both arrays get one slot per pool set; index i holds the values for keys numbered i+1.
        poolsetConfFilePath_ = new String[poolsetQty_];
        connWaitingTime_ = new long[poolsetQty_];
        for (int i = 0; i < poolsetQty_; i++) {
            // Keys are numbered from 1, so with no_of_pool_set=2 the keys read are pool_file_1,
            // con_waiting_time_1, pool_file_2 and con_waiting_time_2.
            poolsetConfFilePath_[i] = prop.getProperty(POOL_FILE_+(i+1));
            
            if (poolsetConfFilePath_[i] == null) {
            	I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(POOL_FILE_+(i+1), ERROR));
                return false;
            }
            else {
                // Each path found is appended to the shared email footer, so later emails carry
                // it; each reload appends the paths again.
                I2cEmailer.emailFooter += "<br><br>Poolset file path is: " + poolsetConfFilePath_[i];
            }

            temp_value = prop.getProperty( CONN_WAIT_TIME_+(i+1) );
            
            if (temp_value == null) {
            	I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.ERROR_SUBJECT, getMessage(CONN_WAIT_TIME_+(i+1), ERROR));
                return false;
            }
            else {
                // The value is parsed as an int and widened to long, so it must fit in an int;
                // zero or a negative value fails the load.
                connWaitingTime_[i] = Integer.parseInt(temp_value);
                if( connWaitingTime_[i] <= 0 ) {
                    I2cEmailer.emailer.sendEmail(I2cEmailer.emailer.WARNING_SUBJECT, CONN_WAIT_TIME_+(i+1) +" is set either as zero or -ve.");
                    return false;
                }
            }
        }
        
        //Setting up loggin-configuration.
        I2cLogger.LOG_CONTEXT_NAME = logContextName_;
        // Logger settings are published only after every check has passed, so a failed parse
        // leaves I2cLogger as it was.
        I2cLogger.LOG_LEVEL = logLevel_;
        I2cLogger.LOG_FILE_PATH = logFilePath_;
        I2cLogger.LOG_FILE_NAME = logFileName_;
        I2cLogger.LOG_FILE_SIZE = logFileSize_;
        I2cLogger.LOG_FILE_NO = noOfLogFiles_;
        
        // Path and name are joined with no separator, so log_file_path needs its own trailing one:
        // logs/ plus hsm.log gives logs/hsm.log.
        I2cLogger.logger = I2cLogger.getInstance(logFilePath_ + logFileName_, logFileSize_, noOfLogFiles_, logContextName_);
        I2cLogger.logger.setLevel(I2cLogger.getLogLevel(logLevel_));

        return true;
    }


    /**
     * Builds, for example, "ERROR: Key 'log_level' is not defined."
     */
    private String getMessage(String key, String level) {
        return level + "Key '" + key + "' is not defined.";
    }

    public String getConfFilePath() {
        return confFilePath_;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public String[] getPoolsetConfFilePath() {
        return poolsetConfFilePath_;
    }

    /**
     * Returns the internal array; HSMConnectionManager reads index 0 of it to set its deadline.
     */
    public long[] getPoolsetConnWaitTime() {
        return connWaitingTime_;
    }

	/**
	 * @return the connWaitingMaxRetry
	 */
	public int getConnWaitMaxRetry() {
		return connWaitingMaxRetry;
	}
}
