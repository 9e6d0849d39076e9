/*
 * Checks SVisibilityRules: parsing and writing its packed string, matching against a user's
 * groups, client, role and display flag, resolving a child's rules against a parent's, and Java
 * serialisation inside an SViewSet. The packed form is a list of sections separated by semicolons;
 * each section is a name, a colon and comma-separated entries, where + fills a visible-to set and
 * - fills a hidden-from set.
 */
package telvabex.catdv.shared;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SVisibilityRulesTest {

	private static Set<Integer> ids(Integer... ids) {
		return new HashSet<Integer>(Arrays.asList(ids));
	}

	@Test
	public void packedStringRoundTripsWithEscapedNames() {
		// Client names escape characters as % followed by a number; the assertion below shows
		// a%58b%44c%37 reading back as "a:b,c%".
		SVisibilityRules rules = new SVisibilityRules("groups:+1,-2;clients:+WEB,-a%58b%44c%37;roles:-3;notDisplayed:true");
		assertEquals(ids(1), rules.visibleToGroups);
		assertEquals(ids(2), rules.hiddenFromGroups);
		assertEquals(new HashSet<String>(Arrays.asList("a:b,c%")), rules.hiddenFromClients);
		// With no + role entries the visible set stays null rather than empty.
		assertNull(rules.visibleToRoles);
		assertEquals(ids(3), rules.hiddenFromRoles);
		assertTrue(rules.notDisplayed);

		// Packing and then parsing again gives the same sets, including the escaped client name.
		SVisibilityRules again = new SVisibilityRules(rules.toPackedString());
		assertEquals(rules.visibleToClients, again.visibleToClients);
		assertEquals(rules.hiddenFromClients, again.hiddenFromClients);
		assertEquals(rules.hiddenFromRoles, again.hiddenFromRoles);
		assertEquals(rules.notDisplayed, again.notDisplayed);
		// Rules with nothing set pack to null, not to an empty string.
		assertNull(new SVisibilityRules().toPackedString());
	}

	@Test
	public void matchesByGroupClientRoleAndDisplay() {
		SVisibilityRules rules = new SVisibilityRules("groups:+1,+2,-3,-4;clients:-IOS;roles:+7");
		// Passes because group 2 is visible, WEB is not hidden and role 7 is visible.
		assertTrue(rules.matches(ids(2, 5), "WEB", 7, false));
		assertFalse(rules.matches(ids(5), null, null, false));		// in none of the visible groups
		assertFalse(rules.matches(ids(3, 4), null, null, false));	// hidden only when all groups are hidden
		assertFalse(rules.matches(null, "IOS.iPad", null, false));	// ".suffix" is ignored
		// Role 8 is not in the visible roles.
		assertFalse(rules.matches(null, null, 8, false));
		// When nothing is known about the user, these rules do not hide the item.
		assertTrue(rules.matches(null, null, null, false));

		SVisibilityRules hidden = new SVisibilityRules("notDisplayed:true");
		assertFalse(hidden.matches(null, null, null, false));
		// A notDisplayed rule fails unless the last argument is true.
		assertTrue(hidden.matches(null, null, null, true));
	}

	@Test
	public void resolveKeepsOnlyDifferencesFromParent() {
		SVisibilityRules parent = new SVisibilityRules("groups:+1;clients:+WEB");
		// The child's groups equal the parent's and drop to null; its clients differ and are kept.
		SVisibilityRules child = SVisibilityRules.resolve(new SVisibilityRules("groups:+1;clients:+CDV"), parent);
		assertNull(child.visibleToGroups);
		assertEquals(new HashSet<String>(Arrays.asList("CDV")), child.visibleToClients);

		SVisibilityRules same = SVisibilityRules.resolve(new SVisibilityRules("groups:+1;clients:+WEB"), parent);
		// A child identical to its parent keeps nothing, so it packs to null.
		assertNull(same.toPackedString());
	}

	@Test
	public void viewSetWithRulesCanBeSentOverRmi() throws Exception {
		SViewSet viewSet = new SViewSet(5, SViewDefinition.PANEL_DEF, "Panels");
		viewSet.visibilityRules = new SVisibilityRules("groups:+1");
		// writeObject throws if anything reachable from the view set cannot be serialised, so
		// finishing without an exception is the check.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(viewSet);
	}
}
