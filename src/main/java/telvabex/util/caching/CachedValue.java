package telvabex.util.caching;

/**
 * A value reset to null whenever its cache set is invalidated.
 */
public class CachedValue<T> implements CacheRegister.Cache
{
	private volatile T value;

	public CachedValue(int cacheSetId)
	{
		CacheRegister.register(this, cacheSetId);
	}

	public T getValue()
	{
		return value;
	}

	public void setValue(T value)
	{
		this.value = value;
	}

	public void clear()
	{
		value = null;
	}
}
