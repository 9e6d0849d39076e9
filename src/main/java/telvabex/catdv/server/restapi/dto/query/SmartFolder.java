/*
 * Translates smart folders between the server's stored form and the REST form. The stored form
 * keeps its query as XML that QueryManager parses and writes. In the REST form the query is a
 * QueryDefinition of field names and operation strings. toSmartFolder parses the XML and maps each
 * term's field ID or attribute ID and its operation code to names, through getFieldName and
 * QueryOperation. toXML maps names back through QueryColumn and QueryOperation. Both throw
 * IllegalArgumentException on any term they cannot map, so no partly translated query is returned.
 */
package telvabex.catdv.server.restapi.dto.query;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.logic.QueryColumn;
import telvabex.catdv.server.restapi.logic.QueryOperation;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SSmartFolder;

/**
 * A saved query. The server stores its query as XML (see QueryManager); here it is a
 * QueryDefinition. The handler sets canEdit.
 */
public class SmartFolder extends BaseDTO
{
	public int								seqNo;
	public String							name;
	public String							notes;
	public int								groupID;
	public String							groupName;
	public int								userID;
	public long								modifiedDate;
	public QueryDefinition					query;
	public boolean							canEdit;

	/**
	 * Only toSmartFolder builds instances, because translating the query needs a DataContext.
	 */
	private SmartFolder(SSmartFolder smartFolder)
	{
		super(smartFolder);
	}

	/**
	 * Throws when the stored query uses a field the REST API cannot name.
	 */
	public static SmartFolder toSmartFolder(DataContext context, SSmartFolder sSmartFolder) throws Exception
	{
		SmartFolder smartFolder = new SmartFolder(sSmartFolder);
		smartFolder.seqNo = sSmartFolder.seqNo;
		smartFolder.name = sSmartFolder.name;
		smartFolder.notes = sSmartFolder.notes;
		smartFolder.groupID = sSmartFolder.groupID;
		smartFolder.groupName = sSmartFolder.groupName;
		smartFolder.userID = sSmartFolder.userID;
		smartFolder.modifiedDate = sSmartFolder.modified;

		telvabex.catdv.shared.QueryDefinition storedQuery = QueryManager.parse(sSmartFolder.query);
		QueryDefinition query = new QueryDefinition();
		// If parsing yields null, the folder gets a null query name and a zero-length term list
		// rather than an error.
		query.name = storedQuery != null ? storedQuery.filterName : null;
		query.terms = new QueryDefinition.Term[storedQuery != null && storedQuery.terms != null ? storedQuery.terms.length : 0];
		for (int i = 0; i < query.terms.length; i++)
		{
			QueryTerm storedTerm = storedQuery.terms[i];
			QueryDefinition.Term term = new QueryDefinition.Term();
			term.field = getFieldName(context, storedTerm);
			QueryOperation queryOp = QueryOperation.get(storedTerm.op);
			if (queryOp == null)
				throw new IllegalArgumentException("Unknown query operation " + storedTerm.op);
			// Stored operation codes become REST operation names. For "older" and "newer", stored
			// params ",x" become "x", and params without a leading comma pass unchanged.
			term.op = queryOp.op;
			// "older" and "newer" keep their operand after a leading comma (see QueryParser).
			term.params = (storedTerm.op == QueryTerm.OP_DATE_OLDER || storedTerm.op == QueryTerm.OP_DATE_NEWER) && storedTerm.params != null && storedTerm.params.startsWith(",") ? storedTerm.params.substring(1) : storedTerm.params;
			term.logicalOR = storedTerm.logicalOR;
			term.logicalNOT = storedTerm.logicalNOT;
			term.ignoreCase = storedTerm.ignoreCase;
			query.terms[i] = term;
		}
		smartFolder.query = query;
		return smartFolder;
	}

	/**
	 * A field definition is named "class.userFields[identifier]", anything else by its column.
	 */
	private static String getFieldName(DataContext context, QueryTerm term)
	{
		// A positive fieldDefinitionID marks a user-defined field. Zero or less falls through to
		// the built-in attribute ID.
		if (term.fieldDefinitionID > 0)
		{
			SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, term.fieldDefinitionID);
			if (fieldDefinition == null)
				throw new IllegalArgumentException("Unknown field definition " + term.fieldDefinitionID);
			// For example, a definition with identifier X in a class whose identifier is "clip"
			// yields "clip.userFields[X]".
			return ObjectClassData.getClassIdentifierFromClassID(context, fieldDefinition.memberOfClassID) + ".userFields[" + fieldDefinition.identifier + "]";
		}
		QueryColumn column = QueryColumn.get(term.attributeID);
		if (column == null)
			throw new IllegalArgumentException("Query attribute " + term.attributeID + " has no REST field");
		return column.getFullyQualifiedName();
	}

	/**
	 * Turns the terms into the server's query form, as QueryParser does for query strings.
	 */
	public static String toXML(DataContext context, QueryDefinition query) throws Exception
	{
		telvabex.catdv.shared.QueryDefinition storedQuery = new telvabex.catdv.shared.QueryDefinition(true);
		storedQuery.filterName = query.name;
		// query.terms must not be null. The JSON constructor of QueryDefinition gives an empty
		// array when "terms" is absent.
		storedQuery.terms = new QueryTerm[query.terms.length];
		for (int i = 0; i < query.terms.length; i++)
		{
			QueryDefinition.Term term = query.terms[i];
			// The name is resolved with the context, so user field names can be found as well as
			// built-in columns.
			QueryColumn column = QueryColumn.get(context, term.field);
			if (column == null)
				throw new IllegalArgumentException("Unknown query field '" + term.field + "'");
			QueryOperation queryOp = QueryOperation.get(term.op, column.type);
			if (queryOp == null)
				queryOp = QueryOperation.get(term.op, QueryColumn.TYPE_ANY);
			if (queryOp == null)
				throw new IllegalArgumentException("Invalid query operation '" + term.op + "' for column type '" + QueryColumn.getTypeName(column.type) + "'");
			// This is the reverse of the comma stripping in toSmartFolder: "older" or "newer"
			// params "x" are stored as ",x", and an empty params string becomes ",".
			String params = (queryOp.operationID == QueryTerm.OP_DATE_OLDER || queryOp.operationID == QueryTerm.OP_DATE_NEWER) ? "," + term.params : term.params;
			// The column supplies both the attribute ID and the field definition ID, which
			// getFieldName later tells apart by whether the definition ID is positive.
			storedQuery.terms[i] = new QueryTerm(column.attributeID, column.fieldDefinitionID, queryOp.operationID, params, term.logicalOR, term.logicalNOT, term.ignoreCase);
		}
		return QueryManager.toXML(storedQuery);
	}
}
