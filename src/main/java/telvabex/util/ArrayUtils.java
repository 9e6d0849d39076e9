/*
 * Unboxes each Integer of a collection into an int array, in iteration order.
 */
package telvabex.util;

import java.util.Collection;

public class ArrayUtils
{
	public static int[] toIntArray(Collection<Integer> values)
	{
		int[] result = new int[values.size()];
		int i = 0;
		for (Integer value : values) {
			result[i++] = value;
		}
		return result;
	}
}
