package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SViewField;
import telvabex.common.data.DbConnection;
import telvabex.common.data.PermissionException;
import telvabex.util.ByRef;

/**
 * Every method here is synchronized and runs its SQL inside a named Transaction or
 * UpdateTransaction, so calls on one repository run one at a time. Each method's result is
 * whatever its transaction body returns.
 */
public abstract class SQLRepository extends DbConnection implements IDGenerator
{

	/**
	 * Get a list of all view fields for the given view
	 * @param viewDefinitionID the view definition ID
	 * @return list of the fields
	 */
	public synchronized List<SViewField> getViewFields(final int viewDefinitionID)
	{
        Transaction<List<SViewField>> tx = new Transaction<List<SViewField>>("getViewFields") {
            protected List<SViewField> transaction() throws Exception {
                PreparedStatement stmt = prepareStatement(
                		" SELECT viewField.*, fieldDefinition.*"
                		+ "  FROM viewField"
                		+ "  LEFT JOIN fieldDefinition ON (viewField.fieldDefID = fieldDefinition.id)"
                		+ "  WHERE viewField.viewDefID = ?"
                		+ " ORDER BY fieldOrder ASC"
				);
				stmt.setInt(1, viewDefinitionID);
				List<SViewField> viewFields = new ArrayList<SViewField>();
				ResultSet rs = stmt.executeQuery();
	            while (rs.next()) {
	            	// The offset starts at zero for each row. readFromResultSet moves it past the
	            	// viewField columns, so the fieldDefinition read starts where its columns
	            	// begin. This depends on the SELECT listing viewField.* before
	            	// fieldDefinition.*.
	            	ByRef<Integer> offset = new ByRef<Integer>(0);
	            	SViewField viewField = (SViewField) readFromResultSet(rs, new SViewField(), offset);
	            	// With the LEFT JOIN, a view field with no fieldDefID has all-null definition
	            	// columns. Those are not read, and fieldDefinition keeps the value the new
	            	// SViewField gives it.
	            	if (viewField.fieldDefID != null) {
	            		viewField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
	            	}
					viewFields.add(viewField);
	            }
				stmt.close();
                return viewFields;
            }
        };
        return tx.execute();
	}

	/**
	 * Insert a new view field object into the repository
	 * @return ID of newly inserted object
	 */
	public synchronized int insertViewField(final SViewField viewField) {
        Transaction<Integer> tx = new Transaction<Integer>("insertViewField") {
            protected Integer transaction() throws Exception {
                return insertObject(viewField);
            }
        };
        return tx.execute();
	}
	
	/**
	 * Replaces the view fields in the database with the specified list
	 * @param viewDefinitionID The parent view definition ID
	 * @param viewFields array of view fields to insert
	 * @param update whether to delete the existing fields first
	 * @return length of the given array
	 */
	public synchronized int replaceViewFields(final int viewDefinitionID, final SViewField[] viewFields, final boolean update) {
        Transaction<Integer> tx = new Transaction<Integer>("replaceViewFields") {
            protected Integer transaction() throws Exception {
                // Without update, existing rows for this view are kept and the new rows are added
                // beside them.
                if (update)
                	execUpdate("DELETE FROM viewField WHERE viewDefID=" + viewDefinitionID);
                PreparedStatement insertfieldStmt = prepareInsertObject(SViewField.class);
                // Null entries are skipped but still use up an index, so fieldOrder keeps each
                // field's array position. For example, [a, null, b] stores orders 0 and 2.
                for (short i = 0; i < viewFields.length; i++) {
                	SViewField sViewField = viewFields[i];
					if (sViewField != null) {
	                	// The caller's objects are changed in place: each one gets a fresh ID and
	                	// its fieldOrder before insertion.
	                	sViewField.ID = getNextID();
	                	sViewField.fieldOrder = i;
	                	insertObject(insertfieldStmt, sViewField);
					}
                }
            	insertfieldStmt.close();
                // This counts every array slot, including skipped nulls, not the rows inserted.
                return viewFields.length;
            }
        };
        return tx.execute();
	}

	/**
	 * Assign a group to a user with the specified permissions. Can be used
	 * to create a new permission, or update an existing permission.
	 * @param userID
	 * @param groupID
	 * @param permission bitmask of permissions
	 * @return number of rows updated
	 */
	public synchronized int savePermission(final int userID, final int groupID, final int permission) {
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("savePermission") {
            protected int updateTransaction() throws SQLException {
		    	// check current value first, so we can log it
		    	int oldPerm = 0;
	            ResultSet rset = execQuery("SELECT perms FROM c_permission WHERE userID=" + userID + " AND groupID=" + groupID);
                if (rset.next()) {
                	oldPerm = rset.getInt(1);
	            	execUpdate("DELETE FROM c_permission WHERE userID=" + userID + " AND groupID=" + groupID);
                }
                // Any of the 0x806 bits adds 0x40. For example, 0x2 becomes 0x42, 0x800 becomes
                // 0x840, and 0x1 stays 0x1.
                int AnyEditCatalogPermission = 0x806;
				// if permissions include any catalog edit permission, add 0x40
				int perms = (permission & AnyEditCatalogPermission) != 0 ? (permission | 0x40) : permission;
                // The INSERT lists no columns, so values go in table order: userID, groupID,
                // perms. Only a change of 0x100 from clear to set logs the administrator message.
                // Every other change, including clearing 0x100, logs the new value in hex.
                int numRows = execUpdate("INSERT INTO c_permission VALUES(" + userID + "," + groupID + "," + perms + ")");
				// log the change
                if ((perms & 0x100) != 0 && (oldPerm & 0x100) == 0)
                	logAction(5, "Edit permission",
                			"User " + userID + " is administrator for group " + groupID, 1, userID);
                else
                	logAction(5, "Edit permission",
                			"User " + userID 
							+ " has new permissions 0x" + Integer.toHexString(perms)
                			+ " in group " + groupID, 1, userID);
            	return numRows;
            }
        };
        return tx.execute();
	}

	/**
	 * Delete one or more permissions belonging to the specified user, group,
	 * or combination of both.
	 * @param userID user to delete; when deleting a group, set to -1
	 * @param groupID group to delete; when deleting a user, set to -1
	 * @return number of rows deleted
	 */
	public synchronized int deletePermission(final int userID, final int groupID) {
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("deletePermission") {
            protected int updateTransaction() throws Exception {
            	// With both IDs negative the WHERE clause would be empty, so that case is refused.
            	if (userID < 0 && groupID < 0)
    				throw new IllegalArgumentException("Bad parameters (user=" + userID + ",group=" + groupID + ")");
    	    	String sql = "DELETE FROM c_permission WHERE ";
    			// With both IDs non-negative, only that one user/group pair is removed, and no
    			// user or group row is touched.
    			if (userID >= 0)
    				sql += "userID=" + userID;
    			if (groupID >= 0)
    				sql += (userID >= 0 ? " AND " : "") + "groupID=" + groupID;
            	int numRows = execUpdate(sql);
    			// This tests groupID > 0, so a call for group 0 removes only its permission rows.
    			if (userID < 0 && groupID > 0) {
    				// group being deleted; also delete group-scoped settings
                	execUpdate("UPDATE catalog SET groupID=NULL WHERE groupID=" + groupID);
                	execUpdate("DELETE FROM c_group WHERE id=" + groupID);
                	execUpdate("DELETE FROM settings WHERE groupID=" + groupID);
                	logAction(5, "Delete group", null, 2, groupID);
    			}
    			if (userID >= 0 && groupID < 0) {
    				// user being deleted
                	execUpdate("UPDATE catalog SET userID=NULL WHERE userID=" + userID);
                	execUpdate("DELETE FROM c_user WHERE id=" + userID);
                	logAction(5, "Delete user", null, 1, userID);
    			}
            	return numRows;
            }
        };
        return tx.execute();
	}

	/**
	 * Insert a new user into the database
	 */
	public synchronized int insertUser(final SUser user) {
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("insertUser") {
            protected int updateTransaction() throws Exception {
				// ID goes in position 1 and writeUser fills positions 2 to 5. The column order
				// must match the table, since VALUES names no columns.
				PreparedStatement insertStmt = prepareStatement("INSERT INTO c_user VALUES (?,?,?,?,?)");
				insertStmt.setInt(1, user.ID);
				writeUser(insertStmt, user, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
            	logAction(5, "Insert user", user.name, 1, user.ID);
				return numRows;
            }
        };
        return tx.execute();
	}

	/**
	 * Replaces the details of an existing user in the database
	 */
	public synchronized int replaceUser(final SUser user) {
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("replaceUser") {
            protected int updateTransaction() throws Exception {
				PreparedStatement replaceStmt = prepareStatement(
					"UPDATE c_user SET name=?, notes=?, password=?, roleID=? WHERE id=?"
				);
            	// writeUser returns the next free index, which here is the WHERE id parameter. The
            	// SET list order must match the order in which writeUser writes, because
            	// insertUser uses the same writer.
            	int pos = writeUser(replaceStmt, user, 1);
				replaceStmt.setInt(pos, user.ID);
				int numRows = replaceStmt.executeUpdate();
				replaceStmt.close();
            	logAction(5, "Update user", user.name, 1, user.ID);
            	return numRows;
            }
        };
        return tx.execute();
	}
	
	/**
	 * Replaces the user fields in the database with the specified list
	 * @param userID the user ID
	 * @param fields array of fields to replace
	 * @param update whether to delete the existing fields first
	 * @return number of fields inserted
	 */
	public synchronized int replaceUserFields(final int userID, final SField[] fields, final boolean update) {
        UpdateTransaction tx = new UpdateTransaction("replaceUserFields") {
            protected int updateTransaction() throws Exception {
                if (update)
                	execUpdate("DELETE FROM c_userField WHERE userID=" + userID);
                int numRows = 0;
                if (fields != null) {
                    PreparedStatement insertfieldStmt = prepareInsertFieldStatment("c_userField", "userID");
                    for (SField userField : fields) {
						// Fields that are null or have a null value are skipped and not counted. A
						// null array with update set just clears the user's fields.
						if (userField != null && userField.value != null) {
							writeField(insertfieldStmt, userID, userField);
	                    	insertfieldStmt.executeUpdate();
	                    	numRows++;
						}
                    }
                	insertfieldStmt.close();
                }
                return numRows;
            }
        };
        return tx.execute();
	}

	/**
	 * Inserts a new group into the database
	 */
	public synchronized int insertGroup(final SGroup group) {
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("insertGroup") {
            protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = prepareStatement("INSERT INTO c_group VALUES (?,?,?,?,?)");
				insertStmt.setInt(1, group.ID);
				writeGroup(insertStmt, group, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
            	logAction(5, "Insert group", group.name, 2, group.ID);
           		return numRows;
            }
        };
        return tx.execute();
	}

	/**
	 * Replaces the details of an existing group in the database
	 */
	public synchronized int replaceGroup(final SGroup group) {
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("replaceGroup") {
            protected int updateTransaction() throws Exception {
				PreparedStatement replaceStmt = prepareStatement(
						"UPDATE c_group SET name=?, notes=?, defaultPerms=?, acl=? WHERE id=?"
				);
				// writeGroup returns the next free index for id, so the SET order must follow
				// writeGroup's write order.
				int pos = writeGroup(replaceStmt, group, 1);
				replaceStmt.setInt(pos, group.ID);
				int numRows = replaceStmt.executeUpdate();
				replaceStmt.close();
            	logAction(5, "Update group", group.name, 2, group.ID);
           		return numRows;
            }
        };
        return tx.execute();
	}

	/**
	 * Find existing catalogs that match the specified pattern.
	 * @param catalog catalog object to be compared
	 * @param id if > 0, then include catalogs with that ID as well
	 * @return list of catalog objects that match; may be empty
	 */
	public synchronized List<SCatalog> findExistingCatalogs(final SCatalog catalog, final int id) {
        Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("findExistingCatalogs") {
            protected List<SCatalog> transaction() throws Exception {
				List<SCatalog> results = new ArrayList<SCatalog>();
				PreparedStatement chkStmt;
				// A positive id also matches that catalog by ID, whatever its name or creation
				// time.
				if (id > 0) {
					chkStmt = prepareStatement("SELECT * FROM catalog WHERE (name=? AND whenCreated=?) OR id=?");
					chkStmt.setInt(3, id);
				} else
					chkStmt = prepareStatement("SELECT * FROM catalog WHERE name=? AND whenCreated=?");
				writeString(chkStmt, 1, catalog.name);
				chkStmt.setLong(2, catalog.whenCreated);
				ResultSet rs = chkStmt.executeQuery();
	            while (rs.next())
					results.add(readCatalog(rs));
				chkStmt.close();
           		return results;
            }
        };
        return tx.execute();
	}

	/**
	 * Insert a new catalog into the database
	 */
	public synchronized int insertCatalog(final SCatalog catalog) {
        UpdateTransaction tx = new UpdateTransaction("insertCatalog") {
            protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = prepareStatement(
						"INSERT INTO catalog VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
				);
				insertStmt.setInt(1, catalog.ID);
				writeCatalog(insertStmt, catalog, 2);
				int numRows = insertStmt.executeUpdate();
            	logAction(3, "Insert catalog", catalog.name,
            			catalog.numClips, 5, catalog.ID);
				insertStmt.close();
           		return numRows;
            }
        };
        return tx.execute();
	}
	
	/**
	 * Update an existing catalog object in the database. 
	 * @param catalog the object to be replaced (ID and seqNo must be set)
	 * @return object if update failed, with latest version of details 
	 */
	public synchronized SCatalog replaceCatalog(final SCatalog catalog) {
        Transaction<SCatalog> tx = new Transaction<SCatalog>("replaceCatalog") {
            protected SCatalog transaction() throws Exception {
				// Unlike replaceEvent, a missing catalog is an error here, not a returned object.
				ResultSet rs = execQuery("SELECT * FROM catalog WHERE id=" + catalog.ID);
				if (!rs.next())	{
					rs.close();
					throw new SQLException("catalog not found");
				}
				SCatalog oldCatalog = readCatalog(rs);
				rs.close();
				// check for transactionality rules - seqNo does not match existing row
				if (oldCatalog.seqNo != catalog.seqNo)
					return oldCatalog;
				// The WHERE clause includes seq, so the update only applies if no other write has
				// changed seq since the row was read.
				PreparedStatement replaceStmt = prepareStatement(
					"UPDATE catalog SET seq=?,userID=?,groupID=?,name=?,whoCreated=?,whoSaved=?,owner=?,"
					+ quote("comment") + "=?,whenCreated=?,whenExtended=?,whenSaved=?,whenPublished=?,readOnly=?,readProtected=?,password=?,version=?"
					+ " WHERE id=? AND seq=?"
				);
				// writeCatalog's first column lines up with seq. insertCatalog calls it from index
				// 2, after the ID.
				int pos = writeCatalog(replaceStmt, catalog, 1);
				// This must come after writeCatalog, replacing its seq value with the next number.
				// For example, seqNo 7 updates only a row still at 7 and leaves it at 8.
				replaceStmt.setInt(1, catalog.seqNo + 1);
				replaceStmt.setInt(pos++, catalog.ID);
				replaceStmt.setInt(pos++, catalog.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				// A count other than one means the row was removed or its seq moved after the
				// first read, so it is read again.
				if (success != 1) {
					rs = execQuery("SELECT * FROM catalog WHERE id=" + catalog.ID);
					if (!rs.next())	{
						rs.close();
						throw new SQLException("catalog not found!");
					}
					oldCatalog = readCatalog(rs);
					rs.close();
					// check for transactionality rules - we couldn't update because seqNo does not match existing row
					if (oldCatalog.seqNo != catalog.seqNo - 1)
						return oldCatalog;
					// if we got here, really couldn't find reason for update failure!
					throw new SQLException("update failed");
				}
       			// Null means the update was stored. A non-null result is the stored version that
       			// blocked it, so the caller must check before assuming success.
       			return null;
            }
        };
        return tx.execute();
	}

	/**
	 * Replaces the catalog fields in the database with the specified list
	 * @param catalogID the catalog ID
	 * @param fields array of fields to replace
	 * @param update whether to delete the existing fields first
	 * @return number of fields inserted
	 */
	public synchronized int replaceCatalogFields(final int catalogID, final SField[] fields, final boolean update) {
        UpdateTransaction tx = new UpdateTransaction("replaceCatalogFields") {
            protected int updateTransaction() throws Exception {
				if (update)
                	execUpdate("DELETE FROM catalogField WHERE catalogID=" + catalogID);
                int numRows = 0;
                if (fields != null) {
                    PreparedStatement insertfieldStmt = prepareInsertFieldStatment("catalogField", "catalogID");
                    for (SField catalogField : fields) {
						if (catalogField != null && catalogField.value != null) {
	                    	writeField(insertfieldStmt, catalogID, catalogField);
	                    	insertfieldStmt.executeUpdate();
	                    	numRows++;
						}
                    }
                	insertfieldStmt.close();
                }
                return numRows;
            }
        };
        return tx.execute();
	}

	/**
	 * Insert a new importSource object into the database
	 */
	public synchronized int insertImportSource(final SImportSource is) {
        UpdateTransaction tx = new UpdateTransaction("insertImportSource") {
            protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = prepareStatement("INSERT INTO importSource VALUES (?,?,?,?,?)");
				insertStmt.setInt(1, is.ID);
				writeImportSource(insertStmt, is, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
           		return numRows;
            }
        };
        return tx.execute();
	}

	/**
	 * Insert a new event into the database
	 */
	public synchronized int insertEvent(final SEvent ev) {
        UpdateTransaction tx = new UpdateTransaction("insertEvent") {
            protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = prepareStatement("INSERT INTO event VALUES (?,?,?,?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1, ev.ID);
				writeEvent(insertStmt, ev, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
           		return numRows;
            }
        };
        return tx.execute();
	}
	
	/**
	 * Update an existing event object in the database. 
	 * @param event the object to be replaced (ID and seqNo must be set)
	 * @return object if update failed, with latest version of details 
	 */
	public synchronized SEvent replaceEvent(final SEvent event) {
        Transaction<SEvent> tx = new Transaction<SEvent>("replaceEvent") {
            protected SEvent transaction() throws Exception {
				ResultSet rs = execQuery("SELECT * FROM event WHERE id=" + event.ID);
				if (!rs.next())	{
					rs.close();
					// A missing row returns the caller's own object. A non-null result therefore
					// does not always mean a newer version exists.
					return event;
				}
				SEvent oldEvent = readEvent(rs);
				rs.close();
				// check for transactionality rules - seqNo does not match existing row
				if (oldEvent.seqNo != event.seqNo)
					return oldEvent;
				PreparedStatement replaceStmt = prepareStatement(
					"UPDATE event SET seq=?,groupID=?,userID=?,catalogID=?,startTime=?,endTime=?,name=?,notes=?,metadata=?,history=?" + " WHERE id=? AND seq=?"
				);
				int pos = writeEvent(replaceStmt, event, 1);
				// As in replaceCatalog, this overwrites parameter 1 after writeEvent, so the row
				// moves from seqNo to seqNo + 1 only if it still holds seqNo.
				replaceStmt.setInt(1, event.seqNo + 1);
				replaceStmt.setInt(pos++, event.ID);
				replaceStmt.setInt(pos++, event.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				// Here a lost race is reported as an exception, not as a returned current version.
				if (success != 1)
					throw new SQLException("update failed");
				return null;
            }
        };
        return tx.execute();
	}

	/**
	 * Delete an event from the database
	 * @param eventID ID of event to delete
	 * @return true if event was deleted, false if event not found
	 */
	public synchronized boolean deleteEvent(final int eventID) {
        Transaction<Boolean> tx = new Transaction<Boolean>("deleteEvent") {
            protected Boolean transaction() throws Exception {
            	// Clips are detached first so they survive the event's removal. The result
            	// reflects only the event row.
            	execUpdate("UPDATE clip SET eventID=NULL WHERE eventID=" + eventID);
                int count = execUpdate("DELETE FROM event WHERE id=" + eventID);
                return count > 0;
            }
        };
        return tx.execute();
	}

	/**
	 * Get source media by unique ID
	 * @param id ID of the source media to get
	 * @param checkAccess whether to check security permissions
	 * @return source media, or null if not found
	 */
	public synchronized SSourceMedia getSourceMedia(final int id, final boolean checkAccess) {
		Transaction<SSourceMedia> tx = new Transaction<SSourceMedia>("getSourceMedia") {
			protected SSourceMedia transaction() throws Exception {
				if (checkAccess) {
					// A null clause means no restriction applies, so the check is skipped.
					String access = getAccessWhereClause(1, true);
					if (access != null) {
						// Wrapping EXISTS in a CASE yields exactly one row holding 1 or 0, so the
						// single rs.next() always has a row to read. Media not used by any clip in
						// an accessible catalog is refused.
						String s = "SELECT "
								 + sqlCase("EXISTS (SELECT 1 FROM catalog,clip WHERE catalog.id=clip.catalogID and clip.sourceMediaID=" + id + " AND " + access + ")", "1", "0");
System.out.println(s);
						ResultSet rs = execQuery(s);
						rs.next();
						if (rs.getInt(1) != 1) {
							rs.close();
							throw new PermissionException("You don't have access to that media");
						}
						rs.close();
					}
				}
				ResultSet rs = execQuery("SELECT * FROM sourceMedia WHERE id=" + id);
				SSourceMedia smedia = null;
	            if (rs.next()) {
	            	smedia = readSourceMedia(rs);
	            }
	            rs.close();
	            return smedia;
			}
		};
		return tx.execute();
	}

	/**
	 * Get source media by full file path
	 * @param filePath full path/file
	 * @param checkAccess whether to check security permissions
	 * @return list of sourceMedia objects; empty if not found
	 */
	public synchronized List<SSourceMedia> getSourceMediaByPath(final String filePath, final boolean checkAccess) {
		Transaction<List<SSourceMedia>> tx = new Transaction<List<SSourceMedia>>("getSourceMediaByPath") {
			protected List<SSourceMedia> transaction() throws Exception {
				// The path is split into directory and file name, and both must match exactly.
				String[] dirFile = splitPath(filePath);
				String sql = "SELECT * FROM sourceMedia WHERE fileDir=? AND fileName=?";
				if (checkAccess) {
					String access = getAccessWhereClause(1, true);
					// With a restriction, only media used by some clip in an accessible catalog is
					// returned.
					if (access != null)
						 sql += " AND sourceMedia.id IN " +
								 "(SELECT sourceMediaID " +
								 " FROM clip" +
								 " INNER JOIN catalog ON (clip.catalogID = catalog.id)" +
								 " WHERE " + access + ")";
				}
				PreparedStatement stmt = prepareStatement(sql);
				stmt.setString(1, dirFile[0]);
				stmt.setString(2, dirFile[1]);
				ResultSet rs = stmt.executeQuery();
				List<SSourceMedia> sourceMediaList = new ArrayList<SSourceMedia>();
	            while (rs.next()){
				    sourceMediaList.add(readSourceMedia(rs));
	            }
				rs.close();
	        	stmt.close();
	        	return sourceMediaList;
			}
		};
        return tx.execute();
	}

	/**
	 * Get all custom field values for the specified source media object
	 * @param sourceMediaID the ID of the source media
	 * @return list of SField objects; may be empty but not null
	 */
	public synchronized List<SField> getSourceMediaFields(final int sourceMediaID) {
		Transaction<List<SField>> tx = new Transaction<List<SField>>("getSourceMediaFields") {
			protected List<SField> transaction() throws Exception {
				List<SField> sourceMediaFields;
				sourceMediaFields = new ArrayList<SField>();
				String sql = "SELECT sourceMediaField.*, fieldDefinition.*"
						+ "  FROM sourceMediaField"
						+ "  INNER JOIN fieldDefinition ON (sourceMediaField.fieldDefID = fieldDefinition.id)"
						+ " WHERE sourceMediaField.sourceMediaID = " + sourceMediaID;
				ResultSet rs = execQuery(sql);
	            while (rs.next()) {
	            	ByRef<Integer> offset = new ByRef<Integer>(0);
	            	// The INNER JOIN drops values whose field definition no longer exists. The
	            	// offset carries over to the definition columns, as in getViewFields.
	            	SField sourceMediaField = readField(rs, offset);
	            	sourceMediaField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
	            	sourceMediaFields.add(sourceMediaField);
	            }
				rs.close();
				return sourceMediaFields;
			}
		};
		return tx.execute();
	}

	/**
	 * Inserts a new source media object into the database
	 */
	public synchronized int insertSourceMedia(final SSourceMedia sm) {
        UpdateTransaction tx = new UpdateTransaction("insertSourceMedia") {
            protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = prepareStatement("INSERT INTO sourceMedia VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1, sm.ID);
				int numRows = writeSourceMedia(insertStmt, sm, 2);
				insertStmt.executeUpdate();
				insertStmt.close();
           		return numRows;
            }
        };
        return tx.execute();
	}

}
