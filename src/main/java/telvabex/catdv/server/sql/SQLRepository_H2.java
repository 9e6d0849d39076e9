/*
 * Supplies the H2 dialect for the shared SQL repository. The constructor sets the feature flags
 * before calling init, and the overridden helpers return H2 syntax for CASE, concatenation,
 * regular expressions, LIMIT, escaping and date-to-millisecond conversion. The temporary-table
 * methods create per-connection tables and empty them on each call, and getDatabaseSize reads the
 * size of the database file named in the JDBC URL.
 */
package telvabex.catdv.server.sql;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLRepository_H2 extends SQLRepository
{
	/**
	 * The flags are set before init so that init runs with H2's capabilities in place; the driver
	 * class can be overridden with the catdv.jdbc.class system property.
	 */
	public SQLRepository_H2(String dbUrl, String logUser, String logHost, boolean isClient, boolean isEnterprise) {
		String jdbcClass = System.getProperty("catdv.jdbc.class", "org.h2.Driver");
    	hasSubSelects = true;
    	useTop = false;
    	hasPartialIndexes = false;
    	hasFulltextIndexes = false;
		init(jdbcClass, dbUrl, logUser, logHost, isClient, isEnterprise, null);
		
	}
	
	public String getDatabaseSize()
	{
		try {
			int p = this.dbUrl.indexOf(';');
			if (p < 0)
				p = dbUrl.length();
			// Takes the path between the 8-character "jdbc:h2:" prefix and the first ';', or the
			// rest of the URL when there is no ';'.
			File f = new File(dbUrl.substring(8, p)+".h2.db");
			if (!f.exists())
				return "File not found";
			long total = f.length();
			// Integer division gives whole KB, then dividing by 102.4 and truncating gives tenths
			// of a MB: 5,242,880 bytes gives 5120 KB, then 50 tenths, then 5.0 MB.
			return ((long) (total/1024L/102.4))/10f + " MB";
		} 
		catch (Exception ex) {
			System.err.println("*** Failed to get h2 file size: " + ex);
			return ex.toString();
		}

	}

	protected void createTmpClipsTable(Statement sql) throws SQLException {
		// IF NOT EXISTS lets the table be reused on the same connection, and the DELETE then
		// clears rows left from an earlier query.
		sql.executeUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempClipsTable + " ( clipID INT UNSIGNED NOT NULL, modifyDate BIGINT )");
		sql.executeUpdate("DELETE FROM  " + tempClipsTable);
	}
	
	protected void createTmpClips2Table(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS  " + tempClipsTable2 + " ( clipID INT UNSIGNED NOT NULL, modifyDate BIGINT )");
		sql.executeUpdate("DELETE FROM " + tempClipsTable2);
	}

	protected void createTmpIDsTable(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempIDsTable + " ( id INT UNSIGNED)");
		sql.executeUpdate("DELETE FROM " + tempIDsTable);
	}
	
	protected String sqlMax(String value1, String value2) {
		return "(CASE WHEN " + value1 + ">" + value2 + " THEN " + value1 + " ELSE " + value2 + " END)";
	}
	
	protected String uc(String s, boolean ignoreCase) {
		// Only use Upper cases when ignoring case - worse performance by forcing UPPER if not required
		return (ignoreCase && s!=null && s.length()>1) ? "UPPER(" + s + ")" : s;
	}
	
	/**
	 * The word boundaries are added before the (?i) flag so the flag stays at the start: "cat"
	 * with both options gives (?i)\bcat\b.
	 */
	protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase)
	{
		if (matchWord) 
			escValue = "\\b" + escValue + "\\b";		
		if (ignoreCase)
			escValue = "(?i)" + escValue;
		return column + " REGEXP '" + escValue + "'";
	}

	protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
		return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)"; 
	}
	
	protected String sqlConcat(String string1, String string2) {
		return "(" + string1 + "||" + string2 + ")";
	}
	
	/**
	 * ORDER BY must come before LIMIT so that the rows kept are the newest clips, with ties broken
	 * by higher id.
	 */
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
		String clause = "";
		if (queryMostRecentFirst)
        	clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";
		clause += " LIMIT " + maxRowsToFetch;
		return clause;
	}
	
	/**
	 * Doubles single quotes; for match patterns it also puts a backslash before %, _ and
	 * backslash, so 50%_a'b becomes 50\%\_a''b.
	 */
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
	
	/**
	 * Only yyyy-MM-dd and yyyy-MM-dd HH:mm:ss, with T or a space between date and time, are
	 * converted to milliseconds since 1970-01-01; any other text yields NULL.
	 */
	protected String sqlDateToMillis(String s) {
		return "TIMESTAMPDIFF('MILLISECOND', PARSEDATETIME('1970-01-01','yyyy-MM-dd'), " 
		+ "(CASE WHEN (" + s + " REGEXP '^[0-9]{4}-[0-9]{2}-[0-9]{2}$') THEN (PARSEDATETIME(" + s + ", 'yyyy-MM-dd')) "
		+ " WHEN (" + s + " REGEXP '^[0-9]{4}-[0-9]{2}-[0-9]{2}[T ][0-9]{2}:[0-9]{2}:[0-9]{2}$') THEN (PARSEDATETIME(REPLACE(" + s + ",'T',' '),'yyyy-MM-dd HH:mm:ss')) "
		+ " ELSE (NULL) END))";	
	}
}
