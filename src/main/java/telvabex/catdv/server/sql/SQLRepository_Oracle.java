package telvabex.catdv.server.sql;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import telvabex.catdv.shared.SThumbnail;

/**
	Class for accessing the database via JDBC.
*/

public class SQLRepository_Oracle extends SQLRepository {

SQLRepository_Oracle(String dbUrl, String logUser, String logHost, boolean isClient, boolean isEnterprise) {
	hasSubSelects = true;
	hasPartialIndexes = false;
	hasFulltextIndexes = false;
	String driver = System.getProperty("catdv.jdbc.class", "oracle.jdbc.driver.OracleDriver");
	init(driver, dbUrl, logUser, logHost, isClient, isEnterprise, null);
}

/**
	Allocate a new unique ID for use as primary key of clip/bin/grid etc. record.
*/
public int getNextID() {
	try {
		Statement sql = dbConn.createStatement();
		try {
			// The maxId sequence gives each caller a distinct value.
			ResultSet rset = sql.executeQuery("SELECT maxId.nextVal FROM dual");
			rset.next();
			int nextVal = rset.getInt(1);
			return nextVal;
		} finally {
			sql.close();
		}
	} catch (SQLException se) {
		throw reportError(se, "getNextID");
	}
}


protected String sqlMax(String value1, String value2) {
	return "GREATEST(" + value1 + "," + value2 + ")";
}

protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
	return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)";
}

protected String sqlConcat(String string1, String string2) {
	return "(" + string1 + "||" + string2 + ")";
}

protected String sqlRegExp(QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase) {
	String opts = ignoreCase ? ",1,1,0,'i'" : "";
	if (matchWord)
		// Oracle's regular expressions have no \b, so a word is bounded by a non-word character or an end
		return "REGEXP_INSTR(" + column + ",'(^|\\W)" + escValue + "(\\W|$)'" + opts + ") > 0";
	else
		return "REGEXP_INSTR(" + column + ",'" + escValue + "'" + opts + ") > 0";
}


public void insertThumbnail(SThumbnail tb) {
	try {
		// The row goes in with an empty BLOB, then the image is streamed into that BLOB below. The
		// nine placeholders are the id plus the eight fields that setThumbnail binds from index 2
		// to 9, in table column order.
		PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
		try {
			insertStmt.setInt(1, tb.ID);
			setThumbnail(insertStmt, tb, 2);
			insertStmt.executeUpdate();
		} finally {
			insertStmt.close();
		}

		// Image read/written as binary stream
		Statement sql = dbConn.createStatement();
		try {
			ResultSet rset = sql.executeQuery("SELECT image FROM thumbnail WHERE id=" + tb.ID);
			rset.next();
			// getBLOB needs the Oracle driver's result set, so this only works when the connection
			// uses the Oracle JDBC driver.
			BLOB blob = ((OracleResultSet) rset).getBLOB(1);
			// BLOB positions are 1-based, so 1L writes from the first byte.
			OutputStream outstream = blob.setBinaryStream(1L);
			try {
				outstream.write(tb.jpegData);
			} finally {
				outstream.close();
			}
		} finally {
			sql.close();
		}
		// The commit comes after the stream is closed, so the row and its image data are committed
		// together.
		dbConn.commit();
	} catch (Exception se) {
		throw reportError(se, "insertThumbnail");
	}
}


/**
	Replace any existing thumbnail record(s) for given source ID and frame
*/
public boolean replaceThumbnail(SThumbnail tb) {
	if (!super.replaceThumbnail(tb))		// failed in delete operation
		return false;
		
	// The image is streamed only if a row with tb.ID is found. If none is found, nothing is
	// written and false is returned.
	try {
		// Image read/written as binary stream
		Statement sql = dbConn.createStatement();
		ResultSet rset = sql.executeQuery("SELECT image FROM thumbnail WHERE id=" + tb.ID + " FOR UPDATE");
		boolean success = rset.next();
		if (success) {
			BLOB blob = ((OracleResultSet) rset).getBLOB(1);
			OutputStream outstream = blob.setBinaryStream(1L);
			outstream.write(tb.jpegData);
			outstream.close();
		}
		sql.close();
		dbConn.commit();
		return success;
	} catch (Exception se) {
		throw reportError(se, "replaceThumbnail");
	}
}


/**
	Read a thumbnail record, taking the image data from a blob.
*/
protected SThumbnail getThumbnail(ResultSet rset) throws SQLException {
	SThumbnail tb = new SThumbnail(0);
	int index = 1;
	// Columns are read by position, so this order must match the insert order: id first, then the
	// fields bound by setThumbnail.
	tb.ID = rset.getInt(index++);
	tb.mediaID = rset.getInt(index++);
	tb.mediaFrame = rset.getInt(index++);
	tb.orientation = rset.getShort(index++);
	Blob blob = rset.getBlob(index++);
	if (blob != null) {
		long len = blob.length();
		// Reads the whole blob from position 1. A null blob leaves jpegData untouched.
		tb.jpegData = blob.getBytes(1L, (int)len);
		if (DEBUG) System.out.println(tb + ", blob len=" + len);
	}
	tb.recDate = rset.getLong(index++);
	tb.tcFrame = rset.getInt(index++);
	tb.tcFmt = rset.getShort(index++);
	tb.dvInfo = rset.getString(index++);
	return tb;
}


/**
	Replace the jpegdata field with an empty blob. After this, the data can be added in another step.
	@return the index of next field. 
*/
protected int setThumbnail(PreparedStatement stmt, SThumbnail tb, int index) throws SQLException {
	// An empty LOB gives the row a locator that later writes can fill.
	BLOB blob = BLOB.empty_lob();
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


/**
	Clear temporary table tmpClips for use in complex queries like the 'archive/delete' query. This table
	stores the qualifying clip IDs on which to operate in following stages of the query.
*/
protected void createTmpClipsTable(Statement sql) throws SQLException {
	// Only truncates, so the table must already exist. In Oracle, TRUNCATE is DDL and commits any
	// pending work.
	sql.executeUpdate("TRUNCATE TABLE " + tempClipsTable);
}


/**
	Clear temporary table tmpClips2 for use in complex queries like the 'archive/delete' query. 
*/
protected void createTmpClips2Table(Statement sql) throws SQLException {
	sql.executeUpdate("TRUNCATE TABLE " + tempClipsTable2);
}


/**
	Clear temporary table tmpIDs for use in complex queries
*/
protected void createTmpIDsTable(Statement sql) throws SQLException {
	sql.executeUpdate("TRUNCATE TABLE " + tempIDsTable);
}


protected void clearTable(Statement sql, String table) throws SQLException {
	sql.executeUpdate("TRUNCATE TABLE " + table);
}


protected String uc(String s, boolean ignoreCase) {
	// Strings of zero or one character are returned unwrapped.
	return ignoreCase && s != null && s.length() > 1 ? "UPPER(" + s + ")" : s;
}


/**
	In Oracle, if we cast a CLOB or BLOB to a string we reference it as TO_CHAR(lobcol).
*/
protected String convertToChars(String column) {
	return "TO_CHAR(" + column + ")";
}


protected String quote(String string) {
	return "\"" + string + "\"";
}


/** 
	Restrict result count
*/
protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
	// The rownum test is joined with AND, so the caller's query must already have a WHERE clause.
	// rownum is tested before ORDER BY, so the most recent rows are limited by FETCH FIRST instead.
	String clause = " AND rownum <= " + maxRowsToFetch;
	if (queryMostRecentFirst)
		clause = " ORDER BY clip.modifyDate DESC,clip.id DESC FETCH FIRST " + maxRowsToFetch + " ROWS ONLY";
	return clause;
}


protected String sqlEscape(String s, boolean match) {
	if (s == null) return null;
	
	StringBuffer buff = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		// A quote is doubled, so "it's" becomes "it''s".
		if (c == '\'')
			buff.append('\'');
		// When match is true, LIKE wildcards and the backslash get a backslash prefix, so "50%"
		// becomes "50\%".
		if (match && (c == '%' || c == '_' || c == '\\'))
			buff.append('\\');

		buff.append(c);
	}
	return buff.toString();
}


protected String sqlDateToMillis(String s) {
	// Date subtraction gives days, which are scaled to milliseconds. For 1970-01-02, 1 day gives
	// 86400000.
	return   " ((TO_DATE(" + s + ") - TO_DATE('1970-01-01 00:00:00', 'YYYY-MM-DD HH24:mi:ss'))  * 24 * 60 * 60  * 1000) ";
}


}
