package com.velvera.spm.web;

import static com.velvera.spm.web.DcmEntityTest.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvera.jdcm.commander.DcmCommander;
import com.velvera.jdcm.models.DcmModel;
import com.velvera.jdcm.nodes.DcmNode;
import com.velvera.jutility.util.SecretUtility;
import com.velvera.standin.dcm.DcmStandIn;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.xml.ws.Endpoint;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** The timers switched and reported, and the first run of each doing its work. */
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

	/**
	 * Checks every 100 ms for at most 100 tries, about 10 s, then asserts once more so a late
	 * success still passes.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/**
	 * The PUT sets the status and the GET must report the same value, which is then returned.
	 */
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
			// CUSTOMIZED_INFO holds the encrypted address and, after a comma, a key state that
			// starts at 1.
			String secret = SecretUtility.aESEncrypt(address.getBytes(), "pw");
			String node = DcmEntityTest.add(this, "NODE", "t4", p("BMC_ADDRESS", address) + p("CAPABILITIES", "POWER_MONITORING")
					+ p("CUSTOMIZED_INFO", secret + ",1"));

			// The model is read straight from the service's private dcmCommander field.
			DcmModel model = ((DcmCommander) ReflectionTestUtils.getField(dcmService, "dcmCommander")).getDcmView().getModel();
			// True once the model holds a node carrying exactly this customized info, showing that
			// a hierarchy refresh ran.
			Callable<Boolean> refreshed = () -> model.getEntities().stream()
					.anyMatch(e -> e instanceof DcmNode && ((DcmNode) e).getCustomizedInfo().equals(secret + ",1"));
			assertTrue(status(TIMERS[1], "enable"));
			await(refreshed);
			assertTrue(status(TIMERS[0], "enable"));
			await(() -> property(node, "CAPABILITIES").contains("THERMAL_MONITORING"));
			// No IPMI session opens to the node's BMC, so each enabling sets its key state to -1 at once.
			for (int i = 0; i < 2; i++) {
				assertTrue(status(TIMERS[2], "enable"));
				await(() -> property(node, "CUSTOMIZED_INFO").equals(secret + ",-1"));
				assertEquals(false, status(TIMERS[2], "disable"));
				// The key state is put back to 1, and a fresh refresh is awaited so the next round
				// starts from the same state.
				call("PUT", "/dcm/entity", "entityId", node, "properties", "[" + p("CUSTOMIZED_INFO", secret + ",1").substring(1) + "]");
				// Disabling then enabling the refresh timer makes its first run happen again.
				status(TIMERS[1], "disable");
				status(TIMERS[1], "enable");
				await(refreshed);
			}
			for (String timer : TIMERS) {
				assertEquals(false, status(timer, "disable"));
			}
		} finally {
			back(this, own);
		}
	}
}
