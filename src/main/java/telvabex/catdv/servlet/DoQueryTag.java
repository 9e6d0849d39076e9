/*
 * JSP tag that turns search form parameters into a QueryDefinition, runs it and exposes the
 * ResultSet and its clip count as page attributes for the tag body. doStartTag echoes every
 * request parameter as an escaped HTML comment and then calls buildQuery. It shows an error
 * message instead of the body when no query can be built or when running the query throws a
 * RuntimeException. buildQuery reads numbered term slots and hands named attributes to the text or
 * date builders, which map form names to AttributeID values.
 */
package telvabex.catdv.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.shared.AttributeID;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.util.Timestamp;

public class DoQueryTag extends TagSupport
{
	public DoQueryTag()
	{
	}

	public int doStartTag() throws JspException
	{
		ServletRequestContext context = null;
		try
		{
			pageContext.getOut().println("<!-- <catdv:doQuery> -->");
			context = new ServletRequestContext(pageContext);

			QueryDefinition query = null;

			// This default message covers a query that holds no usable terms; it is replaced if
			// buildQuery throws.
			String error = "You must enter some valid search parameters";

			try
			{
				ServletRequest request = pageContext.getRequest();

				// Echo request parameters into the page as HTML comments
				Enumeration iter = request.getParameterNames();
				while (iter.hasMoreElements())
				{
					String param = (String) iter.nextElement();
					String value = request.getParameter(param);
					pageContext.getOut().println("<!-- " + ServletUtils.escapeHtml(param) + "=" + ServletUtils.escapeHtml(value) + " -->");
				}

				query = buildQuery(request);
			} catch (Exception e)
			{
				error = "There was an error in your query (" + ServletUtils.escapeHtml(e.toString()) + ")";
				pageContext.getOut().println("<!--");
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				pageContext.getOut().print(ServletUtils.escapeHtml(trace.toString()));
				pageContext.getOut().println("-->");
			}

			// Check to see that at least one term was created
			if (query == null)
			{
				pageContext.getOut().write(error);
				return TagSupport.SKIP_BODY;
			}

			// Execute query, which checks for query errors
			try
			{
				// Constructing the ResultSet runs the query. Only RuntimeException is caught here;
				// other exceptions reach the outer handler and become a JspException.
				ResultSet rset = new ResultSet(context, query);
	
				pageContext.setAttribute("rowcount", new Integer(rset.getNumClips()), PageContext.PAGE_SCOPE);
				pageContext.setAttribute("resultSet", rset, PageContext.PAGE_SCOPE);

			} catch (RuntimeException e)
			{
				// Query must have been malformed somehow
				error = "There was an error in your query (" + ServletUtils.escapeHtml(e.getMessage()) + ")";
				pageContext.getOut().write(error);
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
			// The context is disposed on every path, including the early SKIP_BODY returns.
			if (context != null) context.dispose();
		}

		return TagSupport.EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException
	{
		return TagSupport.EVAL_PAGE;
	}

	public static QueryDefinition buildQuery(ServletRequest request)
	{
		ArrayList terms = new ArrayList();
		// Terms come from slots 1 to 20, named attr1 to attr20. An empty or missing attr skips its
		// slot, so the slots in use need not be contiguous.
		for (int i = 1; i <= 20; i++)
		{
			String attr = request.getParameter("attr"+i);
			if (attr == null || attr.length() == 0) continue;
			String op = request.getParameter("op"+i);
			String val = request.getParameter("val"+i);
			String val_a = request.getParameter("val"+i+"a");
			String val_b = request.getParameter("val"+i+"b");

			// If this starts with @@=, it is indirect reference to another parameter
			if (val != null && val.startsWith("@@="))
			{
				// For example, val3=@@=keyword makes the term use the value of the keyword
				// parameter, which may be null.
				val = request.getParameter(val.substring(3));
			}

			boolean ignoreCase = request.getParameter("ignore"+i) != null;
			boolean logicalOR = request.getParameter("or"+i) != null;
			boolean logicalNOT = request.getParameter("not"+i) != null;

			QueryTerm term;
			// A leading # means a raw numeric attribute and operator, so attr1=#12 uses attribute
			// 12. Non-numeric text throws NumberFormatException, which doStartTag reports as a
			// query error.
			if (attr.charAt(0) == '#')
			{
					int attributeID = Integer.parseInt(attr.substring(1));
					int opCode = Integer.parseInt(op);
					term = new QueryTerm(attributeID,opCode,val, logicalOR,logicalNOT, ignoreCase);
			} else {
				
				// A present val selects a text term; otherwise the val{i}a and val{i}b pair is
				// read as a date range.
				if (val != null)
				{
					term = buildTextQueryTerm(attr,op,val,ignoreCase);
				} else {
					term = buildDateQueryTerm(attr,op,val_a,val_b);
				}
			}

			// These flags are set again here because the text and date builders pass false for OR
			// and NOT, and the date builder also passes false for ignoreCase.
			term.logicalOR = logicalOR;
			term.logicalNOT = logicalNOT;
			term.ignoreCase = ignoreCase;

			// Only add term if it is not null
			if (!term.isNull())
			{
				terms.add(term);
			}
		}

		QueryDefinition query = new QueryDefinition(true);

		String maxRows = request.getParameter("maxRows");
		// Without maxRows the fetch limit is 1000; a non-numeric value throws.
		query.maxRowsToFetch = maxRows == null ? 1000 : Integer.parseInt(maxRows);

		query.terms = new QueryTerm[terms.size()];
		terms.toArray(query.terms);

		// A query that reports isNull yields null, which doStartTag shows as the default error
		// message.
		return query.isNull() ? null : query;
	}

	private static QueryTerm buildTextQueryTerm(String attr, String op, String param, boolean ignoreCase)
	{
		// A missing attribute or operator gives a QueryTerm from the no-argument constructor,
		// which buildQuery then tests with isNull.
		if (attr == null || op == null) return new QueryTerm();

		int attrID;
		// Names map to fixed attribute IDs. UserN maps to 999 plus N, so User1 becomes 1000 and
		// User12 becomes 1011. An unknown name becomes AttributeID.NONE rather than failing.
		if (attr.equals("Name")) attrID = AttributeID.NAME;
		else if (attr.equals("Notes")) attrID = AttributeID.NOTES;
		else if (attr.equals("AnyField")) attrID = AttributeID.ANYLOGFIELD;
		else if (attr.equals("AnyLogMediaField")) attrID = AttributeID.ANYLOGMEDIAFIELD;
		else if (attr.equals("NameNotes")) attrID = AttributeID.NAMEORNOTES;
		else if (attr.equals("Tape")) attrID = AttributeID.TAPE;
		else if (attr.equals("Bin")) attrID = AttributeID.BIN;
		else if (attr.equals("Format")) attrID = AttributeID.FORMAT;
		else if (attr.equals("ImportNotes")) attrID = AttributeID.IMPORTNOTES;
		else if (attr.equals("SourceMedia")) attrID = AttributeID.MEDIAPATH;
		else if (attr.startsWith("User")) attrID = 999 + Integer.parseInt(attr.substring(4));
		else attrID = AttributeID.NONE;

		int opCode = Integer.parseInt(op);
		return new QueryTerm(attrID, opCode, param, false, false, ignoreCase);
	}

	private static QueryTerm buildDateQueryTerm(String attr, String op, String param1, String param2)
	{
		if (attr == null || op == null) return new QueryTerm();

		int attrID;
		// Unlike the text builder, an unknown date attribute throws, and buildQuery passes the
		// exception up to doStartTag's error message.
		if (attr.equals("RecDate")) attrID = AttributeID.RECDATE;
		else if (attr.equals("ImportDate")) attrID = AttributeID.IMPORTDATE;
		else if (attr.equals("MediaDate")) attrID = AttributeID.MEDIADATE;
		else if (attr.equals("ModifiedDate")) attrID = AttributeID.MODDATE;
		else if (attr.equals("GMTDate")) attrID = AttributeID.GMTDATE;
		else if (attr.equals("CatalogCreated")) attrID = AttributeID.CATALOGCREATED;
		else if (attr.equals("CatalogExtended")) attrID = AttributeID.CATALOGEXTENDED;
		else if (attr.equals("CatalogSaved")) attrID = AttributeID.CATALOGSAVED;
		else if (attr.equals("CatalogPublished")) attrID = AttributeID.CATALOGPUBLISHED;
		else throw new RuntimeException("Unknown attribute "+attr);

		int opCode = Integer.parseInt(op);

		// A missing bound stays null; a present one is parsed by Timestamp.parse.
		Timestamp d1 = param1 == null ? null : Timestamp.parse(param1);
		Timestamp d2 = param2 == null ? null : Timestamp.parse(param2);

		// Only a one-sided between is rewritten: no start becomes before, and no end becomes
		// after. With both bounds null the opcode is left unchanged.
		if (opCode == QueryTerm.OP_DATE_BETWEEN)
		{
			// Special case of between with one side null, make it a one-sided comparison
			if (d1 == null)
			{
				opCode = QueryTerm.OP_DATE_BEFORE;
			} else if (d2 == null)
			{
				opCode = QueryTerm.OP_DATE_AFTER;
			}
		}
	
		// The parameter is the getTime value of whichever bounds exist, joined as "d1,d2" when
		// both are present, and null when neither is.
		String param = (d1 == null && d2 == null) ? null : (d1== null ? ""+d2.getTime() : (d2 == null ? ""+d1.getTime() : ""+d1.getTime() + "," + d2.getTime()));

		return new QueryTerm(attrID, opCode, param, false, false, false);
	}
}
