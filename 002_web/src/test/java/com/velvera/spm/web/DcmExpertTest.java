/*
 * Checks the expert endpoints. A power model must predict from its utilization points, and a
 * server power profile must set the power read for nodes of its device model. A hard-off node must
 * count as low utilization. Model, profile and node ids are response bodies reused in the later
 * calls.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Power models predict from their points; a power profile sets the power of its device model. */
public class DcmExpertTest extends DcmTestSupport {
	private static final String X = "/dcm/expert/";

	/**
	 * Latest AVG_PWR reading of the node, taken as a double from $.value.
	 */
	private double power(String node) throws Exception {
		return json(call("GET", "/dcm/monitor/getLatestQueryData", "entityId", node, "queryType", "\"AVG_PWR\""), "$.value");
	}

	@Test
	public void predictionsAndProfilesFollowTheirPoints() throws Exception {
		// Points are given out of utilization order; the expected predictions are the
		// straight-line values between neighbouring points.
		String model = call("POST", X + "addPowerModel", "description", "expert test", "powerUtilizationData",
				"[{\"utilization\":100,\"power\":240},{\"utilization\":0,\"power\":100},{\"utilization\":50,\"power\":200}]");
		// 25 lies between (0,100) and (50,200), so 100 + 25/50 × 100 = 150.
		assertEquals("150.0", call("GET", X + "predictPower", "modelId", model, "utilizationData", "[25]"));
		// 75 lies between (50,200) and (100,240), giving 200 + 25/50 × 40 = 220; 185 is the mean
		// of 150 and 220.
		assertEquals("185.0", call("GET", X + "predictPower", "modelId", model, "utilizationData", "[25,75]"));
		call("DELETE", X + "removePowerModel", "modelId", model);
		// perform skips the 200 check that call makes, so only the text of the body is tested
		// after removal.
		assertTrue(perform("GET", X + "predictPower", "modelId", model, "utilizationData", "[25]").andReturn()
				.getResponse().getContentAsString().contains("does not exist"));

		String node = call("POST", "/dcm/entity", "entityType", "\"NODE\"", "properties", "[{\"name\":\"BMC_ADDRESS\",\"value\":"
				+ "\"10.112.0.1\"},{\"name\":\"DEVICE_MODEL\",\"value\":\"expert test model\"}]", "forceAddition", "false");
		// idlePower equals maxPower, so a node with this DEVICE_MODEL must read exactly that power
		// whatever its load.
		String profile = call("POST", X + "addServerPowerProfile", "serverPowerProfile",
				"{\"model\":\"expert test model\",\"idlePower\":120,\"maxPower\":120}");
		assertEquals(120, power(node), 0);
		call("PUT", X + "updateServerPowerProfile", "serverPowerProfile",
				"{\"profileId\":" + profile + ",\"model\":\"expert test model\",\"idlePower\":90,\"maxPower\":90}");
		assertEquals(90, power(node), 0);
		assertEquals(List.of(90.0), json(call("GET", X + "enumerateServerPowerProfiles"), "$[?(@.profileId == " + profile + ")].maxPower"));
		call("DELETE", X + "removeServerPowerProfile", "profileId", profile);
		// Once the profile is gone, the node no longer reads the profile's value.
		assertTrue(power(node) != 90);

		// A node powered off hard must report zero average utilization and be flagged as low
		// utilization.
		call("PUT", "/dcm/policy/powerOffServer", "serverId", node, "option", "\"HARD_OFF\"");
		String low = call("GET", X + "evaluateLowUtilizationServer", "entityId", node);
		assertEquals(0.0, (double) json(low, "$.averageUtilization"), 0);
		assertTrue(json(low, "$.lowUtilization"));
	}
}
