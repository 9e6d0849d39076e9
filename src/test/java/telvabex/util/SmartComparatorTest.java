/*
 * Checks SmartComparator's string ordering: nulls first, a prefix before longer strings, embedded
 * numbers by value including decimals, version strings part by part, paths segment by segment, and
 * case folding only when asked for.
 */
package telvabex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SmartComparatorTest
{
	@Test
	public void sortsNullsFirstShorterFirstAndNumbersByValue()
	{
		String[] values = { "file10", null, "file2", "file", "file1.5" };
		Arrays.sort(values, new SmartComparator());
		// "file1.5" sorts before "file2" because 1.5 < 2, and "file10" sorts after "file2" because
		// 10 > 2.
		assertArrayEquals(new String[] { null, "file", "file1.5", "file2", "file10" }, values);
	}

	@Test
	public void comparesDecimalsAsNumbersButVersionsPartByPart()
	{
		// As decimals, 1.5 is greater than 1.10; as versions, 5 < 10, so the order reverses.
		assertTrue(SmartComparator.compare("1.5", "1.10", false, false) > 0);
		assertTrue(SmartComparator.compareVersions("1.5", "1.10") < 0);
		// A version with a b1 suffix comes before the plain version, and an extra part such as .1
		// comes after it.
		assertTrue(SmartComparator.compareVersions("1.0b1", "1.0") < 0);
		assertTrue(SmartComparator.compareVersions("1.0", "1.0.1") < 0);
	}

	@Test
	public void comparesPathsSegmentBySegment()
	{
		assertTrue(SmartComparator.pathCompare("a/b", "a/b/c", '/') < 0);
		// Within a segment, 9 < 10 by value, which decides the order before the later segments are
		// compared.
		assertTrue(SmartComparator.pathCompare("a/9/z", "a/10/a", '/') < 0);
	}

	@Test
	public void ignoresCaseOnlyWhenAsked()
	{
		// Only the case-insensitive comparator treats the two strings as equal.
		assertEquals(0, new SmartComparator(true).compare("Abc2", "aBC2"));
		assertTrue(new SmartComparator(false).compare("Abc2", "aBC2") != 0);
	}
}
