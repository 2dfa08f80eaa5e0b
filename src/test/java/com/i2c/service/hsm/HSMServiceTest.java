/*
 * Checks encryption and PIN offsets through HSMService, and runs TestHSMService in a child JVM to
 * check what it prints.
 */
package com.i2c.service.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.i2c.api.hsm.HSMResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class HSMServiceTest {
	private final String CARD_NO = "4312560000000024";

	@Before
	public void reset() {
		TestConf.reset();
	}

	@Test
	public void encryptsOneValueAlikeAndTwoApart() throws Exception {
		HSMService srvc = new HSMService("conf/wrapper.ini");
		String enc = srvc.doEncrypt("temp_mcp");
		assertTrue(enc, enc.matches("[0-9A-F]+"));
		// ECB mode takes no random input, so one value always encrypts the same.
		assertEquals(enc, srvc.doEncrypt("temp_mcp"));
		assertNotEquals(enc, srvc.doEncrypt("sample"));
	}

	@Test
	public void setsPinOffset() throws Exception {
		HSMService srvc = new HSMService("conf/wrapper.ini");
		HSMResponse first = srvc.setPin(CARD_NO, "0671", 4);
		assertEquals("00", first.getResponseCode());
		assertTrue(first.getOffset(), first.getOffset().matches("\\d{4}"));
		String second = srvc.setPin(CARD_NO, "0672", 4).getOffset();
		// Each offset digit is (pin - natural) mod 10, so raising the last PIN digit by one raises
		// the last offset digit by one, with 9 wrapping to 0.
		assertEquals((first.getOffset().charAt(3) - '0' + 1) % 10, second.charAt(3) - '0');
		// Three digits against a length of 4 fail the PIN pattern.
		assertNotEquals("00", srvc.setPin(CARD_NO, "067", 4).getResponseCode());
	}

	@Test
	public void harnessPrintsEncryptedValue() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dhsm.ini=conf/wrapper.ini",
				"-Ddb.url=jdbc:h2:mem:cards", TestHSMService.class.getName()).redirectErrorStream(true).start();
		// Reading lines to the end waits for the child to close its output. stderr is merged in,
		// so emails printed there appear in out too.
		String out = new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
				.collect(Collectors.joining("\n"));
		assertTrue(out, out.matches("(?s)(.*\n)?ENC is: [0-9A-F]+(\n.*)?"));
	}
}
