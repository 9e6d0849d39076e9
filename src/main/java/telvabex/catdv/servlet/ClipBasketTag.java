package telvabex.catdv.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ClipBasketTag extends TagSupport
{
	public ClipBasketTag()
	{
	}

	public int doStartTag() throws JspException
	{
		ServletRequestContext context = null;
		try
		{
			pageContext.getOut().println("<!-- <catdv:clipBasket> -->");

			context = new ServletRequestContext(pageContext);

			try
			{
				ServletRequest request = pageContext.getRequest();

				// Build array of clipIDs to add, so we can catch any parsing failures now and fix them before
				// possibly causing a server error in the middle of adding items & displaying the basket

				Enumeration iter = request.getParameterNames();
				ArrayList clipIdList = new ArrayList();
				while (iter.hasMoreElements())
				{
					String param = (String) iter.nextElement();
					String value = request.getParameter(param);
					pageContext.getOut().println("<!-- " + ServletUtils.escapeHtml(param) + "=" + ServletUtils.escapeHtml(value) + " -->");
					if (param.startsWith("c_") && value != null && value.equals("on"))
					{
						String clipIDStr = param.substring(2);
						clipIdList.add(clipIDStr);
					} else if (param.equals("add"))
					{
						// This wasn't a checkbox value but an "add" link in a set of search results
						String clipIDStr = value;
						clipIdList.add(clipIDStr);
					}
				}

				// convert strings to ints
				int[] clipIds = new int[clipIdList.size()];
				for (int i = 0; i < clipIdList.size(); i ++)
				{
					String clipIDStr = (String) clipIdList.get(i);
					clipIds[i] = Integer.parseInt(clipIDStr);
				}

				// requested basket action, if any
				String basketAction = request.getParameter("basketAction");

				if (basketAction != null)
				{
					// check to see that at least one clip was selected
					if (clipIds.length == 0)
					{
						pageContext.getOut().write("You didn't select any clips! (Place a check mark alongside clips you are interested in.)");
						return TagSupport.SKIP_BODY;
					}
				}

				// See if there is already a ResultSet in the session, if not create it
				HttpSession session = pageContext.getSession();
				ResultSet rset = (ResultSet) session.getAttribute("basket");
				if (rset == null)
				{
					rset = new ResultSet();
					session.setAttribute("basket", rset);
					System.out.println("creating basket, max inactive interval = "+session.getMaxInactiveInterval());

				}

				if (basketAction != null && basketAction.equals("remove"))
				{
					rset.remove(clipIds);
				} else {
					rset.add(context, clipIds);
				}

				pageContext.setAttribute("rowcount", new Integer(rset.getNumClips()), PageContext.PAGE_SCOPE);
				pageContext.setAttribute("resultSet", rset, PageContext.PAGE_SCOPE);

			} catch (Exception e)
			{
				pageContext.getOut().write("An error occurred ("+ServletUtils.escapeHtml(e.toString())+")");
				pageContext.getOut().println("<!--");
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				pageContext.getOut().print(ServletUtils.escapeHtml(trace.toString()));
				pageContext.getOut().println("-->");

				return TagSupport.SKIP_BODY;
			}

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
