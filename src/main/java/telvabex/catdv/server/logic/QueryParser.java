/*
 * Rebuilds a QueryDefinition from the XML produced by QueryManager.toXML. parse resets the state,
 * runs a SAX parser with this object as the handler, and returns the first completed query.
 * startElement creates the query from the QUERY attributes and appends one QueryTerm per TERM.
 * endElement copies the collected terms into the query's array and records the query. Because the
 * state lives in instance fields, one instance must not run two parses at the same time.
 */
package telvabex.catdv.server.logic;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.util.Util;

/**
 * The SAX parser used to deserialize queries from their XML form.
 */
public class QueryParser extends DefaultHandler {
	/**
	 * Holds completed queries in document order, while tmpTerms collects the terms of the query
	 * being built.
	 */
	private List<QueryDefinition> tmpQueries;
	private List<QueryTerm> tmpTerms;
	private QueryDefinition tmpQuery;

	public QueryDefinition parse(String xml) throws Exception {
		SAXParserFactory parserFactory = Util.getSaxParserFactory();
		SAXParser parser = parserFactory.newSAXParser();
		InputSource source = new InputSource(new StringReader(xml));
		// Reset before each parse so a reused instance starts clean; tmpTerms is reset when each
		// QUERY starts.
		tmpQuery = null;
		tmpQueries = new ArrayList<QueryDefinition>();
		parser.parse(source, this);
		// Null when no QUERY element closed, for example when the root element has another name.
		return tmpQueries.size() > 0 ? tmpQueries.get(0) : null;
	}

	@Override
	public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
		if (tag.equals("QUERY")) {
			tmpQuery = new QueryDefinition(false);
			tmpQuery.filterName = attributes.getValue("NAME");
			String val = attributes.getValue("CATALOG");
			// CATALOG, SAMEDATE and SAMETC default to -1 when absent. A non-numeric value throws
			// NumberFormatException, which QueryManager.parse wraps.
			tmpQuery.catalogID = val == null ? -1 : Integer.parseInt(val);
			val = attributes.getValue("TOOLBAR");
			// Each flag is set by comparing the attribute with "true" through Util.equals.
			tmpQuery.showInToolbar = Util.equals(val, "true");
			val = attributes.getValue("LOCAL");
			tmpQuery.applyLocal = Util.equals(val, "true");
			val = attributes.getValue("REMOTE");
			tmpQuery.applyRemote = Util.equals(val, "true");

			val = attributes.getValue("ALLTHUMBNAILS");
			tmpQuery.fetchAllThumbnails = Util.equals(val, "true");
			val = attributes.getValue("FETCHRELATED");
			tmpQuery.fetchRelated = Util.equals(val, "true");

			val = attributes.getValue("SAMETAPE");
			tmpQuery.sameTape = Util.equals(val, "true");
			val = attributes.getValue("SAMECATALOG");
			tmpQuery.sameCatalog = Util.equals(val, "true");
			val = attributes.getValue("SAMEDATE");
			tmpQuery.similarDate = val == null ? -1 : Integer.parseInt(val);
			val = attributes.getValue("SAMETC");
			tmpQuery.similarTimecode = val == null ? -1 : Integer.parseInt(val);
			tmpTerms = new ArrayList<QueryTerm>();

			val = attributes.getValue("MAXROWS");
			// When MAXROWS is absent, the value set by the QueryDefinition constructor is kept.
			if (val != null) {
				tmpQuery.maxRowsToFetch = Integer.parseInt(val);
			}
		}
		else if (tag.equals("TERM")) {
			QueryTerm term = new QueryTerm();
			String val = attributes.getValue("ATTR");
			// ATTR, FIELDDEFID and OP default to -1 when absent. ID and PARAMS are kept as raw
			// strings and may be null.
			term.attributeID = val == null ? -1 : Integer.parseInt(val);
			val = attributes.getValue("FIELDDEFID");
			term.fieldDefinitionID = val == null ? -1 : Integer.parseInt(val);
			term.localID = attributes.getValue("ID");
			val = attributes.getValue("OP");
			term.op = val == null ? -1 : Integer.parseInt(val);
			term.params = attributes.getValue("PARAMS");
			val = attributes.getValue("OR");
			term.logicalOR = Util.equals(val, "true");
			val = attributes.getValue("NOT");
			term.logicalNOT = Util.equals(val, "true");
			val = attributes.getValue("CASE");
			term.ignoreCase = Util.equals(val, "true");
			tmpTerms.add(term);
		}
	}

	@Override
	public void endElement(String uri, String localName, String tag) throws SAXException {
		if (tag.equals("QUERY")) {
			// The array is sized to the collected count. tmpQuery is then cleared, so each later
			// QUERY is added after the first one that parse returns.
			tmpQuery.terms = new QueryTerm[tmpTerms.size()];
			tmpTerms.toArray(tmpQuery.terms);
			tmpQueries.add(tmpQuery);
			tmpQuery = null;
		}
	}

}
