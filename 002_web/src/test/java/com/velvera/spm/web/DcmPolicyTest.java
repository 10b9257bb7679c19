/*
 * Drives the policy endpoints on a rack of two nodes. A POWER_LIMIT policy with priority lists is
 * set on the rack, and an INLET_TEMPERATURE_LIMIT Ex policy with a schedule is set on one node.
 * Each is read back after state switches and updates, then deleted. The test then powers the rack
 * and single nodes off and on, reading NODE_STATUS after each step. Finally it checks that power
 * saving and disabling cores lower a loaded node's latest AVG_PWR reading. Ids from earlier calls
 * feed later ones, so the order of steps matters.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Policies (and Ex) set, scheduled, switched, updated and removed; nodes powered off and on. */
public class DcmPolicyTest extends DcmTestSupport {
	private static final String P = "/dcm/policy/";

	/**
	 * Adds an entity with a single property, forcing the addition, and returns its id body.
	 */
	private String add(String type, String property, String value) throws Exception {
		return call("POST", "/dcm/entity", "entityType", "\"" + type + "\"", "properties",
				"[{\"name\":\"" + property + "\",\"value\":\"" + value + "\"}]", "forceAddition", "true");
	}

	private String status(String node) throws Exception {
		return call("GET", "/dcm/entity/getEntityProperty", "entityId", node, "propertyName", "\"NODE_STATUS\"");
	}

	private double power(String node) throws Exception {
		return json(call("GET", "/dcm/monitor/getLatestQueryData", "entityId", node, "queryType", "\"AVG_PWR\""), "$.value");
	}

	@Test
	public void policiesAndPowerFollowTheCalls() throws Exception {
		String a = add("NODE", "BMC_ADDRESS", "10.114.0.1");
		String b = add("NODE", "BMC_ADDRESS", "10.114.0.2");
		String rack = add("RACK", "NAME", "policy test rack");
		call("PUT", "/dcm/entity/associateEntity", "groupId", rack, "entityId", a);
		call("PUT", "/dcm/entity/associateEntity", "groupId", rack, "entityId", b);

		// a is low priority and b high; the update below swaps them, and highPriorityList[0] is
		// checked both times.
		String cap = call("POST", P + "setPolicy", "entityId", rack, "policyType", "\"POWER_LIMIT\"", "threshold", "300",
				"description", "cap", "enabled", "true", "lowPriorityList", "[" + a + "]", "highPriorityList", "[" + b + "]");
		String data = call("GET", P + "getPolicyData", "policyId", cap);
		assertEquals("POWER_LIMIT", json(data, "$.policyType"));
		// JsonPath reads a JSON integer as Integer, so the id text is converted before comparing.
		assertEquals(Integer.valueOf(b), json(data, "$.highPriorityList[0]"));
		assertEquals("true", call("GET", P + "isPolicyActive", "policyId", cap));
		call("PUT", P + "setPolicyState", "policyId", cap, "enabled", "false");
		assertEquals("false", call("GET", P + "getPolicyState", "policyId", cap));
		// A disabled policy must also report itself as not active.
		assertEquals("false", call("GET", P + "isPolicyActive", "policyId", cap));
		call("PUT", P + "updatePolicy", "policyId", cap, "threshold", "250", "description", "cap2", "updatePriorityLists",
				"true", "lowPriorityList", "[" + b + "]", "highPriorityList", "[" + a + "]");
		data = call("GET", P + "getPolicyData", "policyId", cap);
		assertEquals(250, (int) json(data, "$.threshold"));
		assertEquals(Integer.valueOf(a), json(data, "$.highPriorityList[0]"));

		String temp = call("POST", P + "setPolicyEx", "entityId", a, "policyType", "\"INLET_TEMPERATURE_LIMIT\"",
				"threshold", "30", "reserveBudget", "5", "description", "temp", "enabled", "true", "priorityList",
				"[{\"entityId\":" + a + ",\"priority\":1}]");
		// Scheduled with no end time, from hour 8 to 18 on Monday and Friday only; days[1] is read
		// back as FRIDAY.
		call("PUT", P + "schedulePolicy", "policyId", temp, "startTime", "2026-01-01T00:00:00+0000", "endTime", "null",
				"startHour", "8", "endHour", "18", "days", "[\"MONDAY\",\"FRIDAY\"]");
		// updatePriorityLists false keeps the old list, so priority 1 survives even though a null
		// list is passed.
		call("PUT", P + "updatePolicyEx", "policyId", temp, "threshold", "35", "reserveBudget", "2", "description", "temp2",
				"updatePriorityLists", "false", "priorityList", "null");
		data = call("GET", P + "getPolicyDataEx", "policyId", temp);
		assertEquals(2, (int) json(data, "$.reserveBudget"));
		assertEquals(1, (int) json(data, "$.priorityList[0].priority"));
		assertEquals("FRIDAY", json(data, "$.days[1]"));
		// Each policy is listed only under the entity it was set on: the rack's policy does not
		// show under node a, nor a's under the rack.
		assertEquals("[" + cap + "]", call("GET", P + "enumeratePolicies", "entityId", rack));
		assertEquals("[" + temp + "]", call("GET", P + "enumeratePolicies", "entityId", a));
		call("DELETE", "/dcm/policy", "policyId", cap);
		call("DELETE", "/dcm/policy", "policyId", temp);
		assertEquals("[]", call("GET", P + "enumeratePolicies", "entityId", a));

		// Powering off the rack must power off each of its nodes.
		call("PUT", P + "powerOff", "entityIds", "[" + rack + "]", "option", "\"SOFT_OFF\"");
		assertEquals("off", status(a));
		// powerOnServer acts on a only; b stays off until powerOn.
		call("PUT", P + "powerOnServer", "serverId", a);
		assertEquals("on", status(a));
		assertEquals("off", status(b));
		call("PUT", P + "powerOn", "entityIds", "[" + b + "]");
		call("PUT", P + "powerOffServer", "serverId", a, "option", "\"HARD_OFF\"");
		assertEquals("off", status(a));
		assertEquals("on", status(b));

		// Half workload gives a baseline. Power saving must drop it by more than 5, and positive
		// feedback must restore it within 1. Disabling 8 cores after saving stops must drop it
		// again.
		call("PUT", P + "updateWorkloadIntensity", "entityId", b, "workload", "0.5");
		double full = power(b);
		call("PUT", P + "startPowerSaving", "entityId", b);
		assertTrue(power(b) < full - 5);
		call("PUT", P + "updatePerformanceFeedback", "entityId", b, "feedback", "true");
		assertEquals(full, power(b), 1);
		call("PUT", P + "stopPowerSaving", "entityId", b);
		call("PUT", P + "disableCore", "entityId", b, "disableCoreNumber", "8");
		assertTrue(power(b) < full - 5);
	}
}
