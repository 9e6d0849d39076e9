/*
 * Keeps a static map from cache-set ID to the caches registered under it, so invalidating one ID
 * clears every cache listed for it. Both methods lock the class.
 */
package telvabex.util.caching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches registered under cache-set IDs, emptied together when their set is invalidated.
 */
public class CacheRegister
{
	public interface Cache
	{
		public void clear();
	}

	private static final Map<Integer, List<Cache>> cachesBySet = new HashMap<Integer, List<Cache>>();

	public static synchronized void register(Cache cache, int... cacheSetIds)
	{
		for (int id : cacheSetIds) {
			List<Cache> caches = cachesBySet.get(id);
			if (caches == null) {
				// A cache given the same ID twice is added twice and cleared twice.
				cachesBySet.put(id, caches = new ArrayList<Cache>());
			}
			caches.add(cache);
		}
	}

	public static synchronized void invalidateCaches(int cacheSetId)
	{
		// An ID with no registered caches does nothing. Each clear runs while the class lock is
		// held.
		List<Cache> caches = cachesBySet.get(cacheSetId);
		if (caches != null) {
			for (Cache cache : caches) {
				cache.clear();
			}
		}
	}
}
