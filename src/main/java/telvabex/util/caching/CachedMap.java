package telvabex.util.caching;

import java.util.HashMap;
import java.util.Map;

/**
 * A map emptied whenever one of its cache sets is invalidated.
 */
public class CachedMap<K, V> implements CacheRegister.Cache
{
	private final Map<K, V> map = new HashMap<K, V>();

	public CachedMap(int... cacheSetIds)
	{
		CacheRegister.register(this, cacheSetIds);
	}

	public synchronized V get(K key)
	{
		return map.get(key);
	}

	public synchronized void put(K key, V value)
	{
		map.put(key, value);
	}

	public synchronized void clear()
	{
		map.clear();
	}
}
