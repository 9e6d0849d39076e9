/*
 * JSP tag that runs a search built from the request parameters and evaluates its body once per
 * matching catalog. doStartTag echoes the parameters as HTML comments, builds and runs the query,
 * and wraps each returned catalog in a WebObject. nextRow then publishes the current one as the
 * page attribute "catalog" before each pass of the body. On query errors the message goes into the
 * page, the stack trace goes inside an HTML comment, and the body is skipped.
 */
package telvabex.catdv.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;

public class QueryIteratorTag extends TagSupport {
    
	private static final long serialVersionUID = 1L;
	private Vector<WebObject> catalogs;
	private int row;

	public int doStartTag () throws JspException {
		try {
			pageContext.getOut().write("<!-- <catdv:queryDatabase> -->");
			QueryDefinition query = null;
			String error = "You must enter some valid search parameters";
			try {
				ServletRequest request = pageContext.getRequest();
				Enumeration<String> iter = request.getParameterNames();
				while (iter.hasMoreElements()) {
					String param = iter.nextElement();
					String value = request.getParameter(param);
					pageContext.getOut().println("<!-- "+ServletUtils.escapeHtml(param)+"="+ServletUtils.escapeHtml(value)+" -->");
				}
				// If buildQuery returns null without throwing, the default message asking for
				// valid search parameters is shown.
				query = DoQueryTag.buildQuery(request);
			} catch (Exception ex) {
				error = "There was an error in your query ("+ServletUtils.escapeHtml(ex.toString())+")";
				pageContext.getOut().println("<!--");
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				pageContext.getOut().print(ServletUtils.escapeHtml(trace.toString()));
				pageContext.getOut().println("-->");
			}
			
			if (query == null) {
				pageContext.getOut().write(error);
				return SKIP_BODY;
			}
			
			// findCatalogs is set on every query before it is run.
			query.findCatalogs = true;
			
			ServletRequestContext context = null;
			try {
				context = new ServletRequestContext(pageContext);
				ClipData.prepareSearch(context, query);
				// The summary is read from the same context after prepareSearch, and before the
				// finally block disposes that context.
				List<SCatalog> _catalogs = CatalogData.getQuerySummary(context);
				catalogs = new Vector<WebObject>(_catalogs.size());
				for (int i=0; i<_catalogs.size(); i++) {
					SCatalog catalog = _catalogs.get(i);
					catalogs.addElement(new WebObject(catalog));
				}
			} catch (Exception ex) {
				error = "There was an error in your query ("+ServletUtils.escapeHtml(ex.getMessage())+")";
				pageContext.getOut().write(error);
				pageContext.getOut().println("<!--");
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				pageContext.getOut().print(ServletUtils.escapeHtml(trace.toString()));
				pageContext.getOut().println("-->");
				return SKIP_BODY;
			} finally {
				if (context != null)
					context.dispose();
			}

			// row is reset here because the cursor is held by the tag instance, which a JSP
			// container may reuse for later uses of the tag.
			row = 0;
			// An empty catalog list skips the body; otherwise the first catalog is already set
			// when the body starts.
			return (nextRow()) ? EVAL_BODY_INCLUDE : SKIP_BODY;
		} catch (Exception ex) {
			ex.printStackTrace();
			// IOExceptions from writing to the page end up here and are rethrown as a JspException
			// carrying only the exception text.
			throw new JspException(ex.toString());
		}
	}
	
	public int doAfterBody () throws JspException {
		return (nextRow()) ? EVAL_BODY_AGAIN : SKIP_BODY;
	}

	public int doEndTag () throws JspException {
		return EVAL_PAGE;
	}
	
	private boolean nextRow () {
		try {
			if (row >= catalogs.size())
				return false;
			WebObject result = catalogs.elementAt(row);
			pageContext.setAttribute("catalog", result, PageContext.PAGE_SCOPE);
			row++;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
