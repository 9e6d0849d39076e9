package telvabex.common.rest;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.common.rest.serialization.JSONSerializer;

/**
 * Servlet base of a REST API. Each call gets a context, is logged, and goes to the handler that
 * getRequestHandler picks. Failures are answered as a JSON Reply with HTTP status 200, because
 * clients read only the reply body: a ServiceException with its own status, NotFoundException
 * as NOTFOUND, anything else as ERROR.
 */
public abstract class RestService<C extends RestRequestContext> extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected abstract RequestHandler<C> getRequestHandler(C context) throws Exception;

	protected abstract C createRequestContext(GenericServlet servlet, int method, HttpServletRequest request, HttpServletResponse response) throws Exception;

	protected void logRequest(C context)
	{
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		processRequest(1, request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		processRequest(2, request, response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		processRequest(3, request, response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		processRequest(4, request, response);
	}

	private void processRequest(int method, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		C context = null;
		try
		{
			context = createRequestContext(this, method, request, response);
			logRequest(context);
			RequestHandler<C> handler = getRequestHandler(context);
			if (handler.nonCachable())
				response.setHeader("Cache-Control", "no-cache, no-store");
			handler.processRequest(context);
		}
		catch (Exception ex)
		{
			Reply reply;
			if (ex instanceof ServiceException)
			{
				reply = new Reply(((ServiceException) ex).getStatus(), ex.getMessage(), ((ServiceException) ex).getData());
			}
			else if (ex instanceof NotFoundException)
			{
				reply = new Reply("NOTFOUND", ex.getMessage(), null);
			}
			else
			{
				ex.printStackTrace();
				reply = new Reply("ERROR", ex.getMessage() != null ? ex.getMessage() : ex.toString(), null);
			}
			// a reply already under way cannot be replaced
			if (!response.isCommitted())
			{
				response.resetBuffer();
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.getWriter().write(JSONSerializer.serialise(reply));
			}
		}
		finally
		{
			if (context != null)
				context.dispose();
		}
	}
}
