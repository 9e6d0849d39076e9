/*
 * One condition of a query, or an AND or OR node joining two terms through lhs and rhs. A leaf
 * term holds an AttributeID code, a field definition ID, an operator code, a params string and OR,
 * NOT and ignore-case flags. Operator codes come in hex bands: text 0x00 to 0x0B, date 0x10 to
 * 0x17, time 0x20 to 0x24, boolean 0x30 and 0x31, number 0x38 to 0x3B, integer 0x40 to 0x42,
 * specials 0x98 to 0x9A, and 0x1001 and 0x1002 for nodes. The is* predicates test these bands.
 * QueryDefinition builds its terms, tests them with isNull and compares them with equals.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

public class QueryTerm
    implements Cloneable, Serializable
{
    
    static final long serialVersionUID = -1147435272917509975L;

    /**
     * OP_TEXT_COUNT of 12 makes isText accept codes 0 to 11.
     */
    public static final int OP_TEXT_BASE = 0x0000;

    public static final int OP_TEXT_CONTAINS = OP_TEXT_BASE + 0;
    public static final int OP_TEXT_EQUALS = OP_TEXT_BASE + 1;
    public static final int OP_TEXT_STARTS_WITH = OP_TEXT_BASE + 2;
    public static final int OP_TEXT_ENDS_WITH = OP_TEXT_BASE + 3;
    public static final int OP_TEXT_BLANK = OP_TEXT_BASE + 4;
    public static final int OP_TEXT_IS_ONE_OF = OP_TEXT_BASE + 5;
    public static final int OP_TEXT_CONTAINS_ONE_OF = OP_TEXT_BASE + 6;
    public static final int OP_TEXT_REGEX = OP_TEXT_BASE + 7;
    public static final int OP_TEXT_ALL_WORDS = OP_TEXT_BASE + 8;
    public static final int OP_TEXT_FUZZY = OP_TEXT_BASE + 9;
    public static final int OP_TEXT_WORD = OP_TEXT_BASE + 10;
    public static final int OP_TEXT_MULTI = OP_TEXT_BASE + 11;
    public static final int OP_TEXT_COUNT = 12;

    public static final int OP_DATE_BASE = 0x0010;
    public static final int OP_DATE_EQUALS = OP_DATE_BASE + 0;
    public static final int OP_DATE_BEFORE = OP_DATE_BASE + 1;
    public static final int OP_DATE_AFTER = OP_DATE_BASE + 2;
    public static final int OP_DATE_BETWEEN = OP_DATE_BASE + 3;
    public static final int OP_DATE_NEAR = OP_DATE_BASE + 4;
    public static final int OP_DATE_BLANK = OP_DATE_BASE + 5;
    public static final int OP_DATE_OLDER = OP_DATE_BASE + 6;
    public static final int OP_DATE_NEWER = OP_DATE_BASE + 7;
    /**
     * isDate accepts 0x10 up to 0x17.
     */
    public static final int OP_DATE_COUNT = 8;

    public static final int OP_TIME_BASE = 0x0020;
    public static final int OP_TIME_EQUALS = OP_TIME_BASE + 0;
    public static final int OP_TIME_BEFORE = OP_TIME_BASE + 1;
    public static final int OP_TIME_AFTER = OP_TIME_BASE + 2;
    public static final int OP_TIME_BETWEEN = OP_TIME_BASE + 3;
    public static final int OP_TIME_BLANK = OP_TIME_BASE + 4;
    /**
     * isTime accepts 0x20 up to 0x24.
     */
    public static final int OP_TIME_COUNT = 5;

    public static final int OP_BOOLEAN_BASE = 0x0030;
    public static final int OP_BOOLEAN_TRUE = OP_BOOLEAN_BASE + 0;
    /**
     * There is no count for this band; isTrueFalse and isBoolean both test exactly these two
     * codes.
     */
    public static final int OP_BOOLEAN_FALSE = OP_BOOLEAN_BASE + 1;


	public static final int OP_INT_BASE = 0x0040;
    public static final int OP_INT_MATCHES = OP_INT_BASE + 0;
    public static final int OP_INT_ONE_OF = OP_INT_BASE + 1;
    public static final int OP_INT_BLANK = OP_INT_BASE + 2;

	/**
	 * This band, 0x38 to 0x3B, lies between the boolean and integer bands; isNumeric uses
	 * OP_NUMBER_COUNT to bound it.
	 */
	public static final int OP_NUMBER_BASE = 0x0038;
	public static final int OP_NUMBER_MIN = OP_NUMBER_BASE + 0;
	public static final int OP_NUMBER_MAX = OP_NUMBER_BASE + 1;
	public static final int OP_NUMBER_BETWEEN = OP_NUMBER_BASE + 2;
	public static final int OP_NUMBER_BLANK = OP_NUMBER_BASE + 3;
	public static final int OP_NUMBER_COUNT = 4;
	
    public static final int OP_SPECIAL_RAWSQL           = 0x0098;
	public static final int OP_SPECIAL_SIGNATURE        = 0x0099;
	public static final int OP_SPECIAL_ALWAYS_TRUE      = 0x009a;
    
	/**
	 * These are far above every other band, so no leaf predicate matches them;
	 * isInnerExpressionNode tests for them.
	 */
	public static final int OP_BOOLEAN_AND = 0x1001;
	public static final int OP_BOOLEAN_OR = 0x1002;

	public static QueryTerm getDefault() {
		// Because the params are empty and CONTAINS needs a value, isNull reports this default
		// term as null.
		return new QueryTerm(AttributeID.NAMEORNOTES, OP_TEXT_CONTAINS, "", false, false, true);
	}

    public int attributeID;
    /**
     * Set to 0 when a term is built with the six-argument constructor.
     */
    public int fieldDefinitionID;
    public int op;
    public String params;
    public boolean logicalOR;
    public boolean logicalNOT;
    public boolean ignoreCase;
    
    /**
     * Set only by the node constructor; the other constructors leave them null.
     */
    public QueryTerm lhs, rhs; 

    /**
     * Transient, so it is null after deserialization, yet equals compares it.
     */
    public transient String localID;

    public QueryTerm(int attributeID, int op, String params, boolean logicalOR, boolean logicalNOT, boolean ignoreCase) {
		// Delegates with a field definition ID of 0.
		this(attributeID, 0, op, params, logicalOR, logicalNOT, ignoreCase);
    }
    
	public QueryTerm(int attributeID, int fieldDefinitionID, int op, String params, boolean logicalOR, boolean logicalNOT, boolean ignoreCase) {
		this.attributeID = attributeID;
		this.fieldDefinitionID = fieldDefinitionID;
		this.op = op;
		this.params = params;
		this.logicalOR = logicalOR;
		this.logicalNOT = logicalNOT;
		this.ignoreCase = ignoreCase;
	}

    public QueryTerm(QueryTerm lhs, int op, QueryTerm rhs) {
		// An attributeID of -1 makes isNull true for every node.
		this.attributeID = -1;
		this.op = op;
		this.lhs = lhs;
		this.rhs = rhs;
    }
    
    public QueryTerm() {
		this.attributeID = -1;
		// An op of -1 matches none of the is* predicates.
		this.op = -1;
    }
    
    public QueryTerm copy() {
		try {
			// A shallow clone, so lhs and rhs are shared with the original.
			return (QueryTerm) clone();
		} catch (CloneNotSupportedException ex) { throw new Error(); }
    }
    
    // A term is null when it has no parameters and its operator needs some
    public boolean isNull() {
		// A -1 attribute counts as null before anything else is checked.
		if (this.attributeID == -1) { return true; }
		// Any non-empty params make a term non-null, whatever its operator.
		if (this.params != null && this.params.length() > 0) { return false; }
		// With empty params, only these operators stand alone: OP_TEXT_CONTAINS with "" is null,
		// while OP_TEXT_EQUALS with "" is not.
		if (this.op != OP_TEXT_BLANK &&
			this.op != OP_TEXT_EQUALS &&
			this.op != OP_DATE_BLANK &&
			this.op != OP_TIME_BLANK &&
			this.op != OP_BOOLEAN_FALSE &&
			this.op != OP_BOOLEAN_TRUE &&
			this.op != OP_INT_BLANK &&
			this.op != OP_NUMBER_BLANK) return true;
		return false;
    }
    
    public boolean isText() { return op >= OP_TEXT_BASE && op < OP_TEXT_BASE + OP_TEXT_COUNT; }
    public boolean isDate() { return op >= OP_DATE_BASE && op < OP_DATE_BASE + OP_DATE_COUNT; }
	/**
	 * These three are a subset of the date band that isDate also accepts.
	 */
	public boolean isDateRelative() { return op == OP_DATE_NEAR || op == OP_DATE_OLDER || op == OP_DATE_NEWER; }
    public boolean isTime() { return op >= OP_TIME_BASE && op < OP_TIME_BASE + OP_TIME_COUNT; }
	public boolean isTrueFalse() { return op == OP_BOOLEAN_TRUE || op == OP_BOOLEAN_FALSE; }
	public boolean isBoolean() { return op == OP_BOOLEAN_TRUE || op == OP_BOOLEAN_FALSE; }
	/**
	 * Listed one by one, because there is no integer count constant.
	 */
	public boolean isInteger() { return op == OP_INT_BLANK || op == OP_INT_MATCHES || op == OP_INT_ONE_OF; }
	public boolean isNumeric() { return op >= OP_NUMBER_BASE && op < OP_NUMBER_BASE + OP_NUMBER_COUNT; }
    
    public boolean isInnerExpressionNode() { return op == OP_BOOLEAN_AND || op == OP_BOOLEAN_OR; }
    
    /**
     * A constant hash stays consistent with equals for any pair of terms.
     */
    public int hashCode() { return 0; }
    
    /**
     * Ignores fieldDefinitionID, lhs and rhs, so two nodes with different children can be equal.
     */
    public boolean equals(Object o) {
		if (! (o instanceof QueryTerm)) return false;
		QueryTerm t2 = (QueryTerm) o;
		return
			this.attributeID == t2.attributeID &&
			this.op == t2.op &&
			this.logicalOR == t2.logicalOR &&
			this.logicalNOT == t2.logicalNOT &&
			this.ignoreCase == t2.ignoreCase &&
			(this.localID == null ? t2.localID == null : this.localID.equals(t2.localID)) &&
			(this.params == null ? t2.params == null : this.params.equals(t2.params));
    }
    
    public String toString() {
		// Leaves out ignoreCase, fieldDefinitionID and child terms.
		return "QueryTerm[" +
			"attr=" + attributeID + "," +
			"op=" + op + "," +
			"params='" + params + "'," +
			"or=" + logicalOR + "," +
			"not=" + logicalNOT + "]";
    }

}
