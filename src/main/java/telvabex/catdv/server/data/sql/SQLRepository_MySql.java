/*
 * Supplies the MySQL form of the SQL fragments and temporary tables used by the shared repository
 * search code, plus size and table-statistics reports built from SHOW TABLE STATUS. The
 * constructor reads the subselect option from a system property, sets the dialect flags and calls
 * init. Case-sensitive string matching is done with BINARY, and temporary tables may use the
 * MEMORY engine.
 */
package telvabex.catdv.server.data.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SQLRepository_MySql extends SQLRepositorySearch {
	public SQLRepository_MySql(String dbUrl, String logUser,
			String logHost,  boolean isClient, int serverEdition) {
		super(dbUrl);
		// Boolean.getBoolean is true only when the catdv.subselects system property equals "true"
		// in any case, so subselects are off when it is unset.
		this.useSubSelects = Boolean.getBoolean("catdv.subselects");
		this.allowUnsafe = true;
		this.hasPartialIndexes = true; // MySQL supports partial indexes
		this.useMySQLdelete = true;
		Properties props = new Properties();
		props.setProperty("characterEncoding", "UTF-8");
		
		init(logUser, logHost, isClient, serverEdition);
	}
	
	@Override
	public void flushTables() {
		try {
			execUpdate("FLUSH TABLES");
			commit();
		} catch (SQLException se) {
			reportError(se, "flushTables");
		}
	}
	
	/**
	 * True when catdv.inMemoryTables is unset; any value other than exactly "true" turns it off.
	 * When on, every temporary table below is created with ENGINE MEMORY.
	 */
	private boolean useInMemoryTempTables = System.getProperty("catdv.inMemoryTables", "true").equals("true");
	
	@Override
	protected void createTmpClipsTable() {
		// MySQL temporary tables belong to the creating connection; the clip, ID and catalog
		// tables declare their index inline with KEY, and each clear method empties its table with
		// DELETE FROM.
		safeExecUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS " + tempClipsTable + " ( clipID INT UNSIGNED NOT NULL, sourceMediaID INT UNSIGNED, importSourceID INT UNSIGNED, modifyDate BIGINT, KEY (clipID) )" + (useInMemoryTempTables ? " ENGINE MEMORY" : "") );
	}

	@Override
	protected void clearTmpClipsTable() throws SQLException{
		execUpdate("DELETE FROM  " + tempClipsTable);
	}
	
	@Override
	protected void createTmpClips2Table() {
		safeExecUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS  " + tempClips2Table + " ( clipID INT UNSIGNED NOT NULL, sourceMediaID INT UNSIGNED, importSourceID INT UNSIGNED, modifyDate BIGINT, KEY (clipID) )" + (useInMemoryTempTables ? " ENGINE MEMORY" : ""));
	}
		
	@Override
	protected void clearTmpClips2Table() throws SQLException{
		execUpdate("DELETE FROM " + tempClips2Table);
	}
	
	@Override
	protected void createTmpIDsTable() {
		safeExecUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS " + tempIDsTable + " ( id INT UNSIGNED, KEY (id) )" + (useInMemoryTempTables ? " ENGINE MEMORY" : ""));
	}
	
	@Override
	protected void clearTmpIDsTable() throws SQLException{
		execUpdate("DELETE FROM " + tempIDsTable);
	}
	
	@Override
	protected void createTmpIDs2Table() {
		safeExecUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS " + tempIDs2Table + " ( id INT UNSIGNED, KEY(id) )" + (useInMemoryTempTables ? " ENGINE MEMORY" : ""));
	}

	@Override
	protected void clearTmpIDs2Table() throws SQLException{
		execUpdate("DELETE FROM " + tempIDs2Table);
	}
	
	@Override
	protected void createTmpInsertBuffer() {
		safeExecUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS " + tempInsertBuffer +" ( id1 INT UNSIGNED, id2 INT UNSIGNED, value INT )" + (useInMemoryTempTables ? " ENGINE MEMORY" : ""));
	}
	
	@Override
	protected void clearTmpInsertBuffer() throws SQLException{
		execUpdate("DELETE FROM " + tempInsertBuffer);
	}
	
	@Override
	protected void createTmpCatalogIDTable() {
		safeExecUpdate("CREATE TEMPORARY TABLE IF NOT EXISTS " + tempCatalogIDTable+ " ( catalogID INT UNSIGNED, KEY(catalogID) )" + (useInMemoryTempTables ? " ENGINE MEMORY" : ""));
	}
	
	@Override
	protected void clearTmpCatalogIDTable() throws SQLException {
		execUpdate("DELETE FROM " + tempCatalogIDTable);
	}
	
	/**
	 * Sums Data_length over the tables listed, so index space is not counted: 10,485,760 bytes
	 * gives 10240 KB, then 100, then "10.0 MB". On failure it prints a message and returns null,
	 * and the finally block still closes the statement.
	 */
	public String getDatabaseSize() {
		Statement stmt = null;
		try {
			stmt = getConnection().createStatement();
			ResultSet rs = stmt.executeQuery("SHOW TABLE STATUS");
			long total = 0;
			while (rs.next()) {
				long tableSize = rs.getLong("Data_length");
				total += tableSize;
			}
			rs.close();
			stmt.close();
			return ((long)(total/1024/102.4))/10.0F + " MB";
		} catch (Exception ex) { 
			System.err.println("*** Failed to append mysql stats: " + ex);
			return null;
		} finally {
			try { if (stmt != null) stmt.close(); } catch (SQLException se) { }
		}
	}
	
	/**
	 * Builds a row-count and size description per lower-cased table name, then appends one line
	 * per expected table; a table missing from the results appears as "null". A table with no
	 * engine aborts with a RuntimeException, and the statement is closed in the finally block
	 * either way.
	 */
	protected void appendTableSizes(StringBuffer buff) throws SQLException {
		Map<String,String> stats = new HashMap<String,String>();
		Statement stmt = getConnection().createStatement();
		try {
		ResultSet rs = stmt.executeQuery("SHOW TABLE STATUS");
		String commonEngine = null;
		while (rs.next()) {
			String table = rs.getString("Name").toLowerCase();
			String engine = rs.getString("Engine");
			int rows = rs.getInt("Rows");
			long length = rs.getLong("Data_length");
			
			String desc = "";
			if (engine == null)
				throw new RuntimeException("Table '" + table + "' appears corrupt");
			
			// The first engine seen becomes the common one; a later table with a different engine
			// marks the set Mixed unless that table uses MEMORY.
			if (commonEngine == null)
				commonEngine = engine;
			else if (!commonEngine.equals(engine) && !engine.equalsIgnoreCase("MEMORY")) {
				commonEngine = "Mixed";
			}
			
			// InnoDB row counts are estimates, so round them
			if (engine.equals("InnoDB")) {
				desc = "~ ";
				// factor rises by tens until factor*100 reaches rows, then rows is rounded to the
				// nearest multiple of factor, leaving about two significant digits: 12345 gives
				// factor 1000 and 12000.
				int factor = 1;
				while (factor*100 < rows)
					factor = factor*10;
				rows = (rows+factor/2)/factor*factor;
			}
			
			desc += rows;
			desc += " (" + length/1024/1024 + "MB)";
			stats.put(table, desc);
		}
		rs.close();
		
		if (commonEngine.equals("Mixed"))
			buff.append("** WARNING: You shouldn't mix different MySQL database engines **\n");
		
		buff.append("Catalogs: ").append(stats.get("catalog")).append("\n");
		buff.append("Clips: ").append(stats.get("clip"));
		// Clips with catalogID 0 are counted as the recycle bin; both branches end the Clips line
		// with a newline.
		if (useRecycleBin) {
			rs = stmt.executeQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
			rs.next();
			int numTrash = rs.getInt(1);
			buff.append(", recycle bin: " + numTrash + "\n");
		} else 
			buff.append("\n");
		buff.append("ClipFields: ").append(stats.get("clipfield")).append("\n");
		buff.append("Clip Usages: ").append(stats.get("clipusage")).append("\n");
		buff.append("Tapes: ").append(stats.get("tapeinfo")).append("\n");
		buff.append("Thumbnails: ").append(stats.get("thumbnail")).append("\n");
		buff.append("SourceMedias: ").append(stats.get("sourcemedia")).append("\n");
		buff.append("SourceMediaFields: ").append(stats.get("sourcemediafield")).append("\n");
		buff.append("ImportSources: ").append(stats.get("importsource")).append("\n");
		buff.append("ImportSourceFields: ").append(stats.get("importsourcefield")).append("\n");
		buff.append("FieldDefinitions: ").append(stats.get("fielddefinition")).append("\n");
		buff.append("Audit Log: ").append(stats.get("auditlog")).append("\n");
		} finally {
			stmt.close();
		}
	}
	
	@Override
	protected String trunc255(String s) {
		if (s != null && s.length() >= 255) 
			return s.substring(0, 255);
		return s;
	}
	
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
		String clause= "";
		if (queryMostRecentFirst) 
			clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";
		clause += " LIMIT " + maxRowsToFetch;
		return clause;
	}

	@Override
	protected String sqlStringOperand(String operand, boolean ignoreCase) {
		return ignoreCase? operand :  " BINARY " + operand;				
	}

	@Override
	protected String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase) {
		String escaped = "'" + prefix + sqlEscape(string==null? "" : string, true) + suffix + "'";
		return ignoreCase? escaped : " BINARY " + escaped;				
	}

	@Override
	protected String sqlStringLiteral(String string, boolean ignoreCase) {
		String escaped = "'" + sqlEscape(string==null? "" : string, false) + "'";
		return ignoreCase? escaped : " BINARY " + escaped;				
	}
	
	@Override
	protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
		return " IF(" + conditionClause +"," + trueClause + "," + falseClause +") ";
	}
	
	@Override
	protected String sqlMax(String value1, String value2) {
		// GREATEST yields NULL when either argument is NULL.
		return "GREATEST("+ value1 + "," + value2 +")";
		
	}
	
	@Override
	protected String sqlConcat(String[] strings) {
		StringBuilder sb = new StringBuilder();
		sb.append("CONCAT(");
		for (int i = 0; i < strings.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(strings[i]);
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * MySQL... needs to send REGEXP exact case sensitive if case sensitive matching. Note that REGEXP is not SQL or SQL92 standard
	 * 
	 */
	@Override
	protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase) {
		// [[:<:]] and [[:>:]] mark word start and end in MySQL regular expressions; BINARY before
		// the pattern makes the match case-sensitive.
		if (matchWord)
			return column + " REGEXP " + (ignoreCase? "" : "BINARY ") + "'[[:<:]]" + escValue + "[[:>:]]'";
		else
			return column + " REGEXP " + (ignoreCase? "" : "BINARY ") + "'" + escValue + "'";
	}
	
	/**
	 * Backslash, single quote and double quote get a backslash; in LIKE mode % and _ do too, and a
	 * backslash becomes four, so a\b becomes a\\\\b and one backslash survives both the literal
	 * and the LIKE unescaping.
	 */
	protected String sqlEscape(String s, boolean likeOperator) {

		if (s == null)
			return null;
			
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && likeOperator)			
				buff.append("\\\\\\");			// a backslash in a LIKE pattern is escaped twice
			else if (c == '\\' || c == '\'' || c == '"' || (likeOperator && (c == '%' || c == '_')))
				buff.append('\\');
			buff.append(c);
		}
		return buff.toString();
	}
	
}
