/*
 * Builds the SQL for clip, catalog, tape, event and custom-object searches, and reads the matching
 * rows back. A prepare step, prepareCatalogQuery or prepareClipQuery, fills tempClipsTable with
 * one row per matching clip: ID, sourceMediaID, importSourceID and modifyDate. The getQuery*
 * readers then join that table, or tempClips2Table once applyQueryCutOff has filled it, to load
 * clips, fields, markers, media, thumbnails and related rows. Query terms become WHERE text
 * through getTermWhereClause or getTermListWhereClause, then getTermExpression,
 * getAttributeColumns and getSingleColumnExpression, while a QueryState collects the joins they
 * need. tempIDsTable is shared by full-text search, media, import-source and custom-object
 * lookups, so each field reader must run right after the method that filled it.
 */
package telvabex.catdv.server.data.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;
import telvabex.util.Util;

public abstract class SQLRepositorySearch extends SQLRepository {

	/**
	 * Shared by every isoDateTime call, which locks on it while setting the time and formatting,
	 * so the calendar and ISO_DATE_FORMAT are used by one thread at a time.
	 */
	protected static final Calendar GMT_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	/**
	 * Produces 19-character values; the same-day comparison (op 16) keeps only the first 10
	 * characters, which hold the year, month and day, and uses them as a LIKE prefix.
	 */
	protected static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected SQLRepositorySearch(String dbUrl) {
		super(dbUrl);
	}

	/**
	 * A SQL column expression plus bit flags that choose how terms compare against it. It is an
	 * inner, non-static class because hasIndexColumn reads the enclosing repository's
	 * hasPartialIndexes.
	 */
	protected class QueryColumn {
		public static final int STRING 			= 0x0010;
		public static final int BOOLEAN 		= 0x0020;
		public static final int BIG 			= 0x0040;
		public static final int DATE 			= 0x0080;
		/**
		 * TEXT is 0x0050, so text columns answer true to both isString and isBig. They are
		 * therefore compared as strings and wrapped in sqlCastToString.
		 */
		public static final int TEXT 			= STRING | BIG;
		public static final int USERID 			= 0x0100;

		final int flags;
		final String name;

		/**
		 * With no flags the column is treated as numeric: isString is false, so ignoreCase never
		 * applies to it, and it has no index companion.
		 */
		public QueryColumn(String name) {
			this.name = name;
			this.flags = 0;
		}

		public QueryColumn(String name, int flags) {
			this.name = name;
			this.flags = flags;
		}

		public boolean isString() {
			return (flags & STRING) != 0;
		}

		public boolean isBoolean() {
			return (flags & BOOLEAN) != 0;
		}

		public boolean isDate() {
			return (flags & DATE) != 0;
		}

		public boolean isBig() {
			return (flags & BIG) != 0;
		}

		public boolean isUserID() {
			return (flags & USERID) != 0;
		}

		/**
		 * A column with this flag has a companion column named name + "Idx" that holds a prefix of
		 * up to 12 characters. Ops 1, 2 and 5 use it, but only while the repository does not set
		 * hasPartialIndexes.
		 */
		public static final int HAS_INDEX_COLUMN = 0x00200;
		public boolean hasIndexColumn() {
			return (flags & HAS_INDEX_COLUMN) != 0 && !hasPartialIndexes;
		}

		/**
		 * Returning the bare expression lets the numeric operators build SQL with column + "=",
		 * bypassing the cast and case folding that columnExpr would add.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A table to join onto clip (or onto the root table). joinClause is the tail of the ON
	 * condition, and getJoinClause prefixes it with the alias or table name. For example,
	 * TABLE_MEDIA renders as "LEFT JOIN sourceMedia  ON (sourceMedia.id = clip.sourceMediaID) ".
	 */
	private static class JoinedTable {
		public String name;
		public String joinClause;
		public String alias;
		public boolean innerJoin;
		/**
		 * When non-null, getJoinClause adds "AND <alias>.fieldDefID = n", so the aliased join only
		 * picks rows of one user field definition.
		 */
		Integer fieldDefinitionID;

		/**
		 * Defaults to a LEFT JOIN with no field-definition filter, so clips that lack the joined
		 * row still match, and the joined columns are NULL.
		 */
		public JoinedTable(String tableName, String joinClause, String alias) {
			this(tableName, joinClause, alias, false, null);
		}

		public JoinedTable(String tableName, String joinClause, String alias, boolean innerJoin, Integer fieldDefinitionID) {
			this.name = tableName;
			this.joinClause = joinClause;
			this.alias = alias;
			this.innerJoin = innerJoin;
			this.fieldDefinitionID = fieldDefinitionID;
		}
	}

	/**
	 * These are templates that QueryState copies and never alters. Only the catalog join is INNER,
	 * so it drops clips whose catalogID has no catalog row. The others are LEFT joins, which keep
	 * clips that lack media, markers or fields.
	 */
	private static final JoinedTable TABLE_CATALOG = new JoinedTable("catalog", ".id = clip.catalogID", "CT", true, null);
	private static final JoinedTable TABLE_CLIP_FIELD = new JoinedTable("clipField", ".clipID = clip.id", "CF");
	private static final JoinedTable TABLE_MEDIA = new JoinedTable("sourceMedia", ".id = clip.sourceMediaID", "ME");
	private static final JoinedTable TABLE_MEDIA_FIELD = new JoinedTable("sourceMediaField", ".sourceMediaID = clip.sourceMediaID", "MEF");
	private static final JoinedTable TABLE_SOURCE = new JoinedTable("importSource", ".id = clip.importSourceID", "SR");
	private static final JoinedTable TABLE_SOURCE_FIELD = new JoinedTable("importSourceField", ".importSourceID = clip.importSourceID", "SRF");
	private static final JoinedTable TABLE_MARKER = new JoinedTable("marker", ".clipID = clip.id", "MK");
	/**
	 * markerField is joined by clipID, not through marker, so its rows are every field row of any
	 * marker on the clip.
	 */
	private static final JoinedTable TABLE_MARKER_FIELD = new JoinedTable("markerField", ".clipID = clip.id", "MKF");
	private static final JoinedTable TABLE_CLIPLIST = new JoinedTable("clipListMember", ".clipID = clip.id", "CL");
	private static final JoinedTable TABLE_EVENT = new JoinedTable("event", ".id = clip.eventID", "EV");
	private static final JoinedTable TABLE_TAPEINFO = new JoinedTable("tapeInfo", ".tapeName = clip.tapeInfo", "TP");
	/**
	 * Has no join condition. queryCustomObjects passes it as the root table, and
	 * QueryState.addJoinedTable ignores a table whose name equals the root.
	 */
	private static final JoinedTable TABLE_CUSTOM_OBJECT = new JoinedTable("customObject", null, "CO");
	private static final JoinedTable TABLE_CUSTOM_OBJECT_FIELD = new JoinedTable("customObjectField", ".customObjectID = customObject.ID", "COF");

	/**
	 * Per-query collector of the joins, the full-text term and the hidden-clip flag that the term
	 * translators need. addJoinedTable keeps one unaliased join per table, so every term that
	 * mentions sourceMedia shares a single join. addAliasedTable adds a new join each time, so two
	 * conditions on user fields can be met by two different field rows.
	 */
	private class QueryState {
		/**
		 * Name of the FROM table when it is not clip. It is null for clip queries, where every
		 * template table can be joined.
		 */
		private String rootTable = null;
		private List<JoinedTable> joinedTables = new ArrayList<JoinedTable>();
		private Set<String> joinedTableNames = new HashSet<String>();
		/**
		 * Maps an alias prefix such as "CF" to the last numeric suffix handed out for it.
		 */
		private Map<String, Integer> tableAliases = new HashMap<String, Integer>();
		private QueryTerm fullTextQueryTerm = null;
		/**
		 * Set by attribute 20, clip.hidden. prepareClipQuery then leaves out its default
		 * "clip.hidden = 0" filter, so a search on the hidden flag can return hidden clips.
		 */
		public boolean explicitHiddenQuery = false;

		public QueryState() {
		}

		public QueryState(JoinedTable rootTable) {
			this.rootTable = rootTable.name;
		}

		/**
		 * Deduplicates by table name and drops the template's alias and field-definition ID, so
		 * conditions refer to the table by its plain name, for example "sourceMedia.fileName".
		 */
		public void addJoinedTable(JoinedTable table) {
			if (joinedTableNames.contains(table.name) || table.name.equals(rootTable)) {
				return;
			} else {
				joinedTables.add(new JoinedTable(table.name, table.joinClause, null, table.innerJoin, null));
				joinedTableNames.add(table.name);
			}
		}

		/**
		 * Each call adds a fresh join. The first request for TABLE_CLIP_FIELD returns "CF1", the
		 * next returns "CF2", and each becomes its own LEFT JOIN. The "CF" prefix is what the op 9
		 * word loop in getTermExpression tests for.
		 */
		public String addAliasedTable(JoinedTable table, Integer fieldDefinitionID) {
			int aliasSuffix = tableAliases.containsKey(table.alias) ? tableAliases.get(table.alias) + 1 : 1;
			String alias = table.alias + aliasSuffix;
			joinedTables.add(new JoinedTable(table.name, table.joinClause, alias, table.innerJoin, fieldDefinitionID));
			tableAliases.put(table.alias, aliasSuffix);
			return alias;
		}

		/**
		 * Renders joins in the order they were added. The order matters because a join condition
		 * may refer to a table joined earlier; for instance, the TC join needs catalog. With an
		 * alias and field definition 7 the output is "LEFT JOIN clipField CF1  ON (CF1.clipID =
		 * clip.id AND CF1.fieldDefID = 7) ".
		 */
		public String getJoinClause() {
			StringBuilder sql = new StringBuilder();
			for (JoinedTable joinedTable : joinedTables) {
				sql.append(joinedTable.innerJoin ? "INNER JOIN " : "LEFT JOIN ");
				sql.append(joinedTable.name).append(" ");
				String aliasedTableName = joinedTable.name;
				if (joinedTable.alias != null) {
					aliasedTableName = joinedTable.alias;
					sql.append(joinedTable.alias).append(" ");
				}
				sql.append(" ON (").append(aliasedTableName).append(joinedTable.joinClause);
				if (joinedTable.fieldDefinitionID != null) {
					sql.append(" AND ").append(aliasedTableName).append(".fieldDefID = ").append(joinedTable.fieldDefinitionID);
				}
				sql.append(") ");
			}
			return sql.toString();
		}

		/**
		 * Checks only the unaliased joins added through addJoinedTable; aliased field joins are
		 * not tracked by name.
		 */
		public boolean include(JoinedTable table) {
			return joinedTableNames.contains(table.name);
		}

		/**
		 * getTermExpression only calls this while no term is set yet, so the first eligible term
		 * is the only one that uses the full-text index.
		 */
		public void setFullTextQueryTerm(QueryTerm fullTextQueryTerm) {
			this.fullTextQueryTerm = fullTextQueryTerm;
		}

		public QueryTerm getFullTextQueryTerm() {
			return fullTextQueryTerm;
		}
	}

	/**
	 * Fills tempClipsTable with every clip of one catalog, chosen by ID or by name plus optional
	 * group, subject to hidden-clip and permission filters. With access-control lists, any user
	 * other than the system user is restricted by an inner join on tempCatalogIDTable. Otherwise
	 * an access WHERE clause is added. If no row was inserted, the catalogs are counted without
	 * the clip filter, and CatalogNotFoundException is thrown only when that count is zero.
	 */
	@Override
	protected void prepareCatalogQuery(QueryDefinition query) throws Exception {
		List<String> whereClauses = new ArrayList<String>();

		// Makes getQueryClipsNoMetadata sort by catalog, then position, then ID, rather than by
		// modification date.
		queryMostRecentFirst = false;
		// Add catalog selection clause

		if (query.catalogID >= 0) {
			whereClauses.add("catalog.id="+query.catalogID);
		} else {
			// A negative catalogID means selection by name, which must be present, at most 255
			// characters long, and is escaped with sqlEscape.
			if (query.catalogName == null || query.catalogName.length() > 255)
				throw new RuntimeException("Bad catalog name");
			whereClauses.add("catalog.name='"+sqlEscape(query.catalogName, false)+"'");
			if (query.catalogGroup >= 0)
				whereClauses.add("catalog.groupID="+query.catalogGroup);
		}
		if (!isClient)
			whereClauses.add("clip.hidden=0");

		String sql =
				"INSERT INTO "+tempClipsTable+" "+
				"SELECT DISTINCT clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate "+
				" FROM clip"+
				" INNER JOIN catalog ON (catalog.id = clip.catalogID)";

		if (usePermissions) {
			if (useAccessControlLists) {
				if (clientUserID != SUser.SYSTEM_USER.ID)
					sql += 	" INNER JOIN "+tempCatalogIDTable+" TC ON (TC.catalogID = catalog.id)";
			} else {
				String accessWhereClause = getAccessWhereClause(1, true);
				if (accessWhereClause != null)
					whereClauses.add(accessWhereClause);
			}
		}
		sql += buildWhereClause(whereClauses);
		int count = execUpdate(sql);

		// The query may return zero because we didn't find any matching catalogs,
		// or because the user didn't have any access to the catalog.
		if (count == 0) {
			// The count query reads only the catalog table, so the clause that refers to clip has
			// to be dropped before it runs.
			whereClauses.remove("clip.hidden=0");
			int numCatalogs = execCountQuery("SELECT COUNT(*) FROM catalog "+buildWhereClause(whereClauses));
			if (numCatalogs == 0)
				throw new CatalogNotFoundException();
		}
	}

	/**
	 * Fills tempClipsTable with the clips that match the query terms. The WHERE text from the
	 * terms is built first, because building it also registers the joins and any full-text term in
	 * queryState. Catalog, permission, hidden and member filters follow. The full-text search then
	 * fills tempIDsTable, which the main INSERT reads through the FTI join or an IN subquery.
	 * Finally, fetchRelated may widen the set.
	 */
	@Override
	protected void prepareClipQuery(QueryDefinition query) throws SQLException {
		// Collects the joined tables needed by the query terms
		QueryState queryState = new QueryState();
		List<String> whereClauses = new ArrayList<String>();

		// Construct the WHERE clause from the query terms
		String whereClause = null;
		// A rootTerm expression tree takes precedence over the flat terms array; with neither, no
		// term clause is added.
		if (query.rootTerm != null) {
			whereClause = getTermWhereClause(query.rootTerm, queryState, query.isCatalogQuery(), true);
		} else if (query.terms != null && query.terms.length > 0) {
			whereClause = getTermListWhereClause(query.terms, queryState, query.isCatalogQuery());
		}
		if (!StringUtils.isNullOrEmpty(whereClause)) {
			whereClauses.add(whereClause);
		}

		// Add catalog selection clause
		if (query.catalogID != -1) {
			// A catalogID of -1 searches all catalogs. In that case clips with catalogID 0 are
			// excluded explicitly, unless a term already joined catalog, whose inner join does the
			// filtering.
			whereClauses.add("clip.catalogID="+query.catalogID);
		} else if (!queryState.include(TABLE_CATALOG)) {
			whereClauses.add("clip.catalogID!=0");
		}

		if (usePermissions) {
			if (useAccessControlLists) {
				if (clientUserID != SUser.SYSTEM_USER.ID) {
					// The catalog join is added before TC because TC's condition refers to
					// catalog.id. If a term already joined catalog, addJoinedTable keeps the
					// existing join.
					queryState.addJoinedTable(TABLE_CATALOG);
					queryState.addJoinedTable(new JoinedTable(tempCatalogIDTable, ".catalogID = catalog.id", "TC", true, null));
				}
			} else {
				queryState.addJoinedTable(TABLE_CATALOG);
				String accessWhereClause = getAccessWhereClause(1, true);
				if (accessWhereClause != null)
					whereClauses.add(accessWhereClause);
			}
		}

		if (!isClient && !queryState.explicitHiddenQuery)
			whereClauses.add("clip.hidden = 0");
		// Subclips, meaning IDs listed in metaclip.subclipID, are left out unless the query asks
		// for members, is an extended catalog query, or the JVM system property
		// catdv.searchMembers is "true".
		if (!query.searchMembers && !query.isExtendedCatalogQuery() && !Boolean.getBoolean("catdv.searchMembers"))
			whereClauses.add("clip.id NOT IN (SELECT subclipID FROM metaclip)");

		QueryTerm fullTextQueryTerm = queryState.getFullTextQueryTerm();
		// Must run before the INSERT below, because the FTI join or the IN subquery added by
		// getTermExpression reads the IDs it leaves in tempIDsTable.
		if (fullTextQueryTerm != null) {
			long t0 = System.currentTimeMillis();
			int count = runFullTextQueryTerm(fullTextQueryTerm);
			System.out.println("free text query took " + ((System.currentTimeMillis()-t0)/1000.0) + "s, returned " + count + " rows");
		}

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO "+tempClipsTable+" SELECT DISTINCT ");
		// Databases that support TOP are limited inside the SELECT. limitClause below is appended
		// for any positive maxRowsToFetch.
		if (query.maxRowsToFetch > 0 && useTop)
			sql.append("TOP "+query.maxRowsToFetch+" ");
		sql.append(" clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate");
		sql.append(" FROM clip ").append(queryState.getJoinClause());
		if (whereClauses.size() > 0)
			sql.append(buildWhereClause(whereClauses));

		// If not using TOP to limit result rows (for example in the case of MySQL) we wrap the query with a limit
		queryMostRecentFirst = false;
		if (query.maxRowsToFetch > 0) {
			// A limit of up to 10000 rows also asks for the most recently modified clips first.
			// For example, 500 gives true and 20000 gives false, while 0 adds no limit and leaves
			// the flag false. The same flag later drives the sort order in
			// getQueryClipsNoMetadata.
			queryMostRecentFirst = (query.maxRowsToFetch <= 10000);
			sql.append(limitClause(query.maxRowsToFetch, queryMostRecentFirst));
		}

		if (DEBUG)
			System.out.println("queryMostRecentFirst="+queryMostRecentFirst);

		String sqlQuery = sql.toString();
		if (!DEBUG)
			System.out.println(sqlQuery);

		long t0 = System.currentTimeMillis();
		int count = execUpdate(sqlQuery);
		System.out.println("prepare took " + ((System.currentTimeMillis()-t0)/1000.0) + "s, returned " + count + " rows");

		// Relax the MySQL sql_mode when unsafe mode is allowed
		if (allowUnsafe) {
			execUpdate("SET sql_mode = ''");
		}

		// fetchRelated adds rows to tempClipsTable, so it must run after the main INSERT.
		if (query.fetchRelated || query.isExtendedCatalogQuery()) {
			fetchRelated(query);
		}
	}

	/**
	 * Builds "prefix column FROM clip joins extraJoin WHERE ... suffix" for one attribute, using
	 * only the first column getAttributeColumns returns, and reports through isString whether that
	 * column is a string. For example, getQueryColumn with attribute 1 yields "SELECT clip.name
	 * FROM clip  JOIN <temp> ON clip.id=<temp>.clipID ... ORDER BY <temp>.clipID".
	 */
	@Override
	protected String buildColumnQuery(String prefix, int attrID, int fieldDefinitionID, List<String> whereClauses, boolean joinCatalog, String extraJoin, String suffix, ByRef<Boolean> isString) {
		QueryState queryState = new QueryState();
		if (joinCatalog) {
			queryState.addJoinedTable(TABLE_CATALOG);
		}
		QueryColumn column = getAttributeColumns(attrID, fieldDefinitionID, queryState, false).get(0);
		if (isString != null) {
			isString.value = column.isString();
		}
		StringBuffer sql = new StringBuffer();
		if (prefix != null)
			sql.append(prefix);
		// Big (text) columns are wrapped in sqlCastToString so they can be selected as ordinary
		// strings.
		sql.append(column.isBig() ? sqlCastToString(column.name) : column.name);
		sql.append(" FROM clip ").append(queryState.getJoinClause());
		if (extraJoin != null)
			sql.append(extraJoin);
		sql.append(buildWhereClause(whereClauses));
		if (suffix != null)
			sql.append(suffix);
		return sql.toString();
	}

	/**
	 * Joins the non-OR terms with AND, then ANDs on one parenthesised group that ORs all logicalOR
	 * terms. For terms A, B(or), C, D(or) the result is "A AND C AND  (B OR D)". Only the AND
	 * terms are passed as top level, so only they can turn a full-text term into a join; such a
	 * term returns null here and is skipped.
	 */
	private String getTermListWhereClause(QueryTerm [] terms, QueryState queryState, boolean isCatalogQuery) {
		StringBuilder whereClause = new StringBuilder();
		boolean firstAndTerm = true, hasOrTerms = false;

		for (int i=0; i<terms.length; i++) {
			if (!terms[i].logicalOR) {
				String termExpr = getTermExpression(terms[i], queryState, isCatalogQuery, true);
				if (termExpr != null) {
					if (!firstAndTerm)
						{ whereClause.append(" AND "); }
					whereClause.append(termExpr);
					firstAndTerm = false;
				}
			} else {
				hasOrTerms = true;
			}
		}
		if (hasOrTerms) {
			if (!firstAndTerm)
				{ whereClause.append(" AND "); }
			boolean firstOrTerm = true;
			whereClause.append(" (");
			for (int i=0; i<terms.length; i++) {
				if (terms[i].logicalOR) {
					String termExpr = getTermExpression(terms[i], queryState, isCatalogQuery, false);
					if (termExpr != null) {
						if (!firstOrTerm)
							{ whereClause.append(" OR "); }
						whereClause.append(termExpr);
						firstOrTerm = false;
					}
				}
			}
			whereClause.append(")");
		}
		return whereClause.toString();
	}

	/**
	 * Recursive translation of an expression tree. isTopLevelTerm stays true only along an
	 * unbroken chain of AND nodes from the root. Under an OR, a full-text term therefore becomes
	 * an IN subquery, not an inner join that would restrict the whole result. A null side yields
	 * the other side unchanged, and both null yields null.
	 */
	private String getTermWhereClause(QueryTerm term, QueryState queryState, boolean isCatalogQuery, boolean isTopLevelTerm) {
		if (term.isInnerExpressionNode()) {
			boolean isAndTerm = term.op == QueryTerm.OP_BOOLEAN_AND;
			String lhsClause = getTermWhereClause(term.lhs, queryState, isCatalogQuery, isTopLevelTerm && isAndTerm);
			String rhsClause = getTermWhereClause(term.rhs, queryState, isCatalogQuery, isTopLevelTerm && isAndTerm);
			if (lhsClause == null) {
				return rhsClause;
			} else if (rhsClause == null) {
				return lhsClause;
			} else {
				return "(" + lhsClause + (isAndTerm ? " AND " : " OR ") + rhsClause + ")";
			}
		} else {
			return getTermExpression(term, queryState, isCatalogQuery, isTopLevelTerm);
		}
	}

	/**
	 * Maps an attribute ID to the column expression or expressions to compare, registering any
	 * joins they need in queryState. Timecode attributes 4 to 9 divide frames by abs(fps) to give
	 * seconds; inFrame 250 at 25 fps gives 10. Attribute 20 also sets explicitHiddenQuery.
	 * findCatalogs adds the catalog comment to the broad text attributes 23, 998 and 999. Unknown
	 * IDs throw.
	 */
	private List<QueryColumn> getAttributeColumns(int attributeID, int fieldDefinitionID, QueryState queryState, boolean findCatalogs) {
		List<QueryColumn> columns = new ArrayList<QueryColumn>();
		switch (attributeID) {

			// Clip attributes
			case 1:
				columns.add(new QueryColumn("clip.name", QueryColumn.STRING));
				break;
			case 2:
				columns.add(new QueryColumn("clip.tape", QueryColumn.STRING));
				break;
			case 3:
				columns.add(new QueryColumn("clip.notes", QueryColumn.TEXT));
				break;
			case 4:
				columns.add(new QueryColumn("clip.inFrame/abs(clip.fps)"));
				break;
			case 5:
				columns.add(new QueryColumn("clip.outFrame/abs(clip.fps)"));
				break;
			case 6:
				columns.add(new QueryColumn("(clip.outFrame-clip.inFrame)/abs(clip.fps)"));
				break;
			case 7:
				columns.add(new QueryColumn("clip.in2Frame/abs(clip.fps)"));
				break;
			case 8:
				columns.add(new QueryColumn("clip.out2Frame/abs(clip.fps)"));
				break;
			case 9:
				columns.add(new QueryColumn("(clip.out2Frame-clip.in2Frame)/abs(clip.fps)"));
				break;
			case 10:
				columns.add(new QueryColumn("clip.bin", QueryColumn.STRING));
				break;
			case 11:
				columns.add(new QueryColumn("clip.good", QueryColumn.STRING));
				break;
			case 12:
				// Compares against the later of the two recording dates, as computed by sqlMax.
				columns.add(new QueryColumn(sqlMax("clip.recDate", "clip.dvRecdate"), QueryColumn.DATE));
				break;
			case 13:
				columns.add(new QueryColumn("clip.error", QueryColumn.TEXT));
				break;
			case 14:
				columns.add(new QueryColumn("clip.type"));
				break;
			case 15:
				columns.add(new QueryColumn("clip.seqNum", QueryColumn.STRING));
				break;
			case 16:
				columns.add(new QueryColumn("clip.transition", QueryColumn.STRING));
				break;
			case 17:
				columns.add(new QueryColumn("clip.modifyDate", QueryColumn.DATE));
				break;
			case 18:
				columns.add(new QueryColumn("clip.gmtDate", QueryColumn.DATE));
				break;
			case 19:
				columns.add(new QueryColumn("clip.mark", QueryColumn.BOOLEAN));
				break;
			case 20:
				columns.add(new QueryColumn("clip.hidden", QueryColumn.BOOLEAN));
				queryState.explicitHiddenQuery = true;
				break;
			case 21:
				columns.add(new QueryColumn("clip.format", QueryColumn.STRING));
				break;
			case 23:
				columns.add(new QueryColumn("clip.name", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.notes", QueryColumn.TEXT));
				if (findCatalogs) {
					queryState.addJoinedTable(TABLE_CATALOG);
					columns.add(new QueryColumn("catalog."+quote("comment"), QueryColumn.TEXT));
				}
				break;
			case 24:
				columns.add(new QueryColumn("clip.clockAdjust", QueryColumn.STRING));
				break;
			case 25:
				columns.add(new QueryColumn("clip.tapeInfo", QueryColumn.STRING));
				break;
			case 26:
				columns.add(new QueryColumn("clip.id"));
				break;
			case 27:
				columns.add(new QueryColumn("clip.clipref", QueryColumn.STRING));
				break;
			case 28:
				// No columns
				break;
			case 29:
				columns.add(new QueryColumn("clip.status", QueryColumn.STRING));
				break;
			case 30:
				columns.add(new QueryColumn("clip.history", QueryColumn.TEXT));
				break;
			case 31:
				queryState.addJoinedTable(TABLE_CLIPLIST);
				columns.add(new QueryColumn("clipListMember.clipListID"));
				break;
			case 32:
				queryState.addJoinedTable(TABLE_MARKER);
				columns.add(new QueryColumn(sqlConcat("marker.name", "marker.description"), QueryColumn.TEXT));
				break;
			case 33:
				columns.add(new QueryColumn("clip.bigNotes", QueryColumn.TEXT));
				break;
			case 34:
				columns.add(new QueryColumn("clip.userID", QueryColumn.USERID));
				break;
			case 35:
				columns.add(new QueryColumn("clip.rating"));
				break;

			// Media attributes
			case 100:
				// Attribute 100 matches any media field: it gets a fresh alias with no
				// field-definition filter.
				String tableAlias = queryState.addAliasedTable(TABLE_MEDIA_FIELD, null);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.TEXT));
				break;
			case 101:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.mtime", QueryColumn.DATE));
				break;
			case 102:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.audio", QueryColumn.STRING));
				break;
			case 103:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.video", QueryColumn.STRING));
				break;
			case 104:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.importer", QueryColumn.STRING));
				break;
			case 105:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.tracks", QueryColumn.STRING));
				break;
			case 106:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.fileName", QueryColumn.STRING));
				break;
			case 107:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn(sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName"), QueryColumn.STRING));
				break;
			case 108:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.fileDir", QueryColumn.STRING));
				break;
			case 109:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.id"));
				break;
			case 110:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.archiveStatus", QueryColumn.STRING));
				break;
			case 111:
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.aspectRatio"));
				break;
			case 112:
				queryState.addJoinedTable(TABLE_MEDIA);
				// Expresses the file size in kilobytes as a decimal, for example 2048 bytes as
				// 2.0.
				columns.add(new QueryColumn("sourceMedia.fileSize/1024.0"));
				break;

			// Catalog attributes
			case 200:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog.name", QueryColumn.STRING));
				break;
			case 201:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog."+quote("comment"), QueryColumn.TEXT));
				break;
			case 202:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog.userID", QueryColumn.USERID));
				break;
			case 203:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog.groupID"));
				break;
			case 204:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog.whenCreated", QueryColumn.DATE));
				break;
			case 205:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog.whenExtended", QueryColumn.DATE));
				break;
			case 206:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog.whenSaved", QueryColumn.DATE));
				break;
			case 207:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog.whenPublished", QueryColumn.DATE));
				break;
			case 208:
				queryState.addJoinedTable(TABLE_CATALOG);
				columns.add(new QueryColumn("catalog.id"));
				break;

			// Tape info
			case 250:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.description", QueryColumn.TEXT));
				break;
			case 251:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.notes", QueryColumn.TEXT));
				break;
			case 252:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.location", QueryColumn.STRING));
				break;
			case 253:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.format", QueryColumn.STRING));
				break;
			case 254:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.history", QueryColumn.TEXT));
				break;
			case 255:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.reelNumber", QueryColumn.STRING));
				break;
			case 256:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.videographer", QueryColumn.STRING));
				break;
			case 257:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.project", QueryColumn.STRING));
				break;
			case 258:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.status", QueryColumn.STRING));
				break;
			case 259:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.subject", QueryColumn.STRING));
				break;
			case 260:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.media", QueryColumn.STRING));
				break;
			case 261:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.whenCreated", QueryColumn.DATE));
				break;
			case 262:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.whenLogged", QueryColumn.DATE));
				break;
			case 263:
				queryState.addJoinedTable(TABLE_TAPEINFO);
				columns.add(new QueryColumn("tapeInfo.whenModified", QueryColumn.DATE));
				break;

			// Source info
			case 300:
				tableAlias = queryState.addAliasedTable(TABLE_SOURCE_FIELD, null);
				columns.add(new QueryColumn(tableAlias + ".value", QueryColumn.TEXT));
				break;
			case 301:
				queryState.addJoinedTable(TABLE_SOURCE);
				columns.add(new QueryColumn("importSource."+quote("file"), QueryColumn.STRING));
				break;
			case 302:
				queryState.addJoinedTable(TABLE_SOURCE);
				columns.add(new QueryColumn("importSource.imported", QueryColumn.DATE));
				break;
			case 303:
				queryState.addJoinedTable(TABLE_SOURCE);
				columns.add(new QueryColumn("importSource.id"));
				break;

			// Event attributes
			case 350:
				queryState.addJoinedTable(TABLE_EVENT);
				columns.add(new QueryColumn("event.name", QueryColumn.STRING));
				break;
			case 351:
				queryState.addJoinedTable(TABLE_EVENT);
				columns.add(new QueryColumn("event.notes", QueryColumn.TEXT));
				break;
			case 352:
				queryState.addJoinedTable(TABLE_EVENT);
				columns.add(new QueryColumn("event.metadata", QueryColumn.TEXT));
				break;
			case 353:
				queryState.addJoinedTable(TABLE_EVENT);
				columns.add(new QueryColumn("event.history", QueryColumn.TEXT));
				break;
			case 354:
				queryState.addJoinedTable(TABLE_EVENT);
				columns.add(new QueryColumn("event.startTime", QueryColumn.DATE));
				break;
			case 355:
				queryState.addJoinedTable(TABLE_EVENT);
				columns.add(new QueryColumn("event.endTime", QueryColumn.DATE));
				break;

			// Custom objects
			case 400:
				queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
				columns.add(new QueryColumn("customObject.id"));
				break;
			case 401:
				queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
				columns.add(new QueryColumn("customObject.objectClassID"));
				break;
			case 402:
				queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
				columns.add(new QueryColumn("customObject.name", QueryColumn.STRING));
				break;
			case 403:
				queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
				columns.add(new QueryColumn("customObject.lastModifiedDate", QueryColumn.DATE));
				break;
			case 404:
				queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
				columns.add(new QueryColumn("customObject.createdDate", QueryColumn.DATE));
				break;

			// Formatted user fields
			case 501:
				// User field comparisons get their own aliased join limited to one field
				// definition. Two terms on different fields therefore use CF1 and CF2 and can both
				// hold for the same clip.
				tableAlias = queryState.addAliasedTable(TABLE_CLIP_FIELD, fieldDefinitionID);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				break;
			case 502:
				tableAlias = queryState.addAliasedTable(TABLE_MEDIA_FIELD, fieldDefinitionID);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				break;
			case 503:
				tableAlias = queryState.addAliasedTable(TABLE_SOURCE_FIELD, fieldDefinitionID);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				break;
			case 505:
				tableAlias = queryState.addAliasedTable(TABLE_MARKER_FIELD, fieldDefinitionID);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				break;
			case 510:
				tableAlias = queryState.addAliasedTable(TABLE_CUSTOM_OBJECT_FIELD, fieldDefinitionID);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				break;

			// Multi-column (full text) attributes
			case 996:
				// A multi-column attribute: the default branch of getTermExpression ORs the
				// condition across all of these columns, and op 9 ORs each word across them.
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.fileDir", QueryColumn.STRING));
				columns.add(new QueryColumn("sourceMedia.fileName", QueryColumn.STRING));
				columns.add(new QueryColumn("sourceMedia.video", QueryColumn.STRING));
				columns.add(new QueryColumn("sourceMedia.audio", QueryColumn.STRING));
				columns.add(new QueryColumn("sourceMedia.archiveStatus", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.name", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.notes", QueryColumn.TEXT));
				columns.add(new QueryColumn("clip.bin", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.tape", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.status", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.clipref", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.transition", QueryColumn.STRING));
				break;
			case 997:
				// Any clip user field: an aliased clipField join with no field-definition filter.
				tableAlias = queryState.addAliasedTable(TABLE_CLIP_FIELD, null);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				break;
			case 998:
			// Broad text search over clip text, clip fields, markers, marker fields and media
			// paths. 999 adds media fields, and findCatalogs adds the catalog comment. Each
			// aliased field join gets a new suffix, so repeated terms do not share field rows.
			case 999:
				columns.add(new QueryColumn("clip.name", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.notes", QueryColumn.TEXT));
				columns.add(new QueryColumn("clip.bigNotes", QueryColumn.TEXT));
				columns.add(new QueryColumn("clip.bin", QueryColumn.STRING));
				columns.add(new QueryColumn("clip.tape", QueryColumn.TEXT));
				tableAlias = queryState.addAliasedTable(TABLE_CLIP_FIELD, null);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				queryState.addJoinedTable(TABLE_MARKER);
				columns.add(new QueryColumn("marker.name", QueryColumn.STRING));
				columns.add(new QueryColumn("marker.category", QueryColumn.STRING));
				columns.add(new QueryColumn("marker.description", QueryColumn.TEXT));
				tableAlias = queryState.addAliasedTable(TABLE_MARKER_FIELD, null);
				columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				queryState.addJoinedTable(TABLE_MEDIA);
				columns.add(new QueryColumn("sourceMedia.fileDir", QueryColumn.STRING));
				columns.add(new QueryColumn("sourceMedia.fileName", QueryColumn.STRING));
				if (attributeID == 999) {
					tableAlias = queryState.addAliasedTable(TABLE_MEDIA_FIELD, null);
					columns.add(new QueryColumn(tableAlias+".value", QueryColumn.STRING));
				}
				if (findCatalogs) {
					queryState.addJoinedTable(TABLE_CATALOG);
					columns.add(new QueryColumn("catalog."+quote("comment"), QueryColumn.TEXT));
				}
				break;

			default:
				throw new RuntimeException("Column not supported for remote queries ("+attributeID+")");
		}
		return columns;
	}

	/**
	 * Turns one leaf term into SQL. An eligible full-text term becomes a join or an IN subquery on
	 * tempIDsTable. Op 154 is a constant. Attribute 107 with op 1 compares path and file name
	 * separately. Op 9 is a word search, op 153 a signature match, and any other op is compared
	 * per column. A logicalNOT term is then wrapped in NOT.
	 */
	private String getTermExpression(QueryTerm term, QueryState queryState, boolean isCatalogQuery, boolean isTopLevelAndTerm) {

		/*
		 * Use the full text index where present.
		 */

		if (useFulltextIndexes && queryState.getFullTextQueryTerm() == null && term.op == 9 &&
			(	term.attributeID == 23 || term.attributeID == 996 ||
				term.attributeID == 997 || term.attributeID == 998 || term.attributeID == 999
			)
		) {
			// Only the first matching term uses the full text index.
			queryState.setFullTextQueryTerm(term);

			// Only an un-negated term on an all-AND path from the root can become an inner join;
			// it then returns null, so it adds no WHERE text. Any other case tests membership in
			// tempIDsTable instead.
			if (isTopLevelAndTerm && !term.logicalNOT) {
				queryState.addJoinedTable(new JoinedTable(tempIDsTable, ".ID = clip.id", "FTI", true, null));
				return null;
			} else {
				return "clip.id " + (term.logicalNOT ? "NOT " : "") + "IN (SELECT id FROM "+tempIDsTable+") ";
			}
		}

		// Op 154 ignores columns and matches every row, or no row when negated.
		if (term.op == 154)
			return term.logicalNOT ? "1 = 0" : "1 = 1";

		StringBuilder expr = new StringBuilder();
		List<QueryColumn> columns = null;

		// splitPath divides the parameter into directory and file name, and each part is compared
		// for equality, with a missing part treated as "". term.params is overwritten during this,
		// so afterwards it holds the file-name part.
		if (term.attributeID == 107 && term.op == 1) {

			// File name and path search

			String [] filePath = splitPath(term.params);
			queryState.addJoinedTable(TABLE_MEDIA);
			expr.append("(");

			term.params = filePath[0] != null ? filePath[0] : "";
			expr.append(getSingleColumnExpression(term, new QueryColumn("sourceMedia.fileDir", QueryColumn.STRING)));

			expr.append(" AND ");

			term.params = filePath[1] != null ? filePath[1] : "";
			expr.append(getSingleColumnExpression(term, new QueryColumn("sourceMedia.fileName", QueryColumn.STRING)));

			expr.append(")");

		} else {
			columns = getAttributeColumns(term.attributeID, term.fieldDefinitionID, queryState, isCatalogQuery);

			switch (term.op) {
				case 9:
					// Every word must appear, with AND between words, in at least one column, with
					// OR between columns. "red car" on attribute 996 gives "((fileDir LIKE '%red%'
					// OR ... ) AND (fileDir LIKE '%car%' OR ...))". Only the first 16 words are
					// used.
					String [] values = Util.splitWords(term.params);

					// Limit the number of words searched for
					if (values.length > 16)
						values = Arrays.copyOf(values, 16);

					expr.append("(");
					for (int v=0; v<values.length; v++) {
						if (v > 0)
							expr.append(" AND ");
						if (columns.size() > 1)
							expr.append("(");
						boolean firstExpr = true;
						for (QueryColumn column : columns) {
							if (!firstExpr)
								{ expr.append(" OR "); }
							firstExpr = false;
							// For clip-field aliases, every word after the first gets a new
							// clipField join, so different words may be found in different field
							// rows. Only attribute 501 keeps its field-definition filter on the
							// new join.
							if (column.name.startsWith("CF") && v > 0) {
								String clipFieldAlias = queryState.addAliasedTable(TABLE_CLIP_FIELD, term.attributeID == 501 ? term.fieldDefinitionID : null);
								column = new QueryColumn(clipFieldAlias+".value", QueryColumn.STRING);
							}
							expr.append(sqlStringOperand(column.name, term.ignoreCase)).append(" LIKE ").append(sqlLikeLiteral("%", values[v], "%", term.ignoreCase));
						}
						if (columns.size() > 1)
							expr.append(")");
					}
					expr.append(")");
					break;

				case 153:
					// Expects exactly five parts: tape, media file name, media size, in frame and
					// out frame. A tape takes precedence over media, and one of the two is
					// required. Frames of zero or less are not compared. For example, parts
					// "A001","","","100","200" give "(clip.tape='A001' AND clip.inFrame=100 AND
					// clip.outFrame=200)".
					values = Util.split(term.params);
					if (values.length != 5)
						throw new RuntimeException("Bad signature comparand (len)");
					String tape = values[0];
					String media = values[1];

					if (tape.length() > 0) {
						expr.append("(clip.tape='"+sqlEscape(tape, false)+"'");
					} else if (media.length() > 0) {
						expr.append("(sourceMedia.fileName='"+sqlEscape(media, false)+"'");
						String mediaSize = values[2];
						if (mediaSize.length() > 0)
							{ expr.append(" AND sourceMedia.fileSize="+assertNumeric(mediaSize)); }
						queryState.addJoinedTable(TABLE_MEDIA);
					} else
						throw new RuntimeException("Bad signature comparand (no tape/media)");

					int inFrame = Integer.parseInt(values[3]);
					if (inFrame > 0)
						{ expr.append(" AND clip.inFrame="+inFrame); }
					int outFrame = Integer.parseInt(values[4]);
					if (outFrame > 0)
						{ expr.append(" AND clip.outFrame="+outFrame); }
					expr.append(")");
					break;

				default:
					// A single column is compared directly, while several columns are ORed. The
					// blank test (op 4) is rejected for several columns.
					if (columns.size() == 1) {
						expr.append(getSingleColumnExpression(term, columns.get(0)));
					} else {
						if (term.op == 4)
							throw new RuntimeException("Combination of 'any column' and 'is blank' is unsupported");

						expr.append("(");
						for (int j=0; j<columns.size(); j++) {
							if (j > 0)
								{ expr.append(" OR "); }
							expr.append(getSingleColumnExpression(term, columns.get(j)));
						}
						expr.append(")");
					}
					break;
			}
		}

		String sqlExpr = expr.toString();
		// For a single text column outside the blank test, "NOT (expr AND col IS NOT NULL)" makes
		// rows whose column is NULL match the negated term; a plain NOT over a NULL comparison
		// would drop them. Other expressions already in parentheses are just prefixed with NOT,
		// and the rest are wrapped first.
		if (term.logicalNOT) {
			// Negate the expression, excluding NULL values for single text columns
			if (term.isText() && term.op != 4 && columns != null && columns.size() == 1 && columns.get(0).name.length() > 0) {
				sqlExpr = "NOT ("+sqlExpr+" AND "+columns.get(0).name+" IS NOT NULL)";
			} else if (sqlExpr.charAt(0) == '(') {
				sqlExpr = "NOT "+sqlExpr;
			} else {
				sqlExpr = "NOT ("+sqlExpr+")";
			}
		}

		return sqlExpr;
	}

	/**
	 * Builds the condition for one column and one operator. Case folding applies only to string
	 * columns, and "#" or "${userID}" in a user-ID argument becomes the current client user's ID.
	 * Util.split gives the list arguments that ops 5, 6, 8 and the date and number ops use, while
	 * single-value ops use the whole parameter.
	 */
	private String getSingleColumnExpression(QueryTerm term, QueryColumn column) {
		String arg = term.params;
		boolean ignoreCase = term.ignoreCase && column.isString();
		if (column.isUserID() && arg != null) {
			// Replace user id tokens
			arg = Util.replace(arg, "#", Integer.toString(clientUserID));
			arg = Util.replace(arg, "${userID}", Integer.toString(clientUserID));
		}

		String[] args = Util.split(arg);
		String columnExpr = column.name;
		String indexColumnExpr = column.hasIndexColumn() ? column.name + "Idx" : null;

		if (column.isBig()) {
			columnExpr = sqlCastToString(column.name);
		}

		columnExpr = sqlStringOperand(columnExpr, ignoreCase);
		indexColumnExpr = sqlStringOperand(indexColumnExpr, ignoreCase);

		// For time attributes, args[0] is a timecode format code and the remaining arguments are
		// frame counts. The code 3000 means 29.97 fps, 6000 means 59.94, codes above 100 are
		// divided by 100 (2500 gives 25.0), and smaller codes are the rate itself. The frames are
		// converted to seconds and shifted down one slot to match the seconds columns; with 25 fps
		// and 250 frames, args[0] becomes "10.0".
		if (term.isTime() && term.op != 36) {

			short tcFmt = Short.parseShort(args[0]);
			if (tcFmt <= 0)
				throw new RuntimeException("bad tcfmt "+tcFmt);

			// Special handling for values used to indicate drop frame rates
			double fps = 	tcFmt == 3000 ? 29.97 :
							tcFmt == 6000 ? 59.94 :
							tcFmt > 100 ? tcFmt / 100.0 : tcFmt;

			// Convert the frame arguments to seconds
			if (args.length > 1)
				{ args[0] = Double.toString(Integer.parseInt(args[1]) / fps); }
			if (args.length > 2)
				{ args[1] = Double.toString(Integer.parseInt(args[2]) / fps); }
		}

		String expr;
		switch (term.op) {
			case 0:
				expr = columnExpr + " LIKE " + sqlLikeLiteral("%", arg, "%", ignoreCase);
				break;
			// Equality. With an index column, values of up to 12 characters are compared on the
			// index alone. Longer values compare their 12-character prefix on the index and the
			// full value on the column.
			case 1:
				if (column.hasIndexColumn()) {
					if (arg.length() <= 12) {
						expr = "(" + indexColumnExpr + "=" + sqlStringLiteral(arg, ignoreCase) + ")";
					} else {
						expr = "(" + indexColumnExpr + "=" + sqlStringLiteral(Util.truncate(arg, 12), ignoreCase) + " AND " +
									 columnExpr + "=" + sqlStringLiteral(arg, ignoreCase) + ")";
					}
				} else {
					expr = columnExpr + " = " + sqlStringLiteral(arg, ignoreCase);
				}
				break;
			// Starts-with. Values shorter than 12 characters run LIKE on the index column. From 12
			// characters on, the 12-character prefix is tested for equality on the index, and the
			// full pattern runs on the column.
			case 2:
				if (column.hasIndexColumn()) {
					if (arg.length() < 12) {
						expr = "(" + indexColumnExpr + " LIKE " + sqlLikeLiteral("", arg, "%", ignoreCase) + ")";
					} else {
						expr = "(" + indexColumnExpr + "=" + sqlStringLiteral(Util.truncate(arg, 12), ignoreCase) + " AND " +
									columnExpr + " LIKE " + sqlLikeLiteral("", arg, "%", ignoreCase) + ")";
					}
				} else {
					expr = columnExpr + " LIKE " + sqlLikeLiteral("", arg, "%" , ignoreCase);
				}
				break;
			case 3:
				expr = columnExpr + " LIKE " + sqlLikeLiteral("%", arg, "", ignoreCase);
				break;

			// Blank means an empty string or NULL.
			case 4:
				expr = "(" + columnExpr + "='' OR " + columnExpr + " IS NULL" + ")";
				break;

			case 5:
				// "Is one of": each listed value is an equality test, and the tests are ORed. With
				// an index column, the length check uses the escaped value.
				if (args.length == 0)
					throw new RuntimeException("'Is one of' needs to have some values to compare with");
				StringBuffer sb = new StringBuffer();
				sb.append(" (");
				for (int j=0; j<args.length; j++) {
					if (j>0) sb.append(" OR ");
					if (column.hasIndexColumn()) {
						String value = sqlEscape(args[j], false);
						if (value.length() <= 12) {
							sb.append(indexColumnExpr).append("=").append(sqlStringLiteral(value, ignoreCase));
						} else {
							sb.append("(").append(indexColumnExpr).append("=").append(sqlStringLiteral(Util.truncate(value, 12), ignoreCase));
							sb.append(" AND ").append(columnExpr).append("=").append(sqlStringLiteral(value, ignoreCase)).append(")");
						}
					} else {
						sb.append(columnExpr).append("=").append(sqlStringLiteral(args[j], ignoreCase));
					}
				}
				sb.append(")");
				expr = sb.toString();
				break;

			// "Contains any" ORs one substring LIKE per listed value; op 8 below is the same with
			// AND, meaning "contains all".
			case 6:
				sb = new StringBuffer();
				sb.append("(");
				for (int j=0; j<args.length; j++) {
					if (j>0) sb.append(" OR ");
					sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("%", args[j], "%", ignoreCase));
				}
				sb.append(")");
				expr = sb.toString();
				break;

			// The regular-expression SQL is left to the database-specific subclass. It gets the
			// original ignoreCase flag, not the one limited to string columns.
			case 7:
				expr = sqlRegExp(column, sqlEscape(arg, false), false, term.ignoreCase);
				break;

			case 8:
				sb = new StringBuffer();
				sb.append("(");
				for (int j=0; j<args.length; j++) {
					if (j>0) sb.append(" AND ");
					sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("%", args[j], "%", ignoreCase));
				}
				sb.append(")");
				expr = sb.toString();
				break;

			case 10:
				expr = sqlRegExp(column, sqlEscape(arg, false), true, term.ignoreCase);
				break;

			case 11:
				// Matches when any listed value is a whole line of the column: its first line, a
				// middle line, its last line, or the entire value. The value x produces the
				// patterns "x\n%", "%\nx\n%", "%\nx" and "x".
				args = Util.split(arg, '\n');
				sb = new StringBuffer();
				sb.append("(");
				for (int j=0; j<args.length; j++) {
					if (j>0) sb.append(" OR ");

					sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("", args[j], "\n%", ignoreCase));
					sb.append(" OR ");  // start of line
					sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("%\n", args[j], "\n%", ignoreCase));
					sb.append(" OR ");  // middle of line
					sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("%\n", args[j], "", ignoreCase));
					sb.append(" OR ");  // end of line
					sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("", args[j], "", ignoreCase));
				}
				sb.append(")");
				expr = sb.toString();
				break;

			case 16:
				// Same day. Numeric date columns accept values less than 86400000 ms, which is one
				// day, from the given time in either direction. String dates match on their first
				// 10 formatted characters.
				if (column.isDate()) {
					expr = "ABS("+columnExpr+"-"+assertNumeric(args[0])+") < 86400000";
				} else {
					expr = columnExpr + " LIKE '" + isoDateTime(arg).substring(0,10)+"%'";
				}
				break;

			// Before is strictly less, and on-or-after (op 18) is greater-or-equal, either on
			// milliseconds or on the formatted date string.
			case 17:
				if (column.isDate()) {
					expr = columnExpr+"<"+assertNumeric(args[0]);
				} else {
					expr = columnExpr+"<'"+isoDateTime(arg)+"'";
				}
				break;

			case 18:
				if (column.isDate()) {
					expr = columnExpr+">="+assertNumeric(args[0]);
				} else {
					expr = columnExpr+">='"+isoDateTime(arg)+"'";
				}
				break;

			case 19:
				// Range with an inclusive lower bound and an exclusive upper bound, where either
				// bound may be empty. For example, lower "" and upper U give "< U", and a lone
				// lower L gives ">= L". A single empty argument is rejected.
				if (args.length == 1 && args[0].length() == 0)
					throw new RuntimeException("need to specify at least one of lower or upper date");

				if (args.length == 1 || args[1].length() == 0) {

					// Do greater-equals comparison when the upper bound is empty
					if (column.isDate()) {
						expr = columnExpr + ">=" + assertNumeric(args[0]);
					} else {
						expr = columnExpr + ">='" + isoDateTime(args[0]) + "'";
					}

				} else {
					if (args[0].length() == 0) {
						if (column.isDate()) {
							expr = columnExpr + "<" + assertNumeric(args[1]);
						} else {
							expr = columnExpr + "<'" + isoDateTime(args[1]) + "'";
						}
					} else {
						if (column.isDate()) {
							expr = "(" + columnExpr + ">=" + assertNumeric(args[0]) + " AND " + columnExpr + "<" + assertNumeric(args[1]) + ")";
						} else {
							expr = "(" + columnExpr + ">='" + isoDateTime(args[0]) + "' AND " + columnExpr + "<'" + isoDateTime(args[1]) + "')";
						}
					}
				}
				break;

			case 20:
				// Within a window: args[0] is the target in milliseconds and args[1] a span in
				// seconds, so 60 allows 60000 ms either side. The numeric form includes the edges,
				// and the string form is half-open.
				long targetDate = Long.parseLong(assertNumeric(args[0]));
				long msRange = Long.parseLong(assertNumeric(args[1])) * 1000;

				if (column.isDate()) {
					expr = "ABS("+columnExpr+"-"+targetDate+") <= " + msRange;
				} else {
					expr = "("+columnExpr+">='"+isoDateTime(targetDate-msRange)+"' AND "+columnExpr+"<'"+isoDateTime(targetDate+msRange)+"')";
				}
				break;

			case 21:
				// Unset date. Numeric columns treat -1, 0 and NULL as unset, and string columns
				// treat "" and NULL as unset.
				if (column.isDate()) {
					expr = "("+columnExpr+"=-1 OR "+columnExpr+"=0 OR "+columnExpr+" IS NULL)";
				} else {
					expr = "("+columnExpr+"=''  OR "+columnExpr+" IS NULL)";
				}
				break;

			case 22:
			case 23:
				// Relative to now, with args[1] given in seconds. 3600 sets the cutoff to now
				// minus 3,600,000 ms. Op 22 matches older values (less than the cutoff), and op 23
				// matches newer ones.
				long cutoff = System.currentTimeMillis() - (Long.parseLong(assertNumeric(args[1]))*1000);
				if (column.isDate()) {
					expr = term.op == 22 ?
							columnExpr + "<" + cutoff : columnExpr + ">=" + cutoff;
				} else {
					expr = term.op == 22 ?
						columnExpr + "< '" + isoDateTime(cutoff) + "'" :
						columnExpr + " >= '" + isoDateTime(cutoff) + "'";
				}
				break;

			// The numeric operators use column (its toString name) instead of columnExpr, so no
			// cast or case folding is applied. Ops 35 and 58 form a half-open range.
			case 32:
				expr = column + "=" + assertNumeric(args[0]);
				break;
			case 33:
			case 57:
				expr = column + "<" + assertNumeric(args[0]);
				break;
			case 34:
			case 56:
				expr = column + ">=" + assertNumeric(args[0]);
				break;
			case 35:
			case 58:
				expr = "(" + column + ">=" + assertNumeric(args[0]) + " AND " + column + "<" + assertNumeric(args[1]) + ")";
				break;

			// Matches the -1 stored for unset values. It is the one time op that the seconds
			// conversion above skips.
			case 36:
				expr = column + "=-1";
				break;
			// Booleans use true/false literals on databases that set useTrueFalse, and
			// nonzero/zero tests elsewhere.
			case 48:
				expr = column + (useTrueFalse? "=true" : "<>0");
				break;
			case 49:
				expr = column + (useTrueFalse? "=false" : "=0");
				break;

			case 152:
				expr = "(" + column + " " + term.params + ")";
				break;

			case 59:
			case 66:
				expr = column + " IS NULL";
				break;

			// Equality for non-string columns only. With useTrueFalse, a boolean column maps 0 to
			// false and any other number to true.
			case 64:
				if (column.isString())
					throw new RuntimeException("Bad op for string column");
				if(column.isBoolean() && useTrueFalse)
				{

					expr = column + "="+ ((Integer.parseInt(assertNumeric(arg))==0) ? "false" : "true") ;
				}
				else
				{
					expr = column + "=" + assertNumeric(args[0]);
				}
			   
				break;

			case 65:
				expr = column + " IN (" + assertNumeric(arg) + ")";
				break;

			default:
				throw new RuntimeException("Unsupported op");
		}

		return expr;
	}

	/**
	 * Each word must start an entry of indexedText that is linked to the clip for the chosen
	 * attributes, and each word's results are filtered by the previous word's. tempIDsTable and
	 * tempIDs2Table take turns as result and filter. The starting table depends on whether the
	 * word count is even, so the last word always lands in tempIDsTable; with three words the
	 * order is tempIDs, tempIDs2, tempIDs. Returns the row count of the last insert.
	 */
	private int runFullTextQueryTerm(QueryTerm fullTextQueryTerm) throws SQLException {
		/*
		 * Free text search query.  Split up the parameters into words
		 * and run a query for each word, filtered by the results for the previous word.
		 */
		String[] values = fullTextQueryTerm.params.toLowerCase().split("[., \t]+");
		int numRows = 0;
		clearTmpIDsTable();
		clearTmpIDs2Table();
		boolean evenNumber = values.length % 2 == 0;
		String resultTable = evenNumber ? tempIDs2Table : tempIDsTable;
		String filterTable = evenNumber ? tempIDsTable : tempIDs2Table;
		for (int v=0; v<values.length; v++) {
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO "+resultTable+" (ID) ");
			sql.append("(SELECT clipID FROM indexedClip WHERE indexedClip.indexedTextID IN ");
			sql.append(" (SELECT id FROM indexedText WHERE text LIKE '"+sqlEscape(values[v], true)+"%') AND ");
			// The indexedAttribute codes searched widen from {1} for 23 and 996, to {1,2} for 997
			// and 998, to {1,2,3} for 999.
			switch (fullTextQueryTerm.attributeID) {
				case 23:
				case 996:
					sql.append("indexedClip.indexedAttribute = 1");
					break;
				case 997:
				case 998:
					sql.append("indexedClip.indexedAttribute IN (1,2)");
					break;
				default:
					sql.append("indexedClip.indexedAttribute IN (1,2,3)");
					break;
			}
			if (v > 0) {
				sql.append(" AND clipID IN (SELECT id FROM "+filterTable+") ");
			}
			sql.append(")");
			numRows = execUpdate(sql.toString());
			if (v < values.length - 1) {
				// Empties the table that becomes the next result table once the two are swapped
				// below.
				execUpdate("TRUNCATE TABLE "+filterTable);
				String tmp = filterTable;
				filterTable = resultTable;
				resultTable = tmp;
			}
		}
		return numRows;
	}

	/**
	 * Widens tempClipsTable with clips related to the current matches. Each match is joined to
	 * every clip that meets all the join conditions. The submasters of the matches are then added,
	 * followed by their subclips and the source clips of any sequences. Duplicates are removed in
	 * the last step. similarTimecode is in seconds: with 5 and 25 fps, a clip qualifies if it
	 * starts within 125 frames after a match ends, or ends within 125 frames before it starts.
	 */
	private void fetchRelated(QueryDefinition query) throws SQLException {

		// Join selection clauses
		List<String> joinConditions = new ArrayList<String>();
		if (query.sameCatalog) {
			joinConditions.add("newClip.catalogID=oldClip.catalogID");
		}
		if (query.sameTape) {
			joinConditions.add("newClip.tape=oldClip.tape");
		}
		if (query.similarDate > 0) {
			joinConditions.add("ABS(newClip.gmtDate-oldClip.gmtDate) <= "+query.similarDate);
		}
		if (query.similarTimecode > 0) {
			joinConditions.add(
				"(newClip.inFrame >= oldClip.outFrame "+
				" AND (newClip.inFrame - oldClip.outFrame) <= "+query.similarTimecode+" * abs(oldClip.fps) "+
				" OR newClip.outFrame <= oldClip.inFrame "+
				" AND (oldClip.inFrame - newClip.outFrame) <= "+query.similarTimecode+" * abs(oldClip.fps)"+
				")"
			);
		}

		// Other selection clauses
		List<String> whereClauses = new ArrayList<String>();
		int numFieldTerms = 0;
		StringBuffer relatedClipFieldClause = new StringBuffer();
		// Each listed attribute requires the old and new clip to have equal values in that column.
		// 501 consumes the following entry as a field definition ID: [10, 501, 42] means the same
		// bin and the same value of field 42. Each 501 adds its own pair of clipField joins,
		// old1/new1, old2/new2 and so on.
		for (int i=0; query.sameAttributes != null && i<query.sameAttributes.length; i++) {
			int attrId = query.sameAttributes[i];
			String column = null;
			switch (attrId) {
			case 10:
				column = "bin";
				break;
			case 11:
				column = "good";
				break;
			case 19:
				column = "mark";
				break;
			case 14:
				column = "type";
				break;
			case 20:
				column = "hidden";
				break;
			case 21:
				column = "format";
				break;
			case 22:
				column = "fps";
				break;
			case 29:
				column = "status";
				break;
			case 106:
				column = "sourceMediaID";
				break;
			case 501:

				numFieldTerms++;

				String oldu = "old"+numFieldTerms;
				String newu = "new"+numFieldTerms;

				// The next entry holds the field definition ID
				int fieldDefinitionID = query.sameAttributes[++i];
				relatedClipFieldClause.append(" INNER JOIN clipField "+oldu+" ON (oldClip.id="+oldu+".clipID)");
				relatedClipFieldClause.append(" INNER JOIN clipField "+newu+" ON (newClip.id="+newu+".clipID)");

				whereClauses.add(oldu+".fieldDefID = "+fieldDefinitionID);
				whereClauses.add(newu+".fieldDefID = "+fieldDefinitionID);
				whereClauses.add(sqlCastToString(oldu+".value") + "=" + sqlCastToString(newu+".value"));

				break;
			default:
				throw new RuntimeException("Unsupported column for match related");
			}
			if (column != null) {
				joinConditions.add("newClip."+column+"=oldClip."+column);
			}
		}

		// For each of the clips returned by the primary query, select the related clips
		// from the full clip set.

		long t0 = System.currentTimeMillis();
		// tempClips2Table is emptied first, so only this call's rows reach it. With no join
		// conditions, no related clips are selected, but the submaster, subclip and sequence steps
		// below still run.
		clearTmpClips2Table();
		if (joinConditions.size() > 0) {
			StringBuffer buff = new StringBuffer();
			buff.append("INSERT INTO "+tempClips2Table+" SELECT DISTINCT newClip.id, newClip.sourceMediaID, newClip.importSourceID, newClip.modifyDate ");
			buff.append(" FROM "+tempClipsTable);
			buff.append(" INNER JOIN clip oldClip ON ("+tempClipsTable+".clipID=oldClip.id) ");
			buff.append(" INNER JOIN clip newClip ON ("+Util.join(joinConditions, " AND ")+") ");
			buff.append(relatedClipFieldClause);
			if (whereClauses.size() > 0)
				{ buff.append(" WHERE "+Util.join(whereClauses, " AND ")); }

			String sqlQuery = buff.toString();
			System.out.println(sqlQuery);
			execUpdate(sqlQuery);
		} else {
			System.out.println("Generic fetch related");
		}

		// Append the clips selected by the joining condition above
		execUpdate("INSERT INTO "+tempClipsTable+" SELECT * FROM "+tempClips2Table+"");

		// Submaster query
		execUpdate(
			"INSERT INTO "+tempClips2Table+" "+
			"SELECT DISTINCT clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate "+
			"FROM metaclip,"+tempClipsTable+",clip "+
			"WHERE subclipID="+tempClipsTable+".clipID AND clip.id=metaclipID");

		// Append the submaster clips selected the join condition
		execUpdate("INSERT INTO "+tempClipsTable+" SELECT * FROM "+tempClips2Table+"");

		// Subclip query
		execUpdate(
			"INSERT INTO "+tempClips2Table+" "+
			"SELECT clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate "+
			"FROM metaclip,"+tempClipsTable+",clip "+
			"WHERE metaclipID="+tempClipsTable+".clipID AND clip.id=subclipID");

		// Source clips used by sequences
		execUpdate(
			"INSERT INTO "+tempClips2Table+" "+
			"SELECT clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate "+
			"FROM clipUsage,"+tempClipsTable+",clip "+
			"WHERE seqID="+tempClipsTable+".clipID AND clip.id=srcClipID");

		// Merge the current results into the second temp table
		execUpdate("INSERT INTO "+tempClips2Table+" SELECT * FROM "+tempClipsTable+"");

		// Avoid duplicates by copying out the distinct values to the primary temp table
		clearTmpClipsTable();
		// By now tempClips2Table holds the related clips, the submasters, the subclips, the
		// sequence sources and a full copy of the earlier results. Copying it back with DISTINCT
		// over all four columns leaves one row of each.
		execUpdate("INSERT INTO "+tempClipsTable+" SELECT DISTINCT * FROM "+tempClips2Table+"");

		System.out.println("fetch related took " + ((System.currentTimeMillis()-t0)/1000.0) + "s");
	}

	/**
	 * Adds a case-sensitive substring test, joined with OR or AND once the buffer already holds a
	 * condition; null or empty values add nothing. Big columns are cast to strings first.
	 */
	private void appendTerm(StringBuffer buffer, String value, QueryColumn column, boolean or) {
		if (value == null || value.length() == 0)
			return;
		if (buffer.length() > 0)
			{ buffer.append(or ? " OR " : " AND "); }
		buffer.append(column.isBig() ? sqlCastToString(column.name) : column.name);
		buffer.append(" LIKE ").append(sqlLikeLiteral("%", value, "%", false));
	}

	/**
	 * Adds a date range in milliseconds, skipped when both bounds are 0 or less. A missing lower
	 * bound becomes ">0", so rows with unset dates are excluded even when only an upper bound is
	 * given. The upper bound is exclusive.
	 */
	private void appendTerm(StringBuffer buffer, long minDate, long maxDate, String column) {
		if (minDate <= 0 && maxDate <= 0)
			return;
		if (buffer.length() > 0)
			{ buffer.append(" AND "); }
		if (minDate > 0)
			{ buffer.append(column).append(">=").append(minDate); }
		else
			{ buffer.append(column).append(">0"); }
		if (maxDate > 0)
			{ buffer.append(" AND ").append(column).append("<").append(maxDate); }
	}

	/**
	 * A NULL column counts as not containing the excluded text, so such rows are kept.
	 */
	private void appendNotTerm(StringBuffer buff, QueryColumn column, String exclude) {
		if (buff.length() > 0)
			{ buff.append(" AND "); }
		String queryColumn = column.isBig() ? sqlCastToString(column.name) : column.name;
		buff.append("(").append(queryColumn).append(" IS NULL OR ");
		buff.append(queryColumn).append(" NOT LIKE ").append(sqlLikeLiteral("%", exclude, "%", false)).append(")");
	}

	/**
	 * Builds the SQL query selecting the IDs of tapes matching a tape query.
	 */
	@Override
	protected String buildTapeQuery(TapeQuery query, boolean clipQuery, String myGroups) {
		// Conditions are ANDed across fields, while the anyText group ORs its columns. With
		// clipQuery true, tapeInfo is joined to clip c through clip.tapeInfo, so clip name and
		// notes can be tested. A negative groupID limits tapes to the caller's groups (myGroups)
		// or to tapes with no group.
		StringBuffer where = new StringBuffer();

		appendTerm(where, query.tapeName, new QueryColumn("t.tapeName", QueryColumn.STRING), false);
		appendTerm(where, query.description, new QueryColumn("t.description", QueryColumn.TEXT), false);
		appendTerm(where, query.notes, new QueryColumn("t.notes", QueryColumn.TEXT), false);
		appendTerm(where, query.location, new QueryColumn("t.location", QueryColumn.STRING), false);
		appendTerm(where, query.format, new QueryColumn("t.format", QueryColumn.STRING), false);
		appendTerm(where, query.history, new QueryColumn("t.history", QueryColumn.TEXT), false);
		appendTerm(where, query.reelNumber, new QueryColumn("t.reelNumber", QueryColumn.STRING), false);
		appendTerm(where, query.videographer, new QueryColumn("t.videographer", QueryColumn.STRING), false);
		appendTerm(where, query.project, new QueryColumn("t.project", QueryColumn.STRING), false);
		appendTerm(where, query.status, new QueryColumn("t.status", QueryColumn.STRING), false);
		appendTerm(where, query.subject, new QueryColumn("t.subject", QueryColumn.STRING), false);
		appendTerm(where, query.media, new QueryColumn("t.media", QueryColumn.STRING), false);

		appendTerm(where, query.clipName, new QueryColumn("c.name", QueryColumn.STRING), false);
		appendTerm(where, query.clipNotes, new QueryColumn("c.notes", QueryColumn.TEXT), false);

		appendTerm(where, query.createdMin, query.createdMax, "t.whenCreated");
		appendTerm(where, query.loggedMin, query.loggedMax, "t.whenLogged");
		appendTerm(where, query.modifiedMin, query.modifiedMax, "t.whenModified");

		// Filter by group

		if (query.groupID >= 0) {
			// query is for a specific group
			if (where.length() > 0)
				{ where.append(" AND "); }
			where.append("t.groupID=").append(query.groupID);
		} else if (myGroups != null) {
			// query is for all the user's groups
			if (where.length() > 0)
				{ where.append(" AND "); }
			where.append("(t.groupID IS NULL OR t.groupID IN (").append(myGroups).append("))");
		}

		// Free text query

		if (query.anyText != null) {
			if (where.length() > 0)
				{ where.append(" AND "); }
			where.append("(");
			StringBuffer sub = new StringBuffer();

			// Whether the any-text group searches clip columns, tape columns or both depends on
			// clipQuery and on whether clip details are part of the query.
			boolean joinOnClip = query.hasClips || query.clipName != null || query.clipNotes != null;

			// This is for the clip description query
			if (joinOnClip || clipQuery) {
				appendTerm(sub, query.anyText, new QueryColumn("c.name", QueryColumn.STRING), true);
				appendTerm(sub, query.anyText, new QueryColumn("c.notes", QueryColumn.TEXT), true);
			}
			if (joinOnClip || !clipQuery) {
				appendTerm(sub, query.anyText, new QueryColumn("t.tapeName", QueryColumn.STRING), true);
				appendTerm(sub, query.anyText, new QueryColumn("t.description", QueryColumn.TEXT), true);
				appendTerm(sub, query.anyText, new QueryColumn("t.notes", QueryColumn.TEXT), true);
				appendTerm(sub, query.anyText, new QueryColumn("t.subject", QueryColumn.STRING), true);
				appendTerm(sub, query.anyText, new QueryColumn("t.project", QueryColumn.STRING), true);
			}
			where.append(sub);

			where.append(")");
		}

		// Exclude text

		if (query.excludeText != null && query.excludeText.length() > 0) {

			appendNotTerm(where, new QueryColumn("t.tapeName", QueryColumn.STRING), query.excludeText);
			appendNotTerm(where, new QueryColumn("t.description", QueryColumn.TEXT), query.excludeText);
			appendNotTerm(where, new QueryColumn("t.notes", QueryColumn.TEXT), query.excludeText);
			appendNotTerm(where, new QueryColumn("t.subject", QueryColumn.STRING), query.excludeText);
			appendNotTerm(where, new QueryColumn("t.project", QueryColumn.STRING), query.excludeText);

			if (clipQuery) {
				appendNotTerm(where, new QueryColumn("c.name", QueryColumn.TEXT), query.excludeText);
				appendNotTerm(where, new QueryColumn("c.notes", QueryColumn.TEXT), query.excludeText);
			}
		}

		if (clipQuery) {
			String sql = "SELECT DISTINCT t.id FROM tapeInfo t, clip c WHERE t.tapeName=c.tapeInfo";
			if (where.length() > 0)
				{ sql += " AND " + where; }
			return sql;
		} else {
			String sql = "SELECT t.id FROM tapeInfo t";
			if (where.length() > 0)
				{ sql += " WHERE " + where; }
			return sql;
		}
	}

	/**
	 * Builds the SQL query selecting the IDs of events matching an event query.
	 */
	@Override
	protected String buildEventQuery(EventQuery query, boolean clipQuery, String myGroups) {
		// Same construction as buildTapeQuery for events: the date range applies to startTime, and
		// creator and catalog filters are added when their IDs are non-negative. With clipQuery
		// true, only events referenced by clip.eventID are returned.
		StringBuffer where = new StringBuffer();

		appendTerm(where, query.name, new QueryColumn("e.name", QueryColumn.STRING), false);
		appendTerm(where, query.notes, new QueryColumn("e.notes", QueryColumn.TEXT), false);
		appendTerm(where, query.metadata, new QueryColumn("e.metadata", QueryColumn.TEXT), false);

		appendTerm(where, query.dateMin, query.dateMax, "e.startTime");

		// Filter by group

		if (query.groupID >= 0) {
			// query is for a specific group
			if (where.length() > 0)
				{ where.append(" AND "); }
			where.append("e.groupID=").append(query.groupID);
		} else if (myGroups != null) {
			// query is for all the user's groups
			if (where.length() > 0)
				{ where.append(" AND "); }
			where.append("(e.groupID IS NULL OR e.groupID IN (").append(myGroups).append("))");
		}

		// Filter by creator

		if (query.userID >= 0) {
			if (where.length() > 0)
				{ where.append(" AND "); }
			where.append("e.userID=").append(query.userID);
		}

		// Filter by catalog

		if (query.catalogID >= 0) {
			if (where.length() > 0)
				{ where.append(" AND "); }
			where.append("e.catalogID=").append(query.catalogID);
		}

		// Free text query

		if (query.anyText != null) {
			if (where.length() > 0)
				{ where.append(" AND "); }
			where.append("(");
			StringBuffer sub = new StringBuffer();
			appendTerm(sub, query.anyText, new QueryColumn("e.name", QueryColumn.STRING), true);
			appendTerm(sub, query.anyText, new QueryColumn("e.notes", QueryColumn.TEXT), true);
			appendTerm(sub, query.anyText, new QueryColumn("e.metadata", QueryColumn.TEXT), true);
			where.append(sub);

			where.append(")");
		}

		if (clipQuery) {
			String sql = "SELECT DISTINCT e.id FROM event e, clip c WHERE e.id=c.eventID";
			if (where.length() > 0)
				{ sql += " AND " + where; }
			return sql;
		} else {
			String sql = "SELECT e.id FROM event e";
			if (where.length() > 0)
				{ sql += " WHERE " + where; }
			return sql;
		}
	}

	// ----------------------------------------------------------------------
	// Extraction of details
	// ----------------------------------------------------------------------

	/** Get the catalogs that were queried by the user. */
	@Override
	public synchronized List<SCatalog> getQueryCatalogs(final long cutoff) {
		// Returns each catalog that holds at least one clip in tempClipsTable. A positive cutoff
		// restricts this to clips modified after it or with no modifyDate. The sub-select form
		// uses IN, and the join form deduplicates with GROUP BY catalog.id.
		DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("getQueryCatalogs") {
			@Override
			protected List<SCatalog> transaction() throws Exception {
				List<SCatalog> results = new ArrayList<SCatalog>();
				String subq = cutoff <= 0 ? "" : " AND ("+tempClipsTable+".modifyDate>"+cutoff+" OR "+tempClipsTable+".modifyDate IS NULL)";
				String q;
				if (useSubSelects) {
					q =	"SELECT * FROM catalog "+
						"WHERE id IN (SELECT catalogID FROM clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID"+subq+")";
				} else {
					q =	"SELECT catalog.* FROM catalog,clip,"+tempClipsTable+" "+
						"WHERE catalog.id=clip.catalogID AND clip.id="+tempClipsTable+".clipID"+subq+" GROUP BY catalog.id";
				}
				ResultSet rs = execQuery(q);
				while (rs.next()) {
					SCatalog catalog = readCatalog(rs);
					results.add(catalog);
				}
				rs.close();
				return results;
			}};
		return tx.execute();
	}

	/** Get clipIDs for all clips that were returned by the query. */
	@Override
	public synchronized int [] getQueryClipIDs() {
		// Collects the IDs into a HashSet, so each clip appears once and the array order is
		// unspecified.
		DbConnection.Transaction<int []> tx = new DbConnection.Transaction<int []>("getQueryClipIDs") {
			@Override
			protected int [] transaction() throws SQLException {
				Set<Integer> clipIDs = new HashSet<Integer>();
				ResultSet rs = execQuery("SELECT clipID from "+tempClipsTable);
				while (rs.next()) {
					clipIDs.add(rs.getInt(1));
				}
				rs.close();

				int [] uniqueClipsIDs = new int [clipIDs.size()];
				int i = 0;
				for (Integer clipID : clipIDs) {
					uniqueClipsIDs[i++] = clipID;
				}
				return uniqueClipsIDs;
			}};
		return (int[])tx.execute();
	}

	/**
	 * Copies the matches modified after cutoff, or with no modifyDate, into tempClips2Table. The
	 * readers given cutoff=true read that table, so this must be called before them.
	 * getQueryOmittedClips returns the complementary rows.
	 */
	@Override
	public synchronized int applyQueryCutOff(final long cutoff) {

		// Copy the clips modified after the cutoff into the second temp table

		createTmpClips2Table();
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("applyQueryCutOff") {
			@Override
			protected Integer transaction() throws Exception {
				clearTmpClips2Table();
				return execUpdate(
					"INSERT INTO "+tempClips2Table+
					" SELECT * FROM "+tempClipsTable+
					" WHERE "+tempClipsTable+".modifyDate > "+cutoff +
					" OR "+tempClipsTable+".modifyDate IS NULL"
				);
			}
		};
		return tx.execute();
	}

	/** Map from clipID to (a list of) SMarkers. */
	@Override
	public synchronized Map<Integer, List<SMarker>> getQueryMarkers(final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean cutoff) {
		// Markers come back ordered by clip, in-frame and ID, and the LEFT JOIN repeats a marker
		// once per field row. A new marker starts whenever the ID changes, and its collected
		// fields are attached when the next marker starts or after the last row. Markers without
		// fields keep fields unset. offset moves past the marker columns so the field is read from
		// the columns that follow.
		DbConnection.Transaction<Map<Integer, List<SMarker>>> tx = new DbConnection.Transaction<Map<Integer, List<SMarker>>>("getQueryClipMarkers") {
			@Override
			protected Map<Integer, List<SMarker>> transaction() throws Exception {
				Map<Integer, List<SMarker>> markerLookup = new HashMap<Integer, List<SMarker>>();

				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
				String sql =
					"SELECT marker.*, markerField.* "+
					" FROM marker "+
					" INNER JOIN "+clipIDsTable+" ON (marker.clipID="+clipIDsTable+".clipID)"+
					" LEFT JOIN markerField ON (markerField.markerID = marker.id) "+
					" ORDER BY marker.clipID, marker.inFrame, marker.ID";

				ResultSet rs = execQuery(sql);

				SMarker currentMarker = null;
				List<SField> currentMarkerFields = null;

				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SMarker marker = readFromResultSet(rs, new SMarker(), offset);
					SField field = readMarkerFieldOrNull(rs, offset);

					if (currentMarker == null || marker.ID != currentMarker.ID) {
						if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0)
							{ currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]); }
						currentMarker = marker;
						currentMarkerFields = new ArrayList<SField>();

						List<SMarker> clipMarkers = markerLookup.get(marker.clipID);
						if (clipMarkers == null) {
							clipMarkers = new ArrayList<SMarker>();
							markerLookup.put(marker.clipID, clipMarkers);
						}
						clipMarkers.add(currentMarker);
					}

					if (field != null) {
						field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
						currentMarkerFields.add(field);
					}
				}

				if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0)
					{ currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]); }

				rs.close();
				return markerLookup;
			}};
		return tx.execute();
	}

	/**
	 * Loads the full clip rows for the matches and sorts them in memory. With
	 * queryMostRecentFirst, they are ordered by descending modifyDate; otherwise by ascending
	 * catalogID and then pos. Ties are broken by ID. On OutOfMemoryError it logs the heap size and
	 * the count read so far, then rethrows.
	 */
	@Override
	public synchronized List<SClip> getQueryClipsNoMetadata(final boolean cutoff) {
		DbConnection.Transaction<List<SClip>> tx = new DbConnection.Transaction<List<SClip>>("getQueryClipsNoMetadata") {
			@Override
			protected List<SClip> transaction() throws Exception {
				int clipCount = 0;
				try {

					// We start with a table of distinct clipIDs returned by the query
					// We join to the clip table to get actual data

					long t0;
					if (DEBUG)
						{ System.out.println("getQueryClips: queryMostRecentFirst=" + queryMostRecentFirst + " cutoff=" + cutoff); }
					List<SClip> results = new ArrayList<SClip>();

					String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
					ResultSet rs = execQuery("SELECT clip.* from clip INNER JOIN " + clipIDsTable + " ON (clip.id = " + clipIDsTable + ".clipID)");
					while (rs.next()) {
						SClip clip = readClip(rs);

						results.add(clip);
						++clipCount;
					}
					rs.close();

					// Sort on the client side
					t0 = System.currentTimeMillis();
					Collections.sort(results, new Comparator<SClip>() {
						@Override
						public int compare(SClip o1, SClip o2) {
							if (queryMostRecentFirst) {
								if (o1.modifyDate != o2.modifyDate)
									return (o1.modifyDate < o2.modifyDate) ? 1 : -1;
							} else {
								if (o1.catalogID != o2.catalogID)
									{ return o1.catalogID < o2.catalogID ? -1 : 1; }
								else if (o1.pos != o2.pos)
									{ return o1.pos < o2.pos ? -1 : 1; }
							}
							return o1.ID < o2.ID ? -1 : (o1.ID == o2.ID ? 0 : 1);
						}
					});

					if (DEBUG)
						{ System.out.println("Sort " + results.size() + " rows took " + (System.currentTimeMillis() - t0) + "ms"); }

					return results;
				} catch(OutOfMemoryError er) {
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					System.gc();
					System.out.println("OutOfMemory total=" + (total/1024L) + "K, free=" + (free / 1024L) + "K after " + clipCount + " items");
					throw er;
				}
			}};
		return tx.execute();
	}

	/** Map from clipID to (a list of) SFields. */
	@Override
	public synchronized Map<Integer, List<SField>> getQueryClipFields(final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean cutoff) {
		// Groups clip field rows by the clip ID read from column 1 and attaches each field's
		// definition from fieldDefLookup, which is null for unknown IDs.
		DbConnection.Transaction<Map<Integer, List<SField>>> tx = new DbConnection.Transaction<Map<Integer, List<SField>>>("getQueryClipFields") {
			@Override
			protected Map<Integer, List<SField>> transaction() throws Exception {
				Map<Integer, List<SField>> clipFieldMap = new HashMap<Integer, List<SField>>();

				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
				String sql =
					"SELECT clipField.* "+
					" FROM clipField "+
					" INNER JOIN "+clipIDsTable+" ON (clipField.clipID="+clipIDsTable+".clipID)";

				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					int clipID = rs.getInt(1);
					SField clipField = readField(rs);
					clipField.fieldDefinition = fieldDefLookup.get(clipField.fieldDefID);

					List<SField> clipFields = clipFieldMap.get(clipID);
					if (clipFields == null) {
						clipFields = new ArrayList<SField>();
						clipFieldMap.put(clipID, clipFields);
					}
					clipFields.add(clipField);
				}
				rs.close();
				return clipFieldMap;
			}};
		return tx.execute();
	}

	/** Get SClipUsages for all clips that were returned by the query. */
	@Override
	public synchronized List<SClipUsage> getQueryClipUsages(final boolean cutoff) {
		// Returns the edit entries of the sequences among the matches. The sub-select form orders
		// by sequence and destination frame, and the join form also orders by track.
		DbConnection.Transaction<List<SClipUsage>> tx = new DbConnection.Transaction<List<SClipUsage>>("getQueryClipUsages") {
			@Override
			protected List<SClipUsage> transaction() throws Exception {
				List<SClipUsage> results = new ArrayList<SClipUsage>();
				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
				String q;
				if (useSubSelects) {
					q =	"SELECT * FROM clipUsage"+
						" WHERE seqID IN (SELECT clipID FROM "+clipIDsTable+") "+
						" ORDER BY seqID,destInFrame";
				} else {
					q =	"SELECT clipUsage.* FROM clipUsage,"+clipIDsTable+""+
						" WHERE clipUsage.seqID="+clipIDsTable+".clipID"+
						" ORDER BY seqID,track,destInFrame";
				}
				ResultSet rs = execQuery(q);
				while (rs.next()) {
					SClipUsage usage = readClipUsage(rs);
					results.add(usage);
				}
				rs.close();
				return results;
			}};
		return tx.execute();
	}

	/** Get a column from matching clips (returned by the query). */
	@Override
	public synchronized Object [] getQueryColumn(final int attrID, final int fieldDefinitionID) {
		// Returns one value per row of the column query, in clip ID order. String columns are read
		// through readString, and everything else is returned as the JDBC object.
		DbConnection.Transaction<Object []> tx = new DbConnection.Transaction<Object []>("getQueryColumn") {
			@Override
			protected Object [] transaction() throws Exception {
				List<Object> results = new ArrayList<Object>();
				ArrayList<String> whereClauses = new ArrayList<String>();
				ByRef<Boolean> isString = new ByRef<Boolean>(false);

				String sql = buildColumnQuery(
					"SELECT ", attrID, fieldDefinitionID,
					whereClauses, false,
					" JOIN " + tempClipsTable + " ON clip.id=" + tempClipsTable + ".clipID",
					" ORDER BY " + tempClipsTable + ".clipID",
					isString
				);
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					Object val = isString.value ? readString(rs, 1) : rs.getObject(1);
					results.add(val);
				}
				rs.close();

				return results.toArray();
			}};
		return (Object [])tx.execute();
	}

	/**
	 * Returns the events used by matched clips. When catalogID is non-negative, it also returns
	 * that catalog's events. In the join form, catalog 0 also takes events whose catalogID is
	 * NULL, and UNION removes duplicates. Both forms order by event ID.
	 */
	@Override
	public synchronized List<SEvent> getQueryEvents(final int catalogID, final boolean cutoff) {
		DbConnection.Transaction<List<SEvent>> tx = new DbConnection.Transaction<List<SEvent>>("getQueryEvents") {
			@Override
			protected List<SEvent> transaction() throws Exception {
				List<SEvent> results = new ArrayList<SEvent>();
				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
				String q;
				if (useSubSelects) {
					q =	"SELECT * FROM event"+
						" WHERE id IN (SELECT eventID FROM clip,"+clipIDsTable+" WHERE clip.id="+clipIDsTable+".clipID)";
					if (catalogID >= 0)
						{ q = q + " OR event.catalogID=" + catalogID; }
					q = q + " ORDER BY id";
				} else {
					q =	"SELECT DISTINCT event.* FROM event,clip,"+clipIDsTable+""+
						" WHERE event.id=clip.eventID AND clip.id="+clipIDsTable+".clipID";
					if (catalogID == 0)
						{ q = q + " UNION SELECT * FROM event WHERE catalogID=0 OR catalogID IS NULL"; }
					else if (catalogID > 0)
						{ q = q + " UNION SELECT * FROM event WHERE catalogID=" + catalogID; }
					q = q + " ORDER BY id";
				}
				ResultSet rs = execQuery(q);
				while (rs.next()) {
					SEvent event = readEvent(rs);
					results.add(event);
				}
				rs.close();
				return results;
			}};
		return tx.execute();
	}

	/** Get the import sources for matching clips */
	@Override
	public synchronized List<SImportSource> getQueryImportSources(final boolean cutoff) {
		// Fills tempIDsTable with the distinct import-source IDs of the matches and returns those
		// sources. getQueryImportSourceFields reads the same table, so it must be called next,
		// before anything else refills tempIDsTable, such as getQuerySourceMedias,
		// queryCustomObjects or a full-text search.
		createTmpIDsTable();
		DbConnection.Transaction<List<SImportSource>> tx = new DbConnection.Transaction<List<SImportSource>>("getQueryImportSources") {
			@Override
			protected List<SImportSource> transaction() throws Exception {
				List<SImportSource> results = new ArrayList<SImportSource>();
				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;

				clearTmpIDsTable();
				execUpdate("INSERT INTO "+tempIDsTable+" SELECT DISTINCT importSourceID FROM "+clipIDsTable);

				String sql;
				if (useSubSelects) {
					sql =	"SELECT * FROM importSource"+
							" WHERE id IN (SELECT id FROM "+tempIDsTable+")";
				} else {
					sql =	"SELECT DISTINCT importSource.* FROM importSource,"+tempIDsTable+""+
							" WHERE importSource.id="+tempIDsTable+".id";
				}
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					SImportSource importSource = readImportSource(rs);
					results.add(importSource);
				}
				rs.close();
				return results;
			}};
		return tx.execute();
	}

	/** Map from import source ID to (a list of) its SFields. */
	@Override
	public synchronized Map<Integer, List<SField>> getQueryImportSourceFields(final Map<Integer, SFieldDefinition> fieldDefLookup) {
		// Reads the field rows of the sources left in tempIDsTable by getQueryImportSources, keyed
		// by the import-source ID in column 1.
		DbConnection.Transaction<Map<Integer, List<SField>>> tx = new DbConnection.Transaction<Map<Integer, List<SField>>>("getQueryImportSourceFields") {
			@Override
			protected Map<Integer, List<SField>> transaction() throws Exception {
				Map<Integer, List<SField>> importSourceFieldMap = new HashMap<Integer, List<SField>>();

				String sql;
				if (useSubSelects) {
					sql =	"SELECT * FROM importSourceField "+
							" WHERE importSourceField.importSourceID IN (SELECT id FROM "+tempIDsTable+")";
				} else {
					sql =	"SELECT importSourceField.* FROM importSourceField "+
							" INNER JOIN "+tempIDsTable+" ON ("+tempIDsTable+".id = importSourceField.importSourceID)";
				}
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					int importSourceID = rs.getInt(1);
					SField clipField = readField(rs);
					clipField.fieldDefinition = fieldDefLookup.get(clipField.fieldDefID);

					List<SField> importSourceFields = importSourceFieldMap.get(importSourceID);
					if (importSourceFields == null) {
						importSourceFields = new ArrayList<SField>();
						importSourceFieldMap.put(importSourceID, importSourceFields);
					}
					importSourceFields.add(clipField);
				}
				rs.close();
				return importSourceFieldMap;
			}};
		return tx.execute();
	}

	/** Get "metaclip members" - links to subclips of the clips in the query. */
	@Override
	public synchronized List<SMetaclipMember> getQueryMetaclipMembers(final boolean cutoff) {
		// Returns the member links whose metaclip is among the matches, ordered by their sequence
		// value.
		DbConnection.Transaction<List<SMetaclipMember>> tx = new DbConnection.Transaction<List<SMetaclipMember>>("getQueryMetaclipMembers") {
			@Override
			protected List<SMetaclipMember> transaction() throws Exception {
				List<SMetaclipMember> results = new ArrayList<SMetaclipMember>();
				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
				ResultSet rs = execQuery(
					"SELECT metaclip.* "+
					" FROM metaclip,"+clipIDsTable+
					" WHERE metaclip.metaclipID = clipID "+
					" ORDER BY metaclip.sequence");
				while (rs.next()) {
					SMetaclipMember member = readMetaclipMember(rs);
					results.add(member);
				}
				rs.close();
				return results;
			}};
		return tx.execute();
	}

	/** Get a minimal list of SClips for all matching clips that were modified before cutoff. */
	@Override
	public synchronized List<SClip> getQueryOmittedClips(final long cutoff) {
		// Builds stub clips from the temp-table columns alone for matches modified at or before
		// cutoff, with seqNo and catalogID set to -1. Rows with no modifyDate fail the comparison,
		// so applyQueryCutOff gets them instead.
		DbConnection.Transaction<List<SClip>> tx = new DbConnection.Transaction<List<SClip>>("getQueryOmittedClips") {
			@Override
			protected List<SClip> transaction() throws Exception {
				List<SClip> results = new ArrayList<SClip>();
				ResultSet rs = execQuery("SELECT * from "+tempClipsTable+" WHERE modifyDate<="+cutoff);
				while (rs.next()) {
					SClip clip = new SClip(0);
					clip.ID = rs.getInt(1);
					clip.sourceMediaID = rs.getInt(2);
					clip.importSourceID = rs.getInt(3);
					clip.modifyDate = rs.getLong(4);
					clip.seqNo = -1;
					clip.catalogID = -1;
					results.add(clip);
				}
				rs.close();
				return results;
			}};
		return tx.execute();
	}

	/** Get source medias for clips returned by the query. */
	@Override
	public synchronized List<SSourceMedia> getQuerySourceMedias(final boolean includeIndirectlyReferencedSourceMedia, final boolean cutoff) {
		// Fills tempIDsTable with the media IDs of the matches and returns those media. When
		// asked, it also includes the media of poster thumbnails and of sequence source clips;
		// these are first collected in tempIDs2Table, then copied over with DISTINCT. The mediaIDs
		// set skips any repeated row. getQuerySourceMediaFields depends on the table this leaves
		// behind.
		createTmpIDsTable();
		if (includeIndirectlyReferencedSourceMedia)
			createTmpIDs2Table();

		DbConnection.Transaction<List<SSourceMedia>> tx = new DbConnection.Transaction<List<SSourceMedia>>("getQuerySourceMedias") {
			@Override
			protected List<SSourceMedia> transaction() throws Exception {
				int count0 = 0, count1 = 0, count2 = 0;

				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;

				// Create a set of sourceMediaIDs involved in the query
				clearTmpIDsTable();

				if (includeIndirectlyReferencedSourceMedia) {
					clearTmpIDs2Table();

					// Medias directly referenced by the clips in the query
					count0 = execUpdate(
						"INSERT INTO " + tempIDs2Table + " SELECT sourceMediaID FROM " + clipIDsTable);

					// Medias referenced by poster frames for the clips in the query
					count1 = execUpdate(
						 "INSERT INTO " + tempIDs2Table + " SELECT thumbnail.sourceMediaID " +
										" FROM " + clipIDsTable + ", clip, thumbnail " +
										" WHERE " + clipIDsTable + ".clipID = clip.id AND clip.posterID = thumbnail.id");

					// Medias referenced by source clips (by the clips in the query)
					count2 = execUpdate(
						 "INSERT INTO " + tempIDs2Table + " SELECT clipUsage.srcMediaID " +
										" FROM " + clipIDsTable + ", clipUsage " +
										" WHERE " + clipIDsTable + ".clipID = clipUsage.seqID");

					// Use a distinct selector to eliminate duplicates
					execUpdate("INSERT INTO "+tempIDsTable+" SELECT DISTINCT id FROM "+tempIDs2Table);
				} else {
					count0 = execUpdate(
						"INSERT INTO "+tempIDsTable+" SELECT DISTINCT sourceMediaID FROM "+clipIDsTable);
				}

				if (DEBUG) {
					int numTempTableRows = execCountQuery("SELECT COUNT(*) FROM "+tempIDsTable);
					System.out.println("" + tempIDsTable + " has " + numTempTableRows + " rows");
				}

				// Perform the actual query for medias
				String query;
				if (useSubSelects) {
					query =	"SELECT * FROM sourceMedia"+
							" WHERE id IN (SELECT id FROM "+tempIDsTable+")";
				} else {
					query =	"SELECT sourceMedia.* FROM sourceMedia,"+tempIDsTable+""+
							" WHERE sourceMedia.id="+tempIDsTable+".id";
				}
				ResultSet rs = execQuery(query);
				Set<Integer> mediaIDs = new HashSet<Integer>();
				List<SSourceMedia> results = new ArrayList<SSourceMedia>();

				while (rs.next()) {
					Integer id = new Integer(rs.getInt(1));
					if (mediaIDs.add(id)) {
						SSourceMedia sourceMedia = readSourceMedia(rs);
						results.add(sourceMedia);
					}
				}
				rs.close();

				if (DEBUG)
					{ System.out.println("Found " + count0 + "+ " + count1 + "+" + count2 + " -> " + results.size() + " distinct medias"); }

				return results;
			}};
		return tx.execute();
	}

	/** Map from source media ID to (a list of) its SFields. */
	@Override
	public synchronized Map<Integer, List<SField>> getQuerySourceMediaFields(final Map<Integer, SFieldDefinition> fieldDefLookup) {
		// Reads the field rows of the media left in tempIDsTable by getQuerySourceMedias, keyed by
		// the media ID in column 1.
		DbConnection.Transaction<Map<Integer, List<SField>>> tx = new DbConnection.Transaction<Map<Integer, List<SField>>>("getQuerySourceMediaFields") {
			@Override
			protected Map<Integer, List<SField>> transaction() throws Exception {
				Map<Integer, List<SField>> sourceMediaFieldMap = new HashMap<Integer, List<SField>>();

				String sql;
				if (useSubSelects) {
					sql =	"SELECT * FROM sourceMediaField "+
							" WHERE sourceMediaField.sourceMediaID IN (SELECT id FROM "+tempIDsTable+")";
				} else {
					sql =	"SELECT sourceMediaField.* FROM sourceMediaField "+
							" INNER JOIN "+tempIDsTable+" ON ("+tempIDsTable+".id = sourceMediaField.sourceMediaID)";
				}
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					int sourceMediaID = rs.getInt(1);
					SField sourceMediaField = readField(rs);
					sourceMediaField.fieldDefinition = fieldDefLookup.get(sourceMediaField.fieldDefID);

					List<SField> sourceMediaFields = sourceMediaFieldMap.get(sourceMediaID);
					if (sourceMediaFields == null) {
						sourceMediaFields = new ArrayList<SField>();
						sourceMediaFieldMap.put(sourceMediaID, sourceMediaFields);
					}
					sourceMediaFields.add(sourceMediaField);
				}
				rs.close();
				return sourceMediaFieldMap;
			}};
		return tx.execute();
	}

	/** Get summary of matched catalogs and clips. */
	@Override
	public List<SCatalog> getQuerySummary() {
		// A cutoff of -1 counts every matched clip, whatever its modifyDate.
		long cutoff = -1;
		List<SCatalog> results = getQueryCatalogs(cutoff);
		extraCatalogDetails(results, true);
		return results;
	}

	/** Get a list of tapeInfo for all matching clips */
	@Override
	public synchronized List<STapeInfo> getQueryTapeInfos(final boolean cutoff) {
		// Returns the tapeInfo rows reached through clip.tapeInfo for matched clips, ordered by
		// tapeInfo.seq.
		DbConnection.Transaction<List<STapeInfo>> tx = new DbConnection.Transaction<List<STapeInfo>>("getQueryTapeInfos") {
			@Override
			protected List<STapeInfo> transaction() throws Exception {
				List<STapeInfo> results = new ArrayList<STapeInfo>();
				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
				String q =
					"SELECT tapeInfo.* FROM tapeInfo INNER JOIN clip ON (tapeInfo.tapeName=clip.tapeInfo) INNER JOIN "+clipIDsTable+" ON (clip.id = "+clipIDsTable+".clipID) "+
					"ORDER BY tapeInfo.seq";
				ResultSet rs = execQuery(q);
				while (rs.next()) {
					STapeInfo usage = readTapeInfo(rs);
					results.add(usage);
				}
				rs.close();
				return results;
			}};
		return tx.execute();
	}

	/**
	 * Get all thumbnails referenced by the media for matching clips.
	 */
	@Override
	public synchronized List<SThumbnail> getQueryThumbnails(final boolean fetchAll, final boolean fetchData, final boolean cutoff) {
		// Gathers thumbnails from up to three queries: all thumbnails of the matches' media and of
		// their sequences' source media (only when fetchAll), then every clip's poster frame.
		// thumbIDs keeps the first row seen for each ID. Without fetchData, a NULL BLOB takes the
		// place of the image column, so readThumbnail still sees the same column order.
		DbConnection.Transaction<List<SThumbnail>> tx = new DbConnection.Transaction<List<SThumbnail>>("getQueryThumbnails") {
			@Override
			protected List<SThumbnail> transaction() throws Exception {
				List<SThumbnail> results = new ArrayList<SThumbnail>();

				HashSet<Integer> thumbIDs = new HashSet<Integer>();
				String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
				int count1 = 0, count2 = 0, count3 = 0;

				String columns;
				if (fetchData) {
					columns = "thumbnail.*";
				} else {
					columns = "thumbnail.id, thumbnail.sourceMediaID, thumbnail.mediaFrame, thumbnail.orientation, " +
							(sqlNull("BLOB") + ", thumbnail.recDate,thumbnail.tcFrame, thumbnail.tcFmt, thumbnail.dvInfo");
				}

				if (fetchAll) {
					String query;
					if (useSubSelects) {
						// All thumbnails associated with source media referenced by clips
						query =	"SELECT " + columns + " FROM thumbnail " +
								" WHERE sourceMediaID IN " +
								"  (SELECT sourceMediaID FROM " + clipIDsTable + ")";
					} else {
						query =	"SELECT DISTINCT " + columns + " FROM thumbnail, (SELECT DISTINCT sourceMediaID FROM " + clipIDsTable + ") SRC " +
								" WHERE thumbnail.sourceMediaID=SRC.sourceMediaID";
					}
					ResultSet rs = execQuery(query);
					while (rs.next()) {
						count1++;
						Integer id = new Integer(rs.getInt(1));
						if (thumbIDs.add(id)) {
							SThumbnail thumbnail = readThumbnail(rs);
							results.add(thumbnail);
						}
					}
					rs.close();

					// All thumbnails associated with source medias of source clips (for sequence clips)
					if (useSubSelects) {
						query =	"SELECT " + columns + " FROM thumbnail " +
								" WHERE sourceMediaID IN " +
								" (SELECT srcMediaID FROM clipUsage," + clipIDsTable + " " +
								"  WHERE clipUsage.seqID=" + clipIDsTable + ".clipID)";
					} else {
						query =	"SELECT DISTINCT " + columns + " FROM thumbnail,clipUsage," + clipIDsTable + " " +
										"WHERE thumbnail.sourceMediaID=clipUsage.srcMediaID " +
										"AND clipUsage.seqID=" + clipIDsTable + ".clipID";
					}
					rs = execQuery(query);
					while (rs.next()) {
						count2++;
						Integer id = new Integer(rs.getInt(1));
						if (thumbIDs.add(id)) {
							SThumbnail thumbnail = readThumbnail(rs);
							results.add(thumbnail);
						}
					}
					rs.close();
				}

				// All thumbnails associated with posterIDs of clips in the query (explicitly selected poster frames)

				String query;
				if (useSubSelects) {
					query =	"SELECT " + columns + " FROM thumbnail " +
							" WHERE id IN " +
							" (SELECT posterID FROM clip," + clipIDsTable + " " +
							"  WHERE clip.id=" + clipIDsTable + ".clipID)";
				} else {
					query =	"SELECT DISTINCT " + columns + " FROM thumbnail,clip," + clipIDsTable +" "+
							" WHERE clip.id=" + clipIDsTable + ".clipID "+
							" AND thumbnail.id=clip.posterID";
				}

				ResultSet rs = execQuery(query);
				while (rs.next()) {
					count3++;
					Integer id = new Integer(rs.getInt(1));
					if (thumbIDs.add(id)) {
						SThumbnail thumbnail = readThumbnail(rs);
						results.add(thumbnail);
					}
				}
				rs.close();
				System.out.println("Got "+count1+"+"+count2+"+"+count3+" -> "+results.size()+" thumbnails");
				return results;
			}};
		return tx.execute();
	}

	/**
	 * Puts the IDs of the custom objects matching query.rootTerm, optionally of one class, into
	 * tempIDsTable. It then reads them back with their fields, ordered by ID. customObject is the
	 * root table here, so its template join is never added. readFields consumes the following rows
	 * of the same object and ends the loop by setting hasMore to false.
	 */
	@Override
	public synchronized List<SCustomObject> queryCustomObjects(final Integer objectClassID, final QueryDefinition query, final Map<Integer, SFieldDefinition> fieldDefLookup) {
		createTmpIDsTable();
		DbConnection.Transaction<List<SCustomObject>> tx = new DbConnection.Transaction<List<SCustomObject>>("queryCustomObjects") {
			@Override
			protected List<SCustomObject> transaction() throws Exception {
				QueryState queryState = new QueryState(TABLE_CUSTOM_OBJECT);
				String whereClause = getTermWhereClause(query.rootTerm, queryState, false, true);

				clearTmpIDsTable();
				String sql =
						"INSERT INTO "+tempIDsTable+
						" (SELECT customObject.id "+
						" FROM customObject "+
						queryState.getJoinClause()+
						"WHERE "+
						(objectClassID != null ? " customObject.objectClassID = "+objectClassID+" AND " : "") +
						whereClause+")";
				execUpdate(sql);
				sql =
						"SELECT customObject.*, customObjectField.* "+
						" FROM customObject "+
						" LEFT JOIN customObjectField ON (customObjectField.customObjectID = customObject.id) "+
						" WHERE customObject.ID IN (SELECT id FROM "+tempIDsTable+")"+
						" ORDER BY customObject.ID";

				ResultSet rs = execQuery(sql);

				List<SCustomObject> sCustomObjects = new ArrayList<SCustomObject>();
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				while (hasMore.value) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SCustomObject customObject = readFromResultSet(rs, new SCustomObject(), offset);
					customObject.fields = readFields(rs, offset, hasMore, fieldDefLookup);
					sCustomObjects.add(customObject);
				}

				rs.close();
				return sCustomObjects;
			}
		};
		return tx.execute();
	}

	/**
	 * A null string is treated as 0 milliseconds; otherwise it must parse as a long.
	 */
	private String isoDateTime(String strMilliseconds) {
		long milliseconds = strMilliseconds != null ? Long.parseLong(strMilliseconds) : 0;
		return isoDateTime(milliseconds);
	}

	/**
	 * Locks the shared calendar so that setting the time and formatting with the shared formatter
	 * happen as one step.
	 */
	private String isoDateTime(long milliseconds) {
		synchronized (GMT_CALENDAR) {
			GMT_CALENDAR.setTimeInMillis(milliseconds);
			return ISO_DATE_FORMAT.format(GMT_CALENDAR.getTime());
		}
	}

	/**
	 * Implemented per database. escValue has already been through sqlEscape, and matchWord is true
	 * only for op 10.
	 */
	protected abstract String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase);

}
