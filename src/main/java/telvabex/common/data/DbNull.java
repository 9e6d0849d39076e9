package telvabex.common.data;

/**
 * Stands for SQL NULL where null already means "no condition": callers compare with ==.
 */
public class DbNull {
	@SuppressWarnings("deprecation")
	public static final java.lang.Integer Integer = new java.lang.Integer(-1);
}
