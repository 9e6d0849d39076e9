package telvabex.common.rest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.common.rest.serialization.XMLSerializer;

/**
 * A handler whose replies are objects sent as JSON (or XML with fmt=xml) in a Reply envelope.
 * The JSON request body, if any, is decoded and each method goes to its own processXxx method;
 * a method the handler does not override is unsupported.
 */
public abstract class SerializedRequestHandler<C extends RestRequestContext> extends RequestHandler<C>
{
	@Override
	public void processRequest(C context) throws Exception
	{
		Object postData = null;
		if (context.getRequestMethod() != 1)
		{
			InputStream in = context.getRequest().getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				body.write(buffer, 0, n);
			String text = body.toString("UTF-8");
			if (text.trim().length() > 0)
				postData = new JSONDeserializer(text).deserialise();
		}
		sendReply(context, getReply(context, postData));
	}

	/**
	 * Runs the call for its method. A ServiceException becomes a reply with its status; other
	 * exceptions, NotFoundException included, go to the caller.
	 */
	public Reply getReply(C context, Object postData) throws Exception
	{
		PostData data = new PostData(postData);
		try
		{
			switch (context.getRequestMethod())
			{
				case 2:
					return new Reply(processPost(context, data));
				case 3:
					return new Reply(processPut(context, data));
				case 4:
					return new Reply(processDelete(context, data));
				default:
					return new Reply(processGet(context));
			}
		}
		catch (ServiceException ex)
		{
			return new Reply(ex.getStatus(), ex.getMessage(), ex.getData());
		}
	}

	protected void sendReply(C context, Reply reply) throws Exception
	{
		HttpServletResponse response = context.getResponse();
		String text;
		if ("xml".equals(context.getParameter("fmt")))
		{
			response.setContentType("text/xml");
			text = XMLSerializer.serialise(reply);
		}
		else
		{
			response.setContentType("application/json");
			text = JSONSerializer.serialise(reply);
		}
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(text);
	}

	protected Object processGet(C context) throws Exception
	{
		throw new UnsupportedOperationException("GET not supported");
	}

	protected Object processPost(C context, PostData postData) throws Exception
	{
		throw new UnsupportedOperationException("POST not supported");
	}

	protected Object processPut(C context, PostData postData) throws Exception
	{
		throw new UnsupportedOperationException("PUT not supported");
	}

	/**
	 * Every DELETE comes here, with the request body (which may be empty). Handlers that take no
	 * body override processDelete(C).
	 */
	protected Object processDelete(C context, PostData postData) throws Exception
	{
		return processDelete(context);
	}

	protected Object processDelete(C context) throws Exception
	{
		throw new UnsupportedOperationException("DELETE not supported");
	}
}
