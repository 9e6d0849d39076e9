/*
 * Checks catalog-name selectors with ${...} placeholders, built from JSON, against catalogs and
 * users made in memory, and checks that tokenizeValue treats an unclosed placeholder as literal
 * text.
 */
package telvabex.catdv.server.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;

public class AccessControlListTest
{
	private static boolean matches(String value, String catalogName) throws Exception
	{
		// The value goes into the JSON as it is, so it must not contain a double quote.
		JSONObject json = (JSONObject) new JSONDeserializer("{\"field\":\"catalog.name\",\"values\":[\"" + value + "\"]}").deserialise();
		SCatalog catalog = new SCatalog(1);
		catalog.name = catalogName;
		SUser user = new SUser(1);
		user.name = "ann";
		return new AccessControlList.Selector(json).matchesCatalog(catalog, user);
	}

	/**
	 * The timeout fails the test if matching or tokenizing runs past five seconds.
	 */
	@Test(timeout = 5000)
	public void placeholdersMatchOnlyWhenTheUserHasTheValue() throws Exception
	{
		// ${user.name} becomes "ann", so the pattern is p-ann*: "p-ann-2" matches and "p-bob"
		// doesn't.
		assertTrue(matches("p-${user.name}*", "p-ann-2"));
		assertFalse(matches("p-${user.name}*", "p-bob"));
		// A field the user doesn't have matches nothing, rather than anything.
		assertFalse(matches("${[dept]}*", "News"));
		// An unclosed placeholder is literal text.
		assertEquals(2, AccessControlList.Selector.tokenizeValue("p-${user.name").size());
	}
}
