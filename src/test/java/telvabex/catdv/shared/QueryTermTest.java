/*
 * Checks QueryTerm: when a term counts as null, that its type predicates sort every operator code
 * from 0 to 255 into at most one family, and which fields take part in equality.
 */
package telvabex.catdv.shared;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueryTermTest {

	@Test
	public void emptyParamsMakeATermNullUnlessTheOperatorNeedsNone() {
		// An empty parameter makes a contains term null, while blank and boolean-true operators
		// need no parameter and stay non-null.
		assertTrue(new QueryTerm(AttributeID.NAMEORNOTES, QueryTerm.OP_TEXT_CONTAINS, "", false, false, true).isNull());
		assertFalse(new QueryTerm(AttributeID.NAMEORNOTES, QueryTerm.OP_TEXT_BLANK, null, false, false, true).isNull());
		assertFalse(new QueryTerm(AttributeID.NAMEORNOTES, QueryTerm.OP_NUMBER_BLANK, "", false, false, true).isNull());
		assertFalse(new QueryTerm(AttributeID.NAMEORNOTES, QueryTerm.OP_BOOLEAN_TRUE, "", false, false, true).isNull());
		// An AND of two empty terms is itself null.
		assertTrue(new QueryTerm(new QueryTerm(), QueryTerm.OP_BOOLEAN_AND, new QueryTerm()).isNull());
	}

	@Test
	public void operatorFamiliesDoNotOverlap() {
		QueryTerm term = new QueryTerm();
		// Covers all 256 codes, including unused ones, so a new operator placed in two families
		// fails the test.
		for (int op = 0; op < 0x100; op++) {
			term.op = op;
			int families = (term.isText() ? 1 : 0) + (term.isDate() ? 1 : 0) + (term.isTime() ? 1 : 0)
				+ (term.isBoolean() ? 1 : 0) + (term.isNumeric() ? 1 : 0) + (term.isInteger() ? 1 : 0);
			assertTrue("op " + op, families <= 1);
		}
		term.op = QueryTerm.OP_NUMBER_BLANK;
		assertTrue(term.isNumeric());
		term.op = QueryTerm.OP_INT_MATCHES;
		assertTrue(term.isInteger());
	}

	@Test
	public void equalityIgnoresFieldDefinition() {
		// The two terms differ only in the second constructor argument and still compare equal;
		// logicalNOT, by contrast, breaks equality.
		QueryTerm a = new QueryTerm(AttributeID.NAMEORNOTES, 1, QueryTerm.OP_TEXT_EQUALS, "x", false, false, false);
		QueryTerm b = new QueryTerm(AttributeID.NAMEORNOTES, 2, QueryTerm.OP_TEXT_EQUALS, "x", false, false, false);
		assertEquals(a, b);
		b.logicalNOT = true;
		assertNotEquals(a, b);
	}
}
