package telvabex.common.rest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps whole result lists for a minute, so that paging through a list (skip/take) does not run
 * its query again. Nothing invalidates an entry before then; refresh=true rebuilds it.
 */
public class ResultCache<T>
{
	private static final long TIME_TO_LIVE = 60 * 1000;

	private Map<String, List<T>> results = new HashMap<String, List<T>>();
	private Map<String, Long> storedAt = new HashMap<String, Long>();

	/**
	 * The key holds every standard parameter except the paging ones, plus the given values of
	 * the caller's own parameters (arrays are written out element by element).
	 */
	public static String createKey(StdQueryParams params, Object[] extras)
	{
		StringBuilder key = new StringBuilder();
		key.append(params.query).append('|').append(params.filter).append('|').append(params.sortBy).append('|').append(params.sortDir);
		key.append('|').append(params.include).append('|').append(params.noDefaultIncludes);
		if (extras != null)
		{
			for (Object extra : extras)
				key.append('|').append(extra instanceof Object[] ? Arrays.toString((Object[]) extra) : extra);
		}
		return key.toString();
	}

	public synchronized List<T> fetch(String key)
	{
		Long time = storedAt.get(key);
		return time != null && System.currentTimeMillis() - time < TIME_TO_LIVE ? results.get(key) : null;
	}

	public synchronized void store(String key, List<T> items)
	{
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, Long>> entries = storedAt.entrySet().iterator(); entries.hasNext();)
		{
			Map.Entry<String, Long> entry = entries.next();
			if (now - entry.getValue() >= TIME_TO_LIVE)
			{
				results.remove(entry.getKey());
				entries.remove();
			}
		}
		results.put(key, items);
		storedAt.put(key, now);
	}
}
