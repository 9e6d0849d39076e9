package telvabex.common.rest;

/**
 * Handles the calls to one endpoint. One instance serves every request, so a handler keeps no
 * per-request state.
 */
public abstract class RequestHandler<C extends RestRequestContext>
{
	/**
	 * Whether the call needs a logged-in user.
	 */
	public boolean requiresIdentity(C context)
	{
		return true;
	}

	/**
	 * Whether the reply must not be cached by the browser.
	 */
	public boolean nonCachable()
	{
		return true;
	}

	/**
	 * Writes the reply to the context's response.
	 */
	public abstract void processRequest(C context) throws Exception;
}
