/*
 * Checks the real-time endpoints. Switching off PDU outlets lowers the PDU's power until, with
 * every outlet off, power and current read zero; switching one back on reports it on. It then
 * reads a node's health and an SNMP walk, which must carry that node's own id and name.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Outlets switched off stop drawing; health and SNMP answers of the entity asked. */
public class DcmRealTimeManageTest extends DcmTestSupport {
	private static final String R = "/dcm/realTimeManage/";

	@Test
	public void outletsHealthAndWalkFollowTheEntity() throws Exception {
		String pdu = call("POST", "/dcm/entity", "entityType", "\"PDU\"", "properties", "[{\"name\":\"NAME\",\"value\":\"rt pdu\"}]",
				"forceAddition", "false");
		// The length of the outlet state list gives the port count; ports count from 1 and the
		// list from 0, so port 2 is $[1].
		List<String> states = json(call("GET", R + "getOutletState", "entityId", pdu), "$");
		double all = json(call("GET", R + "getRealTimePduData", "entityId", pdu), "$.power");
		assertTrue(all > 0);
		call("PUT", R + "powerOffOutlet", "entityId", pdu, "port", "2");
		assertEquals("off", json(call("GET", R + "getOutletState", "entityId", pdu), "$[1]"));
		assertTrue((double) json(call("GET", R + "getRealTimePduData", "entityId", pdu), "$.power") < all);
		// Every port is turned off, including the one already off, and no draw may remain.
		for (int port = 1; port <= states.size(); port++) {
			call("PUT", R + "powerOffOutlet", "entityId", pdu, "port", String.valueOf(port));
		}
		String off = call("GET", R + "getRealTimePduData", "entityId", pdu);
		assertEquals(0.0, (double) json(off, "$.power"), 0);
		assertEquals(0.0, (double) json(off, "$.current"), 0);
		call("PUT", R + "powerOnOutlet", "entityId", pdu, "port", "1");
		assertEquals("on", json(call("GET", R + "getOutletState", "entityId", pdu), "$[0]"));

		String node = call("POST", "/dcm/entity", "entityType", "\"NODE\"", "properties", "[{\"name\":\"BMC_ADDRESS\",\"value\":"
				+ "\"10.116.0.1\"},{\"name\":\"NAME\",\"value\":\"rt node\"}]", "forceAddition", "false");
		String health = call("GET", R + "getRealTimeHealthDataById", "entityId", node);
		assertEquals(Integer.valueOf(node), json(health, "$.entityId"));
		assertTrue(((String) json(health, "$.time")).startsWith("20"));
		// A walk under the MIB-II sysName OID must return the node's NAME property as the value of
		// its .0 instance.
		String walk = call("GET", R + "getRealTimeSnmpWalkData", "entityId", node, "oid", "1.3.6.1.2.1.1.5");
		assertEquals("[{\"oid\":\"1.3.6.1.2.1.1.5.0\",\"value\":\"rt node\"}]", walk);
	}
}
