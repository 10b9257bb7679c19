package com.velvera.spm.web.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvera.jdcm.data.DiscoveryRule;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The host-name rule helpers of the discovery run, against the examples their comments give.
 */
public class DiscoveryRuleHelpersTest {

	private static DiscoveryRule hostnameRange(String hostname, String start, String end) {
		DiscoveryRule rule = new DiscoveryRule();
		rule.setType(2);
		rule.setHostname(hostname);
		rule.setStartRegEx(Arrays.asList(start));
		rule.setEndRegEx(Arrays.asList(end));
		return rule;
	}

	@Test
	public void numberRangeExpandsAndFiltersToTheRange() {
		DiscoveryRule rule = hostnameRange("node?.lab", "1", "12");
		DiscoveryRule parsed = AutoDiscoveryForGroupTaskManager.parseRuleWildcard(rule);
		assertEquals("node??.lab", parsed.getHostname());
		assertEquals(Arrays.asList("", "", "", "", "1", "0", "", "", "", ""), parsed.getStartRegEx());
		assertEquals(Arrays.asList("", "", "", "", "1", "2", "", "", "", ""), parsed.getEndRegEx());
		assertEquals(12, parsed.getTotal());

		List<String> all = AutoDiscoveryForGroupTaskManager.getAllCombinations(parsed.getHostname(), parsed.getStartRegEx(), parsed.getEndRegEx());
		assertEquals(100, all.size());
		int inRange = 0;
		for (String name : all) {
			if (AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, name)) {
				inRange++;
			}
		}
		assertEquals(12, inRange);
		assertTrue(AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, "node07.lab"));
		assertFalse(AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, "node13.lab"));
		assertFalse(AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, "node00.lab"));
	}

	@Test
	public void letterRangeAndOtherRuleTypes() {
		DiscoveryRule parsed = AutoDiscoveryForGroupTaskManager.parseRuleWildcard(hostnameRange("rack?", "a", "c"));
		assertEquals(3, parsed.getTotal());
		assertEquals(Arrays.asList("racka", "rackb", "rackc"), sorted(AutoDiscoveryForGroupTaskManager.getAllCombinations(parsed.getHostname(), parsed.getStartRegEx(), parsed.getEndRegEx())));

		DiscoveryRule ipRule = hostnameRange("node?.lab", "1", "12");
		ipRule.setType(1);
		assertEquals(null, AutoDiscoveryForGroupTaskManager.parseRuleWildcard(ipRule));
		assertFalse(AutoDiscoveryForGroupTaskManager.isRuleNumberRange(ipRule, "node07.lab"));
	}

	@Test
	public void starsExpandToNameCharacters() {
		assertEquals("rack**.lab", AutoDiscoveryForGroupTaskManager.parseRuleWildcard("rack*.lab", 2));
		assertEquals("rack.lab", AutoDiscoveryForGroupTaskManager.parseRuleWildcard("rack*.lab", 0));
		assertEquals("", AutoDiscoveryForGroupTaskManager.parseRuleWildcard("rack.lab*", 2));
		assertEquals("node.lab", AutoDiscoveryForGroupTaskManager.parseRuleWildcard("node.lab", 2));
		String extended = AutoDiscoveryForGroupTaskManager.parseRuleWildcard("node*.lab");
		assertEquals(63, extended.indexOf('.'));
		assertEquals(1369, AutoDiscoveryForGroupTaskManager.getAllCombinations("rack**.lab").size());
		assertEquals(Arrays.asList("node.lab"), AutoDiscoveryForGroupTaskManager.getAllCombinations("node.lab"));
		assertTrue(AutoDiscoveryForGroupTaskManager.getAllCombinations("r*").contains("r-"));
	}

	private static List<String> sorted(List<String> list) {
		list.sort(null);
		return list;
	}
}
