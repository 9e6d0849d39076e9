package telvabex.common.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a result list: the items from offset (the skip parameter) on, at most take of
 * them, and the size of the whole list.
 */
public class PartialResultSet<T>
{
	public int offset;
	public int totalItems;
	public List<T> items;

	public PartialResultSet(StdQueryParams params, List<T> allItems)
	{
		totalItems = allItems.size();
		offset = Math.min(Math.max(params.skip, 0), totalItems);
		int end = params.take != null ? (int) Math.min(totalItems, (long) offset + Math.max(params.take, 0)) : totalItems;
		items = new ArrayList<T>(allItems.subList(offset, end));
	}
}
