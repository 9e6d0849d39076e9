package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SObjectClass;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

/**
 * Base for the server's SQL data access. Every public method is synchronized, so one instance runs
 * one operation at a time, and each runs its statements inside a DbConnection transaction object
 * named after the method.
 */
public abstract class SQLRepository extends DbConnection implements IDGenerator {
    protected int clientUserID;
    protected boolean isEnterpriseServer;

    public synchronized SClipList replaceClipList(final SClipList clipList) {
        DbConnection.Transaction<SClipList> tx = new DbConnection.Transaction<SClipList>("replaceClipList") {
            @Override
            protected SClipList transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM clipList WHERE id=" + clipList.ID);
                rs.next();
                SClipList oldClipList = readFromResultSet(rs, new SClipList());
                rs.close();
                // A seq mismatch means the list changed since the caller read it. The stored
                // version is returned and nothing is written. A null return means the update went
                // through.
                if (oldClipList.seqNo != clipList.seqNo) {
                    return oldClipList; // conflict
                }

                int success = updateObjectWithMatchingSeqNum(clipList);
                if (success != 1) {
                    throw new SQLException("update failed");
                }

                // A null clipIDs leaves the current members untouched. An empty array removes them
                // all.
                if (clipList.clipIDs != null) {
                    execUpdate("DELETE FROM clipListMember WHERE clipListID=" + clipList.ID);
                    for (int i = 0; i < clipList.clipIDs.length; i++) {
                        // The third value, i, records each clip's position so the list order is
                        // kept.
                        execUpdate("INSERT INTO clipListMember VALUES(" + clipList.ID + "," + clipList.clipIDs[i] + "," + i + ")");
                    }
                }
                // The count is -1 when membership was left unchanged.
                logAction(3, "Update clipList", clipList.name, clipList.clipIDs == null ? -1 : clipList.clipIDs.length, 9, clipList.ID);
                return null;
            }
        };
        return tx.execute();
    }

    public synchronized int deleteClipList(final int clipListID) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteClipList") {
            @Override
            protected int updateTransaction() throws Exception {
                // Members are deleted before the list row. The returned count is the number of
                // members removed, not including the list row itself.
                int count = execUpdate("DELETE FROM clipListMember WHERE clipListID=" + clipListID);
                execUpdate("DELETE FROM clipList WHERE id=" + clipListID);
                logAction(3, "Delete clipList", null, count, 9, clipListID);
                return count;
            }
        };
        return tx.execute();
    }

    // enterprise
    public synchronized SSmartFolder[] getSmartFolders(final boolean accessibleOnly, final int userID, final SGroup[] groups) {
        // Returns null on a non-enterprise server and an empty array when no client user is set,
        // so callers must handle both cases.
        if (!isEnterpriseServer) {
            return null;
        }

        if (clientUserID < 0) {
            return new SSmartFolder[0];
        }

        DbConnection.Transaction<SSmartFolder[]> tx = new DbConnection.Transaction<SSmartFolder[]>("getSmartFolders") {
            @Override
            protected SSmartFolder[] transaction() throws Exception {
                List<SSmartFolder> tmp = new ArrayList<SSmartFolder>();
                String sql = "SELECT * FROM smartFolder";
                if (accessibleOnly) {
                    String where;
                    // Without a user or any groups, only shared folders of group 0 (no userID) are
                    // visible. Otherwise the user's own folders are visible, plus shared folders
                    // of the listed groups.
                    if (userID < 0 || groups == null || groups.length == 0) {
                        where = " userID IS NULL AND groupID=0";
                    } else {
                        where = "userID=" + userID + " OR (userID IS NULL AND groupID IN (";
                        for (int i = 0; i < groups.length; i++) {
                            if (i > 0) {
                                where += ",";
                            }
                            where += Integer.toString(groups[i].ID);
                        }
                        where += "))";
                    }
                    sql += " WHERE " + where;
                }
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    SSmartFolder folder = readSmartFolder(rs);
                    tmp.add(folder);
                }
                rs.close();

                SSmartFolder[] results = new SSmartFolder[tmp.size()];
                tmp.toArray(results);
                return results;
            }
        };
        return tx.execute();
    }

    // enterprise
    public synchronized SSmartFolder getSmartFolder(final int folderID) {
        checkEnterprise();
        DbConnection.Transaction<SSmartFolder> tx = new DbConnection.Transaction<SSmartFolder>("getSmartFolder") {
            @Override
            protected SSmartFolder transaction() throws Exception {
                // Returns null when no folder has this id.
                SSmartFolder folder = null;
                ResultSet rs = execQuery("SELECT * FROM smartFolder WHERE id=" + folderID);
                if (rs.next()) {
                    folder = readSmartFolder(rs);
                }
                rs.close();
                return folder;
            }
        };
        return tx.execute();
    }

    // enterprise
    public synchronized int insertSmartFolder(final SSmartFolder folder) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertSmartFolder") {
            @Override
            protected int updateTransaction() throws Exception {
                // The id goes in position 1, and writeSmartFolder fills the remaining seven
                // placeholders starting at 2.
                PreparedStatement insertStmt = prepareStatement("INSERT INTO smartFolder VALUES (?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, folder.ID);
                writeSmartFolder(insertStmt, folder, 2);

                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                logAction(3, "Insert smart folder", folder.name, 9, folder.ID);
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized SSmartFolder replaceSmartFolder(final SSmartFolder folder) {
        DbConnection.Transaction<SSmartFolder> tx = new DbConnection.Transaction<SSmartFolder>("replaceSmartFolder") {
            @Override
            protected SSmartFolder transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM smartFolder WHERE id=" + folder.ID);
                rs.next();
                SSmartFolder oldFolder = readSmartFolder(rs);
                rs.close();
                // Same conflict rule as replaceClipList: return the stored folder on mismatch, or
                // null on success.
                if (oldFolder.seqNo != folder.seqNo) {
                    return oldFolder;   // conflict
                }

                // Optimistic update: matching on both id and the old seq means a change made after
                // the read above updates zero rows and fails the check below.
                PreparedStatement replaceStmt = prepareStatement("UPDATE smartFolder SET seq=?,name=?,notes=?,userID=?,groupID=?,modified=?,query=? WHERE id=? AND seq=?");
                int pos = writeSmartFolder(replaceStmt, folder, 1);
                // Position 1 is the seq column. Setting it after writeSmartFolder overrides
                // whatever that call wrote there, so the stored value is the incremented seq.
                replaceStmt.setInt(1, folder.seqNo + 1);
                // pos is the first index after the fields written by writeSmartFolder, so id and
                // the old seq fill the two WHERE placeholders in that order.
                replaceStmt.setInt(pos++, folder.ID);
                replaceStmt.setInt(pos++, oldFolder.seqNo);
                int success = replaceStmt.executeUpdate();
                replaceStmt.close();
                if (success != 1) {
                    throw new SQLException("update failed");
                }

                logAction(3, "Update smart folder", folder.name, 9, folder.ID);
                return null;
            }
        };
        return tx.execute();
    }

    // enterprise
    public synchronized int deleteSmartFolder(final int folderID) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteSmartFolder") {
            @Override
            protected int updateTransaction() throws Exception {
                int numRows = execUpdate("DELETE FROM smartFolder WHERE id=" + folderID);
                logAction(3, "Delete smart folder", null, 9, folderID);
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized int insertRole(final SRole role){
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertRole") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = prepareStatement("INSERT INTO c_role VALUES (?,?,?,?)");
                insertStmt.setInt(1, role.ID);
                writeRole(insertStmt, role, 2);

                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                logAction(5, "Insert role", role.name, 3, role.ID);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * No seq check here: the last write wins.
     */
    public synchronized int replaceRole(final SRole role){
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceRole") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement replaceStmt = prepareStatement("UPDATE c_role SET "+
                        "name=?, notes=?, settings=? WHERE id=?");
                int pos = writeRole(replaceStmt, role, 1);
                // pos is the index after the columns written by writeRole, which is the id
                // placeholder.
                replaceStmt.setInt(pos, role.ID);
                int numRows = replaceStmt.executeUpdate();
                replaceStmt.close();

                logAction(5, "Update role", role.name, 3, role.ID);
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized int deleteGroup(final int groupID){
        checkEnterprise();

        // Group 0 is refused before any transaction starts.
        if (groupID == 0) {
            throw new RuntimeException("Can't delete system group");
        }

        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteGroup"){
            @Override
            protected int updateTransaction() throws Exception {
                // References in other tables are set to NULL before the group row is deleted. The
                // returned total counts every row touched, not just groups.
                int numRows = execUpdate("UPDATE tapeInfo SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE catalog SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE smartFolder SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE clipList SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE event SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE tapeInfo SET groupID=NULL WHERE groupID=" + groupID);

                numRows += execUpdate("DELETE FROM c_permission WHERE groupID=" + groupID);
                numRows += execUpdate("DELETE FROM c_roleperm WHERE groupID=" + groupID);
                // Only settings of type 0, and type-2 settings named '*', are removed with the
                // group.
                numRows += execUpdate("DELETE FROM settings WHERE ((type=0) OR (type=2 AND name='*')) AND groupID=" + groupID);
                numRows += execUpdate("DELETE FROM c_group WHERE id=" + groupID);

                logAction(5, "Delete group", null, 2, groupID);
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized int deleteRole(final int roleID) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteRole"){
            @Override
            protected int updateTransaction() throws Exception {
                // A role still assigned to any user cannot be deleted. The exception aborts before
                // any row is removed.
                if (execCountQuery("SELECT COUNT(*) FROM c_user WHERE roleID=" + roleID) > 0) {
                    throw new RuntimeException("You can't delete role while users have that role");
                }
                // Permission rows that point at the role are removed before the role itself.
                int numRows = execUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID);
                numRows += execUpdate("DELETE FROM c_role WHERE id=" + roleID);

                logAction(5, "Delete role", null, 3, roleID);
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized int deleteUser(final int userID){
        checkEnterprise();
        // User 0 is refused before any transaction starts.
        if (userID == 0) {
            throw new RuntimeException("Can't delete system adminsistrator");
        }

        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteUser"){
            @Override
            protected int updateTransaction() throws Exception {
                // Catalogs owned by the user are kept, with their owner cleared to NULL.
                int numRows = execUpdate("UPDATE catalog SET userID=NULL WHERE userID=" + userID);
                numRows += execUpdate("DELETE FROM c_permission WHERE userID=" + userID);
                numRows += execUpdate("DELETE FROM c_user WHERE id=" + userID);

                logAction(5, "Delete userID", null, 1, userID);
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized List<SRole> getRoles(final int groupID) {
        checkEnterprise();
        DbConnection.Transaction<List<SRole>> tx = new DbConnection.Transaction<List<SRole>>("getRoles") {
            @Override
            protected List<SRole> transaction() throws Exception {
                ArrayList<SRole> results = new ArrayList<SRole>();
                String sql = "SELECT r.* FROM c_role r";
                // A negative groupID returns every role. Otherwise the join yields roles that have
                // a permission row for that group.
                if (groupID >= 0) {
                    sql += ",c_roleperm p WHERE r.id=p.roleID AND p.groupID=" + groupID;
                }
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    SRole role = readRole(rs);
                    results.add(role);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

    public synchronized SRole getRole(final int roleID) {
        checkEnterprise();
        DbConnection.Transaction<SRole> tx = new DbConnection.Transaction<SRole>("getRole") {
            @Override
            protected SRole transaction() throws Exception {
                // Returns null when no role has this id.
                ResultSet rs = execQuery("SELECT * FROM c_role WHERE id=" + roleID);
                SRole role = null;
                if (rs.next()) {
                    role = readRole(rs);
                }
                rs.close();
                return role;
            }
        };
        return tx.execute();
    }

    public synchronized int deleteRolePermission(final int roleID, final int groupID) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteRolePermission") {
            @Override
            protected int updateTransaction() throws Exception {
                // With both ids negative the statement would end in a bare WHERE, so that case is
                // rejected. A negative id means "any" for that column.
                if (roleID < 0 && groupID < 0) {
                    throw new IllegalArgumentException("Bad parameters (role=" + roleID + ",group=" + groupID + ")");
                }

                String sql = "DELETE FROM c_roleperm WHERE ";
                if (roleID >= 0) {
                    sql += "roleID=" + roleID;
                }
                if (groupID >= 0) {
                    if (roleID >= 0) {
                        sql += " AND ";
                    }
                    sql += "groupID=" + groupID;
                }
                return execUpdate(sql);
            }
        };
        return tx.execute();
    }

    public synchronized int saveRolePermission(final int roleID, final int groupID, final int permission) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("saveRolePermission") {
            @Override
            protected int updateTransaction() throws Exception {
                // When no row exists, oldPerm stays 0, so a first grant that includes 0x100 is
                // logged as becoming administrator.
                int oldPerm = 0;
                ResultSet rs = execQuery("SELECT perms FROM c_roleperm WHERE roleID=" + roleID + " AND groupID=" + groupID);
                if (rs.next()) {
                    oldPerm = rs.getInt(1);
                    rs.close();
                    // Unchanged permissions return 0 with no write and no log entry.
                    if (oldPerm == permission) {
                        return 0; // nothing changed
                    }
                    // The row is replaced by delete then insert rather than updated in place.
                    execUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID + " AND groupID=" + groupID);
                } else {
                    rs.close();
                }

                int numRows = execUpdate("INSERT INTO c_roleperm VALUES(" + roleID + "," + groupID + "," + permission + ")");
                // 0x100 is the group administrator permission bit
                if ((permission & 0x100) != 0 && (oldPerm & 0x100) == 0) {
                    logAction(5, "Edit role", "Role " + roleID + " is administrator for group " + groupID, 3, roleID);
                } else {
                    logAction(5, "Edit role", "Role " + roleID + " has new permissions 0x" + Integer.toHexString(permission) + " in group " + groupID, 3, roleID);
                }
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized List<SRolePermission> getRolePermissions(final int roleID, final int groupID){
        checkEnterprise();
        DbConnection.Transaction<List<SRolePermission>> tx = new DbConnection.Transaction<List<SRolePermission>>("getRolePermissions") {
            @Override
            protected List<SRolePermission> transaction() throws Exception {
                ArrayList<SRolePermission> results = new ArrayList<SRolePermission>();
                String sql = "SELECT * FROM c_roleperm";
                // Negative ids act as wildcards. With both negative, every row is returned.
                if (roleID >= 0 || groupID >= 0) {
                    sql += " WHERE ";
                }
                if (roleID >= 0) {
                    sql += "roleID=" + roleID;
                }
                if (roleID >= 0 && groupID >= 0) {
                    sql += " AND ";
                }
                if (groupID >= 0) {
                    sql += "groupID=" + groupID;
                }
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    SRolePermission perm = readRolePermission(rs);
                    results.add(perm);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

    public synchronized List<SObjectClass> getAllObjectClasses() {
        DbConnection.Transaction<List<SObjectClass>> tx = new DbConnection.Transaction<List<SObjectClass>>("getAllObjectClasses") {
            @Override
            protected List<SObjectClass> transaction() throws Exception {
                List<SObjectClass> objectClasses = new ArrayList<SObjectClass>();
                // Ordered by id so callers get a stable order.
                ResultSet rs = execQuery("SELECT * FROM objectClass ORDER BY id");
                while (rs.next()) {
                    objectClasses.add(readFromResultSet(rs, new SObjectClass()));
                }
                rs.close();
                return objectClasses;
            }
        };
        return tx.execute();
    }

    public synchronized SObjectClass getObjectClass(final int objectClassID) {
        DbConnection.Transaction<SObjectClass> tx = new DbConnection.Transaction<SObjectClass>("getObjectClass") {
            @Override
            protected SObjectClass transaction() throws Exception {
                return loadObject(new SObjectClass(), objectClassID);
            }
        };
        return tx.execute();
    }

    public synchronized int insertObjectClass(final SObjectClass sObjectClass) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertObjectClass") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(sObjectClass);
            }
        };
        return tx.execute();
    }

    public synchronized int updateObjectClass(final SObjectClass sObjectClass) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateObjectClass") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(sObjectClass);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteObjectClass(final int objectClassId) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteObjectClass") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM objectClass WHERE id = " + objectClassId);
            }
        };
        return tx.execute();
    }

    public synchronized List<SCustomObject> getCustomObjects(
            final Integer objectClassID, final Map<Integer, SFieldDefinition> fieldDefLookup) {
        DbConnection.Transaction<List<SCustomObject>> tx = new DbConnection.Transaction<List<SCustomObject>>("getCustomObjects") {
            @Override
            protected List<SCustomObject> transaction() throws Exception {
                List<SCustomObject> sCustomObjects = new ArrayList<SCustomObject>();
                String sql = "SELECT customObject.*, customObjectField.*  FROM customObject  LEFT JOIN customObjectField ON (customObjectField.customObjectID = customObject.id) "
                        + (objectClassID != null ? " WHERE customObject.objectClassID = " + objectClassID : "")
                        + " ORDER BY customObject.ID";

                ResultSet rs = execQuery(sql);
                // The LEFT JOIN returns one row per field, or a single row with null field columns
                // for an object without fields. ORDER BY keeps each object's rows together, so
                // each pass reads one object and then its fields.
                ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
                // Only readFields receives hasMore, so it must advance the result set past this
                // object's rows and clear hasMore at the end. Otherwise the loop never stops.
                while (hasMore.value) {
                    // The offset is reset for each object, and the same ByRef goes to both readers
                    // so the field columns are read after the customObject columns.
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    SCustomObject customObject = readFromResultSet(rs, new SCustomObject(), offset);
                    customObject.fields = readFields(rs, offset, hasMore, fieldDefLookup);
                    sCustomObjects.add(customObject);
                }
                rs.close();
                return sCustomObjects;
            }
        };
        return tx.execute();
    }

    public synchronized SCustomObject getCustomObject(final int customObjectID, final Map<Integer, SFieldDefinition> fieldDefLookup) {
        DbConnection.Transaction<SCustomObject> tx = new DbConnection.Transaction<SCustomObject>("getCustomObject") {
            @Override
            protected SCustomObject transaction() throws Exception {
                SCustomObject customObject = loadObject(new SCustomObject(), customObjectID);

                List<SField> customObjectFields = new ArrayList<SField>();
                ResultSet rs = execQuery("SELECT * FROM customObjectField WHERE customObjectID = " + customObjectID);
                while (rs.next()) {
                    SField field = readField(rs);
                    // Fields whose definition id is missing from fieldDefLookup get a null
                    // fieldDefinition. fieldDefLookup itself must not be null.
                    field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
                    customObjectFields.add(field);
                }
                customObject.fields = customObjectFields.toArray(new SField[customObjectFields.size()]);
                return customObject;
            }
        };
        return tx.execute();
    }

    public synchronized int insertCustomObject(final SCustomObject sCustomObject) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertCustomObject") {
            @Override
            protected int updateTransaction() throws Exception {
                int numRows = insertObject(sCustomObject);
                // Fields are written after the object row, using sCustomObject.ID as their key.
                insertCustomObjectFields(sCustomObject.ID, sCustomObject.fields);
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized int updateCustomObject(final SCustomObject sCustomObject) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateCustomObject") {
            @Override
            protected int updateTransaction() throws Exception {
                int numRows = updateObject(sCustomObject);
                // The field set is replaced as a whole: old rows are deleted and the current array
                // is inserted. The return value counts only the object row.
                execUpdate("DELETE FROM customObjectField WHERE customObjectID=" + sCustomObject.ID);
                insertCustomObjectFields(sCustomObject.ID, sCustomObject.fields);
                return numRows;
            }
        };
        return tx.execute();
    }
}
