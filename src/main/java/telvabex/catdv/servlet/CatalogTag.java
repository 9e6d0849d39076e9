/*
 * Looks up one catalog by the numeric id attribute and publishes it, its clip count and the
 * query's result set as page-scope attributes for the tag body. If the query does not return
 * exactly one catalog, a placeholder whose Name is NOT FOUND is published instead, so the body
 * still renders.
 */
package telvabex.catdv.servlet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.shared.QueryDefinition;

public class CatalogTag extends TagSupport
{
	private int catalogID;

	public void setId(String id)
	{
		// A non-numeric id throws NumberFormatException as soon as the container sets the
		// attribute.
		this.catalogID = Integer.parseInt(id);
	}

	public int doStartTag() throws JspException
	{
		ServletRequestContext context = null;
		try
		{
			pageContext.getOut().write("<!-- <catdv:catalog id='"+catalogID+"'> -->");

			context = new ServletRequestContext(pageContext);

			QueryDefinition query = new QueryDefinition(catalogID,null,-1);
			ResultSet rset = new ResultSet(context, query);

			WebObject catalog;
			// Zero matches and several matches both take the placeholder branch.
			if (rset.getNumCatalogs() == 1)
			{
				catalog = new WebObject(rset.getCatalog(0));
			} else {
				catalog = new WebObject("catalog",-1);
				catalog.put("Name","NOT FOUND");
			}

			pageContext.setAttribute("catalog", catalog, PageContext.PAGE_SCOPE);
			pageContext.setAttribute("rowcount", new Integer(rset.getNumClips()), PageContext.PAGE_SCOPE);
			pageContext.setAttribute("resultSet", rset, PageContext.PAGE_SCOPE);

		} catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException(e.toString());
		} finally {
			if (context != null) context.dispose();
		}

		return TagSupport.EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException
	{
		return TagSupport.EVAL_PAGE;
	}
}
