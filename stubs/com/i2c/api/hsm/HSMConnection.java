/*
 * No instance state exists, so every HSMConnection behaves alike and a call returns without
 * waiting on anything outside the JVM.
 */
package com.i2c.api.hsm;

import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the HSM client library's connection and for the HSM device behind it: it computes
 * in process with the JDK's ciphers, under fixed test keys of its own.
 */
public class HSMConnection {
	private static final byte[] DATA_KEY = "test data key, not real!".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] PIN_KEY = "test PIN key, not real!!".getBytes(StandardCharsets.US_ASCII);
	private static final String DECIMALISATION_TABLE = "0123456789012345";

	/**
	 * DESede/ECB/PKCS5Padding of the data's UTF-8 bytes, as upper-case hex.
	 */
	public String encrypt(String data) throws Exception {
		return toHex(cipher(DATA_KEY, "DESede/ECB/PKCS5Padding").doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * IBM 3624 PIN offset: the card number's rightmost 16 digits, encrypted under the PIN key and
	 * decimalised, give the natural PIN; the offset is (pin - natural) mod 10, digit by digit.
	 */
	public HSMResponse generatePinOffset(String cardNo, String pin, int pinLength) throws Exception {
		if( !pin.matches("\\d{" + pinLength + "}") )
			return new HSMResponse("15", null);
		String validation = "0000000000000000" + cardNo;
		validation = validation.substring(validation.length() - 16);
		byte[] block = new byte[8];
		for( int i = 0; i < 8; i++ )
			block[i] = (byte) Integer.parseInt(validation.substring(2 * i, 2 * i + 2), 16);
		String natural = toHex(cipher(PIN_KEY, "DESede/ECB/NoPadding").doFinal(block));
		StringBuilder offset = new StringBuilder();
		for( int i = 0; i < pinLength; i++ ) {
			int naturalDigit = DECIMALISATION_TABLE.charAt(Character.digit(natural.charAt(i), 16)) - '0';
			offset.append((pin.charAt(i) - '0' - naturalDigit + 10) % 10);
		}
		return new HSMResponse("00", offset.toString());
	}

	private static Cipher cipher(byte[] key, String transformation) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return cipher;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for( byte b : bytes )
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
