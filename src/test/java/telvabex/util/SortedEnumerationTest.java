/*
 * Checks SortedEnumeration: elements from a source enumeration come out sorted, a subclass can
 * supply its own compare, ties keep insertion order, elements added during enumeration appear in
 * their sorted place, and reset starts again from the first element.
 */
package telvabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SortedEnumerationTest
{
	/**
	 * Drains the enumeration from its current position.
	 */
	private static List<Object> rest(SortedEnumeration e)
	{
		List<Object> list = new ArrayList<Object>();
		while (e.hasMoreElements()) {
			list.add(e.nextElement());
		}
		return list;
	}

	@Test
	public void enumeratesInNaturalOrder()
	{
		SortedEnumeration e = new SortedEnumeration(Collections.enumeration(Arrays.asList("item10", "item2", "item1")));
		// "item10" follows "item2", so the default ordering compares the numbers by value.
		assertEquals(Arrays.asList("item1", "item2", "item10"), rest(e));
	}

	@Test
	public void keepsInsertionOrderAmongEqualElements()
	{
		SortedEnumeration e = new SortedEnumeration() {
			public int compare(Object o1, Object o2)
			{
				// Compares only the first character, so elements such as b1, b2 and b3 tie.
				return ((String) o1).charAt(0) - ((String) o2).charAt(0);
			}
		};
		for (String s : new String[] { "b1", "a1", "b2", "a2", "c1", "a3", "b3" }) {
			e.addElement(s);
		}
		assertEquals(Arrays.asList("a1", "a2", "a3", "b1", "b2", "b3", "c1"), rest(e));
	}

	@Test
	public void elementAddedDuringEnumerationIsReturnedInItsPlace()
	{
		SortedEnumeration e = new SortedEnumeration(Collections.enumeration(Arrays.asList("c", "a")));
		assertEquals("a", e.nextElement());
		// "b" is added after "a" has been returned but before "c", so it comes next.
		e.addElement("b");
		assertEquals(Arrays.asList("b", "c"), rest(e));
		assertFalse(e.hasMoreElements());
		e.reset();
		// After reset all three come back, including the one added during enumeration.
		assertEquals(Arrays.asList("a", "b", "c"), rest(e));
	}
}
