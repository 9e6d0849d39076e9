/*
 * Reads and rewrites catalog metadata tables through the JDBC connection inherited from
 * DbConnection. The tables cover groups, settings and field sets, field definitions and groups,
 * picklists, views, smart folders and per-record field rows. Most reads go through execQuery,
 * which keeps one Statement in a field and closes the previous one first, so a ResultSet is only
 * usable until the next execQuery call. Row mapping, inserts and updates are delegated to the
 * inherited readFromResultSet, insertObject and updateObject. New IDs come from getNextID, which
 * reserves blocks in the maxId table and hands them out from instance counters.
 */
package telvabex.catdv.controlpanel.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;

public class DAL extends DbConnection {
	/**
	 * Starting capacity and growth step for the ID arrays built by getAllClipIDs,
	 * getSourceMediaIDs and getImportSourceIDs.
	 */
	private static final int ALLOC_SIZE = 100000;
	/**
	 * Number of IDs getNextID reserves in the maxId table with each database round trip.
	 */
	private static final int ID_ALLOC_NUM = 1000;
	/**
	 * Read once at class load from the system properties catdv.debug or catdv.jdbcdebug; when
	 * true, execQuery prints every SQL string it runs.
	 */
	private static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");

	/**
	 * Cached field group IDs are static, so once one is set it is shared by every DAL instance in
	 * the class loader and is not looked up again.
	 */
	private static Integer miscUserFieldGroupID;
	private static Integer miscSourceMediaFieldGroupID;
	private static Integer miscImportSourceFieldGroupID;

	/**
	 * Statement behind the most recent execQuery result; closing it also invalidates that
	 * ResultSet.
	 */
	private Statement queryStmt = null;
	/**
	 * Unused IDs left in the block last reserved by getNextID; starts at 0 so the first call
	 * reserves a block.
	 */
	private int remainingIDs = 0;
	/**
	 * Last ID handed out from the current block.
	 */
	private int nextID = 0;

	public DAL(String databaseUrl) throws RuntimeException {
		super(databaseUrl);
	}

	@Override
	public void close() {
		// Closes the cached query statement before the base connection; an SQLException from
		// either is printed and not rethrown.
		try {
			if (queryStmt != null)
				queryStmt.close();

			super.close();

		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	public List<DAO.LGroup> getGroups() throws Exception {
		List<DAO.LGroup> groupList = new ArrayList<DAO.LGroup>();
		// Maps every c_group row, with no filter and no ordering.
		ResultSet rs = execQuery("SELECT * FROM c_group");
		while (rs.next())
			groupList.add(readFromResultSet(rs, new DAO.LGroup()));
		rs.close();
		return groupList;
	}

	/** Returns a map of catalogID -> groupID for all catalogs */
	public Map<Integer,Integer> getCatalogGroupMap() throws SQLException {
		Map<Integer,Integer> catalogGroupMap = new HashMap<Integer, Integer>();

		ResultSet rs = execQuery("SELECT id, groupID FROM catalog");
		while (rs.next()) {
			int catalogID = rs.getInt(1);
			int groupID = rs.getInt(2);
			// getInt already yields 0 for SQL NULL; the explicit check makes catalogs without a
			// group map to 0 by design.
			if (rs.wasNull()) {
				groupID = 0;
			}
			catalogGroupMap.put(catalogID, groupID);
		}
		rs.close();
		return catalogGroupMap;
	}

	/** Returns IDs of all clips */
	public int[] getAllClipIDs() throws Exception {
		// Array grows in ALLOC_SIZE steps; for 250,000 clips capacity goes 100,000 to 200,000 to
		// 300,000 and is then trimmed to 250,000.
		int[] clipIds = new int[ALLOC_SIZE];
		int numClips = 0;
		ResultSet rs = execQuery("SELECT id FROM clip");
		while (rs.next()) {
			if (numClips >= clipIds.length) {
				clipIds = Arrays.copyOf(clipIds, clipIds.length + ALLOC_SIZE);
			}
			clipIds[numClips++] = rs.getInt(1);
		}
		rs.close();
		// Trims to the exact count; an empty clip table yields a zero-length array.
		clipIds = Arrays.copyOf(clipIds, numClips);
		return clipIds;
	}

	/** Returns clip data including its user fields */
	public DAO.ClipInfo getClip(int id) throws Exception {
		DAO.ClipInfo clipInfo = loadObject(new DAO.ClipInfo(), id);	
		// userFields is null when the clip has no userData rows.
		clipInfo.userFields = getUserFields(id);
		return clipInfo;
	}

	public DAO.GroupSettings[] getGroupSettings() throws Exception {
		// The LEFT JOIN keeps every group except id 0, even one with no type-0 settings row, whose
		// settings columns are then null.
		String sql = "SELECT c_group.id AS groupId, c_group.name AS groupName, settings.id AS settingsID, "
				+ " settings.name AS settingsName, settings.value as settings"
				+ " FROM c_group "					
				+ " LEFT JOIN settings ON (c_group.id = settings.groupID and settings.type = 0) WHERE c_group.id <> 0";

		ResultSet rs = execQuery(sql);
		List<DAO.GroupSettings> fieldSetUsage = new ArrayList<DAO.GroupSettings>();
		while (rs.next()) {
			fieldSetUsage.add(readFromResultSet(rs, new DAO.GroupSettings()));
		}
		rs.close();
		return fieldSetUsage.toArray(new DAO.GroupSettings[fieldSetUsage.size()]);
	}

	public DAO.FieldSetAndGroup[] getFieldSetsAndGroups() throws Exception {
		// Lists type-2 settings referenced by some row with a nonzero groupID; groupName is filled
		// only for field sets named '*', and each linked settings row adds one result row.
		ResultSet rs = execQuery(
				" SELECT FIELDSET.id AS fieldSetID, FIELDSET.name AS fieldSetName, GROUP_PREFS.name AS groupName"
				+"   FROM settings FIELDSET "
				+"  LEFT JOIN settings GROUP_PREFS ON (FIELDSET.name = '*' AND FIELDSET.id = GROUP_PREFS.fieldSetID) WHERE FIELDSET.type = 2"
				+ " AND FIELDSET.id IN (SELECT fieldSetID FROM settings WHERE groupID <> 0)");
		List<DAO.FieldSetAndGroup> fieldSets = new ArrayList<DAO.FieldSetAndGroup>();
		while (rs.next()) {
			fieldSets.add(readFromResultSet(rs, new DAO.FieldSetAndGroup()));
		}
		rs.close();
		return fieldSets.toArray(new DAO.FieldSetAndGroup[fieldSets.size()]);
	}

	public List<DAO.LSettings> getFieldSets() throws Exception {
		// Type 2 is the settings type that getFieldSetID and getFieldSetsAndGroups also filter on.
		return findSettings((short) 2);
	}

	public List<DAO.LSettings> findSettings(short type) throws Exception {
		ArrayList<DAO.LSettings> results = new ArrayList<DAO.LSettings>();

		// Build SQL
		String sql = "SELECT * FROM settings";
		List<String>whereClauseTerms = new ArrayList<String>();
		// A negative type adds no WHERE term, so all settings rows are returned, ordered by name.
		if (type >= 0) whereClauseTerms.add("type=" + type);

		sql += buildWhereClause(whereClauseTerms);		
		sql += " ORDER BY name";

		ResultSet rs = execQuery(sql);				
		while (rs.next()) {
			results.add(readFromResultSet(rs, new DAO.LSettings()));
		}	
		rs.close();
		return results;
	}

	public void insertSettings(DAO.LSettings settings) throws Exception {
		insertObject(settings);
	}

	public void updateSettings(DAO.LSettings settings) throws Exception {
		updateObject(settings);
	}

	public void deleteSettings(int settingsID) throws Exception {
		deleteObject(DAO.LSettings.class, settingsID);
	}

	public int getFieldSetID(String fieldSetName) throws Exception {
		// The name is bound as a parameter; when several rows match the first is returned, and the
		// statement is closed in finally even when no row is found.
		PreparedStatement selectStmt = prepareStatement("SELECT settings.id FROM settings WHERE settings.type = 2"
				+ " AND name = ?");
		try {
			selectStmt.setString(1, fieldSetName);
			ResultSet rs = selectStmt.executeQuery();
			int fieldSetID = -1;
			if (rs.next()) {
				fieldSetID = rs.getInt(1);
				rs.close();
				return fieldSetID;
			} else {
				rs.close();
				throw new Exception("Can't find field set '" + fieldSetName + "'");
			}
		} finally {
			selectStmt.close();
		}
	}

	public DAO.FieldSetField[] getFieldSetFields() throws Exception {
		// Each joined row holds both tables' columns; a fresh offset starting at 0 is advanced by
		// the first readFromResultSet so the field definition is read from the columns that
		// follow.
		ResultSet rs = execQuery(
				"SELECT fieldSetField.*,fieldDefinition.*"
				+ " FROM fieldSetField "
				+ " LEFT JOIN fieldDefinition ON (fieldSetField.fieldDefID = fieldDefinition.id) ORDER BY fieldSetID, userFieldIdx");
		List<DAO.FieldSetField> fieldSetFields = new ArrayList<DAO.FieldSetField>();
		while (rs.next()) {
			ByRef<Integer> offset = new ByRef<Integer>(0);
			DAO.FieldSetField fieldSetField = readFromResultSet(rs, new DAO.FieldSetField(), offset);
			fieldSetField.fieldDefinition = readFromResultSet(rs, new DAO.LFieldDefinition(), offset);
			fieldSetFields.add(fieldSetField);
		}
		rs.close();
		return fieldSetFields.toArray(new DAO.FieldSetField[fieldSetFields.size()]);
	}

	/** Returns user fields for a clip as an array, indexed by user field index */
	private String[] getUserFields(int clipID) throws Exception {
		// Descending index order means the first row has the largest index and sizes the array;
		// for indices 5, 2, 0 the array has length 6 and slots 1, 3, 4 stay null. With no rows the
		// result is null.
		ResultSet rs = execQuery("SELECT * from userData WHERE clipID=" + clipID + " ORDER BY userData.idx DESC");
		String[] userFields = null;
		while (rs.next()) {
			// Columns are read by position: column 2 is the index and column 3 the value.
			short idx = rs.getShort(2);
			if (userFields == null)
				userFields = new String[idx + 1];
			String value = rs.getString(3);
			userFields[idx] = value;
		}
		rs.close();
		return userFields;
	}

	private DAO.LFieldGroup findFieldGroup(int objectClassID, int originType, String originInfo) throws Exception {
		// Matches on class, origin type and escaped origin info; returns the first matching group
		// or null.
		List<String> whereClauses = new ArrayList<String>();
		whereClauses.add(" objectClassID = " + objectClassID);
		whereClauses.add(" originType = " + originType);
		whereClauses.add(" originInfo = '" + sqlEscape(originInfo, false) + "'");

		DAO.LFieldGroup fieldGroup = null;		
		ResultSet rs = execQuery("SELECT * FROM fieldGroup " + buildWhereClause(whereClauses));
		if (rs.next()) {
			fieldGroup = readFromResultSet(rs, new DAO.LFieldGroup());
		}		
		rs.close();
		return fieldGroup;
	}

	public int insertFieldGroup(DAO.LFieldGroup fieldGroup) throws Exception {		
		return insertObject(fieldGroup);
	}

	public void insertOrUpdateFieldDefinition(DAO.LFieldDefinition sFieldDefinition) throws Exception {
		// A negative ID marks an unsaved definition, which gets a fresh ID from getNextID before
		// insertion.
		if (sFieldDefinition.ID < 0) {
			sFieldDefinition.ID = getNextID();
			insertObject(sFieldDefinition);
		} else {
			updateObject(sFieldDefinition);
		}
	}

	public DAO.LFieldDefinition[] getAllFieldDefinitions() throws Exception {
		ResultSet rs = execQuery("SELECT * FROM fieldDefinition");
		List<DAO.LFieldDefinition> fieldDefinitions = new ArrayList<DAO.LFieldDefinition>();
		while (rs.next()) {
			fieldDefinitions.add(readFromResultSet(rs, new DAO.LFieldDefinition()));
		}
		rs.close();
		return fieldDefinitions.toArray(new DAO.LFieldDefinition[fieldDefinitions.size()]);
	}

	public DAO.LFieldDefinition[] getFieldDefinitionsWithNoUserFieldIndex() throws Exception {
		// Selects definitions with memberOfClassID 2 that have no user field index yet, in ID
		// order.
		ResultSet rs = execQuery(
				"SELECT * FROM fieldDefinition "
						+ " WHERE memberOfClassID = 2 AND userFieldIndex IS NULL "
						+ " ORDER BY fieldDefinition.id");
		List<DAO.LFieldDefinition> fieldDefinitions = new ArrayList<DAO.LFieldDefinition>();
		while (rs.next()) {
			fieldDefinitions.add(readFromResultSet(rs, new DAO.LFieldDefinition()));
		}
		rs.close();
		return fieldDefinitions.toArray(new DAO.LFieldDefinition[fieldDefinitions.size()]);
	}

	public int insertFieldDefinition(DAO.LFieldDefinition fieldDefinition) throws Exception {
		return insertObject(fieldDefinition);		
	}

	public void setFieldOriginAndUserFieldIndex(int fieldDefID, String origin, int userFieldIdx) throws Exception {
		// The origin text is escaped and quoted; the numeric values are concatenated directly.
		execUpdate("UPDATE fieldDefinition SET origin = '" + sqlEscape(origin, false) + "', "
				+ "userFieldIndex = " + userFieldIdx + " WHERE id = " + fieldDefID);
	}

	public void clearFieldDefinitions() throws SQLException {
		execUpdate("DELETE FROM fieldDefinition");
	}

	public void clearFieldGroups() throws SQLException {
		execUpdate("DELETE FROM fieldGroup");
	}

	public void cleanDatabase() throws SQLException {
		// Remove settings linked to groups that no longer exist
		execUpdate("DELETE FROM settings WHERE groupID IS NOT NULL AND groupID NOT IN (SELECT id FROM c_group)");
		// Remove bad group links in smart folders 
		execUpdate("UPDATE smartFolder SET groupID = 0 WHERE groupID NOT IN (SELECT id FROM c_group)");
	}	

	public int insertMarker(DAO.LMarker marker) throws Exception {
		return insertObject(marker);
	}

	public void clearClipFields() throws SQLException {
		execUpdate("DELETE FROM clipField");
	}

	public int insertPicklist(DAO.LPicklist picklist) throws Exception {
		// Values are stored as one newline-joined string in packedValues; a null value list leaves
		// packedValues null.
		picklist.packedValues = picklist.values != null ? StringUtils.join(picklist.values, "\n") : null;
		return insertObject(picklist);
	}

	public void insertOrUpdatePicklist(DAO.LPicklist picklist) throws Exception {
		picklist.packedValues = picklist.values != null ? StringUtils.join(picklist.values, "\n") : null;
		// Update the existing picklist entry if one is already present
		ResultSet rs;
		// Looks up an existing entry by fieldDefID when set, otherwise by attributeID. A found
		// row's ID is reused for an update; otherwise a new ID is allocated and the picklist
		// inserted.
		if (picklist.fieldDefID != null) {
			rs = execQuery("SELECT id FROM picklist WHERE fieldDefID = " + picklist.fieldDefID);
		} else { 
			rs = execQuery("SELECT id FROM picklist WHERE attributeID='" + sqlEscape(String.valueOf(picklist.attributeID), false) + "'");
		}
		if (rs.next()) {
			picklist.ID = rs.getInt(1);
			updateObject(picklist);
		} else {
			picklist.ID = getNextID();
			insertObject(picklist);
		}
		rs.close();
	}

	public void clearPicklists() throws SQLException {
		execUpdate("DELETE FROM picklist");
	}	

	public void cleanupPicklistEntries(Integer primaryFieldSetID) throws Exception {
		// Remove picklist entries for attributes that aren't used in primary fieldset
		execUpdate("DELETE FROM picklist WHERE attributeID IS NOT NULL"
				+ (primaryFieldSetID != null ? " AND fieldSetID <> " + primaryFieldSetID : "")
						);
	}

	public void cleanupFieldSets() throws SQLException {
		// Remove any field set entries that are unlinked from groups
		execUpdate("DELETE FROM  settings WHERE groupID = 0");
	}
	public void clearViewDefinitions() throws SQLException {
		// Empties all three view tables: fields, definitions and sets.
		execUpdate("DELETE FROM viewField");
		execUpdate("DELETE FROM viewDefinition");
		execUpdate("DELETE FROM viewSet");
	}

	public int[] getSourceMediaIDs() throws Exception {
		// Same growth and trimming scheme as getAllClipIDs, applied to sourceMedia IDs.
		int[] srcMediaIds = new int[ALLOC_SIZE];
		int numItems = 0;
		ResultSet rs = execQuery("SELECT id FROM sourceMedia");
		while (rs.next()) {
			if (numItems >= srcMediaIds.length) {
				srcMediaIds = Arrays.copyOf(srcMediaIds, srcMediaIds.length + ALLOC_SIZE);
			}
			srcMediaIds[numItems++] = rs.getInt(1);
		}
		rs.close();
		srcMediaIds = Arrays.copyOf(srcMediaIds, numItems);
		return srcMediaIds;
	}

	public String getSourceMediaUserdata(int srcMediaID) throws Exception {
		// Returns null when no row has that ID; the ResultSet stays open until the next execQuery
		// closes its statement.
		ResultSet rs = execQuery("SELECT userData FROM sourceMedia WHERE id = " + srcMediaID);
		return rs.next() ? rs.getString(1) : null;	
	}
	
	public void clearSourceMediaFields() throws SQLException {
		execUpdate("DELETE FROM sourceMediaField");
	}
	
	public int[] getImportSourceIDs() throws Exception {
		// Same growth and trimming scheme as getAllClipIDs, applied to importSource IDs.
		int[] importSrcIds = new int[ALLOC_SIZE];
		int numItems = 0;
		ResultSet rs = execQuery("SELECT id FROM importSource");				
		while (rs.next()) {
			if (numItems >= importSrcIds.length) {
				importSrcIds = Arrays.copyOf(importSrcIds, importSrcIds.length + ALLOC_SIZE);
			}
			importSrcIds[numItems++] = rs.getInt(1);
		}
		rs.close();
		importSrcIds = Arrays.copyOf(importSrcIds, numItems);
		return importSrcIds;
	}

	public String getImportSourceUserData(int importSrcID) throws Exception {
		ResultSet rs = execQuery("SELECT userData FROM importSource WHERE id = " + importSrcID);
		return rs.next() ? rs.getString(1) : null;
	}

	public PreparedStatement prepareInsertFieldStatement(String fieldTable, String parentID) throws SQLException {
		// Without partial index support an extra valueIdx column and a fourth placeholder are
		// added; insertField applies the same check, so it must be given a statement from this
		// method.
		String sql = "INSERT INTO " + fieldTable;
		sql += " (" + parentID + ", fieldDefID, value"
				+ (supportsPartialIndexes() ? "" : ",valueIdx") + ")";
		sql += " VALUES (?,?,?";
		sql += (supportsPartialIndexes() ? ")" : ",?)");
		return prepareStatement(sql);
	}

	// Inserts an attribute into the database for a record
	public void insertField(PreparedStatement stmt, int parentID, DAO.LField field) throws SQLException {
		// Parameters are bound in column order: parent ID, field definition ID, value, then the
		// prefix value when the valueIdx column is present.
		int index = 1;
		stmt.setInt(index++, parentID);
		stmt.setInt(index++, field.fieldDefID);
		stmt.setString(index++, field.value);
		if (!supportsPartialIndexes()) {
			// Keeps at most the first 12 characters: a 20-character value stores its first 12,
			// while null or shorter values are stored unchanged.
			String partialValue = field.value == null || field.value.length() <= 12 ? field.value : field.value.substring(0, 12);
			stmt.setString(index++, partialValue);
		}
		stmt.executeUpdate();
	}

	public void clearImportSourceFields() throws SQLException {
		execUpdate("DELETE FROM importSourceField");
	}

	public void insertViewDefinition(DAO.LViewDefinition sViewDefinition) throws Exception {
		insertObject(sViewDefinition);
	}

	public void insertViewField(DAO.LViewField sViewField) throws Exception {
		insertObject(sViewField);
	}

	public void insertOrUpdateViewSet(DAO.LViewSet sViewSet) throws Exception {
		// The packed visibility string is regenerated from the rules object whenever rules are
		// present, before the ID check.
		if (sViewSet.visibilityRules != null) sViewSet.visibility = sViewSet.visibilityRules.toPackedString();
		if (sViewSet.ID < 0) {
			// Allocate ID
			sViewSet.ID = getNextID();
			insertObject(sViewSet);
		} else {
			updateObject(sViewSet);
		}
	}

	public void insertOrUpdateViewDefinition(DAO.LViewDefinition sViewDefinition) throws Exception {
		// As for view sets, the packed visibility is rebuilt first, and a negative ID triggers ID
		// allocation and an insert instead of an update.
		if (sViewDefinition.visibilityRules != null) sViewDefinition.visibility = sViewDefinition.visibilityRules.toPackedString();
		if (sViewDefinition.ID < 0) {
			// Allocate ID
			sViewDefinition.ID = getNextID();
			insertObject(sViewDefinition);
		} else {
			updateObject(sViewDefinition);
		}
	}

	public void insertViewVisibility(DAO.LViewSet viewVisibility) throws Exception {
		insertObject(viewVisibility);
	}

	public DAO.LSmartFolder[] getSmartFolders(boolean b, int i, Object o) throws Exception {
		// The parameters do not affect the query; every smart folder row is returned.
		List<DAO.LSmartFolder> smartFolders = new ArrayList<DAO.LSmartFolder>();

		ResultSet rs = execQuery("SELECT * FROM smartFolder");				
		while (rs.next()) {
			smartFolders.add(readFromResultSet(rs, new DAO.LSmartFolder()));
		}	
		rs.close();
		return smartFolders.toArray(new DAO.LSmartFolder[smartFolders.size()]);
	}

	public void updateSmartFolder(DAO.LSmartFolder sSmartFolder) throws Exception {
		updateObject(sSmartFolder);		
	}

	public void removeEmptyFieldGroups() throws Exception {
		// Delete field groups that have no field definitions
		execUpdate("DELETE FROM fieldGroup WHERE id NOT IN (SELECT fieldGroupID from fieldDefinition)");

	}


	public void updateSchema(String version) throws SQLException {
		// Updates only the version row whose type is 'DB Schema'.
		execUpdate("UPDATE version SET version='" + version + "' WHERE type='DB Schema'");				
	}

	private ResultSet execQuery(String sql) throws SQLException {
		// Closing the previous statement invalidates any ResultSet still held from an earlier
		// call, so callers must finish reading a result before issuing another query.
		if (queryStmt != null) queryStmt.close();
		queryStmt = getConnection().createStatement();
		if (DEBUG) System.out.println(sql);
		return queryStmt.executeQuery(sql);
	}

	public int getNextID() throws SQLException {
		// Example: with maxId at 5000, the first call writes 6000 and returns 5001 with 999
		// remaining. The next 999 calls return 5002 to 6000, and the following call drops
		// remainingIDs to -1 and reserves a new block. The local nextID shadows the field, which
		// is updated on the line that returns it.
		if (--remainingIDs < 0) {
			// Reserve a block of ID numbers for subsequent insertions
			int nextID = execCountQuery("SELECT maxId FROM maxId");				
			execUpdate("UPDATE maxId SET maxId=" + (nextID + ID_ALLOC_NUM));
			remainingIDs = ID_ALLOC_NUM - 1;
			this.nextID = ++nextID;
			return nextID;
			
		}
		return ++nextID;		
	}

	@Override
	protected RuntimeException reportError(Exception ex, String op) {
		ex.printStackTrace();
		return new RuntimeException(ex);
	}

	public int getMiscUserFieldGroupID() throws Exception {
		// Looked up or created on first use, then served from the static cache; the group uses
		// class 2, origin type 1 and origin info "Misc".
		if (miscUserFieldGroupID == null) {
			// Create 'misc' field group if it doesn't exist
			miscUserFieldGroupID = getOrCreateFieldGroup("Misc User Fields", "Automatically created user fields", 
					2, 1, "Misc").ID;
		}
		return miscUserFieldGroupID;
	}

	public int getMiscSourceMediaFieldGroupID() throws Exception {
		// Same lazy lookup as the user field group, keyed on class 4, origin type 2 and "Misc".
		if (miscSourceMediaFieldGroupID == null) {
			// Create media file metadata field group if it doesn't exist
			miscSourceMediaFieldGroupID = getOrCreateFieldGroup("Media File Metadata", "Media file metadata", 
					4, 2, "Misc").ID;
		}
		return miscSourceMediaFieldGroupID;
	}

	public int getMiscImportSourceFieldGroupID() throws Exception {
		// Same lazy lookup, keyed on class 5, origin type 2 and "Misc".
		if (miscImportSourceFieldGroupID == null) {
			// Create source file metadata field group if it doesn't exist
			miscImportSourceFieldGroupID = getOrCreateFieldGroup("Source File Metadata", "Source file metadata", 
					5, 2, "Misc").ID;
		}
		return miscImportSourceFieldGroupID;
	}

	private DAO.LFieldGroup getOrCreateFieldGroup(String name, String description, int objectClassID, 
			int originType, String originInfo) throws Exception {
		// Lookup uses only class, origin type and origin info; name and description apply only
		// when a new group is created, which gets an ID from getNextID and an empty identifier
		// prefix.
		DAO.LFieldGroup fieldGroup = findFieldGroup(objectClassID, originType, originInfo);
		if (fieldGroup == null) {
			fieldGroup = new DAO.LFieldGroup();
			fieldGroup.ID = getNextID();
			fieldGroup.name = name;
			fieldGroup.description = description;				
			fieldGroup.objectClassID = objectClassID;
			fieldGroup.identifierPrefix = "";
			fieldGroup.originType = originType;
			fieldGroup.originInfo = originInfo;
			insertFieldGroup(fieldGroup);
		}
		return fieldGroup;
	}

}
