package telvabex.common.rest;

import java.util.HashSet;
import java.util.Set;

/**
 * The query parameters that list calls share: query (or q), filter (or f), sortBy (or sortby),
 * sortDir (asc or desc, default asc), include (a comma separated list, matched ignoring case),
 * noDefaultIncludes=true, paging by skip and take, and refresh=true to bypass the result cache.
 */
public class StdQueryParams
{
	public String query;
	public String filter;
	public String sortBy;
	public String sortDir;
	public String include;
	public boolean noDefaultIncludes;
	public int skip;
	public Integer take;

	private boolean refresh;
	private Set<String> includes = new HashSet<String>();

	public StdQueryParams(RestRequestContext context)
	{
		query = getParameter(context, "query", "q");
		filter = getParameter(context, "filter", "f");
		sortBy = getParameter(context, "sortBy", "sortby");
		sortDir = getParameter(context, "sortDir", "sortdir");
		if (sortDir == null)
			sortDir = "asc";
		include = context.getParameter("include");
		if (include != null)
		{
			for (String item : include.split(","))
				includes.add(item.trim().toLowerCase());
		}
		noDefaultIncludes = context.getBooleanParameter("noDefaultIncludes", false);
		skip = context.getIntegerParameter("skip", 0);
		take = context.getIntegerParameter("take");
		refresh = context.getBooleanParameter("refresh", false);
	}

	public boolean includes(String item)
	{
		return includes.contains(item.toLowerCase());
	}

	public boolean forceRefesh()
	{
		return refresh;
	}

	private static String getParameter(RestRequestContext context, String name, String otherName)
	{
		String value = context.getParameter(name);
		return value != null ? value : context.getParameter(otherName);
	}
}
