/*
 * Routes REST calls to handler objects chosen by the first path element, both for servlet requests
 * and for in-process string calls. A static map from lowercase endpoint names to shared handler
 * instances is filled once when the class loads. The overridden instance lookup adds two steps on
 * top of the map: a swap to FCPXML export, and an anonymous-login fallback. callInProcess uses
 * only the plain static lookup, parses the query string and body itself, and serialises the
 * handler's reply to JSON. Each request context, servlet or in-process, gets a
 * CacheManager.checkCaches call before the handler's reply is produced.
 */
package telvabex.catdv.server.restapi;

import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.ErrorRequestHandler;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.Reply;
import telvabex.common.rest.RequestHandler;
import telvabex.common.rest.RestService;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONSerializer;

public class CatDVRestService extends RestService<CatDVRestRequestContext> {
	private static final long serialVersionUID = 1L;
	public static final int API_VERSION = 7;
	public static final int MIN_API_VERSION = 2;
	
	/**
	 * Keys must be lowercase because both lookups lowercase the endpoint before calling get. One
	 * handler instance serves every request for its key, so any state it holds is shared across
	 * requests. Aliases such as forms, panels and views each get their own ViewHandler instance.
	 */
	private static Map<String,RequestHandler<CatDVRestRequestContext>> handlerMap = new HashMap<String,RequestHandler<CatDVRestRequestContext>>();
	static {
		handlerMap.put("anywhere", new AdobeAnywhereHandler());
		handlerMap.put("auditlog", new AuditLogHandler());
		handlerMap.put("basket", new BasketHandler());
		handlerMap.put("catalogs", new CatalogHandler());
		handlerMap.put("clips", new ClipHandler());
		handlerMap.put("cliplists", new ClipListHandler());
		handlerMap.put("commands", new ServerCommandHandler());
		handlerMap.put("fields", new FieldHandler());
		handlerMap.put("fieldgroups", new FieldGroupHandler());
		handlerMap.put("forms", new ViewHandler());
		handlerMap.put("formsets", new ViewSetHandler());
		handlerMap.put("groups", new GroupHandler());
		handlerMap.put("info", new InfoHandler());
		handlerMap.put("jobs", new JobHandler());
		handlerMap.put("mediastores", new MediaStoreHandler());
		handlerMap.put("objectclasses", new ObjectClassHandler());
		handlerMap.put("objects", new ObjectHandler());
		handlerMap.put("panels", new ViewHandler());
		handlerMap.put("panelsets", new ViewSetHandler());
		handlerMap.put("roles", new RoleHandler());
		handlerMap.put("services", new ServiceHandler());
		handlerMap.put("session", new SessionHandler());
		handlerMap.put("sharedlinks", new SharedLinkHandler());
		handlerMap.put("smartfolders", new SmartFolderHandler());
		handlerMap.put("sourcemedia", new SourceMediaHandler());
		handlerMap.put("suggest", new SuggestionHandler());
		handlerMap.put("themes", new ThemeHandler());
		handlerMap.put("thumbnail", new ThumbnailHandler());
		handlerMap.put("thumbnails", new ThumbnailHandler());
		handlerMap.put("media", new MediaHandler());
		handlerMap.put("uploads", new UploadHandler());
		handlerMap.put("users", new UserHandler());
		handlerMap.put("views", new ViewHandler());
		handlerMap.put("viewsets", new ViewSetHandler());
		handlerMap.put("web-workspaces", new WebWorkspaceHandler());
	}
	
	@Override
	protected RequestHandler<CatDVRestRequestContext> getRequestHandler(CatDVRestRequestContext context) throws Exception {
		// A mixed-case endpoint such as "Clips" resolves to the "clips" entry; a name with no
		// entry ends the request with NotFoundException.
		RequestHandler<CatDVRestRequestContext> handler = handlerMap.get(context.getRequestEndpoint().toLowerCase());
		if (handler == null)
			throw new NotFoundException(context);
			
		
		// special case for FCPXML export using "fmt" parameter
		if (handler instanceof ClipHandler && "fcpxml".equals(context.getParameter("fmt"))) {
			// A fresh FCPExportHandler is built per request, and only when the clips endpoint is
			// called with fmt=fcpxml; the identity check below then runs against it.
			handler = new FCPExportHandler();
		}
				
		// When the chosen handler needs a caller identity and the context has no valid one, the
		// request either proceeds as the anonymous user or is answered by an error handler with
		// code AUTH.
		if (handler != null && handler.requiresIdentity(context) && !context.hasValidIdentity()) {
			// see if anonymous access is allowed
			if (context.isAnonymousAllowed(context) && !context.hasSessionExpired()) {
				String client = context.getRequest().getHeader("CatDV-Client");
				String clientKey = context.getRequest().getHeader("CatDV-Client-Key");
			
				SUser anonymousUser = PermissionsData.getAnonymousUser(context);
				// The session is connected with the anonymous user and the caller's CatDV-Client
				// headers before the repository's current user is set.
				SessionManager.connectWithCredentials(context, anonymousUser, client, clientKey);
				context.getRepository().setCurrentUser(anonymousUser, true);
			} else {
				// we need to return an authentication error
				handler = new ErrorRequestHandler<CatDVRestRequestContext>("AUTH", "Authentication Required");
			}
		}
		
		return handler;
	}
	
	
	/**
	 * This lookup ignores case like the instance method, but applies neither the fcpxml swap nor
	 * the anonymous-login step of the instance method.
	 */
	public static RequestHandler<CatDVRestRequestContext> getRequestHandler(String requestType) {
		// Returns null for an unknown name, which callInProcess turns into an exception; a null
		// requestType throws NullPointerException from toLowerCase.
		return handlerMap.get(requestType.toLowerCase());
	}
	
	
	/*
	 * Handle a REST API call using in-process interface
	 */
	public static String callInProcess(DataContext context, String requestMethod, String queryString, String postData) throws Exception {
		try {
			// For "/clips/12?fmt=x" this yields "/clips/12" and "fmt=x"; any text after a second
			// '?' is dropped.
			String[] pathAndQuery = queryString.split("\\?");
			
			// get the endpoint
			String[] pathElements = pathAndQuery[0].replaceFirst("^/", "").split("/");
			// The leading slash is stripped, so "/clips/12" becomes ["clips", "12"] and "clips"
			// picks the handler.
			SerializedRequestHandler<CatDVRestRequestContext> handler = (SerializedRequestHandler<CatDVRestRequestContext>) getRequestHandler(pathElements[0]);
			if (handler == null)
				throw new Exception("Endpoint '" + pathElements[0] + "' - not found");
			
			// build the parameter map from the query string
			Map<String,String[]> parameterMap = new HashMap<String,String[]>();
			if (pathAndQuery.length > 1) {
				String[] params = pathAndQuery[1].split("&");
				for (String param : params) {
					// Only pairs that split into exactly two parts are kept, so "flag" and "a=b=c"
					// are dropped. A repeated name overwrites the earlier value, and only the
					// value is URL-decoded.
					String[] nameValue = param.split("=");
					
					if (nameValue.length == 2) {
						parameterMap.put(nameValue[0], new String[] { URLDecoder.decode(nameValue[1], "UTF8") });
					}
				}
			}
			
			// mock up the request method (1=GET, 2=POST, 3=PUT, 4=DELETE)
			int method = 1;
			// The comparison ignores case. Any other verb, including HEAD, stays as method 1
			// (GET).
			if (requestMethod.toUpperCase().equals("POST"))
				method = 2;
			else if (requestMethod.toUpperCase().equals("PUT"))
				method = 3;
			else if (requestMethod.toUpperCase().equals("DELETE"))
				method = 4;
			
			// deserialise any POST data
			Object jsonPostData = null;
			// A null or empty body passes null post data to the handler.
			if (postData != null && postData.length() > 0) {
				JSONDeserializer deserialiser = new JSONDeserializer(postData);
				jsonPostData = deserialiser.deserialise();
			}
			
			// create a REST context
			CatDVRestRequestContext restContext = new CatDVRestRequestContext(context, method, 6, pathElements, parameterMap);
			
			// cache management
			CacheManager.checkCaches(context);
			
			// make the call
			Reply reply = handler.getReply(restContext, jsonPostData);
			
			// return the response as a JSON string
			return JSONSerializer.serialise(reply);
		
		} catch (NotFoundException ex) {
			// A handler's NotFoundException surfaces as FileNotFoundException. Every other
			// failure, including an unknown endpoint, becomes a RuntimeException carrying only the
			// message.
			ex.printStackTrace();
			throw new FileNotFoundException(ex.getMessage());
		
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}
	
	
	@Override
	protected CatDVRestRequestContext createRequestContext(GenericServlet servlet, int method, HttpServletRequest request, HttpServletResponse response) throws Exception {
		CatDVRestRequestContext context = new CatDVRestRequestContext(servlet.getServletContext(), method, request, response); 
		CacheManager.checkCaches(context);
		return context;
	}
	
	
	@Override
	protected void logRequest(CatDVRestRequestContext context) {
		String queryString = context.getRequest().getQueryString();
		// Rebuilds the full URL, appending "?query" only when a non-empty query string exists.
		String url = context.getRequest().getRequestURL().toString() + (queryString != null && queryString.length() > 0 ? "?" + queryString : "");
		System.out.println("[" + context.getSessionState() + "] " + context.getRequest().getMethod() + " " + url);
	}

}
