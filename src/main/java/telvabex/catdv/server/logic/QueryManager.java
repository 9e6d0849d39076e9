/*
 * Converts QueryDefinition objects to and from their XML form. parse delegates to a new
 * QueryParser on each call and rethrows any failure unchecked. toXML writes the query's settings
 * on a QUERY element, with one TERM child per term. toXMLDump flattens that text onto one line for
 * logging.
 */
package telvabex.catdv.server.logic;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.util.XMLString;

public class QueryManager {
	/**
	 * Deserialize a query from its XML string form.
	 */
	public static QueryDefinition parse(String xmlQueryDefinition) {
		try {
			// QueryParser keeps its parse state in instance fields, so a fresh instance per call
			// keeps concurrent parses apart.
			QueryParser queryParser = new QueryParser();
			return queryParser.parse(xmlQueryDefinition);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Serialize a query to XML.
	 * When 'null' is passed, emit an empty QUERY document.
	 */
	public static String toXML(QueryDefinition query) {
		XMLString xml = new XMLString("QUERY");
		// A null query yields only the bare QUERY element, with no values or terms.
		if (query == null) {
			return xml.toString();
		}
		xml.addValue("NAME", query.filterName);
		xml.addValue("CATALOG", query.catalogID);
		xml.addValue("CATALOGNAME", query.catalogName);
		// CATALOGGROUP is written only when it is not -1, and ACCESSIBLEONLY only when it is
		// false.
		if (query.catalogGroup != -1) xml.addValue("CATALOGGROUP", query.catalogGroup);
		xml.addValue("MAXROWS", query.maxRowsToFetch);
		if (!query.accessibleOnly) xml.addValue("ACCESSIBLEONLY", query.accessibleOnly);

		xml.addValue("TOOLBAR", query.showInToolbar);
		xml.addValue("LOCAL", query.applyLocal);
		xml.addValue("REMOTE", query.applyRemote);

		xml.addValue("ALLTHUMBNAILS", query.fetchAllThumbnails);
		xml.addValue("FETCHRELATED", query.fetchRelated);
		xml.addValue("SEARCHMEMBERS", query.searchMembers);

		xml.addValue("SAMETAPE", query.sameTape);
		xml.addValue("SAMECATALOG", query.sameCatalog);
		xml.addValue("SAMEDATE", query.similarDate);
		xml.addValue("SAMETC", query.similarTimecode);
		xml.addValue("SAMEOTHER", XMLString.encode(query.sameAttributes));

		// All scalar values are added before startTags and all TERM children after it.
		xml.startTags();
		// Each TERM's values, fields of query.terms, are added before it is attached as a child.
		for (int i = 0; i < query.terms.length; i++) {
			QueryTerm term = query.terms[i];
			XMLString xml2 = new XMLString("TERM");
			xml2.addValue("ATTR", term.attributeID);
			// FIELDDEFID is omitted when it is 0.
			if (term.fieldDefinitionID != 0) xml2.addValue("FIELDDEFID", term.fieldDefinitionID);
			xml2.addValue("ID", term.localID);
			xml2.addValue("OP", term.op);
			xml2.addValue("PARAMS", term.params);
			xml2.addValue("OR", term.logicalOR);
			xml2.addValue("NOT", term.logicalNOT);
			xml2.addValue("CASE", term.ignoreCase);
			xml.addTag(xml2);
		}
		return xml.toString();
	}

	/**
	 * Returns the query serialized as a single line string.
	 */
	public static String toXMLDump(QueryDefinition query) {
		if (query == null) {
			return "null";
		}
		// Only newline characters become spaces; tabs and carriage returns are left in place.
		return toXML(query).replace('\n', ' ');
	}
}
