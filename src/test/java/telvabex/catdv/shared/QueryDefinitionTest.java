/*
 * Checks how QueryDefinition classifies itself: blank default queries, catalog and clip-ID
 * queries, keyword lists and tape queries. It also checks that copy makes an independent deep copy
 * and that equality ignores the filter name.
 */
package telvabex.catdv.shared;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueryDefinitionTest {

	@Test
	public void defaultQueryIsNullUntilATermIsFilledIn() {
		// The default query's first term stays blank, so the query counts as null until that
		// term's params are set.
		QueryDefinition query = new QueryDefinition(true);
		assertTrue(query.isNull());
		assertFalse(query.isCatalogQuery());
		query.terms[0].params = "beach";
		assertFalse(query.isNull());
		assertEquals("beach", query.getSearchTerm());
	}

	@Test
	public void catalogAndClipQueriesAreRecognised() {
		// A query built from a catalog ID, a name and a number counts as a catalog query for ID
		// 12.
		QueryDefinition query = new QueryDefinition(12, "News", 3);
		assertTrue(query.isCatalogQuery());
		assertEquals(12, query.getCatalogID());

		query = new QueryDefinition(true);
		// A single CATALOGID int-match term counts as an extended catalog query, and its text
		// parameter "42" gives the catalog ID 42.
		query.terms = new QueryTerm[] { new QueryTerm(AttributeID.CATALOGID, QueryTerm.OP_INT_MATCHES, "42", false, false, false) };
		assertTrue(query.isExtendedCatalogQuery());
		assertEquals(42, query.getCatalogID());
		assertFalse(query.isClipQuery());
		// Changing only the attribute to CLIPID turns it into a clip query.
		query.terms[0].attributeID = AttributeID.CLIPID;
		assertTrue(query.isClipQuery());
	}

	@Test
	public void keywordsSplitOnUnescapedCommasAndWords() {
		QueryDefinition query = new QueryDefinition(true);
		// The Java literal is a\,b,c: the backslash protects the first comma, so only the second
		// one splits, giving "a,b" and "c".
		query.terms = new QueryTerm[] { new QueryTerm(AttributeID.NAMEORNOTES, QueryTerm.OP_TEXT_IS_ONE_OF, "a\\,b,c", false, false, true) };
		assertArrayEquals(new String[] { "a,b", "c" }, query.getKeywords());
		// Double quotes hold a phrase together as one word, including at the end of the string.
		assertArrayEquals(new String[] { "red", "big dog", "cat" }, QueryDefinition.splitWords("red \"big dog\" cat"));
		assertArrayEquals(new String[] { "red", "big dog" }, QueryDefinition.splitWords("red \"big dog\""));
	}

	@Test
	public void tapeQueriesAreNamedAndOrJoined() {
		QueryDefinition query = new QueryDefinition(new String[] { "A", "B", "C", "D" });
		// With four tapes, the name lists the first three and then "...".
		assertEquals("Tape 'A','B','C',...", query.filterName);
		// Every tape term after the first is joined with OR; terms[3] is the fourth term.
		assertTrue(query.terms[3].logicalOR);
	}

	@Test
	public void equalityAndCopy() {
		QueryDefinition query = new QueryDefinition("T1");
		QueryDefinition copy = query.copy();
		copy.filterName = "other";
		// The copies differ only in filterName and still compare equal.
		assertEquals(query, copy);
		copy.terms[0].params = "T2";
		assertEquals("T1", query.terms[0].params);
		// The copy's terms are separate objects: changing one leaves the original's "T1" in place
		// and breaks equality.
		assertNotEquals(query, copy);
	}
}
