/*
 * Adapts the shared SQL repository to SQL Server. The constructor picks a JDBC driver from the URL
 * prefix and names the temporary tables with a leading #, which makes them local to the session.
 * The remaining methods emit SQL Server syntax for maximum, concatenation, quoting, escaping,
 * full-text CONTAINS and date-to-millis. The three flags record which temporary tables exist on
 * the current connection: each create method builds its table and index once, then empties it on
 * every call. onConnectionClosed clears the flags so that the next connection recreates the
 * tables.
 */
package telvabex.catdv.server.sql;

import java.sql.SQLException;
import java.sql.Statement;

/**
	Class for accessing the database via JDBC.
*/

public class SQLRepository_SqlServer extends SQLRepository {


	/**
	 * Set once this table has been created on the current connection, and cleared by
	 * onConnectionClosed.
	 */
	private boolean createdTmpClipTable1 = false;
	private boolean createdTmpClipTable2 = false;
	private boolean createdTmpMediaTable = false;
	
	
public SQLRepository_SqlServer(String dbUrl, String logUser, String logHost, boolean isClient, boolean isEnterprise) {
	hasSubSelects = true;
	useTop = true;
	tempClipsTable = "#tmpClips";			// temporary database tables
	tempClipsTable2 = "#tmpClips2";
	tempIDsTable = "#tmpIDs";
	hasPartialIndexes = false;
	hasFulltextIndexes = true;
				
	// If the URL matches neither prefix, driver stays null and is passed to init as is.
	String driver = null;
	if (dbUrl.startsWith("jdbc:sqlserver"))
		driver = System.getProperty("catdv.jdbc.class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
	else if (dbUrl.startsWith("jdbc:jtds:sqlserver"))
		driver = System.getProperty("catdv.jdbc.class", "net.sourceforge.jtds.jdbc.Driver");

	init(driver, dbUrl, logUser, logHost, isClient, isEnterprise, null);
}


/**
 * The # tables vanish with the connection, so the flags must be reset here; otherwise the next
 * create call would skip CREATE TABLE and then run DELETE against a table that no longer exists.
 */
public void onConnectionClosed() {
	createdTmpClipTable1 = false;	
	createdTmpClipTable2 = false;	
	createdTmpMediaTable = false;	
}


protected void createTmpClipsTable(Statement sql) throws SQLException {
	if (!createdTmpClipTable1) {
		sql.executeUpdate("CREATE TABLE " + tempClipsTable + " ( clipID INT NOT NULL, modifyDate BIGINT)");
		sql.executeUpdate("CREATE NONCLUSTERED INDEX tmpClip_idx ON " + tempClipsTable + " ( clipID)");
		createdTmpClipTable1 = true;
	}
	// Runs whether the table was just created or reused, so rows left by an earlier query on the
	// same connection are always removed.
	sql.executeUpdate("DELETE FROM " + tempClipsTable);
}

protected void createTmpClips2Table(Statement sql) throws SQLException {
	if (!createdTmpClipTable2) {
		sql.executeUpdate("CREATE TABLE " + tempClipsTable2 + " ( clipID INT NOT NULL, modifyDate BIGINT)");
		sql.executeUpdate("CREATE NONCLUSTERED INDEX tmpClip2_idx ON " + tempClipsTable2 + " ( clipID)");
		createdTmpClipTable2 = true;
	}
	sql.executeUpdate("DELETE FROM " + tempClipsTable2);
}

protected void createTmpIDsTable(Statement sql) throws SQLException {
	if (!createdTmpMediaTable) {
		sql.executeUpdate("CREATE TABLE " + tempIDsTable + " ( id INT )");
		sql.executeUpdate("CREATE NONCLUSTERED INDEX tmpID_idx ON " + tempIDsTable + " ( id)");
		createdTmpMediaTable = true;
	}
	sql.executeUpdate("DELETE FROM " + tempIDsTable);
}



/**
 * Each value appears twice in the text, so an expression argument is evaluated again in its
 * branch; equal values yield value2.
 */
protected String sqlMax(String value1, String value2) {
	return "(CASE WHEN " + value1 + ">" + value2 + " THEN " + value1 + " ELSE " + value2 + " END)";
}

protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase) {
	// Not supported
	throw new RuntimeException("Regex not supported");
}


protected String sqlConcat(String string1, String string2) {
	return "(" + string1 + "+" + string2 + ")";
}


protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
	return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)";
}


/**
	In SQL Server if we cast a varchar(max) or varbinary(max) to a string we reference it as CONVERT(NVARCHAR(MAX),blobcol).
*/
protected String convertToChars(String column) {
	return "CONVERT(NVARCHAR(MAX)," + column + ")";
}

/** 
	Restrict result count
	Only the ordering is added here; the row count is not restricted in this clause.
*/
protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
	// maxRowsToFetch is ignored, and when queryMostRecentFirst is false the empty string leaves
	// the query unchanged.
	return queryMostRecentFirst
			? " ORDER BY clip.modifyDate DESC,clip.id DESC"
			: "";
}


protected String quote(String string) {
	return "[" + string + "]";
}

/**
 * Example: values {"red","car"} give CONTAINS(col,N'red car'); escaping with match false only
 * doubles quotes.
 */
protected String fulltextCompare(String columnName, String[] values) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < values.length; i++) {
		if (i > 0)
			sb.append(" ");
		sb.append(sqlEscape(values[i],false));
	}
	return " CONTAINS(" + columnName + "," + sqlStringLiteral(sb.toString(), false) + ") ";
}

protected String sqlStringLiteral(String value, boolean ignoreCase) {
	// Example: "abc" with ignoreCase gives UPPER(N'abc'); an empty value is never wrapped. value
	// must not be null.
	return uc("N'" + value + "'", ignoreCase && value.length() > 0);
}


protected String uc(String s, boolean ignoreCase) {
	return ignoreCase && s != null && s.length() > 1 ? "UPPER(" + s + ")" : s;
}



/**
 * Example: with match true, "50%_a[b" becomes "50[%][_]a[[]b". Quotes are doubled in either mode,
 * so "it's" becomes "it''s".
 */
protected String sqlEscape(String s, boolean match) {
	if (s == null) return null;
	
	StringBuffer buff = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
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


protected String sqlDateToMillis(String s) {
	// Example: a DATETIME of 1970-01-02 00:00:00 gives a DATEDIFF of 86400 seconds, then 86400000
	// ms. The cast to BIGINT comes before the multiply by 1000 so the product fits; sub-second
	// parts are lost.
	return " (CAST(DATEDIFF(SECOND, {d '1970-01-01'}, CAST(" + s + " AS DATETIME)) AS BIGINT) * 1000) ";
}



}
