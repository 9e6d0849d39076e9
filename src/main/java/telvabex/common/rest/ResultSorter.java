package telvabex.common.rest;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts a result list in place by the public field that sortBy names, descending when sortDir
 * is "desc". Strings compare ignoring case and nulls come first. Without sortBy the list is left
 * as it is.
 */
public class ResultSorter
{
	@SuppressWarnings("unchecked")
	public static void sort(RestRequestContext context, List<?> items)
	{
		StdQueryParams params = new StdQueryParams(context);
		if (params.sortBy == null || items.isEmpty())
			return;

		final Field field;
		try
		{
			field = items.get(0).getClass().getField(params.sortBy);
		}
		catch (NoSuchFieldException ex)
		{
			throw new IllegalArgumentException("Sorting not supported on field '" + params.sortBy + "'");
		}

		Comparator<Object> comparator = new Comparator<Object>() {
			@SuppressWarnings("rawtypes")
			public int compare(Object item1, Object item2)
			{
				try
				{
					Object value1 = field.get(item1), value2 = field.get(item2);
					if (value1 == null || value2 == null)
						return value1 == null ? (value2 == null ? 0 : -1) : 1;
					if (value1 instanceof String)
						return ((String) value1).compareToIgnoreCase(value2.toString());
					return ((Comparable) value1).compareTo(value2);
				}
				catch (IllegalAccessException ex)
				{
					throw new RuntimeException(ex);
				}
			}
		};
		Collections.sort((List<Object>) items, params.sortDir.equalsIgnoreCase("desc") ? Collections.reverseOrder(comparator) : comparator);
	}
}
