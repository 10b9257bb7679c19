/*
 * Checks group power tasks. A scheduled power-on of two nodes waits for its start time, then
 * powers them in the given order. An immediate power-off runs at once, and a repeating task
 * schedules its next run. A task that includes an unknown server stops with an error message.
 * Tasks are polled through await; status 3 is seen while a task waits for a run and 2 once it has
 * finished, as the status text checks show.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Group power on and off tasks, scheduled or at once, polled until done. */
public class GroupPowerTaskTest extends DcmTestSupport {
	private static final String P = "/dcm/policy/";

	/**
	 * Adds a node with forceAddition true and returns its id body.
	 */
	private String node(String address) throws Exception {
		return call("POST", "/dcm/entity", "entityType", "\"NODE\"", "properties",
				"[{\"name\":\"BMC_ADDRESS\",\"value\":\"" + address + "\"}]", "forceAddition", "true");
	}

	private String status(String node) throws Exception {
		return call("GET", "/dcm/entity/getEntityProperty", "entityId", node, "propertyName", "\"NODE_STATUS\"");
	}

	/** Polls the task every 100 ms (at most 5 s) until it has the status; true when it was seen running, no other task allowed. */
	private boolean await(String task, int status) throws Exception {
		// Records whether any poll saw status 1 while canRunPowerOnOffGroup answered false.
		boolean running = false;
		for (int i = 0; i < 50; i++) {
			int now = Integer.parseInt(call("GET", P + "powerOnOffGroupStatus", "taskId", task));
			running |= now == 1 && call("GET", P + "canRunPowerOnOffGroup").equals("false");
			if (now == status) {
				return running;
			}
			Thread.sleep(100);
		}
		// 50 polls at 100 ms give about 5 s before the test fails.
		throw new AssertionError("task " + task + " never reached status " + status);
	}

	@Test
	public void groupTasksPowerTheNodesInOrderAtTheStartTimeOrAtOnce() throws Exception {
		String a = node("10.115.0.1");
		String b = node("10.115.0.2");
		// Both nodes start off so the power-on task has a visible effect.
		call("PUT", P + "powerOff", "entityIds", "[" + a + "," + b + "]", "option", "\"HARD_OFF\"");
		// The start time is two seconds ahead, in the format the endpoint parses, so the task can
		// be seen waiting first.
		String start = Utility.DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis() + 2000));
		// entityIds come in the order b, a, so the message later reads b->a and serverIds keep
		// that order.
		String on = call("PUT", P + "powerOnGroup", "entityIds", "[" + b + "," + a + "]", "servers", "[\"b\",\"a\"]",
				"delay", "300", "startTime", start, "repeat", "false", "endTime", "null", "days", "null");
		// While waiting with status 3, node a must still be off.
		await(on, 3);
		assertEquals("Scheduling", call("GET", P + "powerOnOffGroupStatusStr", "taskId", on));
		// The message shows the start time reformatted with CLEAR_DATE_FORMAT.
		assertEquals("Next Run Time: " + Utility.CLEAR_DATE_FORMAT.format(Utility.DATE_TIME_FORMAT.parse(start)),
				call("GET", P + "powerOnOffGroupMessage", "taskId", on));
		assertEquals("off", status(a));
		// true means the task was seen running while no other group task was allowed to run.
		assertTrue(await(on, 2));
		assertEquals("Finished", call("GET", P + "powerOnOffGroupStatusStr", "taskId", on));
		assertEquals(b + "->" + a, call("GET", P + "powerOnOffGroupMessage", "taskId", on));
		// The run time text must not sort before the start time text.
		assertTrue(call("GET", P + "powerOnOffGroupRunTime", "taskId", on).compareTo(start) >= 0);
		assertNotEquals("", call("GET", P + "powerOnOffGroupDoneTime", "taskId", on));
		assertEquals("on", status(a));
		assertEquals("on", status(b));

		// Start time "null": the servers are powered at once.
		String off = call("PUT", P + "powerOffGroup", "entityIds", "[" + a + "," + b + "]", "servers", "[\"a\",\"b\"]",
				"option", "\"SOFT_OFF\"", "delay", "0", "startTime", "null", "repeat", "false", "endTime", "null", "days", "null");
		// The order a, b shows in the message as a->b.
		await(off, 2);
		assertEquals(a + "->" + b, call("GET", P + "powerOnOffGroupMessage", "taskId", off));
		assertEquals("off", status(b));
		// With no task running, a new group task may run again.
		assertEquals("true", call("GET", P + "canRunPowerOnOffGroup"));
		String tasks = call("GET", P + "powerOnOffGroupTasks");
		assertEquals(List.of("SOFT_OFF"), json(tasks, "$[?(@.id == " + off + ")].powerOffOption"));
		// serverIds keep the order b, a given when the task was created.
		assertEquals(List.of(List.of(Integer.valueOf(b), Integer.valueOf(a))), json(tasks, "$[?(@.id == " + on + ")].serverIds"));

		// Repeated without a start time: after the first run the next one is scheduled.
		String weekly = call("PUT", P + "powerOnGroup", "entityIds", "[" + a + "]", "servers", "[\"a\"]", "delay", "0",
				"startTime", "null", "repeat", "true", "endTime", "null", "days", "[\"MONDAY\"]");
		// After its first run the task is back in status 3, waiting for the next Monday.
		await(weekly, 3);
		assertTrue(call("GET", P + "powerOnOffGroupMessage", "taskId", weekly).startsWith(a + ", Next Run Time: "));
		assertEquals("on", status(a));

		// A server that cannot be powered ends the run, and the message says so.
		String failed = call("PUT", P + "powerOffGroup", "entityIds", "[" + a + ",999999]", "servers", "[\"a\",\"x\"]",
				"option", "\"SOFT_OFF\"", "delay", "0", "startTime", "null", "repeat", "false", "endTime", "null", "days", "null");
		await(failed, 2);
		// The run powers a, then stops at id 999999, and the message names the failed id after
		// Error.
		assertTrue(call("GET", P + "powerOnOffGroupMessage", "taskId", failed).matches(a + ", Error: .*999999.*"));
	}
}
