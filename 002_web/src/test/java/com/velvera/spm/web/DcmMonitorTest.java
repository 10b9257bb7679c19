/*
 * Checks monitoring reads against a rack of three nodes, one of them created with NODE_STATUS off.
 * At each time the rack's power must be the sum of its nodes' values, and the off node must read
 * zero. It then checks the workload pattern endpoints. Separately, it checks that the Utility time
 * parser gives each thread its own result when several threads call it at once.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** Readings of nodes and of their group, times as text, and workload patterns sent back as JSON. */
public class DcmMonitorTest extends DcmTestSupport {
	private static final String M = "/dcm/monitor/";

	/**
	 * Adds an entity of the given type with forceAddition false and returns its id body.
	 */
	private String add(String type, String properties) throws Exception {
		return call("POST", "/dcm/entity", "entityType", "\"" + type + "\"", "properties", properties, "forceAddition", "false");
	}

	private String node(String address, String status) throws Exception {
		return add("NODE", "[{\"name\":\"BMC_ADDRESS\",\"value\":\"" + address + "\"},{\"name\":\"NODE_STATUS\",\"value\":\"" + status + "\"}]");
	}

	@Test
	public void groupSumsItsNodesAndAnOffNodeReadsZero() throws Exception {
		String a = node("10.135.0.1", "on");
		String b = node("10.135.0.2", "on");
		String off = node("10.135.0.3", "off");
		String rack = add("RACK", "[{\"name\":\"NAME\",\"value\":\"monitor rack\"}]");
		for (String n : new String[] {a, b, off}) {
			call("PUT", "/dcm/entity/associateEntity", "groupId", rack, "entityId", n);
		}

		// SELF_AND_CHILDREN must return rows for the rack and for each child at the same times;
		// null start and end and aggPeriod 0 are sent as text.
		String data = call("GET", M + "getQueryData", "entityId", rack, "queryType", "\"AVG_PWR\"", "aggregationLevel",
				"\"SELF_AND_CHILDREN\"", "startTime", "null", "endTime", "null", "aggPeriod", "0");
		// JsonPath filter expressions return lists, so times holds one entry per rack row.
		List<String> times = json(data, "$.ptData[?(@.entityId == " + rack + ")].time");
		// Times must come back as ISO text with a T between date and time, not as numbers.
		assertTrue(!times.isEmpty() && times.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*"));
		for (String t : times) {
			List<Double> group = json(data, "$.ptData[?(@.time == '" + t + "' && @.entityId == " + rack + ")].value");
			List<Double> nodes = json(data, "$.ptData[?(@.time == '" + t + "' && @.entityId != " + rack + ")].value");
			List<Double> zero = json(data, "$.ptData[?(@.time == '" + t + "' && @.entityId == " + off + ")].value");
			// Besides the rack's row, each time must carry three node rows: both on nodes and the
			// off one.
			assertEquals(3, nodes.size());
			// The rack value must equal the sum of the three node values within 0.25.
			assertEquals(group.get(0), nodes.stream().mapToDouble(Double::doubleValue).sum(), 0.25);
			assertTrue(group.get(0) > 0);
			assertEquals(0.0, zero.get(0), 0);
		}
		String latest = call("GET", M + "getLatestQueryData", "entityId", off, "queryType", "\"AVG_PWR\"");
		assertEquals(0.0, (double) json(latest, "$.value"), 0);
		assertEquals("0", call("GET", M + "getObservedMaxPower", "entityId", off));

		// A workload that fills the server leaves no headroom; an empty one leaves some.
		String pattern = call("GET", M + "getWorkloadPattern", "serverId", a, "aggPeriod", "600");
		assertTrue((double) json(pattern, "$.power") > 0);
		String full = "{\"cpuUtilization\":100,\"memoryUtilization\":0,\"ioUtilization\":0,\"power\":1}";
		// A pattern using all of the CPU must leave exactly 0.0, while an empty pattern {} must
		// leave more than zero.
		assertEquals("0.0", call("GET", M + "evaluateServerForWorkload", "serverId", b, "pattern", full, "aggPeriod", "600"));
		assertTrue(Double.parseDouble(call("GET", M + "evaluateServerForWorkload", "serverId", b, "pattern", "{}", "aggPeriod", "600")) > 0);
		// The ranking uses the pattern read from node a; node b must appear exactly once and the
		// off node not at all.
		String ranked = call("GET", M + "rankServersForWorkload", "pattern", pattern, "aggPeriod", "600");
		assertTrue(((List<?>) json(ranked, "$[?(@.serverId == " + b + ")]")).size() == 1);
		assertTrue(((List<?>) json(ranked, "$[?(@.serverId == " + off + ")]")).isEmpty());
	}

	/** Request threads parse their start and end times at the same time. */
	@Test
	public void timesParsedAtOnceStayTheirOwn() throws Exception {
		// Four threads each parse their own time 2000 times, so any state shared between parses
		// shows up as another thread's result.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<String>> wrong = new ArrayList<>();
		for (int t = 1; t <= 4; t++) {
			// For each t, the month, day and hour all carry the digit t, so any mix-up between
			// threads changes the text.
			String time = "2026-0" + t + "-1" + t + "T0" + t + ":00:00+0000";
			wrong.add(threads.submit(() -> {
				for (int i = 0; i < 2000; i++) {
					String parsed = Utility.toXMLGregorianCalendar(time).toGregorianCalendar().toInstant().toString();
					// The expected Instant text is the first 19 characters plus Z, which holds
					// because every offset is +0000.
					if (!parsed.equals(time.substring(0, 19) + "Z")) {
						// The first wrong parse is returned so the failing assertion shows it.
						return parsed;
					}
				}
				return null;
			}));
		}
		for (Future<String> result : wrong) {
			// get waits for each thread; null means every one of its parses matched.
			assertNull(result.get());
		}
		threads.shutdown();
	}
}
