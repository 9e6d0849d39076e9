package telvabex.catdv.server.restapi;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.catalina.filters.CorsFilter;

/**
 * Tomcat's CORS filter for the REST API, set up so that web pages from any origin can call the API
 * with every method it serves and the CatDV-Client and CatDV-Client-Key headers. Init parameters
 * given in the filter definition take precedence.
 */
public class CORSFilter extends CorsFilter {
	private static final Map<String,String> defaults = new HashMap<String,String>();
	static {
		defaults.put(PARAM_CORS_ALLOWED_ORIGINS, "*");
		defaults.put(PARAM_CORS_ALLOWED_METHODS, "GET,POST,PUT,DELETE,HEAD,OPTIONS");
		defaults.put(PARAM_CORS_ALLOWED_HEADERS, DEFAULT_ALLOWED_HTTP_HEADERS + ",CatDV-Client,CatDV-Client-Key");
	}

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
		super.init(new FilterConfig() {
			public String getFilterName() {
				return filterConfig.getFilterName();
			}

			public ServletContext getServletContext() {
				return filterConfig.getServletContext();
			}

			public String getInitParameter(String name) {
				String value = filterConfig.getInitParameter(name);
				return value != null ? value : defaults.get(name);
			}

			public Enumeration<String> getInitParameterNames() {
				return filterConfig.getInitParameterNames();
			}
		});
	}
}
