/*
 * Routes each request to a handler chosen by the lower-cased endpoint name, using a static table
 * filled once when the class loads, and checks identity before handing the handler back to the
 * base service. Clip requests with fmt=fcpxml are redirected to a fresh FCPExportHandler. When a
 * handler needs an identity that the context lacks, the request gets an anonymous connection if
 * that is allowed and the session has not expired. Otherwise the handler is replaced by an error
 * handler that reports authentication is required.
 */
package telvabex.catdv.restapi;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.SessionManager;
import telvabex.common.rest.ErrorRequestHandler;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.RESTService;
import telvabex.common.rest.RequestHandler;

/**
 * CatDVRESTService implements a REST API for the CatDV Server. It extends the generic
 * telvabex.common.rest.RESTService class and overrides the createRequestContext method to
 * create a CatDV-specific derived class of the RequestContext.
 */
public class CatDVRESTService extends RESTService<CatDVRequestContext>
{

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all requests. Entries are added only in the static initialiser below. 'thumbnail'
	 * and 'thumbnails' are separate keys, each with its own ThumbnailHandler instance.
	 */
	private static Map<String, RequestHandler<CatDVRequestContext>> handlerMap = new HashMap<String, RequestHandler<CatDVRequestContext>>();

	static
	{
		handlerMap.put("basket", new BasketHandler());
		handlerMap.put("catalogs", new CatalogHandler());
		handlerMap.put("clips", new ClipHandler());
		handlerMap.put("commands", new ServerCommandHandler());
		handlerMap.put("groups", new GroupHandler());
		handlerMap.put("info", new InfoHandler());
		handlerMap.put("session", new SessionHandler());
		handlerMap.put("smartfolders", new SmartFolderHandler());
		handlerMap.put("sourcemedia", new SourceMediaHandler());
		handlerMap.put("thumbnail", new ThumbnailHandler());
		handlerMap.put("thumbnails", new ThumbnailHandler());
		handlerMap.put("media", new MediaHandler());
		handlerMap.put("uploads", new UploadHandler());
	}

	@Override
	protected RequestHandler<CatDVRequestContext> getRequestHandler(CatDVRequestContext context) throws Exception
	{
		RequestHandler<CatDVRequestContext> handler;

		handler = handlerMap.get(context.getRequestEndpoint().toLowerCase());
		if (handler == null) throw new NotFoundException(context);

		// The swap happens before the identity check, so the export handler's own requiresIdentity
		// decides whether a login is needed.
		if (handler instanceof ClipHandler && "fcpxml".equals(context.getParameter("fmt")))
		{
			handler = new FCPExportHandler();
		}

		if (handler.requiresIdentity(context) && !context.hasValidIdentity())
		{
			if (context.isAnonymousAllowed() && !context.hasSessionExpired())
			{
				String clientKey = context.getRequest().getHeader("CatDV-Client-Key");
				boolean isPProPlugin = clientKey != null && clientKey.equals(SessionManager.PPRO_PLUGIN_KEY);
				// Requests that carry the plugin client key header use connection pool 2; all
				// others use pool 1.
				int connectionPool = isPProPlugin ? 2 : 1;
				SessionManager.connectAnonymously(context, connectionPool);
			}
			else
			{
				handler = new ErrorRequestHandler<CatDVRequestContext>("AUTH", "Authentication Required");
			}
		}

		return handler;
	}

	/**
	 * Looks up the exact key without lower-casing it and without any identity check, and returns
	 * null for an unknown type.
	 */
	public static RequestHandler<CatDVRequestContext> getRequestHandler(String requestType)
	{
		return handlerMap.get(requestType);
	}

	@Override
	protected CatDVRequestContext createRequestContext(GenericServlet servlet, int method, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		return new CatDVRequestContext(servlet.getServletContext(), method, request, response);
	}

	@Override
	protected void logRequest(CatDVRequestContext context)
	{
		System.out.println("[" + context.getSessionState() + "] " + context.getRequest().getMethod() + " " + context.getRequest().getRequestURL().toString());
	}
	
}
