/*
 * Checks the static helpers of AutoDiscoveryForGroupTaskManager that expand a host-name rule with
 * ? or * into candidate names and filter them back to the rule's range. parseRuleWildcard rewrites
 * the rule, and getAllCombinations expands the rewritten hostname using the per-character start
 * and end lists. isRuleNumberRange then judges each name against the original, unparsed rule.
 */
package com.velvera.spm.web.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvera.jdcm.data.DiscoveryRule;
import com.velvera.spm.web.SpmController;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The host-name rule helpers of the discovery run, against the examples their comments give.
 */
public class DiscoveryRuleHelpersTest {

	/** A host-name rule (type 2) or, with type 1, the same fields under another type, as a REST caller writes it. */
	private static DiscoveryRule hostnameRange(int type, String hostname, String start, String end) {
		// Gson reads this text leniently, so the unquoted names and single quotes are accepted.
		// The arguments are inserted raw, so a quote in any of them would break the JSON.
		return SpmController.getGson().fromJson("{type:" + type + ",hostname:'" + hostname + "',startRegEx:['" + start + "'],endRegEx:['" + end + "']}",
				DiscoveryRule.class);
	}

	@Test
	public void numberRangeExpandsAndFiltersToTheRange() {
		DiscoveryRule rule = hostnameRange(2, "node?.lab", "1", "12");
		DiscoveryRule parsed = AutoDiscoveryForGroupTaskManager.parseRuleWildcard(rule);
		// The ? widens to two positions because the end value 12 has two digits.
		assertEquals("node??.lab", parsed.getHostname());
		// The lists hold one entry per character of node??.lab, ten in all. The start 1 is spread
		// over the two digit positions as 1 and 0, and the end as 1 and 2.
		assertEquals(Arrays.asList("", "", "", "", "1", "0", "", "", "", ""), parsed.getStartRegEx());
		assertEquals(Arrays.asList("", "", "", "", "1", "2", "", "", "", ""), parsed.getEndRegEx());
		// total is read from the serialised JSON, and 12 - 1 + 1 = 12.
		assertEquals(12, SpmController.getGson().toJsonTree(parsed).getAsJsonObject().get("total").getAsInt());

		List<String> all = AutoDiscoveryForGroupTaskManager.getAllCombinations(parsed.getHostname(), parsed.getStartRegEx(), parsed.getEndRegEx());
		// Each of the two positions runs over all ten digits, giving 10 × 10 = 100 names. The
		// range check must then keep only node01.lab to node12.lab, which is 12 names.
		assertEquals(100, all.size());
		int inRange = 0;
		for (String name : all) {
			if (AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, name)) {
				inRange++;
			}
		}
		assertEquals(12, inRange);
		assertTrue(AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, "node07.lab"));
		// 13 is past the end and 00 is before the start, so both names fail even though they were
		// generated.
		assertFalse(AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, "node13.lab"));
		assertFalse(AutoDiscoveryForGroupTaskManager.isRuleNumberRange(rule, "node00.lab"));
	}

	@Test
	public void letterRangeAndOtherRuleTypes() {
		DiscoveryRule parsed = AutoDiscoveryForGroupTaskManager.parseRuleWildcard(hostnameRange(2, "rack?", "a", "c"));
		// The order of getAllCombinations is not relied on, hence the sort.
		assertEquals(Arrays.asList("racka", "rackb", "rackc"), sorted(AutoDiscoveryForGroupTaskManager.getAllCombinations(parsed.getHostname(), parsed.getStartRegEx(), parsed.getEndRegEx())));

		// Type 1 carries the same fields but is not handled as a host-name rule: parsing gives
		// null and no name matches.
		DiscoveryRule ipRule = hostnameRange(1, "node?.lab", "1", "12");
		assertEquals(null, AutoDiscoveryForGroupTaskManager.parseRuleWildcard(ipRule));
		assertFalse(AutoDiscoveryForGroupTaskManager.isRuleNumberRange(ipRule, "node07.lab"));
	}

	@Test
	public void starsExpandToNameCharacters() {
		// The count says how many characters the star becomes: two doubles it, and zero drops it.
		assertEquals("rack**.lab", AutoDiscoveryForGroupTaskManager.parseRuleWildcard("rack*.lab", 2));
		assertEquals("rack.lab", AutoDiscoveryForGroupTaskManager.parseRuleWildcard("rack*.lab", 0));
		// A star in the final position gives an empty name rather than an expanded one.
		assertEquals("", AutoDiscoveryForGroupTaskManager.parseRuleWildcard("rack.lab*", 2));
		assertEquals("node.lab", AutoDiscoveryForGroupTaskManager.parseRuleWildcard("node.lab", 2));
		String extended = AutoDiscoveryForGroupTaskManager.parseRuleWildcard("node*.lab");
		// Without a count, the star fills the first label to 63 characters, so the dot lands at
		// index 63: node plus 59 stars.
		assertEquals(63, extended.indexOf('.'));
		// 1369 = 37 × 37, so each star takes one of 37 characters, and the r* case shows that '-'
		// is among them.
		assertEquals(1369, AutoDiscoveryForGroupTaskManager.getAllCombinations("rack**.lab").size());
		assertEquals(Arrays.asList("node.lab"), AutoDiscoveryForGroupTaskManager.getAllCombinations("node.lab"));
		assertTrue(AutoDiscoveryForGroupTaskManager.getAllCombinations("r*").contains("r-"));
	}

	private static List<String> sorted(List<String> list) {
		// Sorts the list in place by natural order and returns the same list.
		list.sort(null);
		return list;
	}
}
