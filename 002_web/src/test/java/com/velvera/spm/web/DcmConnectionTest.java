/*
 * Checks that GET /dcm reports the connection, port and version, then connects to a port just
 * released by closing a ServerSocket. With nothing listening there, the failed connect must report
 * no connection and an empty ip, and GET /dcm must then report disconnected as well.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** Connecting to the DCM server and reading its state. */
public class DcmConnectionTest extends DcmTestSupport {

	@Test
	public void connectReportsTheServerAndAFailedConnectLeavesNone() throws Exception {
		String dcm = call("GET", "/dcm");
		assertTrue(json(dcm, "$.connect"));
		assertEquals(dcmPort, (int) json(dcm, "$.port"));
		assertEquals(call("GET", "/dcm/general/version"), json(dcm, "$.version"));

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String failed = call("PUT", "/dcm/connect", "ip", "127.0.0.1", "port", String.valueOf(closedPort), "tls", "false");
		assertFalse(json(failed, "$.connect"));
		assertEquals("", json(failed, "$.ip"));
		assertFalse(json(call("GET", "/dcm"), "$.connect"));
	}
}
