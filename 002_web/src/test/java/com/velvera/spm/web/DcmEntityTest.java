/*
 * Runs the entity REST endpoints through one long scenario and provides the static helpers p, add
 * and named that other tests import. p writes one property as a JSON object with a leading comma,
 * so calls can chain several; add drops the comma of its NAME property to open the array. The
 * scenario builds nodes, a rack, a group and an enclosure holding a blade, then checks listing,
 * search, properties, parents and node commands. Finally it exports the hierarchy, keeps only the
 * e9- entries, deletes the groups and imports the file to bring them back.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Entities added (through the product key check), grouped, read, changed, commanded, exported, imported. */
public class DcmEntityTest extends DcmTestSupport {
	private static final String E = "/dcm/entity/";

	static String p(String name, String value) {
		return ",{\"name\":\"" + name + "\",\"value\":\"" + value + "\"}";
	}

	static String add(DcmTestSupport t, String type, String name, String more) throws Exception {
		return t.call("POST", "/dcm/entity", "entityType", "\"" + type + "\"", "properties", "[" + p("NAME", name).substring(1) + more + "]",
				"forceAddition", "false");
	}

	static String named(DcmTestSupport t, String name) throws Exception {
		// Takes the first id whose NAME matches the whole string; if several entities share the
		// name, the rest are ignored.
		return json(t.call("GET", E + "findEntities", "entityProperty", "\"NAME\"", "searchString", name, "fullMatch", "true"), "$[0]").toString();
	}

	@Test
	public void entitiesFollowTheCalls() throws Exception {
		String n1 = add(this, "NODE", "e9-n1", p("BMC_ADDRESS", "10.95.0.1") + p("BMC_USER", "u") + p("BMC_PASSWORD", "p"));
		String n2 = add(this, "NODE", "e9-n2", p("BMC_ADDRESS", "10.95.0.2"));
		String rack = add(this, "RACK", "e9-rack", "");
		String group = add(this, "LOGICAL_GROUP", "e9-group", "");
		call("PUT", E + "associateEntity", "groupId", rack, "entityId", n1);
		call("PUT", E + "associateEntity", "groupId", rack, "entityId", n2);
		call("PUT", E + "associateEntity", "groupId", group, "entityId", n1);
		// entityType null lists the rack's members of every type.
		assertEquals("[" + n1 + "," + n2 + "]", call("GET", E + "enumerateEntities", "entityId", rack, "entityType", "null"));
		assertTrue(call("GET", E + "enumerateEntitiesWithDetails", "entityId", rack, "entityType", "\"NODE\"").contains("e9-n2"));
		// With fullMatch false the partial string e9-n finds both nodes.
		assertEquals("[" + n1 + "," + n2 + "]", call("GET", E + "findEntities", "entityProperty", "\"NAME\"", "searchString", "e9-n", "fullMatch", "false"));
		assertTrue(call("GET", E + "findEntitiesWithDetails", "entityProperty", "\"BMC_ADDRESS\"", "searchString", "10.95.0.2", "fullMatch",
				"true").contains("\"e9-n2\""));
		assertTrue(call("GET", "/dcm/entity", "entityId", n1).contains(p("BMC_USER", "u").substring(1)));
		call("PUT", "/dcm/entity", "entityId", n2, "properties", "[" + p("ASSET_TAG", "e9-tag").substring(1) + "]");
		assertEquals("e9-tag", call("GET", E + "getEntityProperty", "entityId", n2, "propertyName", "\"ASSET_TAG\""));
		assertEquals(rack, call("GET", E + "getPhysicalParent", "entityId", n1));
		assertEquals("[" + group + "]", call("GET", E + "getImmediateLogicalPredecessors", "entityId", n1));
		call("PUT", E + "disassociateEntity", "groupId", group, "entityId", n1);
		assertEquals("[]", call("GET", E + "getImmediateLogicalPredecessors", "entityId", n1));

		// Discovery over a two-address range; $[1] is the second device found.
		assertEquals("10.95.1.2", json(call("GET", E + "discoverEntities", "startIp", "10.95.1.1", "endIp", "10.95.1.2",
				"netMask", "255.255.0.0", "protocolType", "\"IPMI\"", "properties", "[]"), "$[1].address"));
		assertEquals("10.95.1.7", json(call("GET", E + "identifyEntityByProtocol", "protocolType", "\"IPMI\"", "properties",
				"[" + p("BMC_ADDRESS", "10.95.1.7").substring(1) + "]"), "$.address"));
		for (String command : new String[] { "rediscoverEntity", "reconnectEntity", "launchPTU", "rediscoverNodeCapabilities", "clearNodePolicies" }) {
			// Only rediscoverNodeCapabilities and clearNodePolicies end in s, and they take
			// nodeId; the other commands take entityId.
			call("PUT", E + command, command.endsWith("s") ? "nodeId" : "entityId", n1);
		}

		String enclosure = add(this, "ENCLOSURE", "e9-enclosure", "");
		String blade = add(this, "NODE", "blade", p("BMC_ADDRESS", "10.95.0.3"));
		call("PUT", E + "associateEntity", "groupId", enclosure, "entityId", blade);
		String info = call("GET", E + "getEnclosureAndBladeInfo", "entityId", blade);
		assertEquals(enclosure, json(info, "$.enclosureId").toString());
		assertEquals("[" + blade + "]", json(info, "$.bladeIds").toString());

		// This test's part of the exported hierarchy comes back in place of the removed entities.
		File file = File.createTempFile("hierarchy", ".json");
		call("PUT", E + "exportHierarchy", "fileName", file.getPath());
		// The JsonPath regex filter keeps only entries named e9-..., so entities of other tests
		// are not imported again.
		List<Object> mine = json(new String(Files.readAllBytes(file.toPath())), "$[?(@.properties.NAME =~ /e9-.*/)]");
		Files.write(file.toPath(), new Gson().toJson(mine).getBytes());
		// Deleting the rack, group and enclosure also removes their nodes, as the lookup of n1
		// below shows.
		for (String id : new String[] { rack, group, enclosure }) {
			call("DELETE", "/dcm/entity", "entityId", id);
		}
		String gone = perform("GET", "/dcm/entity", "entityId", n1).andReturn().getResponse().getContentAsString();
		// A missing entity answers 500 with an SpmResponse body whose message says it does not
		// exist.
		assertEquals(500, (int) json(gone, "$.status"));
		assertTrue(json(gone, "$.message").toString().contains("does not exist"));
		call("PUT", E + "importHierarchy", "filePath", file.getPath(), "forceAddition", "false");
		file.delete();
		// Imported entities get new ids, so the rack and its nodes are found again by name.
		rack = named(this, "e9-rack");
		assertEquals("[" + named(this, "e9-n1") + "," + named(this, "e9-n2") + "]", call("GET", E + "enumerateEntities", "entityId", rack, "entityType", "null"));
		// Deleting the reimported rack also removes its two nodes.
		call("DELETE", "/dcm/entity", "entityId", rack);
	}
}
