/*
 * Runs backup and restore against a DCM endpoint of the test's own, set up by DcmTimerTest.own and
 * handed back by DcmTimerTest.back in finally, whatever the outcome. The first test builds two
 * nodes, a rack, a group, a disabled custom event and a scheduled power-limit policy. It then
 * backs up and restores, finds every entity again by name, and checks memberships, the encrypted
 * customized info, event threshold and state, and the policy's priority and schedule. The second
 * test moves the backup file aside and expects a failed restore that answers 500 and leaves
 * existing entities in place.
 */
package com.velvera.spm.web;

import static com.velvera.spm.web.DcmEntityTest.add;
import static com.velvera.spm.web.DcmEntityTest.named;
import static com.velvera.spm.web.DcmEntityTest.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.velvera.jutility.util.SecretUtility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.ws.Endpoint;

import org.junit.Test;

/** The DCM's configuration backed up and restored in place of itself, on a stand-in of the test's own. */
public class DcmBackupTest extends DcmTestSupport {

	/**
	 * The ids of an entity's direct members as the JSON array the REST call returns; entityType
	 * null lists members of every type.
	 */
	private String members(String group) throws Exception {
		return call("GET", "/dcm/entity/enumerateEntities", "entityId", group, "entityType", "null");
	}

	@Test
	public void restoreReproducesTheBackup() throws Exception {
		Endpoint own = DcmTimerTest.own(this);
		try {
			// Stored as given, so after restore the property must come back equal to this exact
			// string.
			String info = SecretUtility.aESEncrypt("10.93.0.2".getBytes(), "pw") + ",1";
			String n1 = add(this, "NODE", "b6-n1", p("BMC_ADDRESS", "10.93.0.1"));
			String n2 = add(this, "NODE", "b6-n2", p("BMC_ADDRESS", "10.93.0.2") + p("CUSTOMIZED_INFO", info));
			String rack = add(this, "RACK", "b6-rack", "");
			String group = add(this, "LOGICAL_GROUP", "b6-group", "");
			call("PUT", "/dcm/entity/associateEntity", "groupId", rack, "entityId", n1);
			call("PUT", "/dcm/entity/associateEntity", "groupId", rack, "entityId", n2);
			call("PUT", "/dcm/entity/associateEntity", "groupId", group, "entityId", n1);
			call("POST", "/dcm/event/defineCustomEvent", "entityId", n1, "eventType", "\"AVG_PWR\"", "conditionOperator",
					"\"GREATER_THAN\"", "threshold", "5000", "evalPeriod", "60", "description", "b6", "enabled", "false");
			// priorityList names n1 by its id before the backup; the test later expects the
			// restored policy to name the new id m1.
			String policy = call("POST", "/dcm/policy/setPolicyEx", "entityId", rack, "policyType", "\"POWER_LIMIT\"", "threshold", "800",
					"reserveBudget", "10", "description", "b6", "enabled", "true", "priorityList", "[{\"entityId\":" + n1 + ",\"priority\":1}]");
			call("PUT", "/dcm/policy/schedulePolicy", "policyId", policy, "startTime", "2026-01-01T12:00:00+0000", "endTime", "null",
					"startHour", "8", "endHour", "18", "days", "[\"MONDAY\",\"FRIDAY\"]");

			// Restore follows the backup at once and must leave the app connected, as the next
			// assertion checks.
			call("PUT", "/dcm/backupDcm");
			call("PUT", "/dcm/restoreDcm");
			assertTrue(json(call("GET", "/dcm"), "$.connect"));
			// Every id is looked up again by name, because restored entities may carry new ids.
			String m1 = named(this, "b6-n1");
			assertEquals("[" + m1 + "," + named(this, "b6-n2") + "]", members(named(this, "b6-rack")));
			assertEquals("[" + m1 + "]", members(named(this, "b6-group")));
			assertEquals(info, call("GET", "/dcm/entity/getEntityProperty", "entityId", named(this, "b6-n2"), "propertyName", "\"CUSTOMIZED_INFO\""));
			String event = json(call("GET", "/dcm/event/enumerateCustomEvents", "entityId", m1), "$[0]").toString();
			// Only one custom event was defined on n1, so $[0] is that event.
			assertEquals(5000, (int) json(call("GET", "/dcm/event/getCustomEventData", "eventId", event), "$.threshold"));
			assertEquals("false", call("GET", "/dcm/event/getEventState", "eventId", event));
			policy = json(call("GET", "/dcm/policy/enumeratePolicies", "entityId", named(this, "b6-rack")), "$[0]").toString();
			String data = call("GET", "/dcm/policy/getPolicyDataEx", "policyId", policy);
			assertEquals(m1, json(data, "$.priorityList[0].entityId").toString());
			assertEquals("[\"MONDAY\",\"FRIDAY\"]", json(data, "$.days").toString());
			// Only the leading date is compared, not the time or its zone.
			assertTrue(json(data, "$.startTime").toString().startsWith("2026-01-01"));
		} finally {
			DcmTimerTest.back(this, own);
		}
	}

	@Test
	public void restoreWithoutABackupKeepsTheEntities() throws Exception {
		// Moving the file named by Utility.DCM_DB_FILE aside leaves no backup; had records whether
		// it must be moved back in finally.
		Path backup = Paths.get(Utility.DCM_DB_FILE), kept = Paths.get(Utility.DCM_DB_FILE + ".kept");
		Endpoint own = DcmTimerTest.own(this);
		boolean had = Files.exists(backup);
		try {
			if (had) {
				Files.move(backup, kept);
			}
			String node = add(this, "NODE", "b6-kept", p("BMC_ADDRESS", "10.93.0.3"));
			perform("PUT", "/dcm/restoreDcm").andExpect(status().isInternalServerError());
			// The listing for entity 0 must still be exactly the node added before the failed
			// restore.
			assertEquals("[" + node + "]", call("GET", "/dcm/entity/enumerateEntities", "entityId", "0", "entityType", "null"));
		} finally {
			if (had) {
				Files.move(kept, backup);
			}
			DcmTimerTest.back(this, own);
		}
	}
}
