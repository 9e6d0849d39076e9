/*
 * Builds a filter query as an ordered list of terms, each holding a field, an operator code, a
 * value, and AND/OR and NOT flags. It renders the query either as a compact text string or as a
 * JSON object. Callers create it with an optional name and accessibleOnly flag, append terms
 * through the add methods, then call toString or toJSON. Both outputs walk the same list in
 * insertion order.
 */
package telvabex.common.rest.client;

import java.util.ArrayList;
import java.util.List;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

public class ClipQuery {

	/**
	 * The operator constants are the codes placed between field and value in both renderings.
	 */
	public static final String CONTAINS = "has";

	public static final String EQUALS = "eq";

	public static final String LESS_OR_EQUALS = "le";

	public static final String GREATER_OR_EQUALS = "ge";

	public static final String STARTS_WITH = "startsWith";

	public static final String ENDS_WITH = "endsWith";

	public static final String IS_BLANK = "isBlank";

	public static final String IS_ONE_OF = "isOneOf";

	public static final String CONTAINS_ONE_OF = "hasOneOf";

	public static final String REGEX = "regex";

	public static final String CONTAINS_ALL = "hasAll";

	public static final String LIKE = "like";

	public static final String WORD = "word";

	public static final String MULTI = "multi";

	public static final String BETWEEN = "between";

	public static final String NEAR = "near";

	public static final String OLDER = "older";

	public static final String NEWER = "newer";

	public static final String IS_TRUE = "isTrue";

	public static final String IS_FALSE = "isFalse";

	public static final String SQL_CLAUSE = "sql";

	public static final String SIGNATURE = "sig";

	private class QueryTerm {
		public String field;
		public String op;
		public Object value;
		public boolean orTerm;
		public boolean notTerm;

		public QueryTerm(String field, String op, Object value, boolean orTerm, boolean notTerm) {
			this.field = field;
			this.op = op;
			this.value = value;
			this.orTerm = orTerm;
			this.notTerm = notTerm;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Every term starts with its connective, so the first term also carries "and" or "or";
			// e.g. an AND NOT term on field a, op eq, value x(1) renders as
			// andNot((a)eq(x~281~29)).
			sb.append(this.orTerm ? "or" : "and");
			if (this.notTerm)
				sb.append("Not");
			// Escape the characters used as delimiters in the query syntax
			String val = this.value != null ? this.value.toString().replace("~", "~7E").replace("(", "~28")
					.replace(")", "~29") : "";
			// The tilde replacement runs before the parenthesis ones, so tildes they introduce are
			// not escaped twice; a null value yields empty parentheses.
			sb.append("((" + this.field + ")" + this.op + "(" + val + "))");
			return sb.toString();
		}

		public JSONObject toJSON() {
			JSONObject jsonTerm = new JSONObject();
			jsonTerm.put("field", this.field);
			jsonTerm.put("op", this.op);
			// The value goes in as given, not through toString as in the text form; ignoreCase is
			// always true.
			jsonTerm.put("params", this.value);
			jsonTerm.put("logicalOR", Boolean.valueOf(this.orTerm));
			jsonTerm.put("logicalNOT", Boolean.valueOf(this.notTerm));
			jsonTerm.put("ignoreCase", Boolean.valueOf(true));
			return jsonTerm;
		}
	}

	private String name = null;
	/**
	 * Stays true and the name stays null with the no-argument constructor, so the JSON then has no
	 * name key.
	 */
	private boolean accessibleOnly = true;
	private List<QueryTerm> terms = new ArrayList<QueryTerm>();

	public ClipQuery() {
	}

	public ClipQuery(String name, boolean accessibleOnly) {
		this.name = name;
		this.accessibleOnly = accessibleOnly;
	}

	public void addAndTerm(String field, String op, Object value) {
		this.terms.add(new QueryTerm(field, op, value, false, false));
	}

	/**
	 * The NOT variants accept only String values, while the AND and OR variants take any Object.
	 */
	public void addAndNotTerm(String field, String op, String value) {
		this.terms.add(new QueryTerm(field, op, value, false, true));
	}

	public void addOrTerm(String field, String op, Object value) {
		this.terms.add(new QueryTerm(field, op, value, true, false));
	}

	public void addOrNotTerm(String field, String op, String value) {
		this.terms.add(new QueryTerm(field, op, value, true, true));
	}

	@Override
	public String toString() {
		StringBuilder query = new StringBuilder();
		// With no terms the result is an empty string.
		for (QueryTerm term : terms) {
			query.append(term.toString());
		}
		return query.toString();
	}

	public JSONObject toJSON() {
		JSONObject jsonQuery = new JSONObject();
		if (this.name != null) {
			jsonQuery.put("name", this.name);
		}
		// accessibleOnly and terms are always written, with terms as an empty array when none were
		// added.
		jsonQuery.put("accessibleOnly", Boolean.valueOf(this.accessibleOnly));
		JSONArray jsonTerms = new JSONArray();
		for (QueryTerm term : terms) {
			jsonTerms.add(term.toJSON());
		}
		jsonQuery.put("terms", jsonTerms);
		return jsonQuery;
	}

}
