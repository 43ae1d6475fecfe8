/*
 * Plain JUnit tests of Utils, with no Android runner: phone number normalisation, the hash helper,
 * and how checkErrorException reacts to the server's error codes.
 */
package ge.lemondo.myphone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest {

	@Test
	public void parsePhoneNumberDropsFormattingAndGeorgianCode() {
		// Spaces, brackets and dashes are removed, and the Georgian prefix is dropped whether
		// written "+995", "995" or "00995", leaving nine digits.
		assertEquals("555123456", Utils.parsePhoneNumber("+995 (555) 12-34-56"));
		assertEquals("555123456", Utils.parsePhoneNumber("995555123456"));
		assertEquals("322123456", Utils.parsePhoneNumber("00995 32 212 34 56"));
	}

	@Test
	public void parsePhoneNumberKeepsOtherNumbers() {
		// Other country codes keep their "+" and lose only the spaces.
		assertEquals("+442079460958", Utils.parsePhoneNumber("+44 20 7946 0958"));
		// A short local number has its dashes removed and gains no prefix.
		assertEquals("2123456", Utils.parsePhoneNumber("212-34-56"));
		// Service codes such as "*100#" pass through unchanged.
		assertEquals("*100#", Utils.parsePhoneNumber("*100#"));
		assertNull(Utils.parsePhoneNumber(null));
	}

	@Test
	public void hash256IsLowercaseHexOfUtf8() {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.hash256("abc"));
		// A single Georgian character checks that the input is hashed as its multi-byte UTF-8
		// encoding.
		assertEquals("a651c13ccc628f7d626c22d6bea0c515bda2f6ca8f9933ab9331c9967efdee5a", Utils.hash256("ა"));
	}

	@Test
	public void checkErrorExceptionThrowsServerError() throws Exception {
		try {
			// "err" followed by digits sets the exception type to that number, 305, and the
			// message to ErrorDescription.
			Utils.checkErrorException(new JSONObject("{\"ErrorCode\":\"err305\",\"ErrorDescription\":\"Mail taken\"}"));
			fail();
		} catch (CustomException e) {
			assertEquals(305, e.getExceptionType());
			assertEquals("Mail taken", e.getMessage());
		}
		try {
			// A suffix that is not a number gives EXCEPTION_UNDEFINED.
			Utils.checkErrorException(new JSONObject("{\"ErrorCode\":\"errKey\",\"ErrorDescription\":\"Wrong key\"}"));
			fail();
		} catch (CustomException e) {
			assertEquals(CustomException.EXCEPTION_UNDEFINED, e.getExceptionType());
		}
	}

	@Test
	public void checkErrorExceptionPassesOtherResponses() throws Exception {
		// An empty code, a code not starting with "err", and a response with no ErrorCode at all
		// each pass without throwing.
		Utils.checkErrorException(new JSONObject("{\"ErrorCode\":\"\",\"Result\":true}"));
		Utils.checkErrorException(new JSONObject("{\"ErrorCode\":\"ok\"}"));
		Utils.checkErrorException(new JSONObject("{\"UserId\":\"1\"}"));
	}
}
