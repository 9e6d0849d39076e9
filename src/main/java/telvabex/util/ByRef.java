package telvabex.util;

/**
 * Holds a value that a called method can replace, for out-parameters.
 */
public class ByRef<T>
{
	public T value;

	public ByRef()
	{
	}

	public ByRef(T value)
	{
		this.value = value;
	}
}
