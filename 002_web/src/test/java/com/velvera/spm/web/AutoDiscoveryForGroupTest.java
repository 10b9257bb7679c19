/*
 * Drives auto-discovery tasks end to end through REST: a task is built in code, posted as JSON,
 * then polled until the task listing reports it Finished, and its group's nodes are read back by
 * property. Each test instance adds a nanoTime suffix to group names, so tasks are matched by name
 * even when the shared server holds tasks from other tests or earlier runs. The tests cover
 * creating a group against reusing one, weekly scheduling, a deselection that lasts across runs
 * and storage, stop and restart, removal, id allocation after a reload, and a serial-number filter
 * that matches nothing.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static java.util.stream.Collectors.toList;

import com.google.gson.Gson;
import com.intel.dcm.intf.wsdl.Day;
import com.velvera.jdcm.data.AutoDiscoveryForGroupTask;
import com.velvera.jdcm.data.DiscoveryRule;
import com.velvera.jdcm.nodes.DcmGroup;
import com.velvera.spm.web.database.AutoDiscoveryForGroupDB;
import com.velvera.spm.web.managers.AutoDiscoveryForGroupTaskManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** Auto-discovery tasks for groups, run against the stand-in DCM server. */
public class AutoDiscoveryForGroupTest extends DcmTestSupport {
	/**
	 * The controller's own Gson, so tasks and rules go out and come back in the form the REST
	 * layer reads and writes.
	 */
	private final Gson gson = SpmController.getGson();
	private final String tag = "-" + System.nanoTime();

	/**
	 * groupId is only a request: when no group has that id the server creates one with an id of
	 * its own, as the first test checks.
	 */
	private AutoDiscoveryForGroupTask task(String group, long groupId, DiscoveryRule... rules) {
		DcmGroup dcmGroup = new DcmGroup();
		dcmGroup.setId(groupId);
		dcmGroup.setName(group + tag);
		AutoDiscoveryForGroupTask task = new AutoDiscoveryForGroupTask();
		task.setDcmGroup(dcmGroup);
		task.setBmcUser("admin");
		task.setBmcPassword("secret");
		task.setEnable(true);
		task.setRules(Arrays.asList(rules));
		return task;
	}

	/** A rule as a REST caller writes it. */
	private DiscoveryRule rule(int type, String first, String second) {
		// Type 0 is a start-to-end range with a netmask, type 1 a list of CIDR ranges and any
		// other type a serial-number wildcard; the JSON keys, seialNum included, must match
		// DiscoveryRule's field names exactly, or Gson leaves the field unset.
		return gson.fromJson(type == 0 ? "{type:0,startIP:'" + first + "',endIP:'" + second + "',netMask:'255.255.255.0'}"
				: type == 1 ? "{type:1,ipRanges:['" + first + "']}" : "{type:" + type + ",wildcardType:2,seialNum:'" + first + "'}",
				DiscoveryRule.class);
	}

	/** Adds or updates the task through REST; the task as read back once its run has ended. */
	private AutoDiscoveryForGroupTask run(String action, AutoDiscoveryForGroupTask task) throws Exception {
		// action becomes part of the endpoint name, giving addAutoDiscoveryForGroupTask or
		// updateAutoDiscoveryForGroupTask.
		call("POST", "/dcm/entity/" + action + "AutoDiscoveryForGroupTask", "task", gson.toJson(task));
		return finished(task);
	}

	private AutoDiscoveryForGroupTask finished(AutoDiscoveryForGroupTask task) throws Exception {
		// At most 200 rounds of 50 ms, about ten seconds, before the test fails.
		for (int i = 0; i < 200; i++) {
			for (AutoDiscoveryForGroupTask read : gson.fromJson(call("GET", "/dcm/entity/getAutoDiscoveryForGroupTasks"), AutoDiscoveryForGroupTask[].class)) {
				// Matched by the tagged group name, because the task built here was never given
				// the server's id.
				if (read.getDcmGroup().getName().equals(task.getDcmGroup().getName()) && "Finished".equals(read.getStatus())) {
					return read;
				}
			}
			Thread.sleep(50);
		}
		fail("the run did not end");
		// Never reached, since fail throws; it only satisfies the method's return type.
		return null;
	}

	private List<String> nodes(AutoDiscoveryForGroupTask task, String property) throws Exception {
		// A JsonPath filter takes the named property of every node; sorting makes the comparison
		// independent of listing order.
		return DcmTestSupport.<List<String>>json(call("GET", "/dcm/entity/enumerateEntitiesWithDetails", "entityId", String.valueOf(task.getDcmGroup().getId()),
				"entityType", "NODE"), "$[*].entityProperty[?(@.name=='" + property + "')].value").stream().sorted().collect(toList());
	}

	@Test
	public void tasksDiscoverIntoTheirGroupsAndKeepTheirSelection() throws Exception {
		// A missing group is created; the nodes are named by address, with the key check's "no SW FRU" info.
		AutoDiscoveryForGroupTask range = task("range", 987654, rule(0, "127.6.6.1", "127.6.6.2"));
		Calendar start = Calendar.getInstance();
		// The start lies ten days back and the only listed weekday is two days ahead, so the next
		// run can only fall on that weekday.
		start.add(Calendar.DATE, -10);
		Calendar listed = Calendar.getInstance();
		listed.add(Calendar.DATE, 2);
		range.setStartTime(start);
		// DAY_OF_WEEK counts from 1 for Sunday, so the index into Day.values() relies on Day
		// listing Sunday first.
		range.setDays(Arrays.asList(Day.values()[listed.get(Calendar.DAY_OF_WEEK) - 1]));
		range = run("add", range);
		// The requested id is not kept, because the server created the group anew.
		assertNotEquals(987654, range.getDcmGroup().getId());
		assertEquals(Arrays.asList("127.6.6.1", "127.6.6.2"), nodes(range, "NAME"));
		assertTrue(nodes(range, "CUSTOMIZED_INFO").stream().allMatch(info -> info.endsWith(",-1")));
		// The next run is on the listed day, after now.
		Calendar next = range.getNextRunTime();
		assertEquals(listed.get(Calendar.DAY_OF_WEEK), next.get(Calendar.DAY_OF_WEEK));
		// Two days plus five puts the bound a week after now, so the next run must come between
		// now and then.
		listed.add(Calendar.DATE, 5);
		assertTrue(next.after(Calendar.getInstance()) && next.before(listed));

		String group = call("POST", "/dcm/entity", "entityType", "\"LOGICAL_GROUP\"", "properties", "[{\"name\":\"NAME\",\"value\":\"cidr\"}]",
				"forceAddition", "false");
		// This group existed before the task, so the task must keep its id instead of creating a
		// group.
		AutoDiscoveryForGroupTask cidr = run("add", task("cidr", Long.parseLong(group), rule(1, "127.6.7.0/30", null)));
		assertEquals(Long.parseLong(group), cidr.getDcmGroup().getId());
		// A /30 block holds four addresses, and only the middle two become nodes.
		assertEquals(Arrays.asList("127.6.7.1", "127.6.7.2"), nodes(cidr, "NAME"));
		// No start time or days were set, so nothing is scheduled.
		assertNull(cidr.getNextRunTime());

		// A deselected device leaves the group on the next run, and stays deselected (by platform id).
		cidr.getDcmEntityDiscoverInfos().get(0).setSelected(false);
		// The update reruns discovery, and the deselected first device is left out of the group.
		cidr = run("update", cidr);
		assertEquals(Arrays.asList("127.6.7.2"), nodes(cidr, "NAME"));
		assertFalse(cidr.getDcmEntityDiscoverInfos().get(0).isSelected());

		// Stopped, restarted, read back from SQLite as after a restart of the web app, removed.
		call("PUT", "/dcm/entity/stopAutoDiscoveryForGroupTask", "taskId", String.valueOf(range.getId()));
		// Restarting reruns the range task; finished then waits for it to be Finished again.
		call("PUT", "/dcm/entity/restartAutoDiscoveryForGroupTask", "taskId", String.valueOf(range.getId()));
		assertEquals(range.getDcmGroup().getId(), finished(range).getDcmGroup().getId());
		AutoDiscoveryForGroupTask stored = new AutoDiscoveryForGroupTaskManager().getTask(cidr.getId());
		assertEquals("Finished", stored.getStatus());
		assertFalse(stored.getDcmEntityDiscoverInfos().get(0).isSelected());
		assertEquals(range.getDcmGroup().getId(), new AutoDiscoveryForGroupTaskManager().getTask(range.getId()).getDcmGroup().getId());
		call("DELETE", "/dcm/entity/removeAutoDiscoveryForGroupTask", "taskId", String.valueOf(cidr.getId()));
		// A removed task comes back as the literal JSON null.
		assertEquals("null", call("GET", "/dcm/entity/getAutoDiscoveryForGroupTask", "taskId", String.valueOf(cidr.getId())));
	}

	/** After a restart, new ids come after the largest stored one, whatever order the rows come back in. */
	@Test
	public void newIdsFollowTheLargestStoredId() throws Exception {
		AutoDiscoveryForGroupDB db = new AutoDiscoveryForGroupDB();
		db.connect();
		// Stored with the larger id first, so taking the last row read would give the wrong base;
		// the manager has to use the maximum.
		db.insert(900001, "{\"id\":900001}");
		db.insert(900000, "{\"id\":900000}");
		AutoDiscoveryForGroupTaskManager manager = new AutoDiscoveryForGroupTaskManager();
		AutoDiscoveryForGroupTask task = new AutoDiscoveryForGroupTask();
		try {
			manager.addTask(task);
			assertTrue(task.getId() > 900001);
		} finally {
			// Also deletes the new task's row, so repeated runs start from the same stored rows.
			for (int id : new int[] { 900001, 900000, (int) task.getId() }) {
				db.delete(id);
			}
		}
	}

	@Test
	public void preFilterMatchingNothingKeepsEveryDevice() throws Exception {
		// Rule type 3 with SN* is the serial filter; it matches none of the three devices, and all
		// three are still added.
		AutoDiscoveryForGroupTask task = run("add", task("filter", 987655, rule(0, "127.6.8.1", "127.6.8.3"), rule(3, "SN*", null)));
		assertEquals(3, task.getDcmEntityDiscoverInfos().size());
		assertEquals(Arrays.asList("127.6.8.1", "127.6.8.2", "127.6.8.3"), nodes(task, "NAME"));
	}
}
