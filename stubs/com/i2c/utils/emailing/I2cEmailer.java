package com.i2c.utils.emailing;

/**
 * Stand-in for the shared emailing library and the mail server: writes each email to standard
 * error instead of sending it.
 */
public class I2cEmailer {
	public static I2cEmailer emailer = new I2cEmailer();
	public static String emailFooter = "";

	public final String ERROR_SUBJECT = "HSM service error";
	public final String WARNING_SUBJECT = "HSM service warning";

	public void sendEmail(String subject, String message) {
		// Reaches System.err, never a redirected System.out.
		System.err.println("Subject: " + subject + "\n" + message + emailFooter);
	}
}
