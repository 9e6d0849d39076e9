/*
 * Adapts the shared SQL search repository to SQL Server. Its temporary tables use #-prefixed
 * names, which SQL Server keeps local to the session. Each table is created lazily, only once per
 * connection, and a boolean flag records this; onConnectionClosed clears all the flags so the
 * tables are rebuilt on the next connection. The clear methods delete rows instead of dropping
 * tables. The SQL fragment builders emit CASE for max, + for concatenation, CONVERT to
 * NVARCHAR(MAX), bracket quoting, N'' Unicode literals and bracket-escaped LIKE wildcards.
 */
package telvabex.catdv.server.data.sql;

import java.sql.SQLException;

public class SQLRepository_SqlServer extends SQLRepositorySearch
{
	/**
	 * Each flag is true once its table has been created on the current connection.
	 */
	private boolean createdTmpClipTable1 = false;
	private boolean createdTmpClipTable2 = false;
	private boolean createdTmpIDsTable = false;
	private boolean createdTmpIDs2Table = false;
	private boolean createdTmpInsertBuffer = false;
	private boolean createdTmpCatalogIDTable = false;

	public SQLRepository_SqlServer(String dbUrl, String logUser, String logHost, boolean isClient, int serverEdition)
	{
		super(dbUrl);

		useSubSelects = true;
		useTop = true;
		tempClipsTable = "#tmpClips";
		tempClips2Table = "#tmpClips2";
		tempIDsTable = "#tmpIDs";
		tempIDs2Table = "#tmpIDs2";
		tempInsertBuffer = "#tempInsertBuffer";
		tempCatalogIDTable = "#createdTmpCatalogIDTable";
		hasPartialIndexes = false;
		init(logUser, logHost, isClient, serverEdition);
	}

	/**
	 * # tables disappear with their session, so the flags are reset to make the next create call
	 * build them again.
	 */
	public void onConnectionClosed() 
	{
		createdTmpClipTable1 = false;
		createdTmpClipTable2 = false;
		createdTmpIDsTable = false;
		createdTmpIDs2Table = false;
		createdTmpInsertBuffer = false;
		createdTmpCatalogIDTable = false;
	}

	protected void createTmpClipsTable() 
	{
		if (!createdTmpClipTable1) {
			// The index on clipID is created right after the table, and the flag is set only after
			// both statements have been issued.
			safeExecUpdate("CREATE TABLE " + tempClipsTable + " ( clipID INT NOT NULL, sourceMediaID INT, importSourceID INT, modifyDate BIGINT)");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpClip_idx ON " + tempClipsTable + " ( clipID)");
			createdTmpClipTable1 = true;
		}
	}

	protected void clearTmpClipsTable() throws SQLException
	{
		execUpdate("DELETE FROM " + tempClipsTable);
	}

	protected void createTmpClips2Table() 
	{
		if (!createdTmpClipTable2) {
			safeExecUpdate("CREATE TABLE " + tempClips2Table + " ( clipID INT NOT NULL, sourceMediaID INT, importSourceID INT, modifyDate BIGINT)");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpClip2_idx ON " + tempClips2Table + " ( clipID)");
			createdTmpClipTable2 = true;
		}
	}

	protected void clearTmpClips2Table() throws SQLException
	{
		execUpdate("DELETE FROM " + tempClips2Table);
	}

	protected void createTmpIDsTable() 
	{
		if (!createdTmpIDsTable) {
			safeExecUpdate("CREATE TABLE " + tempIDsTable + " ( id INT )");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpID_idx ON " + tempIDsTable + " (id)");
			createdTmpIDsTable = true;
		}
	}

	protected void clearTmpIDsTable() throws SQLException
	{
		execUpdate("DELETE FROM " + tempIDsTable);
	}

	protected void createTmpIDs2Table() 
	{
		if (!createdTmpIDs2Table) {
			safeExecUpdate("CREATE TABLE " + tempIDs2Table + " ( id INT )");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpID2_idx ON " + tempIDs2Table + " (id)");
			createdTmpIDs2Table = true;
		}
	}

	protected void clearTmpIDs2Table() throws SQLException
	{
		execUpdate("DELETE FROM " + tempIDs2Table);
	}

	protected void createTmpInsertBuffer() 
	{
		if (!createdTmpInsertBuffer) {
			safeExecUpdate("CREATE TABLE " + tempInsertBuffer + " ( id1 INT, id2 INT, value INT)");
			createdTmpInsertBuffer = true;
		}
	}

	protected void clearTmpInsertBuffer() throws SQLException
	{
		execUpdate("DELETE FROM " + tempInsertBuffer);
	}

	protected void createTmpCatalogIDTable() 
	{
		if (!createdTmpCatalogIDTable) {
			safeExecUpdate("CREATE TABLE " + tempCatalogIDTable + " ( catalogID INT )");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpCatalogID_idx ON " + tempCatalogIDTable + " (catalogID)");
			createdTmpCatalogIDTable = true;
		}
	}

	protected void clearTmpCatalogIDTable() throws SQLException
	{
		execUpdate("DELETE FROM " + tempCatalogIDTable);
	}

	protected String sqlMax(String value1, String value2) 	
	{
		// For example, a and b give (CASE WHEN a>b THEN a ELSE b END). If either value is NULL the
		// comparison is not true, so value2 is returned.
		return "(CASE WHEN " + value1 + ">" + value2 + " THEN " + value1 + " ELSE " + value2 + " END)";
	}

	/**
	 * Uses a plain LIKE on the column name. matchWord and ignoreCase play no part here.
	 */
	protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase)
	{
		return column.name + " LIKE '" + escValue + "'";
	}

	/**
	 * For example, a, '-' and b give (a + '-' + b). An empty array gives ().
	 */
	protected String sqlConcat(String[] strings)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		
		for (int i=0; i<strings.length; i++) {
			if (i > 0)
				sb.append(" + ");
			sb.append(strings[i]);
		}
		
		sb.append(")");
		return sb.toString();
	}

	protected String sqlCase(String conditionClause, String trueClause, String falseClause) 
	{
		return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)";
	}

	protected String sqlCastToString(String column)
	{
		return "CONVERT(NVARCHAR(MAX)," + column + ")";
	}

	/**
	 * Adds only the ordering and no row limit.
	 */
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst)
	{
		return queryMostRecentFirst ? " ORDER BY clip.modifyDate DESC,clip.id DESC" : "";
	}

	protected String quote(String string) 
	{
		return "[" + string + "]";
	}

	protected String sqlStringOperand(String operand, boolean ignoreCase)
	{
		return ignoreCase ? "UPPER(" + operand + ")" : operand;
	}

	protected String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase)
	{
		// The N prefix makes a Unicode literal. No ESCAPE clause is needed because sqlEscape wraps
		// wildcards in brackets.
		String escaped = "N'" + prefix + sqlEscape(string != null ? string : "", true) + suffix + "'";
		return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
	}

	protected String sqlStringLiteral(String string, boolean ignoreCase)
	{
		String escaped = "N'" + sqlEscape(string != null ? string : "", false) + "'";
		return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
	}

	/**
	 * Doubles single quotes and, when match is set, wraps %, _ and [ in brackets so LIKE treats
	 * them literally. For example, 50%_[x] becomes 50[%][_][[]x]. Null input returns null.
	 */
	protected String sqlEscape(String s, boolean match)
	{
		if (s == null)
			return null;

		StringBuffer buff = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'')
				buff.append("''");
			else if (match && c == '%')
				buff.append("[%]");
			else if (match && c == '_')
				buff.append("[_]");
			else if (match && c == '[')
				buff.append("[[]");
			else
				buff.append(c);
		}

		return buff.toString();
	}
}
