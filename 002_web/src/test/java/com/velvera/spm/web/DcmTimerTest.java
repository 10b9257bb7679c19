package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvera.jdcm.commander.DcmCommander;
import com.velvera.jdcm.models.DcmModel;
import com.velvera.jutility.util.SecretUtility;
import com.velvera.standin.dcm.DcmStandIn;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.xml.ws.Endpoint;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** Job 4: the timers switched and reported, and the first run of each doing its work. */
public class DcmTimerTest extends DcmTestSupport {
	private static final String[] TIMERS = { "/dcm/thermalPolling", "/dcm/refreshHierarchyTimer", "/dcm/checkNodeKeyTimer" };

	/** Connects the app to a stand-in of the test's own; back() to the shared one. */
	static Endpoint own(DcmTestSupport test) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Endpoint own = DcmStandIn.start("http://127.0.0.1:" + port + DcmStandIn.PATH);
		test.call("PUT", "/dcm/connect", "ip", "127.0.0.1", "port", String.valueOf(port), "tls", "false");
		return own;
	}

	static void back(DcmTestSupport test, Endpoint own) throws Exception {
		test.call("PUT", "/dcm/connect", "ip", "127.0.0.1", "port", String.valueOf(dcmPort), "tls", "false");
		own.stop();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	private boolean status(String timer, String status) throws Exception {
		boolean set = json(call("PUT", timer, "status", status), "$.status");
		assertEquals(set, json(call("GET", timer), "$.status"));
		return set;
	}

	private String property(String node, String name) throws Exception {
		return call("GET", "/dcm/entity/getEntityProperty", "entityId", node, "propertyName", "\"" + name + "\"");
	}

	@Test
	public void timersAreSwitchedAndTheirFirstRunsWork() throws Exception {
		Endpoint own = own(this);
		try {
			for (String timer : TIMERS) {
				assertEquals(false, status(timer, "disable"));
			}
			// Collection stopped before the node came: it has no fresh reading.
			call("PUT", "/dcm/config/collectionState", "enabled", "false");
			String address = "10.94.0.1";
			String secret = SecretUtility.aESEncrypt(address.getBytes(), "pw");
			String node = call("POST", "/dcm/entity", "entityType", "\"NODE\"", "properties", "[" + DcmEntityTest.p("BMC_ADDRESS", address).substring(1)
					+ DcmEntityTest.p("CAPABILITIES", "POWER_MONITORING") + DcmEntityTest.p("CUSTOMIZED_INFO", secret + ",1") + "]", "forceAddition", "false");

			assertTrue(status(TIMERS[1], "enable"));
			DcmModel model = ((DcmCommander) ReflectionTestUtils.getField(dcmService, "dcmCommander")).getDcmView().getModel();
			await(() -> model.getEntities().stream().anyMatch(e -> String.valueOf(e.getId()).equals(node)));
			assertTrue(status(TIMERS[0], "enable"));
			await(() -> property(node, "CAPABILITIES").contains("THERMAL_MONITORING"));
			// No IPMI session opens to the node's BMC, so its key state becomes -1.
			assertTrue(status(TIMERS[2], "enable"));
			await(() -> property(node, "CUSTOMIZED_INFO").equals(secret + ",-1"));
			for (String timer : TIMERS) {
				assertEquals(false, status(timer, "disable"));
			}
		} finally {
			back(this, own);
		}
	}
}
