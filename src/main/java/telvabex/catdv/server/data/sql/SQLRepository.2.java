package telvabex.catdv.server.data.sql;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.CatalogQueryTerm;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SPermission;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;

public abstract class SQLRepository extends DbConnection implements IDGenerator {
    /**
     * Read once from the system property when the class loads. It selects role-based or per-user
     * permission tables.
     */
    protected static boolean useRoles = Boolean.getBoolean("catdv.useRoles");

    protected static int instanceCount = 0;

    /**
     * Controls whether clips with catalogID 0 are counted separately in the stats.
     */
    protected boolean useRecycleBin = false;

    protected String tempCatalogIDTable = "tmpCatalogIDs";

    /**
     * Name to write to the version table, identifying the last host that started up the DB
     */
    protected String logHost;

    /**
     * Used to pin the c_user join when permissions are prepared.
     */
    protected int clientUserID;

    protected static short[] clipTypeIDs;

    protected static String[] clipTypeNames;

    public synchronized int preparePermissions(final Map<Integer, List<CatalogQueryTerm>> permissionQuery) {
        // Created outside the transaction, before the clear and insert inside it. Returns the
        // number of catalog IDs inserted.
        createTmpCatalogIDTable();
        Transaction<Integer> tx = new Transaction<Integer>("preparePermissions") {
            @Override
            protected Integer transaction() throws Exception {
                boolean joinUserTable = false;
                boolean joinRoleTable = false;
                List<String> joins = new ArrayList<String>();
                List<String> whereClauses = new ArrayList<String>();
                for (Map.Entry<Integer, List<CatalogQueryTerm>> groupEntry : permissionQuery.entrySet()) {
                    int groupID = groupEntry.getKey().intValue();
                    List<CatalogQueryTerm> groupQueries = groupEntry.getValue();
                    List<String> catalogClauses = new ArrayList<String>();
                    for (CatalogQueryTerm queryTerm : groupQueries) {
                        String sqlColumn;
                        switch (queryTerm.catalogField) {
                            case 1:
                                sqlColumn = "C.name";
                                break;
                            case 2:
                                sqlColumn = "C.notes";
                                break;
                            case 3:
                                sqlColumn = "C.userID";
                                break;
                            case 4:
                                sqlColumn = "C.groupID";
                                break;
                            case 5: // field
                                // The alias is built by string concatenation, so with no joins yet
                                // it is "CF" + "0" + "1" = "CF01", then "CF11", and so on. Each
                                // join raises joins.size(), which keeps every alias distinct.
                                String tableAlias = "CF" + joins.size() + 1;
                                joins.add(" LEFT JOIN catalogField " + tableAlias + " ON (" + tableAlias + ".catalogID = C.id " + "AND " + tableAlias + ".fieldDefID=" + queryTerm.catalogFieldDefID + ")");
                                sqlColumn = tableAlias + ".value";
                                break;
                            // Unknown field codes fall back to the catalog name.
                            default: // unknown
                                sqlColumn = "C.name";
                                break;
                        }
                        String sqlOperator;
                        // Only operator 2 maps to LIKE. Every other code compares with equality.
                        switch (queryTerm.operator) {
                            case 2: // contains
                                sqlOperator = " LIKE ";
                                break;
                            default: // is
                                sqlOperator = "=";
                                break;
                        }
                        List<String> valueList = new ArrayList<String>();
                        for (CatalogQueryTerm.Param valueItem : queryTerm.params) {
                            switch (valueItem.field) {
                                case 0:
                                    valueList.add("'" + sqlEscape(valueItem.value, false) + "'");
                                    break;
                                case 1:
                                    valueList.add("c_user.name");
                                    joinUserTable = true;
                                    break;
                                case 2:
                                    valueList.add("c_role.name");
                                    joinUserTable = true;
                                    joinRoleTable = true;
                                    break;
                                case 3: // user field
                                    joinUserTable = true;
                                    // Same alias scheme as catalog fields, with a "UF" prefix.
                                    // Catalog and user-field joins share one counter, so no two
                                    // aliases in one query repeat.
                                    String tableAlias = "UF" + joins.size() + 1;
                                    joins.add(" LEFT JOIN c_userField " + tableAlias + " ON (" + tableAlias + ".userID = c_user.id " + "AND " + tableAlias + ".fieldDefID=" + valueItem.fieldDefID + ")");
                                    valueList.add(tableAlias + ".value");
                                    break;
                                // Unknown param fields add no value to the term.
                                default:
                                    break;
                            }
                        }
                        String[] values = valueList.toArray(new String[valueList.size()]);
                        // Each term needs at least one param with field 0 to 3, or values[0]
                        // throws. Two or more values are joined with sqlConcat into one string
                        // compared against the column.
                        catalogClauses.add(sqlColumn + sqlOperator + (values.length > 1 ? sqlConcat(values) : values[0]));
                    }
                    // A group with no terms becomes just "C.groupID = g", which grants every
                    // catalog in that group. Terms within a group are ORed, and the group clauses
                    // are ORed again below.
                    whereClauses.add(" (C.groupID = " + groupID + (catalogClauses.size() > 0 ? " AND " + buildWhereClause(catalogClauses, "OR", true) : "") + ") ");
                }

                // The table is cleared even when nothing is inserted, so an empty permission map
                // leaves no catalog IDs and returns 0.
                clearTmpCatalogIDTable();
                if (joins.size() > 0 || whereClauses.size() > 0) {
                    String sql = "INSERT INTO " + tempCatalogIDTable + " SELECT C.id FROM catalog C ";
                    if (joinUserTable)
                        sql += "INNER JOIN c_user ON (c_user.id = " + clientUserID + ") ";
                    if (joinRoleTable)
                        sql += "INNER JOIN c_role ON (c_user.roleID = c_role.id) ";
                    sql += StringUtils.join(joins, " ") + buildWhereClause(whereClauses, "OR", false);
                    return execUpdate(sql);
                } else
                    return 0;
            }
        };

        return tx.execute().intValue();
    }

    public synchronized List<SMediaStore> getMediaStores() {
        Transaction<List<SMediaStore>> tx = new Transaction<List<SMediaStore>>("getMediaStores") {
            @Override
            protected List<SMediaStore> transaction() throws Exception {
                List<SMediaStore> mediaStores = new ArrayList<SMediaStore>();
                String sql = "SELECT mediaStore.*, mediaStorePath.*  FROM mediaStore "
                        + " LEFT JOIN mediaStorePath ON (mediaStorePath.mediaStoreID = mediaStore.id) "
                        + " ORDER BY mediaStore.name ASC, mediaStorePath.mediaType ASC, mediaStorePath.pathOrder ASC ";
                ResultSet rs = execQuery(sql);
                SMediaStore currentMediaStore = null;
                while (rs.next()) {
                    // One offset is shared so the path columns are read starting where the store's
                    // columns ended.
                    ByRef<Integer> offset = new ByRef<Integer>(Integer.valueOf(0));
                    SMediaStore mediaStore = readFromResultSet(rs, new SMediaStore(), offset);
                    SMediaStorePath path = readFromResultSetOrNull(rs, new SMediaStorePath(), offset);

                    // Grouping starts a new store whenever the ID changes between consecutive
                    // rows. It depends on the ORDER BY keeping each store's rows next to each
                    // other.
                    if (currentMediaStore == null || mediaStore.ID != currentMediaStore.ID) {
                        currentMediaStore = mediaStore;
                        mediaStores.add(currentMediaStore);
                    }
                    // A store without paths still yields one row from the LEFT JOIN. Its paths
                    // list then stays null here, while getMediaStore always sets an empty list.
                    if (path != null) {
                        if (currentMediaStore.paths == null)
                            currentMediaStore.paths = new ArrayList<SMediaStorePath>();
                        currentMediaStore.paths.add(path);
                    }
                }
                rs.close();

                return mediaStores;
            }
        };

        return tx.execute();
    }

    public synchronized SMediaStore getMediaStore(final Integer mediaStoreID) {
        Transaction<SMediaStore> tx = new Transaction<SMediaStore>("getMediaStore") {
            @Override
            protected SMediaStore transaction() throws Exception {
                // mediaStoreID is unboxed, so null throws. A store that is not found returns null
                // without running the path query.
                SMediaStore mediaStore = loadObject(new SMediaStore(), mediaStoreID.intValue());
                if (mediaStore != null) {
                    mediaStore.paths = new ArrayList<SMediaStorePath>();
                    ResultSet rs = execQuery("SELECT * FROM mediaStorePath WHERE mediaStoreID = " + mediaStoreID);
                    while (rs.next())
                        mediaStore.paths.add(readFromResultSet(rs, new SMediaStorePath()));
                    rs.close();
                }
                return mediaStore;
            }
        };

        return tx.execute();
    }

    public synchronized SMediaStore insertMediaStore(final SMediaStore sMediaStore) {
        Transaction<SMediaStore> tx = new Transaction<SMediaStore>("insertMediaStore") {
            @Override
            protected SMediaStore transaction() throws Exception {
                // The ID is taken from the generator before the insert, and the caller's object is
                // returned carrying it.
                sMediaStore.ID = getNextID();
                insertObject(sMediaStore);
                return sMediaStore;
            }
        };

        return tx.execute();
    }

    public synchronized SMediaStore updateMediaStore(final SMediaStore sMediaStore) {
        Transaction<SMediaStore> tx = new Transaction<SMediaStore>("updateMediaStore") {
            @Override
            protected SMediaStore transaction() throws Exception {
                int result = updateObject(sMediaStore);
                // null means no row matched the object's ID.
                return result > 0 ? sMediaStore : null;
            }
        };

        return tx.execute();
    }

    public synchronized int deleteMediaStore(final int mediaStoreID) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteMediaStore") {
            @Override
            protected Integer transaction() throws Exception {
                // Paths go first, in the same transaction, so no path row is left pointing at a
                // deleted store. Only the store row count is returned.
                execUpdate("DELETE FROM mediaStorePath WHERE mediaStoreID = " + mediaStoreID);
                return execUpdate("DELETE FROM mediaStore WHERE id = " + mediaStoreID);
            }
        };

        return tx.execute().intValue();
    }

    public synchronized SMediaStorePath getMediaPath(final int mediaPathID) {
        Transaction<SMediaStorePath> tx = new Transaction<SMediaStorePath>("getMediaPath") {
            @Override
            protected SMediaStorePath transaction() throws Exception {
                return loadObject(new SMediaStorePath(), mediaPathID);
            }
        };

        return tx.execute();
    }

    public synchronized SMediaStorePath insertMediaPath(final SMediaStorePath sMediaPath) {
        Transaction<SMediaStorePath> tx = new Transaction<SMediaStorePath>("insertMediaPath") {
            @Override
            protected SMediaStorePath transaction() throws Exception {
                // The ID is taken from the generator before the insert, and the caller's object is
                // returned carrying it.
                sMediaPath.ID = getNextID();
                insertObject(sMediaPath);
                return sMediaPath;
            }
        };

        return tx.execute();
    }

    public synchronized SMediaStorePath updateMediaPath(final SMediaStorePath sMediaPath) {
        Transaction<SMediaStorePath> tx = new Transaction<SMediaStorePath>("updateMediaPath") {
            @Override
            protected SMediaStorePath transaction() throws Exception {
                int result = updateObject(sMediaPath);
                // null means no row matched the path's ID.
                return result > 0 ? sMediaPath : null;
            }
        };

        return tx.execute();
    }

    public synchronized int deleteMediaPath(final int mediaPathId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteMediaPath") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM mediaStorePath WHERE id = " + mediaPathId);
            }
        };

        return tx.execute().intValue();
    }

    public synchronized List<SAuditLog> getLogEntries(final long minTime, final long maxTime, final String logUser, final int type, final String details, final int objectType, final int objectID, final String sortBy, final String sortDir) {
        Transaction<List<SAuditLog>> tx = new Transaction<List<SAuditLog>>("getLogEntries") {
            @Override
            protected List<SAuditLog> transaction() throws Exception {
                List<String> andClauses = new ArrayList<String>();
                // A bound of 0 or less means no limit. minTime is inclusive and maxTime exclusive.
                if (minTime > 0)
                    andClauses.add("time >=" + minTime);
                if (maxTime > 0)
                    andClauses.add("time <" + maxTime);
                if (logUser != null)
                    andClauses.add("logUser LIKE '%" + sqlEscape(logUser, true) + "%'");
                if (type >= 0)
                    andClauses.add("type =" + type);
                // details matches either details or action, ORed with the object match. The whole
                // group is wrapped in parentheses so its ORs stay inside the AND list.
                if (details != null || (objectType >= 0 && objectID >= 0)) {
                    String detailsClause = "";
                    if (details != null)
                        detailsClause += "details LIKE '%" + sqlEscape(details, true) + "%' OR action LIKE '%" + sqlEscape(details, true) + "%'";
                    if (objectType >= 0 && objectID >= 0) {
                        if (detailsClause.length() > 0)
                            detailsClause += " OR ";
                        // The object match applies only when both objectType and objectID are 0 or
                        // more.
                        detailsClause += " (objectType=" + objectType + " AND objectID=" + objectID + ")";
                    }
                    andClauses.add("(" + detailsClause + ")");
                }
                String sql = "SELECT * FROM auditLog " + buildWhereClause(andClauses);
                // With no sortBy the row order is left to the database.
                if (sortBy != null)
                    sql += " ORDER BY " + safeIdentifier(sortBy) + safeSortDir(sortDir);

                ArrayList<SAuditLog> results = new ArrayList<SAuditLog>();

                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    SAuditLog entry = readAuditLog(rs);
                    results.add(entry);
                }
                rs.close();

                return results;
            }
        };

        return tx.execute();
    }

    /**
     * Does nothing here.
     */
    public void flushTables() {
    }

    public synchronized void setRunning(final boolean up) {
        UpdateTransaction tx = new UpdateTransaction("setRunning") {
            @Override
            protected int updateTransaction() throws Exception {
                if (Boolean.getBoolean("catdv.shutdownChecks")) {
                    ResultSet rs = execQuery("SELECT * FROM version WHERE type='Running'");
                    // On startup a leftover 'Running' row means the last run did not stop cleanly.
                    // On shutdown a missing row means startup never wrote it. rs.next() == up
                    // covers both cases.
                    if (rs.next() == up) { // Running was written when we started up, or not when we shut down properly
                        System.out.println("***********************************************************************************");
                        System.out.println("********  WARNING: CatDV Server was not shut down / started up properly!!  ********");
                        System.out.println("***********************************************************************************");
                        logAction(1, "Error: " + (up ? "Start" : "Stop") + " server", "Server wasn't shut down/started up properly");
                    }
                    rs.close();
                }

                // The row is always deleted first, so at most one 'Running' row exists, and it is
                // written only while the server is up.
                execUpdate("DELETE FROM version WHERE type='Running'");
                if (up) {
                	PreparedStatement stmt = prepareStatement("INSERT INTO version VALUES('Running', ?)");
                    writeString(stmt, 1, logHost);
                    stmt.executeUpdate();
                    stmt.close();
                }
                return 1;
            }
        };

        tx.execute();
    }

    private void loadClipTypes() {
        // For now, we are not reloading the clip types if the tables are changed
        synchronized (getClass()) {
            // Loaded once and kept in static arrays for every instance. Later changes to clipTypes
            // are not seen.
            if (clipTypeIDs == null || clipTypeNames == null) {

                UpdateTransaction tx = new UpdateTransaction("loadClipTypes") {
                    @Override
                    protected int updateTransaction() throws Exception {
                        int numClipTypes = execCountQuery("SELECT COUNT(*) FROM clipTypes");
                        // The arrays are sized from COUNT(*) taken in the same transaction as the
                        // SELECT that fills them.
                        clipTypeIDs = new short[numClipTypes];
                        clipTypeNames = new String[numClipTypes];
                        int i = 0;
                        ResultSet rs = execQuery("SELECT * FROM clipTypes");
                        while (rs.next()) {
                            clipTypeIDs[i] = rs.getShort(1);
                            clipTypeNames[i] = readString(rs, 2);
                            ++i;
                        }
                        rs.close();
                        return i;
                    }
                };

                tx.execute();
            }
        }
    }

    /**
     * Needs loadClipTypes to have run first. Names are matched before numbers. A name starting
     * with a digit is parsed as a raw ID, so "12" gives 12, while "12a" or a value above 32767
     * throws NumberFormatException. An empty name throws NoSuchElementException.
     */
    private short getTypeID(String typeName) {
        for (int i = 0; i < clipTypeNames.length; ++i)
            if (typeName.equals(clipTypeNames[i]))
                return clipTypeIDs[i];
        if (typeName.length() > 0 && typeName.charAt(0) >= '0' && typeName.charAt(0) <= '9')
            return Short.parseShort(typeName);
        throw new NoSuchElementException("Unknown clip type " + typeName);
    }

    /**
     * Unknown IDs come back as their decimal text, which getTypeID parses back to the same ID.
     */
    private String getTypeName(short id) {
        for (int i = 0; i < clipTypeIDs.length; ++i)
            if (clipTypeIDs[i] == id)
                return clipTypeNames[i];
        return Integer.toString(id);
    }

    public synchronized String getSchemaVersion() {
        Transaction<String> tx = new Transaction<String>("getSchemaVersion") {
            @Override
            protected String transaction() throws Exception {
                String result;
                ResultSet rs = execQuery("SELECT version FROM version WHERE type='DB Schema'");
                if (rs.next())
                    result = readString(rs, 1);
                else
                    result = "<NONE>";
                rs.close();
                return result;
            }
        };

        return tx.execute();
    }

    /**
     * Runs as two separate transactions. The driver and instance lines are already appended when
     * the table counts start.
     */
    public synchronized StringBuffer appendStats(final StringBuffer buff) {
        UpdateTransaction infoTx = new UpdateTransaction("appendStats - 1") {
            @Override
            protected int updateTransaction() throws Exception {
                String ver;
                DatabaseMetaData dbInfo = getMetaData();

                buff.append("Database: ").append(dbInfo.getDatabaseProductName()).append(" ").append(dbInfo.getDatabaseProductVersion()).append("\n");
                ver = dbInfo.getDriverVersion();
                // Tidy up driver version
                if (ver.indexOf(" (") > 0)
                    ver = ver.substring(0, ver.indexOf(" ("));
                buff.append("Driver: ").append(ver).append("\n");
                buff.append("Instances: ").append(instanceCount).append("\n");

                return 1;
            }
        };
        infoTx.execute();

        Transaction<StringBuffer> tableTx = new Transaction<StringBuffer>("appendStats - 2") {
            @Override
            protected StringBuffer transaction() throws Exception {
                String sz = getDatabaseSize();
                if (sz != null)
                    buff.append("Database Size: ").append(sz).append("\n");

                appendTableSizes(buff);

                buff.append("Max ID: ").append(getCurrentMaxID()).append("\n");

                ResultSet rs = execQuery("SELECT * FROM version");
                while (rs.next())
                    buff.append(readString(rs, 1)).append(": ").append(readString(rs, 2)).append("\n");
                rs.close();
                return buff;
            }
        };
        return tableTx.execute();
    }

    protected void appendTableSizes(StringBuffer buff) throws SQLException {
        buff.append("Catalogs: ").append(execCountQuery("SELECT COUNT(*) FROM catalog")).append("\n");
        int numClips = execCountQuery("SELECT COUNT(*) FROM clip");
        // With 100 clips of which 5 have catalogID 0, this prints "Clips: 95 + 5" when the recycle
        // bin is on, and "Clips: 100" when it is off.
        int numTrash = execCountQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0"); // assuming trash catalog has ID = 0
        if (!useRecycleBin) // Shouldn't be anything in trash
            numTrash = 0;
        buff.append("Clips: ").append(numClips - numTrash);
        if (useRecycleBin)
            buff.append(" + ").append(numTrash);
        buff.append("\n");
        buff.append("ClipFields: ").append(execCountQuery("SELECT COUNT(*) FROM clipField")).append("\n");
        buff.append("Clip Usages: ").append(execCountQuery("SELECT COUNT(*) FROM clipUsage")).append("\n");
        buff.append("Tapes: ").append(execCountQuery("SELECT COUNT(*) FROM tapeInfo")).append("\n");
        buff.append("Thumbnails: ").append(execCountQuery("SELECT COUNT(*) FROM thumbnail")).append("\n");
        buff.append("SourceMedias: ").append(execCountQuery("SELECT COUNT(*) FROM sourceMedia")).append("\n");
        buff.append("SourceMediaFields: ").append(execCountQuery("SELECT COUNT(*) FROM sourceMediaField")).append("\n");
        buff.append("ImportSources: ").append(execCountQuery("SELECT COUNT(*) FROM importSource")).append("\n");
        buff.append("ImportSourceFields: ").append(execCountQuery("SELECT COUNT(*) FROM importSourceField")).append("\n");
        buff.append("FieldDefinitions: ").append(execCountQuery("SELECT COUNT(*) FROM fieldDefinition")).append("\n");
        buff.append("Audit Log: ").append(execCountQuery("SELECT COUNT(*) FROM auditLog")).append("\n");
    }

    public synchronized String getShortStats() {
        Transaction<String> tx = new Transaction<String>("getShortStats") {
            @Override
            protected String transaction() throws Exception {
                StringBuffer sb = new StringBuffer();
                sb.append(execCountQuery("SELECT COUNT(*) FROM catalog")).append(" catalogs, ");
                String sz = getDatabaseSize();
                if (sz != null)
                    sb.append(", ").append(sz);
                return sb.toString();
            }
        };
        return tx.execute();
    }

    /**
     * null means the size is unknown, and callers then leave the size out.
     */
    public String getDatabaseSize() {
        return null;
    }

    public synchronized List<SPermission> getPermissions(final int userID, final int groupID) {
        // Checked before any transaction is opened.
        checkEnterprise();

        Transaction<List<SPermission>> tx = new Transaction<List<SPermission>>("getPermissions") {
            @Override
            protected List<SPermission> transaction() throws Exception {
                ArrayList<SPermission> results = new ArrayList<SPermission>();
                String sql;
                // A userID or groupID below 0 means no filter on it, so -1, -1 returns every row.
                // In role mode a user's permissions come from their role's rows.
                if (useRoles) {
                    sql = "SELECT u.id, p.groupID, p.perms FROM c_roleperm p, c_user u WHERE p.roleID=u.roleID";
                    if (userID >= 0)
                        sql += " AND u.id=" + userID;
                    if (groupID >= 0)
                        sql += " AND p.groupID=" + groupID;
                } else {
                    sql = "SELECT * FROM c_permission";
                    // WHERE is added only when at least one filter applies, and AND only when both
                    // do.
                    if (userID >= 0 || groupID >= 0)
                        sql += " WHERE ";
                    if (userID >= 0)
                        sql += "userID=" + userID;
                    if (userID >= 0 && groupID >= 0)
                        sql += " AND ";
                    if (groupID >= 0)
                        sql += "groupID=" + groupID;
                }

                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    SPermission perm = readPermission(rs);
                    results.add(perm);
                }

                rs.close();
                return results;
            }
        };

        return tx.execute();
    }

}
