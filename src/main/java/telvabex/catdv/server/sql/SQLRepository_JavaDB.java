/*
 * Supplies the Derby (Java DB) dialect for the shared SQL repository, putting its temporary tables
 * in the SESSION schema that Derby uses for declared temporary tables. Three flags record which
 * temporary tables have been declared on the current connection. The create methods declare a
 * table once and empty it on every call, and onConnectionClosed clears the flags so the next
 * connection declares them again.
 */
package telvabex.catdv.server.sql;

import java.sql.SQLException;
import java.sql.Statement;

public class SQLRepository_JavaDB extends SQLRepository
{
	/**
	 * Each flag is true once its table has been declared on the open connection.
	 */
	private boolean createdTmpClipTable1 = false;
	private boolean createdTmpClipTable2 = false;
	private boolean createdTmpMediaTable = false;
	
	public SQLRepository_JavaDB(String dbUrl, String logUser, String logHost, boolean isClient, boolean isEnterprise) {
		
    	String jdbcClass = System.getProperty("catdv.jdbc.class", "org.apache.derby.jdbc.EmbeddedDriver");
    	hasSubSelects = true;
    	useTop = false;
    	hasPartialIndexes = false;
    	hasFulltextIndexes = true;
    	
    	tempClipsTable = "SESSION.tmpClips";
    	tempClipsTable2 = "SESSION.tmpClips2";
    	tempIDsTable = "SESSION.tmpIDs";
    	init(jdbcClass, dbUrl, logUser, logHost, isClient, isEnterprise, null);
	}

	protected void createTmpClipsTable(Statement sql) throws SQLException {
		if (!createdTmpClipTable1) {
			// The DECLARE here has no IF NOT EXISTS clause, so the flag limits it to one run per
			// connection; PRESERVE ROWS keeps rows across commits until the DELETE below clears
			// them.
			sql.executeUpdate("DECLARE GLOBAL TEMPORARY TABLE " + tempClipsTable + " ( clipID INT NOT NULL, modifyDate BIGINT ) ON COMMIT PRESERVE ROWS NOT LOGGED");
			createdTmpClipTable1 = true;
		}
		sql.executeUpdate("DELETE FROM  " + tempClipsTable);
	}
	
	protected void createTmpClips2Table(Statement sql) throws SQLException {
		if (!createdTmpClipTable2) {
			sql.executeUpdate("DECLARE GLOBAL TEMPORARY TABLE " + tempClipsTable2 + " ( clipID INT NOT NULL, modifyDate BIGINT ) ON COMMIT PRESERVE ROWS NOT LOGGED");
			createdTmpClipTable2 = true;
		}
		sql.executeUpdate("DELETE FROM " + tempClipsTable2);
	}

	protected void createTmpIDsTable(Statement sql) throws SQLException {
		if (!createdTmpMediaTable) {
			sql.executeUpdate("DECLARE GLOBAL TEMPORARY TABLE " + tempIDsTable + " ( id INT) ON COMMIT PRESERVE ROWS NOT LOGGED");
			createdTmpMediaTable = true;
		}
		sql.executeUpdate("DELETE FROM " + tempIDsTable);
	}
	
	/**
	 * Must run when the connection closes, since its temporary tables go with it; flags left true
	 * would skip the DECLARE on the next connection and leave the DELETE with no table.
	 */
	public void onConnectionClosed() {
		createdTmpClipTable1 = false;
		createdTmpClipTable2 = false;
		createdTmpMediaTable = false;
	}
	
	protected String sqlMax(String value1, String value2) {
		return "(CASE WHEN " + value1 + ">" + value2 + " THEN " + value1 + " ELSE " + value2 + " END)";
	}
	
	/**
	 * Builds a substring LIKE, so "cat" gives column LIKE '%cat%'; neither matchWord nor
	 * ignoreCase changes the result.
	 */
	protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase) {
        return column + " LIKE '%" + escValue + "%'";
	}

	protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
		return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)"; 
	}
	
	protected String sqlConcat(String string1, String string2) {
		return "(" + string1 + "||" + string2 + ")";
	}
	
	/**
	 * Gives the NULL an explicit type, as Derby needs for an untyped NULL in a select list.
	 */
	protected String sqlNull(String columnType) {
		return " CAST(NULL AS " + columnType + ") ";
	}
	
	protected String convertToChars(String column) {
		return "CAST(" + column + " AS VARCHAR(16384))";
	}

	/**
	 * The ESCAPE clause makes Derby treat the backslashes that sqlEscape puts before %, _ and
	 * backslash as escapes.
	 */
	protected String likeClause(String string, boolean ignoreCase) {
		return sqlStringLiteral(string, ignoreCase) + " ESCAPE '\\' ";
	}
	
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
		String clause = "";
		if (queryMostRecentFirst)
        	clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";
		// Derby takes FETCH FIRST n ROWS ONLY in place of LIMIT, placed after the optional ORDER
		// BY.
		clause += " FETCH FIRST " + maxRowsToFetch + " ROWS ONLY";
		return clause;
	}
	
	protected String sqlEscape(String s, boolean match)
	{
		if (s==null)
			return null;
		
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c=='\'')
            	buff.append('\'');
            if (match && (c == '%' || c == '_' || c=='\\'))
            	buff.append('\\');
            buff.append(c);
        }
        return buff.toString();
	}
	
	protected String sqlDateToMillis(String s) {
		// Counts whole seconds from 1970-01-01 and then multiplies by 1000, so the result is
		// always a multiple of 1000 ms.
		return " (CAST({fn TIMESTAMPDIFF(SQL_TSI_second,timestamp('1970-01-01-00.00.00'),timestamp(" + s + "))} AS BIGINT) * 1000) ";
	}
}
