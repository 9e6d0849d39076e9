/*
 * Describes a clip search: an optional catalog restriction, a flat array of QueryTerm or a
 * rootTerm tree, options for fetching related clips, naming and saving flags, and a row limit. Its
 * constructors build a default empty search, a whole-catalog query, a single-tape query or a
 * multi-tape query. The classifying methods decide what kind of query this is from catalogID,
 * catalogName and terms, and the keyword methods pull search text from the first or only term,
 * splitting it with split or splitWords. equals compares only selected fields, hashCode is a
 * constant 0, and copy gives a copy with its own arrays.
 */
package telvabex.catdv.shared;

import java.io.Serializable;
import java.util.Vector;

public class QueryDefinition implements Serializable, Cloneable {
    
    static final long serialVersionUID = -8937117664231760431L;

    public int catalogID;
    public String catalogName;
    /**
     * Defaults to -1; equals compares it only when catalogName is set.
     */
    public int catalogGroup = -1;
    public QueryTerm[] terms;
    public boolean fetchAllThumbnails;
    public boolean searchMembers;
    public boolean findCatalogs;
    
    public boolean fetchRelated;
    public boolean sameTape;
    public boolean sameCatalog;
    public int[] sameAttributes;
    public int similarDate;
    public int similarTimecode;
    
    public String filterName;
    public boolean saveInCatalog;
    public boolean saveInPrefs;
    public boolean showInToolbar;
    public boolean applyLocal;
    public boolean applyRemote;
    
    /**
     * 50000 in the default constructor and -1 in the other constructors.
     */
    public int maxRowsToFetch;
    
    public boolean accessibleOnly;
    
    /**
     * Only getSearchTerm reads this, and only when terms does not hold exactly one term and
     * rootTerm is a leaf; copy does not duplicate it, so a copy shares the same tree.
     */
    public QueryTerm rootTerm;
    
    public QueryDefinition(boolean remote) {
	this.catalogID = -1;
	// The default term is an empty NAMEORNOTES contains, which QueryTerm.isNull reports as null,
	// so a fresh definition's isNull is true.
	terms = new QueryTerm[] { QueryTerm.getDefault() };
	similarDate = -1;
	similarTimecode = -1;
	fetchRelated = true;
	sameTape = false;
	sameCatalog = false;
	saveInPrefs = true;
	applyRemote = remote;
	// Local and remote are always set as opposites here.
	applyLocal = ! remote;
	maxRowsToFetch = 50000;
	accessibleOnly = true;
    }
    
    public QueryDefinition(int catalogID, String catalogName, int catalogGroup) {
	this.catalogID = catalogID;
	this.catalogName = catalogName;
	this.catalogGroup = catalogGroup;
	applyRemote = true;
	fetchAllThumbnails = true;
	// With no terms, isCatalogQuery is true as soon as catalogID is not -1 or catalogName is set.
	terms = new QueryTerm[ 0 ];
	// -1 is the row limit in every constructor except the default one.
	maxRowsToFetch = - 1;
	accessibleOnly = true;
    }
    
    public QueryDefinition(String tape) {
	this.catalogID = -1;
	applyRemote = true;
	QueryTerm term = new QueryTerm(AttributeID.TAPEINFO, QueryTerm.OP_TEXT_EQUALS, tape, false, false, false);
	terms = new QueryTerm[] { term };
	maxRowsToFetch = - 1;
	this.filterName = "Tape '" + tape + "'";
	accessibleOnly = true;
    }
    
    public QueryDefinition(String tapes[]) {
	this.catalogID = -1;
	applyRemote = true;
	this.terms = new QueryTerm[tapes.length];
	for (int i = 0; i < tapes.length; ++ i) {
	    // Each tape term has logicalOR set, unlike the single-tape constructor.
	    this.terms[i] = new QueryTerm(AttributeID.TAPEINFO, QueryTerm.OP_TEXT_EQUALS, tapes[i], true, false, false);
	}
	maxRowsToFetch = - 1;
	this.filterName = "Tape ";
	// Names at most three tapes; for tapes A, B, C and D the name becomes Tape 'A','B','C',...
	for (int i = 0; i < tapes.length && i < 3; ++ i) {
	    if (i > 0) this.filterName += ",";
	    this.filterName += ("'" + tapes[i] + "'");
        }
	if (tapes.length > 3) this.filterName += ",...";
	accessibleOnly = true;
    }
    
    public boolean isNull() {
	// Both the -1 ID and the null name are needed for a query without a catalog.
	if (catalogID != -1 || catalogName != null) {
	    return false;
	}
	
	// Relies on terms being non-null, which every constructor ensures; an empty array counts as
	// null.
	for (int i = 0; i < terms.length; ++ i) {
	    if (! terms[i].isNull()) return false;
	}
	
	return true;
    }
    
    public boolean isCatalogQuery() {
	// A catalog query names a catalog and has only null terms, or none.
	if (catalogID == -1 && catalogName == null) return false;
	for (int i = 0; i < terms.length; ++ i) {
	    if (! terms[i].isNull()) return false;
	}
	return true;
    }
    
    public boolean isExtendedCatalogQuery() {
	if (isCatalogQuery()) return true;
	// Accepts any operator on a single CATALOGID term, unlike getCatalogID, which also needs
	// OP_INT_MATCHES.
	if (terms != null && terms.length == 1 && terms[0].attributeID == AttributeID.CATALOGID) return true;
	return false;
    }
    
    public boolean isClipQuery() {
	if (terms.length == 1 && terms[0].attributeID == AttributeID.CLIPID && terms[0].op == QueryTerm.OP_INT_MATCHES) {
	    return true;
        }
	return false;
    }
    
    public int getCatalogID() {
	// With a -1 ID and a single term CATALOGID matches "42", this returns 42; params that are not
	// an integer make Integer.parseInt throw NumberFormatException.
	if (catalogID != -1) return catalogID;
	if (terms.length == 1 && terms[0].attributeID == AttributeID.CATALOGID && terms[0].op == QueryTerm.OP_INT_MATCHES) {
	    return Integer.parseInt(terms[0].params);
	}
	return -1;
    }
    
    /**
     * Returning a constant keeps hashCode consistent with equals, which ignores many fields.
     */
    public int hashCode() {
	return 0;
    }
    
    // Returns the words searched for by the first term, or the parameters of all terms
    public String[] getKeywords() {
	// Returns null when there are no terms.
	if (terms == null || terms.length == 0) { return null; }
	// A word match returns a two-element array: a marker string, then the raw params.
	if (terms[0].op == QueryTerm.OP_TEXT_WORD) { return new String[] { "::WORDMATCH::", terms[0].params }; }
	if (terms[0].op == QueryTerm.OP_TEXT_IS_ONE_OF || terms[0].op == QueryTerm.OP_TEXT_CONTAINS_ONE_OF || terms[0].op == QueryTerm.OP_TEXT_ALL_WORDS) {
	    // For params a,b\,c this gives {"a", "b,c"}.
	    return split(terms[0].params);
	} else if (terms[0].op == QueryTerm.OP_TEXT_FUZZY) {
	    return splitWords(terms[0].params);
	}
	// Otherwise returns the params of every term in order; entries may be null.
	String keywords[] = new String[terms.length];
	for (int i = 0; i < terms.length; ++ i) {
	    keywords[i] = terms[i].params;
	}
	return keywords;
    }
    
    public String getSearchTerm() {
	QueryTerm t = null;
	// A single flat term wins, and rootTerm is used only when it has no children.
	if (terms != null && terms.length == 1) {
	    t = terms[0];
	} else if (rootTerm != null && rootTerm.lhs == null && rootTerm.rhs == null) {
	    t = rootTerm;
	}
	// Only these five text operators yield text; any other operator gives null.
	if (t != null && (t.op == QueryTerm.OP_TEXT_FUZZY || t.op == QueryTerm.OP_TEXT_CONTAINS || t.op == QueryTerm.OP_TEXT_IS_ONE_OF || t.op == QueryTerm.OP_TEXT_CONTAINS_ONE_OF || t.op == QueryTerm.OP_TEXT_ALL_WORDS)) {
	    return t.params;
        }
	return null;
    }
    
    // Splits a comma separated list, where a backslash escapes the next character
    private static String[] split(String str) {
	if (str == null) { return null; }
	Vector v = new Vector();
	StringBuffer buff = new StringBuffer();
	for (int i = 0; i < str.length(); ++ i) {
	    char c = str.charAt(i);
	    // A backslash takes the next character literally; a backslash at the very end is kept as
	    // is, because i + 1 is not below the length.
	    if (c == '\\' && i + 1 < str.length()) { c = str.charAt(++ i); buff.append(c); }
	    else if (c == ',') { v.addElement(buff.toString()); buff.setLength(0); }
	    else { buff.append(c); }
	}
	// The last piece is always added, so "" gives {""} and "a," gives {"a", ""}.
	v.addElement(buff.toString());
	String res[] = new String[v.size()];
	v.copyInto(res);
	return res;
    }
    
    public static String[] splitWords(String str) {
	if (str == null) { return null; }
	// Count words
	int count = 1;
	boolean prevspace = true;
	boolean inquote = false;
	for (int i = 0; i < str.length(); ++ i) {
	    // A quote opens quoting only at the start of a word.
	    if (prevspace && !inquote && str.charAt(i) == '"') { inquote = true; }
	    else if (inquote && str.charAt(i) == '"') { inquote = false; }
	    if (!inquote && str.charAt(i) == ' ') { ++ count; prevspace = true; }
	    else { prevspace = false; }
	}
	String res[] = new String[count];
	int pos = 0;
	for (int i = 0; i < count; i ++) {
		// Second pass: each word starts at pos and ends at the next space, or at the closing quote
		// if the word starts with a quote.
		boolean quoted = pos < str.length() && str.charAt(pos) == '"';
		int end;
		if (quoted) { end = str.indexOf('"',pos + 1); }
		else        { end = str.indexOf(' ',pos);     }
		// If the closing quote is followed by something other than a space, and is not within the
		// last two characters, the word is treated as unquoted: its opening quote is kept and it
		// still ends at that closing quote.
		if (quoted && end > 0 && end < str.length() - 2 && str.charAt(end + 1) != ' ') {
			quoted = false;
		}
		if (quoted) pos += 1;
		// A negative end means the word runs to the end of the string; for "a b" c this yields {"a
		// b", "c"}.
		res[i] = end < 0 ? str.substring(pos) : str.substring(pos, end);
		// Steps past the closing quote so that pos lands after the following space.
		if (quoted) end += 1;
		pos = end + 1;
	}
	return res;
    }
    
    /**
     * Ignores filterName, the save, toolbar and apply flags, searchMembers, findCatalogs,
     * maxRowsToFetch, accessibleOnly and rootTerm.
     */
    public boolean equals(Object o) {
	if (this == o) return true;
	if (! (o instanceof QueryDefinition)) return false;
	QueryDefinition q2 = (QueryDefinition) o;
	
	if (catalogID != q2.catalogID) return false;
	if (catalogName == null ? q2.catalogName != null : ! catalogName.equals(q2.catalogName)) return false;
	if (catalogName != null && catalogGroup != q2.catalogGroup) return false;
	if (fetchRelated != q2.fetchRelated) return false;
	if (fetchAllThumbnails != q2.fetchAllThumbnails) return false;
	
	// Only the lengths are checked here; the terms themselves are compared after the related-clip
	// settings.
	if (terms != q2.terms && (terms == null || q2.terms == null || terms.length != q2.terms.length)) return false;
	
	// The related-clip settings are compared only when this query's fetchRelated is true.
	if (fetchRelated) {
	    if (sameTape != q2.sameTape) return false;
	    if (sameCatalog != q2.sameCatalog) return false;
	    if (similarDate != q2.similarDate) return false;
	    if (similarTimecode != q2.similarTimecode) return false;
	    if (sameAttributes != q2.sameAttributes && (sameAttributes == null || q2.sameAttributes == null || sameAttributes.length != q2.sameAttributes.length)) return false;
	    for (int i = 0; sameAttributes != null && i < sameAttributes.length; ++ i) {
	        if (sameAttributes[i] != q2.sameAttributes[i]) return false;
	    }
	}
	
	for (int i = 0; terms != null && i < terms.length; ++ i) {
	    // Uses QueryTerm.equals, which ignores fieldDefinitionID and child terms.
	    if (! terms[i].equals(q2.terms[i])) return false;
	}
	
	return true;
    }
    
    public String toString() { return filterName == null ? "unnamed query" : filterName; }
    
    public String toDebugString() {
	return "QueryDefinition[" +
	       "filterName=" + filterName + "," +
	       "catalog=" + catalogID + "," +
	       "name=" + catalogName + "," +
	       isCatalogQuery() + "," +
	       "moreThumbs=" + fetchAllThumbnails + "]";
    }
    
    public void setName(String name) { filterName = name; }
    public String getName() { return filterName; }
    
    public QueryDefinition copy() {
	// clone makes a shallow copy, so the arrays are replaced below; the Error is never reached,
	// because this class implements Cloneable.
	try {
	    QueryDefinition c = (QueryDefinition) clone();
	    if (sameAttributes != null) c.sameAttributes = (int[])sameAttributes.clone();
	    if (terms != null) {
		c.terms = new QueryTerm[terms.length];
		// Each QueryTerm.copy is itself a shallow clone.
		for (int i = 0; i < terms.length; ++ i) c.terms[i] = terms[i].copy();
	    }
	    return c;
	} catch (CloneNotSupportedException ex) { throw new Error(); }
    }
    
}
