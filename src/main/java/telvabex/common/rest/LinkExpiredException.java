package telvabex.common.rest;

/**
 * A shared or time-limited link was used after its expiry.
 */
public class LinkExpiredException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LinkExpiredException(String message)
	{
		super(message);
	}
}
