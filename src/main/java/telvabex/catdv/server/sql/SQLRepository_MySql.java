/*
 * Supplies the MySQL/MariaDB dialect for the shared SQL repository and adds maintenance and
 * statistics queries. The constructor picks the driver and sets the feature flags and the UTF-8
 * connection property before init. The temporary-table methods create indexed per-connection
 * tables, optionally in memory, and empty them on each call. getDatabaseSize and appendTableSizes
 * both read SHOW TABLE STATUS: the first sums data bytes and the second builds a per-table report.
 * The remaining helpers return MySQL forms of CASE, GREATEST, CONCAT, REGEXP, LIMIT, escaping and
 * date conversion.
 */
package telvabex.catdv.server.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

public class SQLRepository_MySql extends SQLRepository
{
	/**
	 * Read once from the catdv.inMemoryTables system property; when true, the temporary tables use
	 * the MEMORY engine.
	 */
	private boolean useInMemoryTempTables = Boolean.getBoolean("catdv.inMemoryTables");

	public SQLRepository_MySql(String dbUrl, String logUser, String logHost, boolean isClient, boolean isEnterprise) {
		// Falls back to the MariaDB driver when catdv.jdbc.class is not set; sub-selects are
		// enabled only by the catdv.subselects property.
		String jdbcClass = System.getProperty("catdv.jdbc.class", null);
    	if (jdbcClass==null)
    		jdbcClass = "org.mariadb.jdbc.Driver";
    	useBinaryForCaseCompare = true;
    	hasSubSelects = Boolean.getBoolean("catdv.subselects");
    	allowUnsafe = true;
    	hasPartialIndexes = true;
    	hasFulltextIndexes = false;
    	useMySQLdelete = true;
    	Properties props = new Properties();
    	props.setProperty("characterEncoding", "UTF-8");
		init(jdbcClass, dbUrl, logUser, logHost, isClient, isEnterprise, props);
	}
	
	void flushTables() {
		try {
			Statement sql = this.dbConn.createStatement();
			try {
				sql.executeUpdate("FLUSH TABLES");
			} finally {
				sql.close();
			}
			// Commits after the statement; an SQLException is passed to reportError and not
			// rethrown.
			this.dbConn.commit();
		}
		catch (SQLException se) {
			reportError(se, "flushTables");
		}
	}
	
	protected void createTmpClipsTable(Statement sql) throws SQLException {
		// The KEY on clipID indexes the table for joins; IF NOT EXISTS plus the DELETE gives an
		// empty table whether or not it already existed on this connection.
		sql.executeUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS " + tempClipsTable + " ( clipID INT UNSIGNED NOT NULL, modifyDate BIGINT, KEY (clipID) )" 
				+ (useInMemoryTempTables ? " ENGINE MEMORY" : "") );
		sql.executeUpdate("DELETE FROM  " + tempClipsTable);
	}
	
	protected void createTmpClips2Table(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS  " + tempClipsTable2 + " ( clipID INT UNSIGNED NOT NULL, modifyDate BIGINT, KEY (clipID) )"
				+ (useInMemoryTempTables ? " ENGINE MEMORY" : "") );
		sql.executeUpdate("DELETE FROM " + tempClipsTable2);
	}

	protected void createTmpIDsTable(Statement sql) throws SQLException {
		sql.executeUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS " + tempIDsTable + " ( id INT UNSIGNED, KEY (id) )"
				+ (useInMemoryTempTables ? " ENGINE MEMORY" : "") );
		sql.executeUpdate("DELETE FROM " + tempIDsTable);
	}
	
	public String getDatabaseSize() {
		try {
			Statement sql = this.dbConn.createStatement();
			ResultSet rset = sql.executeQuery("SHOW TABLE STATUS");
			long total = 0;
			// Sums Data_length over every table the statement lists and formats the total in
			// tenths of a MB, so 5,242,880 bytes gives 5.0 MB; on failure null is returned.
			for (; rset.next(); ) {
				total += rset.getLong("Data_length");
			}
			sql.close();
			return ((long) (total/1024L/102.4))/10f + " MB";
		} catch (Exception ex) {
			System.err.println("*** Failed to append mysql stats: " + ex);
			return null;
		}
	}
	
	protected void appendTableSizes(StringBuffer buff) throws SQLException {
		Statement sql = this.dbConn.createStatement();
		try {
		HashMap stats = new HashMap();
		ResultSet rset = sql.executeQuery("SHOW TABLE STATUS");
		for (; rset.next(); ) {
			// Names are lowercased so the fixed lookups below find them; a table absent from the
			// map prints as null.
			String table = rset.getString("Name").toLowerCase();
			String engine = rset.getString("Engine");
			int rows = rset.getInt("Rows");
			long length = rset.getLong("Data_length");
			String desc = "";
			if (engine==null)
				throw new RuntimeException("Table '" + table + "' appears corrupt");
			
			if (engine.equals("InnoDB")) {
				desc = "~ ";
				// round off row estimate to specified significant digits
				int factor = 1;
				// For InnoDB the row count is an estimate, so it is rounded: 12345 rows gives
				// factor 1000, then (12345+500)/1000*1000 = 12000, shown as ~ 12000.
				for (; factor*100<rows; factor*=10)
					;
				rows = ((rows+(factor/2))/factor)*factor;
			} 
			desc += rows;
			// Integer MB, so tables under 1 MB show 0MB.
			desc += " (" + length/1024/1024 + "MB)";
			stats.put(table, desc);
		}
		
		buff.append("Catalogs: ").append(stats.get("catalog")).append("\n");
		buff.append("Clips: ").append(stats.get("clip"));
		if (useRecycleBin) {
			// Clips with catalogID 0 are counted as the recycle bin.
			rset = sql.executeQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
			rset.next();
			int numTrash = rset.getInt(1);
			buff.append(", recycle bin: " + numTrash + "\n");
		} else
			buff.append("\n");
		buff.append("Clip Usages: ").append(stats.get("clipusage")).append("\n");
		buff.append("User Data: ").append(stats.get("userdata")).append("\n");
		buff.append("Tapes: ").append(stats.get("tapeinfo")).append("\n");
		buff.append("Thumbnails: ").append(stats.get("thumbnail")).append("\n");
		buff.append("SourceMedias: ").append(stats.get("sourcemedia")).append("\n");
		buff.append("ImportSources: ").append(stats.get("importsource")).append("\n");
		buff.append("Audit Log: ").append(stats.get("auditlog")).append("\n");
		} finally {
			sql.close();
		}
	}
	
	protected String trunc255(String s) {
		return (s==null || s.length()<255) ? s : s.substring(0, 255);
	}
	
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
		String clause = "";
		if (queryMostRecentFirst)
        	clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";
		clause += " LIMIT " + maxRowsToFetch;
		return clause;
	}
	
	protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
		return " IF(" + conditionClause + "," + trueClause + "," + falseClause + ") ";
	}
	
	protected String sqlMax(String value1, String value2) {
		return "GREATEST(" + value1 + "," + value2 + ")";
	}
	
	protected String sqlConcat(String string1, String string2) {
		return "CONCAT(" + string1 + "," + string2 + ")";
	}
	
	/**
	 * BINARY makes the match case-sensitive when ignoreCase is false; [[:<:]] and [[:>:]] mark
	 * word boundaries for matchWord.
	 */
	protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase) {
		if (matchWord)
			return column + " REGEXP " + (ignoreCase ? "" : "BINARY ") + "'[[:<:]]" + escValue + "[[:>:]]'";
		else
			return column + " REGEXP " + (ignoreCase ? "" : "BINARY ") + "'" + escValue + "'";
	}
	
	protected String sqlEscape(String s, boolean likeOperator)
	{
		if (s==null)
			return null;
		
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash in a LIKE pattern becomes four backslashes, one level for the string
            // literal and one for LIKE. Other special characters get one backslash, so it's
            // becomes it\'s and, for LIKE, 5% becomes 5\%.
            if (c == '\\' && likeOperator)
                buff.append("\\\\\\");
            else if (c == '\\' || c == '\'' || c == '"' || (likeOperator && (c == '%' || c == '_')))
                buff.append('\\');
            buff.append(c);
        }
        return buff.toString();
	}
	
	/**
	 * UNIX_TIMESTAMP gives seconds since the epoch, scaled here to milliseconds.
	 */
	protected String sqlDateToMillis(String s) {
		return "(UNIX_TIMESTAMP(" + s + ")*1000)";
	}
}
