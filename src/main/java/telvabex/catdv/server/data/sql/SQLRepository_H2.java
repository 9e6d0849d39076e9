/*
 * Adapts the shared SQL repository search code to an H2 database by supplying H2 forms of the SQL
 * fragments the superclass asks for: connection-local temporary tables with create and clear
 * steps, CASE, concatenation, LIMIT, regex and escaped LIKE or string literals. The constructor
 * sets the dialect flags and then calls init. getDatabaseSize measures the H2 data file named in
 * the JDBC URL instead of querying the database.
 */
package telvabex.catdv.server.data.sql;

import java.io.File;
import java.sql.SQLException;

public class SQLRepository_H2 extends SQLRepositorySearch {
	
	public SQLRepository_H2(String dbUrl, String logUser, String logHost, boolean isClient, int serverEdition) {
		super(dbUrl);
		this.useSubSelects = true;
		this.useTop = false;				// use the limit clause instead of select TOP
		this.hasPartialIndexes = false;
		init(logUser, logHost, isClient, serverEdition);
	}
	
	public String getDatabaseSize() {
		try {
			String dbUrl = getDatabaseUrl();
			int end = dbUrl.indexOf(';');
			if (end < 0)
				end = dbUrl.length();
			// Skips the 8-character "jdbc:h2:" prefix and keeps the file path up to the first ';'.
			// If there is no ';', the rest of the URL is used as the file path.
			File f = new File(dbUrl.substring(8, end) + ".mv.db");
			if (!f.exists()) 
				return "File not found";
			long total = f.length();
			// Long division by 1024 gives whole KB, dividing by 102.4 gives tenths of a MB, the
			// cast truncates and dividing by 10 restores one decimal: 1,500,000 bytes gives 1464
			// KB, then 14.29, then 14, then "1.4 MB".
			return ((long)(total/1024/102.4))/10.0F + " MB";
		} catch (Exception ex) {
			// Like the missing-file case, a failure returns a display string instead of a size, so
			// this method never returns null.
			System.err.println("*** Failed to get h2 file size: " + ex);
			return ex.toString();
		}
	}
	
	/**
	 * Each temporary table is created with IF NOT EXISTS, so repeated calls leave an existing
	 * table in place; its clear method empties it with TRUNCATE and, unlike the create methods,
	 * lets a SQLException reach the caller.
	 */
	protected void createTmpClipsTable() {
		safeExecUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempClipsTable + " ( clipID INT UNSIGNED NOT NULL, sourceMediaID INT UNSIGNED, importSourceID INT UNSIGNED, modifyDate BIGINT )");
	}

	protected void clearTmpClipsTable() throws SQLException{
		execUpdate("TRUNCATE TABLE  " + tempClipsTable);
	}
	
	protected void createTmpClips2Table() {
		safeExecUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS  " + tempClips2Table + " ( clipID INT UNSIGNED NOT NULL, sourceMediaID INT UNSIGNED, importSourceID INT UNSIGNED, modifyDate BIGINT )" );
	}
		
	protected void clearTmpClips2Table() throws SQLException{
		execUpdate("TRUNCATE TABLE " + tempClips2Table);
	}
	
	protected void createTmpIDsTable() {
		safeExecUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempIDsTable + " ( id INT UNSIGNED)");
		safeExecUpdate("CREATE INDEX IF NOT EXISTS tmpIDs_idx1 ON " + tempIDsTable + " (id)");
	}
	
	protected void clearTmpIDsTable() throws SQLException{
		execUpdate("TRUNCATE TABLE " + tempIDsTable);
	}
	
	protected void createTmpIDs2Table() {
		safeExecUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempIDs2Table + " ( id INT UNSIGNED)");
		safeExecUpdate("CREATE INDEX IF NOT EXISTS tmpIDs2_idx1 ON " + tempIDs2Table + " (id)");
	}

	protected void clearTmpIDs2Table() throws SQLException{
		execUpdate("TRUNCATE TABLE " + tempIDs2Table);
	}
	
	protected void createTmpInsertBuffer() {
		safeExecUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempInsertBuffer +" ( id1 INT UNSIGNED, id2 INT UNSIGNED, value INT)");
	}
	
	protected void clearTmpInsertBuffer() throws SQLException{
		execUpdate("TRUNCATE TABLE " + tempInsertBuffer);
	}
	
	protected void createTmpCatalogIDTable() {
		safeExecUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempCatalogIDTable+ " ( catalogID INT UNSIGNED )");
		safeExecUpdate("CREATE INDEX IF NOT EXISTS tmpCatalogID_idx1 ON " + tempCatalogIDTable + " (catalogID)");
	}
	
	protected void clearTmpCatalogIDTable() throws SQLException{
		execUpdate("TRUNCATE TABLE " + tempCatalogIDTable);
	}
	
	/**
	 * If either value is NULL the comparison is not true and the ELSE branch returns value2, so
	 * (5, NULL) yields NULL while (NULL, 5) yields 5.
	 */
	protected String sqlMax(String value1, String value2) {
		return "(CASE WHEN "+ value1 + ">" + value2 +" THEN " + value1 + " ELSE "+ value2 +" END)";
	}
	
	protected String sqlStringOperand(String operand, boolean ignoreCase) {
		return ignoreCase? "UPPER(" + operand + ")" : operand;
	}
	
	/**
	 * Only the string is escaped; prefix and suffix go in as written, so a '%' there stays a
	 * wildcard: prefix "%", "a_b", suffix "%" gives '%a\_b%'. A null string counts as empty, and
	 * UPPER here pairs with UPPER on the operand.
	 */
	protected  String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase){
		String escaped = "'" + prefix + sqlEscape(string==null? "" : string, true) + suffix + "'";
		return ignoreCase? "UPPER(" + escaped + ")" : escaped;
	}

	protected String sqlStringLiteral(String string, boolean ignoreCase) {
		String escaped = "'" + sqlEscape(string==null? "" : string, false) + "'";
		return ignoreCase? "UPPER(" + escaped + ")" : escaped;
	}

	/**
	 * escValue is inserted without further escaping; word boundaries are added before the case
	 * flag so that (?i) ends up first: "cat" with both options becomes (?i)\bcat\b.
	 */
	protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase) {
		if (matchWord)
			escValue = "\\b" + escValue + "\\b";
		if (ignoreCase)
			escValue = "(?i)" + escValue;
		return column + " REGEXP '" + escValue + "'";
	}
	
	protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
		return " (CASE WHEN (" + conditionClause +") " +
				"THEN (" + trueClause + ") " +
				"ELSE (" + falseClause + ") END)";
	}
	
	protected String sqlConcat(String[] strings) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < strings.length; i++) {
			if (i > 0)
				sb.append(" || ");
			sb.append(strings[i]);
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Rows are ordered newest first with clip id breaking ties; the LIMIT is appended whether or
	 * not an order is requested.
	 */
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
		String clause= "";
		if (queryMostRecentFirst) 
			clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";
		clause += " LIMIT " + maxRowsToFetch;
		return clause;
	}
	
	/**
	 * Single quotes are doubled for the SQL literal; in match mode %, _ and backslash get a
	 * backslash so LIKE treats them literally: "it's 50%" becomes it''s 50\%.
	 */
	protected String sqlEscape(String s, boolean match) {
		if (s == null)
			return null;

		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'')
				buff.append('\'');
			if (match && (c == '%' || c == '_' || c == '\\'))
				buff.append('\\');
			buff.append(c);
		}
		return buff.toString();
	}
	
}
