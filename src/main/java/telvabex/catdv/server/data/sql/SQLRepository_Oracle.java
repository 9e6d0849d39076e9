/*
 * Adapts the shared SQL search repository to Oracle by overriding the methods that build SQL
 * fragments, hand out IDs, store thumbnails and manage temporary tables. IDs come from the maxId
 * sequence, read through the one-row dual table. A thumbnail's JPEG bytes are not bound as a
 * parameter: the row is first inserted with an empty BLOB, then selected back so its locator can
 * be streamed into. The create methods for temporary tables do nothing and the clear methods
 * truncate them. readThumbnail and writeThumbnail must keep the same nine-column order as the
 * thumbnail table.
 */
package telvabex.catdv.server.data.sql;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import telvabex.catdv.shared.SThumbnail;
import telvabex.common.data.DbConnection;

public class SQLRepository_Oracle extends SQLRepositorySearch
{
	SQLRepository_Oracle(String dbUrl, String logUser, String logHost, boolean isClient, int serverEdition)
	{
		super(dbUrl);

		useSubSelects = true;
		hasPartialIndexes = false;
		init(logUser, logHost, isClient, serverEdition);
	}

	public int getNextID()
	{
		try {
			Statement stmt = getConnection().createStatement();
			try {
				ResultSet rs = stmt.executeQuery("SELECT maxId.nextVal FROM dual");
				// dual always holds one row, so next() positions on the sequence value.
				rs.next();
				int nextVal = rs.getInt(1);

				rs.close();

				return nextVal;
			} finally {
				stmt.close();
			}
		} catch (SQLException se) {
			// Because this method declares no checked exception, whatever reportError returns must
			// be unchecked, and callers see it as a runtime failure.
			throw reportError(se, "getNextID");
		}
	}

	protected String sqlMax(String value1, String value2) 
	{
		return "GREATEST(" + value1 + "," + value2 + ")";
	}

	protected String sqlCase(String conditionClause, String trueClause, String falseClause) 
	{
		return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)";
	}

	protected String sqlConcat(String[] strings)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		
		for (int i=0; i<strings.length; i++) {
			if (i > 0)
				sb.append(" || ");
			sb.append(strings[i]);
		}
		
		sb.append(")");
		return sb.toString();
	}

	/**
	 * In the options, ",1,1,0,'i'" means start at position 1, find the first occurrence, return
	 * its start, and match case-insensitively. For example, matchWord with escValue cat gives
	 * REGEXP_INSTR(col,'(^|\W)cat(\W|$)') > 0.
	 */
	protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase)
	{
		String opts = ignoreCase ? ",1,1,0,'i'" : "";
		if (matchWord)
			// Oracle's regular expressions have no \b, so a word is bounded by a non-word character or an end
			return "REGEXP_INSTR(" + column + ",'(^|\\W)" + escValue + "(\\W|$)'" + opts + ") > 0";
		else
			return "REGEXP_INSTR(" + column + ",'" + escValue + "'" + opts + ") > 0";
	}

	/**
	 * Each call advances the sequence, so the value returned is a fresh one rather than the last
	 * ID issued.
	 */
	public Integer getCurrentMaxID()
	{
		return getNextID();
	}

	
	public int insertThumbnail(final SThumbnail sThumbnail)
	{
		// Insertion takes two steps in one transaction. First the row is inserted with an empty
		// BLOB. Then it is selected by ID, and the JPEG bytes are streamed from offset 1 through
		// the stored row's locator.
		final DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertThumbnail")
		{
			protected int updateTransaction() throws Exception
			{
			    // Nine placeholders: the ID here and eight more filled by writeThumbnail from
			    // index 2.
			    PreparedStatement insertStmt = SQLRepository_Oracle.this.prepareStatement("INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
			    int numRows;
			    try {
			    	insertStmt.setInt(1, sThumbnail.ID);
			    	SQLRepository_Oracle.this.writeThumbnail(insertStmt, sThumbnail, 2);
			    	numRows = insertStmt.executeUpdate();
			    } finally {
			    	insertStmt.close();
			    }
			    
			    ResultSet rs = execQuery("SELECT image FROM thumbnail WHERE id="+sThumbnail.ID);
			    rs.next();
			    BLOB blob = ((OracleResultSet)rs).getBLOB(1);
			    OutputStream outstream = blob.setBinaryStream(1L);
			    try {
			    	outstream.write(sThumbnail.jpegData);
			    } finally {
			    	outstream.close();
			    }
			    rs.close();

				return numRows;
			}
		};

		return tx.execute().intValue();
	}

	public boolean replaceThumbnail(final SThumbnail sThumbnail)
	{
		// If the superclass replacement reports failure, the image BLOB is left untouched and
		// false is returned.
		if (!super.replaceThumbnail(sThumbnail))
			return false;
		
		final DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("replaceThumbnail")
		{
			protected Boolean transaction() throws Exception
			{
			    // FOR UPDATE locks the row, which Oracle requires before writing through a
			    // selected LOB locator.
			    ResultSet rs = execQuery("SELECT image FROM thumbnail WHERE id="+sThumbnail.ID+" FOR UPDATE");
			    // With no row for this ID, nothing is written and false is returned.
			    boolean success = rs.next();
			    
			    if (success) {
			    	BLOB blob = ((OracleResultSet)rs).getBLOB(1);
			    	OutputStream outstream = blob.setBinaryStream(1L);
			    	outstream.write(sThumbnail.jpegData);
			    	outstream.close();
			    }
			    rs.close();

				return success;
			}
		};

		return tx.execute().booleanValue();
	}

	/**
	 * Columns are read in table order: id, mediaID, mediaFrame, orientation, image, recDate,
	 * tcFrame, tcFmt, dvInfo. A null image leaves jpegData unassigned here.
	 */
	protected SThumbnail readThumbnail(ResultSet rset) throws SQLException
	{
		SThumbnail tb = new SThumbnail(0);

		int index = 1;
		tb.ID = rset.getInt(index++);
		tb.mediaID = rset.getInt(index++);
		tb.mediaFrame = rset.getInt(index++);
		tb.orientation = rset.getShort(index++);

		Blob blob = rset.getBlob(index++);
		if (blob != null) {
			long len = blob.length();
			// Blob positions are 1-based, and the length is cast to int, so the whole image is
			// read into one array.
			tb.jpegData = blob.getBytes(1, (int)len);
			if (DEBUG)
				System.out.println(tb + ", blob len=" + len);
		}

		tb.recDate = rset.getLong(index++);
		tb.tcFrame = rset.getInt(index++);
		tb.tcFmt = rset.getShort(index++);
		tb.dvInfo = rset.getString(index++);

		return tb;
	}

	/**
	 * Returns the next free index. Starting at 2, it fills indexes 2 to 9 and returns 10. The
	 * image slot gets an empty BLOB that insertThumbnail overwrites afterwards.
	 */
	protected int writeThumbnail(PreparedStatement stmt, SThumbnail tb, int index) throws SQLException
	{
		BLOB blob = BLOB.getEmptyBLOB();
		stmt.setInt(index++, tb.mediaID);
		stmt.setInt(index++, tb.mediaFrame);
		stmt.setShort(index++, tb.orientation);
		stmt.setBlob(index++, blob);

		stmt.setLong(index++, tb.recDate);
		stmt.setInt(index++, tb.tcFrame);
		stmt.setShort(index++, tb.tcFmt);
		stmt.setString(index++, tb.dvInfo);

		return index;
	}

	protected void createTmpClipsTable() 
	{
		// This table is created manually on Oracle
	}

	/**
	 * TRUNCATE removes every row of the pre-existing table without dropping it.
	 */
	protected void clearTmpClipsTable() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempClipsTable);
	}

	protected void createTmpClips2Table() 
	{
		// This table is created manually on Oracle
	}

	protected void clearTmpClips2Table() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempClips2Table);
	}

	protected void createTmpIDsTable() 
	{
		// This table is created manually on Oracle
	}

	protected void clearTmpIDsTable() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempIDsTable);
	}

	protected void createTmpIDs2Table() 
	{
		// This table is created manually on Oracle
	}

	protected void clearTmpIDs2Table() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempIDs2Table);
	}

	protected void createTmpInsertBuffer() 
	{
		// This table is created manually on Oracle
	}

	protected void clearTmpInsertBuffer() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempInsertBuffer);
	}

	protected void createTmpCatalogIDTable() 
	{
		// This table is created manually on Oracle
	}

	protected void clearTmpCatalogIDTable() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempCatalogIDTable);
	}

	/**
	 * Uppercasing both the column and the literal gives case-insensitive comparison.
	 */
	protected String sqlStringOperand(String operand, boolean ignoreCase)
	{
		return ignoreCase ? "UPPER(" + operand + ")" : operand;
	}

	protected String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase)
	{
		// A null string is treated as empty. UPPER on the literal pairs with sqlStringOperand for
		// case-insensitive matching. Oracle's LIKE has no escape character unless ESCAPE names one.
		String escaped = "'" + prefix + sqlEscape(string != null ? string : "", true) + suffix + "'";
		return (ignoreCase ? "UPPER(" + escaped + ")" : escaped) + " ESCAPE '\\'";
	}

	protected String sqlStringLiteral(String string, boolean ignoreCase)
	{
		// Called with match false, so wildcard characters stay literal and no ESCAPE clause is
		// needed.
		String escaped = "'" + sqlEscape(string != null ? string : "", false) + "'";
		return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
	}

	protected String sqlCastToString(String column)
	{
		return "TO_CHAR(" + column + ")";
	}

	/**
	 * Double quotes make the identifier case-sensitive in Oracle.
	 */
	protected String quote(String string) 
	{
		return "\"" + string + "\"";
	}

	/**
	 * Without the ordering the clause starts with AND, so it must follow an existing WHERE
	 * condition. With it, rownum would be tested before the sort, so FETCH FIRST limits instead.
	 */
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst)
	{
		// For example, 100 gives " AND rownum <= 100".
		String clause = " AND rownum <= " + maxRowsToFetch;
		if (queryMostRecentFirst)
			clause = " ORDER BY clip.modifyDate DESC,clip.id DESC FETCH FIRST " + maxRowsToFetch + " ROWS ONLY";
		return clause;
	}

	/**
	 * Doubles single quotes and, when match is set, prefixes %, _ and backslash with a backslash
	 * to pair with ESCAPE '\'. For example, 50%_it's becomes 50\%\_it''s. Null input returns null.
	 */
	protected String sqlEscape(String s, boolean match)
	{
		if (s == null)
			return null;

		StringBuffer buff = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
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
