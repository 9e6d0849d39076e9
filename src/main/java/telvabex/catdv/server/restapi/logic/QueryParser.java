/*
 * Parses a REST query string of the form "((field)op(value))and((field)op(value))" into a
 * QueryDefinition whose rootTerm is a tree of QueryTerm objects. The static parse methods first
 * read the optional fetch-related options, then build a QueryParser over the trimmed text. That
 * parser reads character by character into a tree of ParseTreeNode, which generateQueryTerm then
 * walks recursively into QueryTerm nodes. Each parser instance holds its cursor state (pos,
 * currentChar, eol), so one instance serves a single parse. The append overload can AND an
 * existing flat term list onto the result.
 */
package telvabex.catdv.server.restapi.logic;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.common.rest.NotFoundException;

public class QueryParser {

	/**
	 * Meaningful only while eol is false; next() stops updating it once the text is used up.
	 */
	private char currentChar;
	private String queryText;
	private int pos;
	private DataContext context;
	private boolean eol;

	/**
	 * One node of the raw parse tree: an expression holds lhs, op and rhs, while an operand holds
	 * only a value string.
	 */
	private class ParseTreeNode {
		public static final int TYPE_EXPRESSION = 1;
		public static final int TYPE_OPERAND = 2;

		public int type;
		public ParseTreeNode lhs;
		public ParseTreeNode rhs;
		public String op;
		public String value;

		public ParseTreeNode(ParseTreeNode lhs, String op, ParseTreeNode rhs) {
			type = TYPE_EXPRESSION;
			this.lhs = lhs;
			this.op = op;
			this.rhs = rhs;
		}

		public ParseTreeNode(String value) {
			type = TYPE_OPERAND;
			this.value = value;
		}

		public String toString() {
			if (type == TYPE_EXPRESSION) {
				return "(" + lhs + ")" + op + "(" + rhs + ")";
			} else {
				return value;
			}
		}
	}

	/**
	 * Starts pos at -1 and calls next() once, so currentChar holds the first character before
	 * parsing begins; an empty or null query leaves eol true.
	 */
	private QueryParser(DataContext context, String queryText) {
		this.context = context;
		this.queryText = queryText != null ? queryText.trim() : "";
		System.out.println("query: " + this.queryText);
		pos = -1;
		eol = false;
		next();
	}

	/**
	 * The appended terms become the left side of an AND whose right side is the parsed query, so
	 * both sets of conditions must match.
	 */
	public static QueryDefinition parse(DataContext context, String queryText,
			String fetchRelated, QueryDefinition appendToQuery)
			throws Exception {

		QueryDefinition queryDef = QueryParser.parse(context, queryText,
				fetchRelated);

		if (appendToQuery != null && appendToQuery.terms != null
				&& appendToQuery.terms.length > 0) {

			if (queryDef.rootTerm != null) {
				QueryTerm rhs = queryDef.rootTerm;
				QueryTerm lhs = convertToExpressionTree(appendToQuery.terms);
				queryDef.rootTerm = new QueryTerm(lhs, QueryTerm.OP_BOOLEAN_AND, rhs);
			} else {
				queryDef.terms = appendToQuery.terms;
			}
		}

		return queryDef;
	}

	/**
	 * Fetch-related flags come from substring checks on the raw option string. Integer options
	 * default to -1 when absent, and sameFields stays null when absent.
	 */
	public static QueryDefinition parse(DataContext context, String queryText,
			String fetchRelated) throws Exception {

		QueryDefinition query = new QueryDefinition(true);
		if (fetchRelated != null) {
			query.fetchRelated = true;
			query.sameTape = fetchRelated.contains("sameTape");
			query.sameCatalog = fetchRelated.contains("sameCatalog");
			query.similarDate = getIntParamValue(fetchRelated, "similarDate");
			query.similarTimecode = getIntParamValue(fetchRelated,
					"similarTimecode");
			query.sameAttributes = getParamValues(context, fetchRelated,
					"sameFields");
		} else {
			query.fetchRelated = false;
		}

		QueryParser parser = new QueryParser(context, queryText);
		// The top-level call reads a left-hand side; an empty query fails here with "expected
		// idenitifier".
		ParseTreeNode parseTree = parser.parse(true);
		query.rootTerm = parser.generateQueryTerm(parseTree);
		query.terms = null;
		return query;
	}

	/**
	 * AND and OR nodes recurse on both sides. Any other operator becomes a leaf term whose lhs
	 * names the column and whose rhs is the operand text.
	 */
	private QueryTerm generateQueryTerm(ParseTreeNode node) throws Exception {

		if (node.type != ParseTreeNode.TYPE_EXPRESSION) {
			throw new Exception("expected expression");
		}

		QueryTerm term;

		String operator = node.op.toUpperCase();
		if (operator.equals("AND") || operator.equals("OR")) {
			term = new QueryTerm();
			term.lhs = generateQueryTerm(node.lhs);
			term.op = operator.equals("AND") ? QueryTerm.OP_BOOLEAN_AND
					: QueryTerm.OP_BOOLEAN_OR;
			term.rhs = generateQueryTerm(node.rhs);
		} else {
			boolean opNot = false;
			// A leading "!" on the operator, as in "!eq", sets the term's negate flag and removes
			// the "!" before the operation lookup.
			if (operator.startsWith("!")) {
				operator = operator.substring(1);
				opNot = true;
			}

			QueryColumn column = QueryColumn.get(context, node.lhs.value);
			if (column == null) {
				throw new Exception("Unknown query field '" + node.lhs.value
						+ "'");
			}

			QueryOperation queryOp = QueryOperation.get(operator, column.type);
			String operand = node.rhs.value;
			// A type-specific lookup is tried first. "eq" on a boolean column maps to the isTrue
			// or isFalse operation, which uses an empty operand. Any other operator falls back to
			// operations registered for TYPE_ANY.
			if (queryOp == null) {
				if (operator.equals("EQ")
						&& column.type == QueryColumn.TYPE_BOOL) {
					if (operand.toUpperCase().equals("TRUE")) {
						queryOp = QueryOperation.get("isTrue",
								QueryColumn.TYPE_BOOL);
						operand = "";
					} else if (operand.toUpperCase().equals("FALSE")) {
						queryOp = QueryOperation.get("isFalse",
								QueryColumn.TYPE_BOOL);
						operand = "";
					} else {
						throw new Exception("Invalid argument '" + operand
								+ "' for column type '"
								+ QueryColumn.getTypeName(column.type) + "'");
					}
				} else {
					queryOp = QueryOperation.get(operator,
							QueryColumn.TYPE_ANY);
					if (queryOp == null) {
						throw new Exception("Invalid query operation '"
								+ operator + "' for column type '"
								+ QueryColumn.getTypeName(column.type) + "'");
					}
				}
			}

			if (queryOp.operationID == QueryTerm.OP_DATE_OLDER
					|| queryOp.operationID == QueryTerm.OP_DATE_NEWER) {
				// these operations take their operand with a leading comma
				operand = "," + operand;
			}

			term = new QueryTerm(column.attributeID, column.fieldDefinitionID,
					queryOp.operationID, operand, false, opNot, true);
		}

		return term;
	}

	/**
	 * Parses one bracketed group and then any number of "op(operand)" pairs, folding them left to
	 * right. For example "(a)eq(1)" gives node(a, eq, 1), and "((a)eq(1))and((b)eq(2))" gives
	 * node(node(a,eq,1), and, node(b,eq,2)). An unbracketed token is read as an identifier on the
	 * left side and as a string on the right.
	 */
	private ParseTreeNode parse(boolean isLHS) throws Exception {

		ParseTreeNode lhs = null;
		if (currentChar == '(') {
			readChar('(');
			lhs = parse(true);
			readChar(')');

			while (!eol && currentChar != ')') {
				String op = readIdentifier(true);
				readChar('(');
				ParseTreeNode rhs = parse(false);
				readChar(')');
				lhs = new ParseTreeNode(lhs, op, rhs);
			}

		} else {
			if (isLHS) {
				lhs = new ParseTreeNode(readIdentifier(true));
			} else {
				lhs = new ParseTreeNode(readString());
			}
		}

		return lhs;
	}

	/**
	 * Stops at either bracket, so the operator between ")" and "(" is read whole.
	 */
	private String readIdentifier(boolean mandatory) throws Exception {

		StringBuffer sb = new StringBuffer();
		while (!eol && currentChar != ')' && currentChar != '(') {
			sb.append(currentChar);
			next();
		}

		if (mandatory && sb.length() == 0) {
			throw new Exception("expected idenitifier");
		}

		return sb.toString();
	}

	/**
	 * Stops only at ")", so an operand may contain "(" but must escape ")" as "~29". Because "~7E"
	 * is decoded last, "~7E29" becomes the literal "~29" and is not turned into ")".
	 */
	private String readString() throws Exception {

		StringBuffer sb = new StringBuffer();
		while (!eol && currentChar != ')') {
			sb.append(currentChar);
			next();
		}

		if (eol) {
			throw new Exception("unterminated string at " + pos);
		}

		return sb.toString().replace("~28", "(").replace("~29", ")")
				.replace("~7E", "~");
	}

	private void readChar(char expected) throws Exception {

		if (!eol && currentChar == expected) {
			next();
		} else {
			throw new Exception("expected '" + expected + "' at " + pos);
		}
	}

	private void next() {

		// Once pos passes the end, eol stays true and every reader loop stops.
		if (++pos >= queryText.length()) {
			eol = true;
		} else {
			currentChar = queryText.charAt(pos);
		}
	}

	/**
	 * For "sameFields(name,size)" each comma-separated field is resolved to its column
	 * attributeID. An unknown field raises NotFoundException, and null is returned when the
	 * parameter is absent.
	 */
	private static int[] getParamValues(DataContext context, String parameters,
			String parameterName) throws Exception {

		int[] attributes = null;

		String rawParamValue = getParamValue(parameters, parameterName);
		if (rawParamValue != null) {
			String[] fields = rawParamValue.split(",");
			attributes = new int[fields.length];
			for (int i = 0; i < fields.length; i++) {
				QueryColumn column = QueryColumn.get(context, fields[i]);
				if (column == null) {
					throw new NotFoundException("Fetch related field '"
							+ fields[i] + "'");
				}
				attributes[i] = column.attributeID;
			}
		}

		return attributes;
	}

	/**
	 * Returns -1 when the parameter is missing or its text is not a valid int.
	 */
	private static int getIntParamValue(String parameters, String parameterName) {

		int paramValue = -1;

		String rawParamValue = getParamValue(parameters, parameterName);
		if (rawParamValue != null) {
			try {
				paramValue = Integer.parseInt(rawParamValue);
			} catch (NumberFormatException ignored) {
				// return default value
			}
		}

		return paramValue;
	}

	/**
	 * Takes the text between the "(" that directly follows the name and the next ")"; for
	 * "sameTape,similarDate(30)" and "similarDate" it returns "30". Without a bracket or closing
	 * ")" it returns null.
	 */
	private static String getParamValue(String parameters, String parameterName) {

		String paramValue = null;
		int parameterPos = parameters.indexOf(parameterName);
		if (parameterPos != -1) {
			int openBracketPos = parameterPos + parameterName.length();
			if (openBracketPos < parameters.length()
					&& parameters.charAt(openBracketPos) == '(') {
				int closeBracketPos = parameters.indexOf(')', openBracketPos);
				if (closeBracketPos != -1) {
					paramValue = parameters.substring(openBracketPos + 1,
							closeBracketPos);
				}
			}
		}
		return paramValue;
	}

	/**
	 * Terms whose logicalOR is false form a left-nested AND chain, the rest form an OR chain, and
	 * the two chains are ANDed. For example, [a, b(or), c, d(or)] becomes (a AND c) AND (b OR d).
	 * An empty array yields null.
	 */
	static QueryTerm convertToExpressionTree(QueryTerm[] terms) {

		// fold the terms into one chain of ANDed terms and one chain of ORed
		// terms
		QueryTerm andExpression = null;
		QueryTerm orExpression = null;
		for (int i = 0; i < terms.length; i++) {

			if (!terms[i].logicalOR) {
				if (andExpression == null) {
					andExpression = terms[i];
				} else {
					andExpression = new QueryTerm(andExpression,
							QueryTerm.OP_BOOLEAN_AND, terms[i]);
				}
			} else {
				if (orExpression == null) {
					orExpression = terms[i];
				} else {
					orExpression = new QueryTerm(orExpression,
							QueryTerm.OP_BOOLEAN_OR, terms[i]);
				}
			}
		}

		// combine AND and OR expressions terms into single expression
		if (andExpression != null && orExpression != null) {
			return new QueryTerm(andExpression, QueryTerm.OP_BOOLEAN_AND, orExpression);
		} else if (andExpression != null) {
			return andExpression;
		} else {
			return orExpression;
		}
	}

}
