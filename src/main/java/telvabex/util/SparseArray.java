package telvabex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An array that grows to fit the highest index set; unset slots hold null.
 */
public class SparseArray<T>
{
	private final List<T> items = new ArrayList<T>();

	public void set(int index, T value)
	{
		while (items.size() <= index) {
			items.add(null);
		}
		items.set(index, value);
	}

	/**
	 * The highest index set plus one.
	 */
	public int size()
	{
		return items.size();
	}

	public T[] toArray(T[] array)
	{
		return items.toArray(array);
	}
}
