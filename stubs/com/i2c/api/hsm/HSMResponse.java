/*
 * Stores both values as given, with no checks.
 */
package com.i2c.api.hsm;

/**
 * Stand-in for the HSM client library's response: a response code and, for a PIN, its offset.
 */
public class HSMResponse {
	private String responseCode_;
	private String offset_;

	public HSMResponse(String responseCode, String offset) {
		responseCode_ = responseCode;
		offset_ = offset;
	}

	public String getResponseCode() {
		return responseCode_;
	}

	public String getOffset() {
		return offset_;
	}
}
