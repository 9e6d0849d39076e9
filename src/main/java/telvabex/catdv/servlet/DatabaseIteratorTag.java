/*
 * JSP tag that loads all catalogs through CatalogData, wraps each in a WebObject, optionally sorts
 * them by the order request parameter, and evaluates its body once per catalog. doStartTag fills
 * the list and shows the first row, and doAfterBody advances to the next one. Both go through
 * nextRow, which publishes the current catalog as the page attribute catalog and advances the
 * shared row index.
 */
package telvabex.catdv.servlet;

import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.shared.SCatalog;

/**
 * A JSP tag that iterates over the catalogs in the CatDV Server
 */
public class DatabaseIteratorTag extends TagSupport
{
	private Vector catalogs;
	private int row;

	public int doStartTag() throws JspException
	{
		try
		{
			pageContext.getOut().write("<!-- <catdv:browseDatabase> -->");

			String order = pageContext.getRequest().getParameter("order");

			// Get catalogs from database
			List scatalogs = null;
			ServletRequestContext context = null;
			try
			{
				context = new ServletRequestContext(pageContext);
				scatalogs = CatalogData.getCatalogs(context,true,true,false);
			} finally
			{
				if (context != null) context.dispose();
			}

			// rowcount is taken from the list as loaded, before any sorting.
			pageContext.setAttribute("rowcount", new Integer(scatalogs.size()), PageContext.PAGE_SCOPE);

			this.catalogs = new Vector(scatalogs.size());
			for (int i = 0; i < scatalogs.size(); i++)
			{
				SCatalog scatalog = (SCatalog) scatalogs.get(i);
				catalogs.addElement(new WebObject(scatalog));
			}

			// Apply sort order, if requested
			if (order != null)
			{
				catalogs = WebObject.sort(catalogs,order);
			}

			this.row = 0;
			// An empty catalog list skips the body entirely.
			return nextRow() ? TagSupport.EVAL_BODY_INCLUDE : TagSupport.SKIP_BODY;

		} catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException(e.toString());
		}
	}

	public int doAfterBody() throws JspException
	{
		return nextRow() ? TagSupport.EVAL_BODY_AGAIN : TagSupport.SKIP_BODY;
	}

	public int doEndTag() throws JspException
	{
		return TagSupport.EVAL_PAGE;
	}

	private boolean nextRow()
	{
		try
		{	
			// Once every row has been shown, the list is dropped and false ends the loop. For
			// example, with 3 catalogs rows 0 to 2 run the body and the fourth call stops. An
			// exception also returns false.
			if (row >= catalogs.size())
			{
				catalogs = null;
				return false;
			}

			WebObject result = (WebObject) catalogs.elementAt(row);

			pageContext.setAttribute("catalog", result, PageContext.PAGE_SCOPE);
			row ++;
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
