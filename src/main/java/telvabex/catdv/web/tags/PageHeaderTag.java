/*
 * JSP tag placed at the top of a page that sets the current user, adds security headers and sets
 * page attributes for the theme, server edition, settings and admin rights, or redirects to a
 * login page instead of rendering. doStartTag does this work with a short-lived request context
 * and stores the web settings, session ID, logged-in user and any shared link in fields. doEndTag
 * then reads those fields to write a script block holding the API URL, settings, session and page
 * start-up code. Both methods must run in that order on the same instance.
 */
package telvabex.catdv.web.tags;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SWebTheme;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.Timestamp;

public class PageHeaderTag extends TagSupport {
	private static final long serialVersionUID=4296789158484480012L;

	/**
	 * Optional script URL loaded before the inline block; when set, the output also declares a
	 * global $page variable.
	 */
	private String pageScript;
	/**
	 * JavaScript constructor name that is instantiated on document ready and saved in the
	 * last_page cookie when the page unloads.
	 */
	private String pageClass;
	/**
	 * Redirect target, given cause and fwd query parameters; when null, the BUSY and login
	 * redirects don't happen and no login handler is registered in the script.
	 */
	private String loginPage;
	private String homePage;
	
	private boolean emitSettings=false;
	private boolean requiresAdmin=false;
	
	/**
	 * Session web settings read in doStartTag and merged into the script settings when
	 * emitSettings is set.
	 */
	private Map<String,Object> webSettings=null;
	
	/**
	 * Filled by doStartTag for use in doEndTag, after the context that produced them has been
	 * disposed.
	 */
	private Object sessionID;
	private String loggedInUser=null;
	private Integer loggedInUserID=null;

	/**
	 * Shared link named by the "uid" request parameter; when present, its media type replaces the
	 * server-wide download and upload permissions in the script settings.
	 */
	private SSharedLink sharedLink=null;
	private String sharedLinkDownloadUrl=null;

	public void setPageScript(String pageScript) {
		this.pageScript=pageScript;
	}

	public void setPageClass(String pageClass) {
		this.pageClass=pageClass;
	}

	public void setLoginPage(String loginPage) {
		this.loginPage=loginPage;
	}
	
	public void setHomePage(String homePage) {
		this.homePage=homePage;
	}
	
	public void setEmitSettings(boolean emitSettings) {
		this.emitSettings=emitSettings;
	}

	public void setRequiresAdmin(boolean requiresAdmin) {
		this.requiresAdmin=requiresAdmin;
	}

	public int doStartTag() throws JspException {
		CatDVRestRequestContext context=null;
		try {
			ServletContext servletContext=pageContext.getServletContext();
			HttpServletRequest request=(HttpServletRequest)super.pageContext.getRequest();
			HttpServletResponse response=(HttpServletResponse)super.pageContext.getResponse();
			// Built from the live request and response and disposed in the finally block whatever
			// happens.
			context=new CatDVRestRequestContext(servletContext,1,request,response);
			CacheManager.checkCaches(context);

			boolean hasAdmin=false;
			
			// Without a valid identity a current user is set before the settings lookup: the
			// anonymous user when allowed and connectable, otherwise the system user.
			if (!context.hasValidIdentity()) {
				// Create an anonymous session if anonymous access is allowed
				if (context.isAnonymousAllowed(context)) {
					try {
						SUser anonymousUser=PermissionsData.getAnonymousUser(context);
						String client=context.getRequest().getHeader("CatDV-Client");
						String clientKey=context.getRequest().getHeader("CatDV-Client-Key");
						// The optional client name and key headers are passed to the session
						// manager along with the anonymous user.
						SessionManager.connectWithCredentials(context,anonymousUser,client,clientKey);
						context.getRepository().setCurrentUser(anonymousUser,true);
					}
					catch (PermissionException ex) {
						// Set the system user - better than no user
						context.getRepository().setCurrentUser(SUser.SYSTEM_USER,false);
					}
					catch (ServiceException ex) {
						// A BUSY status with a login page returns before any header or attribute
						// is set; any other service status falls through without setting a user
						// here.
						if (ex.getStatus().equals("BUSY")) {
							// The server is busy - redirect to the login page
							if (loginPage!=null) {
								response.sendRedirect(loginPage+"?cause=BUSY&fwd="+URLEncoder.encode(getRawRequestURL(request),"UTF-8"));
								return Tag.SKIP_BODY;
							}
						}
					}
				}
				else
					// Set the system user - better than no user
					context.getRepository().setCurrentUser(SUser.SYSTEM_USER,false);
				
				// Anonymous visitors count as not logged in, so doEndTag writes no user name or ID
				// for them.
				loggedInUser=null;
			}
			else {
				loggedInUser=context.getCurrentUserName();
				loggedInUserID=context.getCurrentUserID();

				// hasAdmin stays false for every visitor without a valid identity.
				hasAdmin=PermissionsData.hasSysAdminPermission(context,-1);
			}

			// Added on every page that gets this far, including the redirects below: no framing,
			// the XSS filter on, and no MIME sniffing.
			response.addHeader("X-Frame-Options","DENY");
			response.addHeader("X-XSS-Protection","1");
			response.addHeader("X-Content-Type-Options","nosniff");

			webSettings=WebWorkspaceData.getWebSettingsForSession(context);

			String theme="default";
			boolean isBuiltInTheme=true;
			// With UI customisation off the theme is always "default"; otherwise a blank uiTheme
			// also means default, and a name that matches a built-in theme ignoring case takes the
			// list's spelling, while anything else counts as a custom theme.
			if (ServerSettings.allowUICustomisation()) {
				theme=(String)webSettings.get("uiTheme");
				if (theme==null || theme.trim().length()==0)
					theme="default";

				// Check whether the theme is a valid built in theme, and use the built in theme's spelling of its name
				isBuiltInTheme=false;
				for (String builtInTheme:SWebTheme.BUILTIN_THEMES) {
					if (theme.equalsIgnoreCase(builtInTheme)) {
						isBuiltInTheme=true;
						theme=builtInTheme;
						break;
					}
				}
			}
			
			// The admin check comes after the identity work so that hasAdmin is known; workgroup
			// servers, and pages without a login page, send the visitor to the site root instead.
			if (requiresAdmin && !hasAdmin) {
				if (loginPage!=null && !ServerSettings.isWorkgroupServer())
					response.sendRedirect(loginPage+"?cause=AUTH&fwd="+URLEncoder.encode(getRawRequestURL(request),"UTF-8"));
				else
					response.sendRedirect("/");
				return Tag.SKIP_BODY;
			}
			
			// A visitor still without identity goes to the login page when anonymous access is off
			// or the session has expired.
			if (loginPage!=null && !context.hasValidIdentity() && (!context.isAnonymousAllowed(context) || context.hasSessionExpired())) {
				response.sendRedirect(loginPage+"?cause=AUTH&fwd="+URLEncoder.encode(getRawRequestURL(request),"UTF-8"));
				return Tag.SKIP_BODY;
			}

			if (homePage!=null)
				pageContext.setAttribute("homePage",homePage,PageContext.PAGE_SCOPE);
			
			pageContext.setAttribute("ROOT",request.getContextPath(),PageContext.PAGE_SCOPE);
			// Built-in themes are served from a fixed path under the web app, custom ones from the
			// REST API themes endpoint, with "/api" as the base when no rest.api.url init
			// parameter is set.
			if (isBuiltInTheme)
				pageContext.setAttribute("theme","/catdv/themes/"+theme.toLowerCase(),PageContext.PAGE_SCOPE);
			else {
				String restApiUrl=servletContext.getInitParameter("rest.api.url");
				if (restApiUrl==null)
					restApiUrl="/api";
				pageContext.setAttribute("theme",restApiUrl+"/6/themes/"+theme,PageContext.PAGE_SCOPE);
			}
			
			pageContext.setAttribute("isWorkgroup",ServerSettings.isWorkgroupServer(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("isEnterprise",ServerSettings.isEnterpriseServer(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("isPegasus",ServerSettings.isPegasusServer(),PageContext.PAGE_SCOPE);
			
			pageContext.setAttribute("useAccessControlLists",ServerSettings.useAccessControlLists(),PageContext.PAGE_SCOPE);
			// The login menu is shown only on enterprise servers whose settings don't hide it.
			pageContext.setAttribute("showLoginMenu",ServerSettings.isEnterpriseServer() && !(Boolean)webSettings.get("hideLoginMenu"),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("canDownloadMedia",ServerSettings.allowWebDownloads(),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("allowThemes",ServerSettings.allowUICustomisation(),PageContext.PAGE_SCOPE);

			pageContext.setAttribute("hasAdmin",hasAdmin,PageContext.PAGE_SCOPE);
			
			pageContext.setAttribute("settings",webSettings,PageContext.PAGE_SCOPE);

			// If the emitSettings flag is set, then emit all the individual web settings as separate values,
			// but only when the request context has a valid identity.
			if (emitSettings && context.hasValidIdentity()) {
				for (String setting:webSettings.keySet())
					pageContext.setAttribute(setting,webSettings.get(setting),PageContext.PAGE_SCOPE);
			}

			// Read here, before the finally block disposes the context.
			sessionID=context.getSessionState().getSessionID();
			
			// Look up the shared link given as the "uid" request parameter, if any
			String sharedLinkUID=pageContext.getRequest().getParameter("uid");
			sharedLink=null;
			sharedLinkDownloadUrl=null;
			// A uid with no matching link leaves both fields null, so doEndTag falls back to the
			// server-wide permissions.
			if (sharedLinkUID!=null) {
				sharedLink=SharedLinkData.getSharedLink(context,sharedLinkUID);
				if (sharedLink!=null)
					sharedLinkDownloadUrl=SharedLinkData.getDownloadAssetUrl(context,sharedLink);
			}
		}
		catch (Exception e) {
			// Failures are printed and rethrown, which aborts the page; the context is still
			// disposed.
			e.printStackTrace();
			throw new JspException(e);
		}
		finally {
			if (context!=null)
				context.dispose();
		}
		return Tag.EVAL_BODY_INCLUDE;
	}

	/**
	 * Writes one script block from the state left by doStartTag; errors are only printed, so a
	 * failure leaves the page without the block instead of stopping it.
	 */
	@SuppressWarnings("unchecked")
	public int doEndTag() throws JspException { 
		try {
			ServletContext servletContext=pageContext.getServletContext();
			
			StringBuilder sb=new StringBuilder();
			if (pageScript!=null)
				sb.append("<script type=\"text/javascript\" src=\""+pageScript+"\"></script>\n");
			sb.append("<script type=\"text/javascript\">\n");
			// The global object is reused if pageScript or an earlier script already defined it.
			sb.append("var catdv = catdv || {};\n");

			String restApiUrl=servletContext.getInitParameter("rest.api.url");
			sb.append("catdv.API_URL='"+(restApiUrl!=null?restApiUrl:"/api")+"';\n");

			sb.append("catdv.edition='"+ServerSettings.getServerEditionName().toLowerCase()+"';\n");
			
			// Server-wide values go in first; with emitSettings the session settings are merged on
			// top and may replace keys with the same name, and the download and upload flags are
			// always written last.
			Map<String,Object> serverSettings=new HashMap<String,Object>();
			serverSettings.put("useAccessControlLists",ServerSettings.useAccessControlLists());
			serverSettings.put("webPlayer",ServerSettings.getWebPlayer());
			serverSettings.put("dateTimeFormat",Timestamp.getJavaScriptFormatString());

			if (emitSettings && webSettings!=null)
				serverSettings.putAll(webSettings);

			// For a public shared link the download permissions come from the link's media type
			if (sharedLink!=null) {
				// mediaType "orig" allows originals only, "proxy" or null allows proxies only, and
				// any other value allows neither; uploads are always off.
				serverSettings.put("canDownloadOriginals",sharedLink.mediaType!=null && sharedLink.mediaType.equals("orig"));
				serverSettings.put("canDownloadProxies",sharedLink.mediaType==null || sharedLink.mediaType.equals("proxy"));
				serverSettings.put("canUploadMedia",false);
				serverSettings.put("sharedLinkDownloadUrl",sharedLinkDownloadUrl);
			}
			else {
				// Each permission needs both the server switch and a true session setting; a
				// missing setting counts as false.
				serverSettings.put("canDownloadOriginals",ServerSettings.allowWebOriginalsDownloads() && webSettingIsTrue(webSettings,"canDownloadOriginals"));
				serverSettings.put("canDownloadProxies",ServerSettings.allowWebProxyDownloads() && webSettingIsTrue(webSettings,"canDownloadProxies"));
				serverSettings.put("canUploadMedia",ServerSettings.allowWebUploads() && webSettingIsTrue(webSettings,"canUploadMedia"));
			}

			sb.append("catdv.settings = "+JSONSerializer.serialise(serverSettings,true)+";\n");

			sb.append("catdv.session = '"+sessionID+"';\n");
			
			// Only a named user other than "Anonymous" gets a name and numeric ID; the name goes
			// through escapeJavaScriptString because it sits inside a quoted string.
			if (loggedInUser!=null && !loggedInUser.equals("Anonymous")) {
				sb.append("catdv.loggedInUser = '"+escapeJavaScriptString(loggedInUser)+"';\n");
				sb.append("catdv.loggedInUserID = "+Integer.toString(loggedInUserID)+";\n");
			}
			if (pageScript!=null)
				sb.append("var $page;\n");
			if (pageClass!=null || loginPage!=null) {
				sb.append("$(document).ready(function() {\n");
				if (pageClass!=null)
					sb.append("  $page=new "+pageClass+"();\n");
				// The handler sends the browser to the login page with the cause and current URL;
				// the client object defaults to catdv.RestApi unless the rest.api.js init
				// parameter is set.
				if (loginPage!=null) {
					String restApiJSObject=servletContext.getInitParameter("rest.api.js");
					String catdv_api=(restApiJSObject!=null?restApiJSObject:"catdv.RestApi");
					sb.append("  "+catdv_api+".registerLogInHandler(function(cause) { window.location.href='"+loginPage+"?cause=' + cause + '&fwd=' + escape(window.location.href); });\n");
				}
				sb.append("});\n");

				// Store the current page class in the last_page cookie when the page is unloaded
				if (pageClass!=null) {
					sb.append("$(window).unload(function() {\n");
					sb.append("  document.cookie = 'last_page="+pageClass+"; path=/';\n");
					sb.append("});\n");
				}
			}
			sb.append("</script>\n");
			pageContext.getOut().write(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return Tag.SKIP_BODY;
	}

	/**
	 * A missing key counts as false; a present value is cast to Boolean.
	 */
	private boolean webSettingIsTrue(Map<String,Object> webSettings,String propertyName) {
		if (webSettings.containsKey(propertyName))
			return (Boolean)webSettings.get(propertyName);
		return false;
	}

	// Escapes a value for use inside a single-quoted JavaScript string within a script element
	private String escapeJavaScriptString(String value) {
		// Backslashes are doubled first so the escapes added afterwards aren't doubled again;
		// "it's" becomes it\'s, and "<" becomes \x3c so a value can't close the script element.
		return value.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r").replace("<","\\x3c");
	}

	/**
	 * Gives the path and query string without scheme or host, used as the fwd value of login
	 * redirects; an empty query string adds no "?".
	 */
	private String getRawRequestURL(HttpServletRequest request) {
		String url=request.getRequestURI();
		String queryString=request.getQueryString();
		if (queryString!=null && queryString.length()>0)
			url+="?"+queryString;
		return url;
	}
}
