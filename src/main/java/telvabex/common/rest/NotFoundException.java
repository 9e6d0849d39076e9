/*
 * Builds not-found errors whose message names the missing path, from a REST context's path
 * elements or a servlet request's URI.
 */
package telvabex.common.rest;

import javax.servlet.http.HttpServletRequest;

/**
 * The requested endpoint or object does not exist.
 */
public class NotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NotFoundException(String message)
	{
		super(message);
	}

	public NotFoundException(RestRequestContext context)
	{
		// The version is already removed, so "/api/7/clips/42" gives "Not found: /clips/42".
		super("Not found: /" + String.join("/", context.getPathElements()));
	}

	public NotFoundException(HttpServletRequest request)
	{
		super("Not found: " + (request != null ? request.getRequestURI() : ""));
	}
}
