/*
 * Turns a compact filter string into query terms and can join them with AND to a base query. The
 * text is read one character at a time by next, with readIdentifier, readString and readChar
 * consuming tokens. Each term has the form [logicalOp]((column)op(arg)). Column names and
 * operations are resolved through QueryColumn and QueryOperation. A separate fetchRelated string
 * is scanned for named options, and parameter values are taken from name(value) pairs.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;

public class FilterParser
{
	private DataContext context;
	private String filterText;
	private int pos;
	private char c;
	private boolean eol;

	private FilterParser(DataContext context, String filterText)
	{
		this.context = context;
		// Only leading and trailing whitespace is removed; spaces inside the filter become part of
		// identifiers and arguments.
		filterText = filterText != null ? filterText.trim() : "";
		this.filterText = filterText;
	}

	/**
	 * Parses the filter and joins it with AND to the terms of the base query (a smart folder or
	 * clip list query), if there is one.
	 */
	public static QueryDefinition parse(DataContext context, String filter, String fetchRelated, QueryDefinition base) throws Exception
	{
		QueryDefinition query = parse(context, filter, fetchRelated);
		// The base is used only if it has a root term or at least one flat term; its root term,
		// when present, is preferred over its term list.
		if (base != null && (base.rootTerm != null || base.terms != null && base.terms.length > 0))
		{
			QueryTerm baseTerm = base.rootTerm != null ? base.rootTerm : QueryParser.convertToExpressionTree(base.terms);
			// With no filter terms the base term stands alone; terms is cleared so the combined
			// rootTerm is what describes the query.
			query.rootTerm = query.terms.length > 0 ? new QueryTerm(baseTerm, QueryTerm.OP_BOOLEAN_AND, QueryParser.convertToExpressionTree(query.terms)) : baseTerm;
			query.terms = null;
		}
		return query;
	}

	public static QueryDefinition parse(DataContext context, String filter, String fetchRelated) throws Exception
	{
		FilterParser parser = new FilterParser(context, filter);
		QueryDefinition query = parser.parse();

		if (fetchRelated != null)
		{
			query.fetchRelated = true;
			// These are substring checks, so the option name can appear anywhere in the string.
			query.sameTape = fetchRelated.contains("sameTape");
			query.sameCatalog = fetchRelated.contains("sameCatalog");
			query.similarDate = getIntParamValue(fetchRelated, "similarDate");
			query.similarTimecode = getIntParamValue(fetchRelated, "similarTimecode");
			query.sameAttributes = getParamValues(context, fetchRelated, "sameFields");
		}
		else
		{
			query.fetchRelated = false;
		}
		return query;
	}

	private QueryDefinition parse() throws Exception
	{
		// Starting at -1 lets the first next() load the character at index 0, or set eol for an
		// empty string.
		pos = -1;
		eol = false;
		next();

		List<QueryTerm> termList = new ArrayList<QueryTerm>();

		System.out.println("filter: " + filterText);
		if (filterText.length() > 0)
		{
			// each term has the form: [logicalOp]((column)op(arg))
			String logicalOp = null;
			do
			{
				// Not mandatory: for the first term this is usually the empty string rather than
				// null, so opOr and opNot come out false. For "((a)x(1))or((b)y(2))" the second
				// term reads "or".
				logicalOp = readIdentifier(false);
				readChar('(');
				readChar('(');

				String columnSelector = readIdentifier(true);
				readChar(')');

				String op = readIdentifier(true);
				readChar('(');

				String arg = readString();
				readChar(')');
				readChar(')');

				QueryColumn column = QueryColumn.get(context, columnSelector);
				if (column == null)
					throw new Exception("Unknown query field '" + columnSelector + "'");

				QueryOperation queryOp = QueryOperation.get(op, column.type);
				if (queryOp == null)
				{
					// If the operation does not fit the column's own type, it is retried under
					// type 8 before rejecting it.
					queryOp = QueryOperation.get(op, 8);
					if (queryOp == null)
						throw new Exception("Invalid query operation '" + op + "' for column type '" + QueryColumn.getTypeName(column.type) + "'");
				}

				// "ornot" sets both flags, "andnot" sets only opNot, and any other prefix sets
				// neither.
				boolean opOr = (logicalOp != null) && logicalOp.toLowerCase().startsWith("or");
				boolean opNot = (logicalOp != null) && logicalOp.toLowerCase().endsWith("not");
				// The older/newer date operations receive their argument with a leading comma.
				if ((queryOp.operationID == QueryTerm.OP_DATE_OLDER) || (queryOp.operationID == QueryTerm.OP_DATE_NEWER))
					arg = "," + arg;

				QueryTerm term = new QueryTerm(column.attributeID, column.fieldDefinitionID, queryOp.operationID, arg, opOr, opNot, true);
				termList.add(term);

			} while (!eol);
		}

		QueryDefinition query = new QueryDefinition(true);
		query.fetchRelated = false;
		// A query with terms can return up to 11000 rows; an empty filter is capped at 1000.
		query.maxRowsToFetch = (termList.size() > 0) ? 11000 : 1000;

		query.terms = termList.toArray(new QueryTerm[termList.size()]);
		return query;
	}

	private String readIdentifier(boolean mandatory) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		// Stops at either bracket, so names and operations cannot contain parentheses.
		while (!eol && c != ')' && c != '(')
		{
			sb.append(c);
			next();
		}
		if (mandatory && sb.length() == 0)
			throw new Exception("expected idenitifier");
		return sb.toString();
	}

	private String readString() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		while (!eol && c != ')')
		{
			sb.append(c);
			next();
		}
		if (eol)
			throw new Exception("unterminated string at " + pos);
		// Arguments end at the first ')', so brackets and the tilde must be escaped. The ~7E
		// replacement runs last, so "~7E28" decodes to the literal "~28", not "(".
		return sb.toString().replace("~28", "(").replace("~29", ")").replace("~7E", "~");
	}

	private void readChar(char d) throws Exception
	{
		if (!eol && c == d)
			next();
		else
			throw new Exception("expected '" + d + "' at " + pos);
	}

	private void next()
	{
		// At the end, c keeps the last character, so every reader checks eol before c.
		if (++pos >= filterText.length())
			eol = true;
		else
			c = filterText.charAt(pos);
	}


	private static int[] getParamValues(DataContext context, String parameters, String parameterName)
	{
		int[] attributes = null;
		String rawParamValue = getParamValue(parameters, parameterName);
		if (rawParamValue != null)
		{
			String[] fields = rawParamValue.split(",");
			attributes = new int[fields.length];
			for (int i = 0; i < fields.length; i++)
			{
				// Field names that do not resolve become -1, keeping the array aligned with the
				// comma-separated list.
				QueryColumn column = QueryColumn.get(context, fields[i]);
				attributes[i] = (column != null) ? column.attributeID : -1;
			}
		}
		return attributes;
	}

	private static int getIntParamValue(String parameters, String parameterName)
	{
		// Returns -1 when the parameter is absent or its value is not an integer.
		int paramValue = -1;
		String rawParamValue = getParamValue(parameters, parameterName);
		if (rawParamValue != null)
		{
			try
			{
				paramValue = Integer.parseInt(rawParamValue);
			} catch (NumberFormatException ex)
			{
				// ignore
			}
		}
		return paramValue;
	}

	private static String getParamValue(String parameters, String parameterName)
	{
		String paramValue = null;
		// Only the first occurrence of the name is examined. For "similarDate(30)" the value is
		// "30"; if that first occurrence is not followed directly by '(', the result is null.
		int parameterPos = parameters.indexOf(parameterName);
		if (parameterPos != -1)
		{
			int openBracketPos = parameterPos + parameterName.length();
			if (openBracketPos < parameters.length() && parameters.charAt(openBracketPos) == '(')
			{
				int closeBracketPos = parameters.indexOf(')', openBracketPos);
				if (closeBracketPos != -1)
				{
					paramValue = parameters.substring(openBracketPos+1, closeBracketPos);
				}
			}
		}
		return paramValue;
	}
}
