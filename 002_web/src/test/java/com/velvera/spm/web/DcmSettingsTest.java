/*
 * Checks the config and general endpoints in one pass. A global property is set and then reset
 * with null to its default, and collection state is toggled and read back. It reads the version,
 * system time, connectors and action log. Finally a secret key is stored and then deleted twice,
 * and the second delete must fail.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;

/** The DCM's settings and its general facts, connectors, action log and secret keys. */
public class DcmSettingsTest extends DcmTestSupport {

	@Test
	public void settingsAndGeneralFollowTheCalls() throws Exception {
		String unit = "\"TEMPERATURE_UNIT\"";
		call("PUT", "/dcm/config/globalProperty", "globalProperty", unit, "value", "FAHRENHEIT");
		assertEquals("FAHRENHEIT", call("GET", "/dcm/config/globalProperty", "globalProperty", unit));
		// Passing null resets the unit, and CELSIUS is read back as the default.
		call("PUT", "/dcm/config/globalProperty", "globalProperty", unit, "value", "null");
		assertEquals("CELSIUS", call("GET", "/dcm/config/globalProperty", "globalProperty", unit));
		call("PUT", "/dcm/config/collectionState", "enabled", "false");
		assertEquals("false", call("GET", "/dcm/config/collectionState"));
		// Collection is left enabled for the other tests that share this context.
		call("PUT", "/dcm/config/collectionState", "enabled", "true");
		assertEquals("true", call("GET", "/dcm/config/collectionState"));

		assertFalse(call("GET", "/dcm/general/version").isEmpty());
		String time = call("GET", "/dcm/general/systemTime");
		// The body is quoted JSON text; the quotes are stripped before parsing it as an XML
		// date-time.
		long millis = DatatypeFactory.newInstance().newXMLGregorianCalendar(time.replace("\"", "")).toGregorianCalendar().getTimeInMillis();
		// The server's time must lie within one minute of the test's own clock.
		assertEquals(System.currentTimeMillis(), millis, 60000);
		// The first connector's uname selects whose property set is read.
		String connector = json(call("GET", "/dcm/general/connectorList"), "$[0].uname");
		List<String> names = json(call("GET", "/dcm/general/connectorPropertySet", "uname", connector), "$[*].name");
		assertTrue(names.contains("BMC_ADDRESS"));
		String log = "/dcm/general/actionLogRecords";
		// A start long past must find actions already logged, while a start far ahead must find
		// none.
		assertFalse(call("GET", log, "logType", "\"ALL\"", "startTime", "2000-01-01T00:00:00+0000", "endTime", "null").equals("[]"));
		assertEquals("[]", call("GET", log, "logType", "\"ALL\"", "startTime", "2100-01-01T00:00:00+0000", "endTime", "null"));

		String handle = call("PUT", "/dcm/general/secretKey", "base64key", "MDLvPcS7Lhv6ZTFgE7GzHw==", "algorithm", "AES");
		call("DELETE", "/dcm/general/secretKey", "keyHandle", handle);
		// A second delete of the same handle must answer 500, showing that the first delete
		// removed it.
		perform("DELETE", "/dcm/general/secretKey", "keyHandle", handle).andExpect(status().isInternalServerError());
	}
}
