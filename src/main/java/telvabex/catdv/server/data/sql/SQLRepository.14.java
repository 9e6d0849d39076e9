package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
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
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

public abstract class SQLRepository extends DbConnection implements IDGenerator {

	/**
	 * When true, the valueIdx column in the field tables is neither written nor read.
	 */
	protected boolean hasPartialIndexes = false;

	private int writeClipUsage(PreparedStatement stmt, SClipUsage usage) throws SQLException {
		// Binds 12 parameters from column 1 and returns 13, the next free index. The ints written
		// through writeInt become NULL when they are -1.
		int col = 1;
		stmt.setInt(col++, usage.seqID);
		stmt.setInt(col++, usage.catalogID);
		writeString(stmt, col++, usage.name);
		writeString(stmt, col++, usage.srcTape);
		stmt.setInt(col++, usage.destInFrame);
		stmt.setInt(col++, usage.destOutFrame);
		
		writeInt(stmt, col++, usage.srcClipID);
		stmt.setInt(col++, usage.srcInFrame);
		stmt.setInt(col++, usage.srcOutFrame);
		stmt.setShort(col++, usage.srcTcFmt);
		writeInt(stmt, col++, usage.srcMediaID);
		writeInt(stmt, col++, usage.track);
		
		return col;
	}

	
	
	/**
	 * Returns the next free parameter index so the caller can bind further columns after these.
	 */
	protected int writeRole(PreparedStatement stmt, SRole role, int col) throws SQLException {
		writeString(stmt, col++, role.name);
		writeString(stmt, col++, role.notes);
		writeString(stmt, col++, role.settings);
		return col;
	}

	private SRole readRole(ResultSet rs) throws SQLException {
		SRole role = new SRole(0);
		int col = 1;
		role.ID = rs.getInt(col++);
		role.name = readString(rs, col++);
		role.notes = readString(rs, col++);
		role.settings = readString(rs, col++);
		return role;
	}

	private SRolePermission readRolePermission(ResultSet rs) throws SQLException {
		SRolePermission p = new SRolePermission();
		int col = 1;
		p.roleID = rs.getInt(col++);
		p.groupID = rs.getInt(col++);
		p.permissions = rs.getInt(col++);
		return p;
	}

	protected SSmartFolder readSmartFolder(ResultSet rs) throws SQLException {
		SSmartFolder f = new SSmartFolder(0);
		int col = 1;
		// The ID column comes first here, followed by the same order writeSmartFolder binds.
		f.ID = rs.getInt(col++);
		f.seqNo = rs.getInt(col++);
		f.name = readString(rs, col++);
		f.notes = readString(rs, col++);
		f.userID = readInt(rs, col++);
		f.groupID = readInt(rs, col++);
		f.modified = rs.getLong(col++);
		f.query = readString(rs, col++);
		return f;
	}
	
	protected int writeSmartFolder(PreparedStatement stmt, SSmartFolder f, int col) throws SQLException {
		stmt.setInt(col++, f.seqNo);
		writeString(stmt, col++, f.name);
		writeString(stmt, col++, f.notes);
		writeInt(stmt, col++, f.userID);
		writeInt(stmt, col++, f.groupID);
		stmt.setLong(col++, f.modified);
		writeString(stmt, col++, f.query);
		return col;
	}

	protected int writeSettings(PreparedStatement stmt, SSettings s, int col) throws SQLException {
		stmt.setInt(col++, s.seqNo);
		stmt.setShort(col++, s.type);
		writeString(stmt, col++, trunc255(s.name));
		stmt.setBytes(col++, s.value);
		// userID is always bound as an int and is never NULL, unlike groupID.
		stmt.setInt(col++, s.userID);
		writeInt(stmt, col++, s.groupID);
		stmt.setLong(col++, s.modified);
		return col;
	}


	protected SSettings readSettings(ResultSet rs) throws SQLException {
		SSettings s = new SSettings(0);
		int col = 1;
		s.ID = rs.getInt(col++);
		s.seqNo = rs.getInt(col++);
		s.type = rs.getShort(col++);
		s.name = readString(rs, col++);
		s.value = rs.getBytes(col++);
		// userID is read with getInt, so NULL becomes 0. groupID becomes -1 through readInt.
		s.userID = rs.getInt(col++);
		s.groupID = readInt(rs, col++);
		s.modified = rs.getLong(col++);
		return s;
	}
	
	
	// ------------------------ Fields -------------------------------------------------------------


	protected PreparedStatement prepareInsertFieldStatment(String fieldTable, String parentID) throws SQLException {
		// fieldTable and parentID go into the SQL text verbatim. With partial indexes there are 3
		// parameters, otherwise 4 including valueIdx.
		String sql = "INSERT INTO " + fieldTable;
		sql += " (" + parentID + ", fieldDefID, value" +(hasPartialIndexes ? "" : ",valueIdx")+ ")"; 
		sql += " VALUES (?,?,?" + (hasPartialIndexes ? ")" : ",?)");
		return prepareStatement(sql);
	}
	
	
	protected void writeField(PreparedStatement stmt, int parentID, SField field) throws SQLException {
		int col = 1;
		stmt.setInt(col++, parentID);
		stmt.setInt(col++, field.fieldDefID);
		writeString(stmt, col++, field.value);
		if (!hasPartialIndexes) {
			// With no partial indexes, the valueIdx column gets the first 12 characters of the
			// value, so "ABCDEFGHIJKLMNOP" is stored as "ABCDEFGHIJKL". Values of 12 characters or
			// fewer, and null, are stored unchanged.
			String partialValue = field.value!=null && field.value.length()>12 ? field.value.substring(0, 12) : field.value;
			writeString(stmt, col++, partialValue);
		}
	}
	

	/**
	 * SField fields:
	 *  FieldDefID
	 *  value
	 */
	protected SField readField(ResultSet rs) throws SQLException {
		return readField(rs, new ByRef<Integer>(0));
	}
	
	
	protected SField readField(ResultSet rs, ByRef<Integer> col) throws SQLException {
		SField field = new SField();
		// col is incremented before each read, so a value of 0 starts at column 1. On return it
		// holds the last column read, so the next reader can continue from there.
		rs.getInt(++col.value); // parent ID
		field.fieldDefID = rs.getInt(++col.value);
		field.value = readString(rs, ++col.value);
		if (!hasPartialIndexes) {
			// The valueIdx column exists only without partial indexes and must be skipped to keep
			// col aligned with prepareInsertFieldStatment.
			readString(rs, ++col.value); // partial value
		}
		return field;
	}
	
	
	/**
	 * Read fields from current row onwards as long as the parent ID remains constant.
	 */
	protected SField[] readFields(ResultSet rs,
			ByRef<Integer> col, 
			ByRef<Boolean> hasMore, 
			Map<Integer, SFieldDefinition> fieldDefLookup) throws SQLException {
		List<SField> fields = new ArrayList<>();
		// The caller must have the result set on a valid row. Rows are consumed until column 1
		// (the parent ID) changes or the rows run out. On return the set sits on the first row of
		// the next parent, or past the end when hasMore is false. col is only read, never
		// advanced.
		int parentID = rs.getInt(1);	// 1st col always is parentID
		do {
			// skip rows whose field parent ID column is null,
			// they hold no field
			rs.getInt(col.value+1);
			if(!rs.wasNull()) {
				SField field = new SField();
				field.fieldDefID = rs.getInt(col.value+2);
				field.value = readString(rs, col.value+3);
				if(!hasPartialIndexes) {
					readString(rs, col.value+4);
				}
				
				field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
				fields.add(field);
			}
			hasMore.value = rs.next();
		} while (hasMore.value && parentID==rs.getInt(1));
		
		return fields.toArray(new SField[fields.size()]);
	}


	protected SField[] readFieldsOptional(boolean withMetadata,	ResultSet rs, 
			ByRef<Integer> col, 
			ByRef<Boolean> hasMore, 
			Map<Integer, SFieldDefinition> fieldDefLookup) throws SQLException {
		if (withMetadata) {
			return readFields(rs, col, hasMore, fieldDefLookup);
		} else {
			// Without metadata, exactly one row is consumed per call, so this relies on one row
			// per parent.
			hasMore.value = rs.next();
			return null;
		}
	}
	

	


	protected PreparedStatement prepareInsertMarkerFieldStatment() throws SQLException {
		String sql = "INSERT INTO markerField";
		// The parameter order must match writeMarkerField: clipID, markerID, fieldDefID, value,
		// then valueIdx only without partial indexes.
		sql += " (clipID, markerID, fieldDefID, value" +(hasPartialIndexes ? "" : ",valueIdx")+ ")"; 
		sql += " VALUES (?,?,?,?" + (hasPartialIndexes ? ")" : ",?)");
		return prepareStatement(sql);
	}


	protected void writeMarkerField(PreparedStatement stmt, int clipID, int markerID, SField field) throws SQLException {
		int col = 1;
		stmt.setInt(col++, clipID);
		stmt.setInt(col++, markerID);
		stmt.setInt(col++, field.fieldDefID);
		writeString(stmt, col++, field.value);
		if (!hasPartialIndexes) {
			String partialValue = field.value!=null && field.value.length()>12 ? field.value.substring(0, 12) : field.value;
			writeString(stmt, col++, partialValue);
		}
	}
	
	
	/**
	 * Read marker field from current row onwards,
	 * will return null if marker is not present.
	 */
	protected SField readMarkerFieldOrNull(ResultSet rs, ByRef<Integer> col) throws SQLException {
		// Returns null when the first column is SQL NULL. In that case col has advanced by only
		// one column. Otherwise four columns are consumed and the second is discarded.
		rs.getInt(++col.value);
		if(rs.wasNull()) {
			return null;
		}
		SField field = new SField();
		rs.getInt(++col.value);
		field.fieldDefID = rs.getInt(++col.value);
		field.value = readString(rs, ++col.value);
		return field;
	}
	
	
	// ---------------------------------------------------------------------------------------------
	
	protected int readInt(ResultSet rs, int col) throws SQLException {
		int val = rs.getInt(col);
		// -1 stands for SQL NULL, matching writeInt. A stored value of -1 cannot be told apart
		// from NULL.
		return rs.wasNull() ? -1 : val;
	}
	
	protected void writeInt(PreparedStatement stmt, int col, int val) throws SQLException {
		// -1 is written as NULL, so a real -1 never reaches the database.
		if (val == -1) {
			stmt.setNull(col, Types.INTEGER);
		} else {			
			stmt.setInt(col, val);
		}
	}

	protected float readFloat(ResultSet rs, int col) throws SQLException {
		float val = rs.getFloat(col);
		// NaN stands for SQL NULL, matching writeFloat.
		return rs.wasNull() ? Float.NaN : val;
	}
	
	protected void writeFloat(PreparedStatement stmt, int col, float val) throws SQLException {
		if (Float.isNaN(val)) {
			stmt.setNull(col, Types.FLOAT);
		} else {			
			stmt.setFloat(col, val);
		}
	}

	protected Integer readInteger(ResultSet rs, int col) throws SQLException {
		int val = rs.getInt(col);
		// Unlike readInt, NULL comes back as null rather than -1.
		return rs.wasNull() ? null : val;
	}
	
	protected void writeString(PreparedStatement stmt, int parameterIndex, String str) throws SQLException {
		stmt.setString(parameterIndex, str);
	}

	protected String readString(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}
	

		


	
	protected String quote(String string) {
		// Returns the identifier unchanged here.
		return string;
	}

	protected String safeIdentifier(String identifier) {
		// The identifier must start with a letter, followed only by letters, digits or '_'.
		// "clip_2" passes, while "2clip" and "a-b" throw.
		if (identifier.matches("^[A-Za-z][A-Za-z0-9_]*$"))
			return quote(identifier);
		throw new RuntimeException("Illegal identifier '"+identifier+"'");
	}

	protected String safeSortDir(String sortDir) {
		// Anything other than "DESC" in any case, including null, yields ascending order. The
		// result has a leading space.
		return sortDir != null && sortDir.equalsIgnoreCase("DESC") ? " DESC" : " ASC";
	}
	

	
	protected String sqlNull(String string){
		return " NULL ";
	}
	
	protected abstract String sqlStringOperand(String operand, boolean caseSens);
	
	protected abstract String sqlStringLiteral(String literal, boolean caseSens);
	
	
	protected abstract String sqlLikeLiteral(String literal, String left, String right, boolean caseSens);

	@Override
	protected abstract String sqlEscape(String blindString, boolean caseSens);

	protected abstract String sqlMax(String val1, String val2);

	protected abstract String sqlConcat(String[] operands);

	protected abstract String sqlCase(String condition, String trueVal, String falseVal);

	protected String assertNumeric(String s) {
		if (s!=null) {
			for(int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				// Only digits, signs, '.', ',' and a space directly after a comma are allowed. "1,
				// 2,3" passes, while " 1" and "1 2" throw. null and "" are returned as they are.
				if (!(c=='-' || c=='+' || (c>='0' && c<='9') || c=='.' || c==',' || (c==' ' && i>0 && s.charAt(i-1)==','))) {
					throw new RuntimeException("Expected a number but got '"+s+"'");
				}
			}
		}
		return s;
	}

	
	protected String trunc255(String s) {
		// Returns the string unchanged here, so no truncation happens at this level.
		return s;
	}

	
	protected int safeExecUpdate(String sql) {
		try {
			return super.execUpdate(sql);
		} catch (SQLException ex) {
			// Rethrows as the unchecked exception built by reportError, so callers need no
			// SQLException handling.
			throw reportError(ex, sql);
		}
	}
	
	
	protected static String idList(int[] ints) {
		// null gives null and an empty array gives "". {3,7,9} gives "3,7,9".
		if (ints==null) return null;
		StringBuffer buff = new StringBuffer();
		for(int i=0; i<ints.length; i++) {
			if(i>0) buff.append(",");
			buff.append(Integer.toString(ints[i]));
		}
		return buff.toString();
	}
	
	
	public static String idList(List<Integer> ints) {
		if (ints==null) return null;
		StringBuffer buff = new StringBuffer();
		for (Integer i: ints) {
			if (buff.length()>0) buff.append(",");
			// A null element throws NullPointerException.
			buff.append(i.toString());
		}
		return buff.toString();
	}

	protected String sqlConcat(String string1, String string2) {
		return sqlConcat(new String[]{string1, string2});
	}


	protected String sqlCastToString(String string) {
		return string;
	}


	protected abstract void prepareCatalogQuery(QueryDefinition query) throws Exception;
	
	protected abstract void prepareClipQuery(QueryDefinition query) throws SQLException;
	
	protected abstract String buildColumnQuery(String catalogTable, int columnID, int fieldDefID, List<String> terms, boolean excludeDeleted, String supportedOrderBy, String sortDir, ByRef<Boolean> hasOrderBy);

	/**
	 * Build tape query. 
	 */
	protected abstract String buildTapeQuery(TapeQuery query, boolean excludeOmittedClips, String whereClause);
	

	/**
	 * Build event query.
	 */
	protected abstract String buildEventQuery(EventQuery eventQuery, boolean excludeOmittedClips, String whereClause);
	
	public abstract int applyQueryCutOff(long cutOff);

	
	public abstract List<SCatalog> getQueryCatalogs(long cutOff);
	public abstract int[] getQueryClipIDs();
	public abstract List<SClip> getQueryClipsNoMetadata(boolean includeFields);
	public abstract Map<Integer, List<SField>> getQueryClipFields(Map<Integer, SFieldDefinition> fieldDefs, boolean inSmartFolder);
	public abstract List<SClipUsage> getQueryClipUsages(boolean includeFields);
	public abstract Object[] getQueryColumn(int fieldDefID, int clipID);
	public abstract List<SEvent> getQueryEvents(int clipID, boolean includeFields);
	public abstract List<SImportSource> getQueryImportSources(boolean includeFields);
	public abstract Map<Integer, List<SField>> getQueryImportSourceFields(Map<Integer, SFieldDefinition> fieldDefMap);
	public abstract List<SMetaclipMember> getQueryMetaclipMembers(boolean inSmartFolder);
	public abstract Map<Integer, List<SMarker>> getQueryMarkers(Map<Integer, SFieldDefinition> fieldDefMap, boolean inSmartFolder);
	public abstract List<SClip> getQueryOmittedClips(long cutOff);
	public abstract List<SSourceMedia> getQuerySourceMedias(boolean includeFields, boolean fillMetadata);
	public abstract Map<Integer, List<SField>> getQuerySourceMediaFields(Map<Integer, SFieldDefinition> fieldDefMap);
	public abstract List<SCatalog> getQuerySummary();
	public abstract List<STapeInfo> getQueryTapeInfos(boolean includeFields);
	public abstract List<SThumbnail> getQueryThumbnails(boolean includeFields, boolean includeData, boolean includePosters);
	public abstract List<SCustomObject> queryCustomObjects(Integer folderID, QueryDefinition query, Map<Integer, SFieldDefinition> fieldDefMap);
	

	protected abstract void createTmpClipsTable();
	protected abstract void clearTmpClipsTable() throws SQLException;
	protected abstract void createTmpClips2Table();
	protected abstract void clearTmpClips2Table() throws SQLException;
	protected abstract void createTmpIDsTable();
	protected abstract void clearTmpIDsTable() throws SQLException;
	protected abstract void createTmpIDs2Table();
	protected abstract void clearTmpIDs2Table() throws SQLException;
	protected abstract void createTmpInsertBuffer();
	protected abstract void clearTmpInsertBuffer() throws SQLException;
	protected abstract void createTmpCatalogIDTable();
	protected abstract void clearTmpCatalogIDTable() throws SQLException;
	
	protected abstract String limitClause(int topN, boolean distinct); 
	
}
