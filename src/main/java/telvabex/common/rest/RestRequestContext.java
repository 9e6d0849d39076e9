package telvabex.common.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One REST call: its method (1=GET, 2=POST, 3=PUT, 4=DELETE), API version, path elements and
 * parameters. For "/api/7/clips/42" the version is 7 and the path elements are {"clips", "42"}:
 * element 0 is the endpoint and element 1 the first selector. Calls made in process have no
 * request or response and take their parameters from a map.
 */
public abstract class RestRequestContext
{
	private ServletContext servletContext;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private int requestMethod;
	private int apiVersion;
	private String[] pathElements;
	private Map<String, String[]> parameters;

	/**
	 * Reads the path after the servlet path. With expectApiVersion its first element must be the
	 * version number, else the call is not found; a request without a path (a page) has none.
	 */
	public RestRequestContext(ServletContext servletContext, int requestMethod, HttpServletRequest request, HttpServletResponse response, boolean expectApiVersion) throws Exception
	{
		this.servletContext = servletContext;
		this.requestMethod = requestMethod;
		this.request = request;
		this.response = response;

		List<String> elements = new ArrayList<String>();
		String pathInfo = request.getPathInfo();
		if (pathInfo != null)
		{
			for (String element : pathInfo.split("/"))
			{
				if (element.length() > 0)
					elements.add(element);
			}
		}
		if (expectApiVersion && pathInfo != null)
		{
			if (elements.isEmpty() || !elements.get(0).matches("[0-9]+"))
				throw new NotFoundException(request);
			apiVersion = Integer.parseInt(elements.remove(0));
		}
		pathElements = elements.toArray(new String[elements.size()]);
	}

	/**
	 * For calls made without an HTTP request of their own (JSP tags, plugins, RMI clients). The
	 * parameters come from the map, never from the request.
	 */
	public RestRequestContext(ServletContext servletContext, HttpServletRequest request, int requestMethod, int apiVersion, String[] pathElements, Map<String, String[]> parameters)
	{
		this.servletContext = servletContext;
		this.request = request;
		this.requestMethod = requestMethod;
		this.apiVersion = apiVersion;
		this.pathElements = pathElements != null ? pathElements : new String[0];
		this.parameters = parameters;
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	public int getRequestMethod()
	{
		return requestMethod;
	}

	public int getApiVersion()
	{
		return apiVersion;
	}

	public String[] getPathElements()
	{
		return pathElements;
	}

	/**
	 * Empty, not null, when the path has no elements, so it never matches an endpoint.
	 */
	public String getRequestEndpoint()
	{
		return pathElements.length > 0 ? pathElements[0] : "";
	}

	public String getFirstSelector()
	{
		return pathElements.length > 1 ? pathElements[1] : null;
	}

	/**
	 * Null without a selector; a selector that is not a number throws NumberFormatException.
	 */
	public Integer getFirstSelectorAsInteger()
	{
		String selector = getFirstSelector();
		return selector != null ? Integer.valueOf(selector) : null;
	}

	public String getParameter(String name)
	{
		if (parameters != null)
		{
			String[] values = parameters.get(name);
			return values != null && values.length > 0 ? values[0] : null;
		}
		return request != null ? request.getParameter(name) : null;
	}

	/**
	 * Null when the parameter is absent or empty.
	 */
	public Integer getIntegerParameter(String name)
	{
		String value = getParameter(name);
		return value != null && value.length() > 0 ? Integer.valueOf(value.trim()) : null;
	}

	public int getIntegerParameter(String name, int defaultValue)
	{
		Integer value = getIntegerParameter(name);
		return value != null ? value : defaultValue;
	}

	public long getLongParameter(String name, long defaultValue)
	{
		String value = getParameter(name);
		return value != null && value.length() > 0 ? Long.parseLong(value.trim()) : defaultValue;
	}

	/**
	 * "true" in any case is true, any other value false.
	 */
	public boolean getBooleanParameter(String name, boolean defaultValue)
	{
		String value = getParameter(name);
		return value != null && value.length() > 0 ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	public String getMandatoryParameter(String name)
	{
		String value = getParameter(name);
		if (value == null)
			throw new IllegalArgumentException("Missing parameter '" + name + "'");
		return value;
	}

	/**
	 * The web application's root, for example "http://host:8080" for the root context.
	 */
	public String getRootURL()
	{
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}

	/**
	 * Releases what the context holds; nothing here.
	 */
	public void dispose()
	{
	}
}
