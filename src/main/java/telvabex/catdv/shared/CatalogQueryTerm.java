/*
 * Describes one condition of a query that matches catalogs rather than clips. Each term holds a
 * CATALOG_* field code, an optional field definition ID, a CATALOG_OP_* operator and an array of
 * Param values. A Param either carries a literal string or refers to a PARAM_* field and field
 * definition, with a null value.
 */
package telvabex.catdv.shared;

/**
 * This is the class where "special" catalog queries are defined. Instead of searching
 * for clips in a catalog, these search for the catalog itself.
 *
 */
public class CatalogQueryTerm {

	public int catalogField;
	public Integer catalogFieldDefID;
	public int operator;
	public CatalogQueryTerm.Param[] params;
	
	public static final int CATALOG_NAME = 1;
	public static final int CATALOG_NOTES = 2;
	public static final int CATALOG_USER = 3;
	public static final int CATALOG_GROUP = 4;
	public static final int CATALOG_FIELD = 5;
	
	public CatalogQueryTerm(int catalogField,
		Integer catalogFieldDefID, int operator, String value)
	{
		this.catalogField = catalogField;
		this.catalogFieldDefID = catalogFieldDefID;
		this.operator = operator;
		// Wraps the single string in a one-element literal Param array, so this constructor never
		// leaves params null.
		params = new Param[] { new CatalogQueryTerm.Param(value) };
	}
	
	public CatalogQueryTerm(int catalogField,
		Integer catalogFieldDefID, int operator, CatalogQueryTerm.Param[] params)
	{
		this.catalogField = catalogField;
		this.catalogFieldDefID = catalogFieldDefID;
		this.operator = operator;
		// Stores the caller's array reference as given, with no copy and no null check.
		this.params = params;
	}

	public static final int CATALOG_OP_EQ = 1;
	public static final int CATALOG_OP_LIKE = 2;

	public static final int PARAM_LITERAL = 0;
	public static final int PARAM_USER_NAME = 1;
	public static final int PARAM_USER_ROLE = 2;
	public static final int PARAM_USER_FIELD = 3;
	
	public static class Param {
		public Param(String value) {
			field = PARAM_LITERAL;
			// Literal params carry -1 as the field definition ID, because no field is involved.
			fieldDefID = -1;
			this.value = value;
		}
		public Param(int field, int fieldDefID) {
			this.field = field;
			this.fieldDefID = fieldDefID;
			// A field-based param has no literal value, so code reading it must check field before
			// using value.
			this.value = null;
		}
		public int field;
		public int fieldDefID;
		public String value;
	}

	public static final int JOIN_TABLE_USER = 1;
	public static final int JOIN_TABLE_USER_FIELD = 2;
	
}
