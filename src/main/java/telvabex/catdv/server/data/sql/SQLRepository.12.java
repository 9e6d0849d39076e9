package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.SCacheSet;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SIndexedClip;
import telvabex.catdv.shared.SIndexedText;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.catdv.shared.SService;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SWebWorkspace;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbNull;

/**
 * Every public method is synchronized on the repository and runs its SQL inside a Transaction or
 * UpdateTransaction, so calls on one instance never overlap.
 */
public abstract class SQLRepository extends DbConnection implements IDGenerator {

    /**
     * Table name used by the bulk index insert as its staging buffer.
     */
    protected String tempInsertBuffer = "tmpInsertBuffer";

    /**
     * A null array does nothing; null fields and fields whose value is null are skipped, so only
     * fields with a value get a row.
     */
    private void insertCustomObjectFields(final int customObjectID, final SField[] fields) throws SQLException {
        if (fields != null) {
            PreparedStatement insertfieldStmt = prepareInsertFieldStatment("customObjectField", "customObjectID");
            for (SField customObjectField : fields) {
                if (customObjectField != null) {
                    if (customObjectField.value != null) {
                        writeField(insertfieldStmt, customObjectID, customObjectField);
                        insertfieldStmt.executeUpdate();
                    }
                }
            }
            insertfieldStmt.close();
        }
    }

    public synchronized int deleteCustomObject(final int customObjectId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteCustomObject") {
            @Override
            protected Integer transaction() throws Exception {
                // Field rows go before the object row, and the returned count covers only the
                // customObject row.
                execUpdate("DELETE FROM customObjectField WHERE customObjectID = " + customObjectId);
                return execUpdate("DELETE FROM customObject WHERE id = " + customObjectId);
            }
        };
        return tx.execute();
    }

    public synchronized List<SCacheSet> getCacheSets() {
        Transaction<List<SCacheSet>> tx = new Transaction<List<SCacheSet>>("getCacheSetVersion") {
            @Override
            protected List<SCacheSet> transaction() throws Exception {
                List<SCacheSet> cacheSets = new ArrayList<SCacheSet>();
                ResultSet rs = execQuery("SELECT * FROM cacheSet");
                while (rs.next()) {
                    cacheSets.add(readFromResultSet(rs, new SCacheSet()));
                }
                rs.close();
                return cacheSets;
            }
        };
        return tx.execute();
    }

    public synchronized void incrementCacheSetVersion(final int cacheSetId) {
        UpdateTransaction tx = new UpdateTransaction("incrementCacheSetVersion") {
            @Override
            protected int updateTransaction() throws Exception {
                // Update first and insert only when no row matched, so the first increment of an
                // unknown cache set creates it at version 1.
                int rows = execUpdate("UPDATE cacheSet SET version = version + 1 WHERE id = " + cacheSetId);
                if (rows == 0) {
                    rows = execUpdate("INSERT INTO cacheSet (id, version) VALUES (" + cacheSetId + ",1)");
                }
                return rows;
            }
        };
        tx.execute();
    }

    public synchronized int clearIndexTables() {
        Transaction<Integer> tx = new Transaction<Integer>("clearIndexTables") {
            @Override
            protected Integer transaction() throws Exception {
                execUpdate("TRUNCATE TABLE indexedClip");
                execUpdate("TRUNCATE TABLE indexedText");
                // Always returns 1; TRUNCATE gives no useful row count.
                return 1;
            }
        };
        return tx.execute();
    }

    public synchronized SIndexedText getIndexedText(final String text) {
        Transaction<SIndexedText> tx = new Transaction<SIndexedText>("getIndexedText") {
            @Override
            protected SIndexedText transaction() throws Exception {
                SIndexedText indexedText = null;
                // Exact match on the escaped text; returns null when no row has it.
                ResultSet rs = execQuery("SELECT * FROM indexedText WHERE text = '" + sqlEscape(text, false) + "'");
                if (rs.next()) {
                    indexedText = readFromResultSet(rs, new SIndexedText());
                }
                rs.close();
                return indexedText;
            }
        };
        return tx.execute();
    }

    public synchronized int insertIndexedText(final SIndexedText indexedText) {
        UpdateTransaction tx = new UpdateTransaction("insertIndexedText") {
            @Override
            protected int updateTransaction() throws Exception {
                // A failed insert is taken to mean the text is already stored, so the ID of the
                // existing row is returned instead; the lookup expects such a row to exist.
                try {
                    return insertObject(indexedText);
                }
                catch (SQLException ex) {
                    ex.printStackTrace();
                    return getIndexedText(indexedText.text).ID;
                }
            }
        };
        return tx.execute();
    }

    public synchronized int replaceClipIndexEntries(final int clipID, final SIndexedClip[] indexEntries, final boolean update) {
        UpdateTransaction tx = new UpdateTransaction("insertIndexedClip") {
            @Override
            protected int updateTransaction() throws Exception {
                if (update) {
                    // With update set, existing entries are deleted by the clipID argument, while
                    // the new rows take each entry's own clipID.
                    execUpdate("DELETE FROM indexedClip WHERE clipID = " + clipID);
                }
                int numRows = 0;
                PreparedStatement stmt = prepareStatement("INSERT INTO indexedClip (indexedTextID, indexedAttribute, clipID) VALUES (?,?,?)");
                for (SIndexedClip indexEntry : indexEntries) {
                    stmt.setInt(1, indexEntry.indexedTextID);
                    stmt.setInt(2, indexEntry.indexedAttribute);
                    stmt.setInt(3, indexEntry.clipID);
                    // A row that fails to insert is printed and skipped, unlike the bulk path, so
                    // the returned count covers only the rows that went in.
                    try {
                        numRows += stmt.executeUpdate();
                    }
                    catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
                stmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Rows are staged in the temporary buffer table and then copied into indexedClip with a single
     * INSERT ... SELECT, so the returned count comes from that copy; any failing staged row aborts
     * the whole batch.
     */
    public synchronized int bulkInsertIndexEntries(final SIndexedClip[] indexEntries) {
        // The buffer table is set up before the transaction starts, and it is emptied inside the
        // transaction so rows left over from an earlier call are not copied again.
        createTmpInsertBuffer();
        UpdateTransaction tx = new UpdateTransaction("insertIndexedClip") {
            @Override
            protected int updateTransaction() throws Exception {
                clearTmpInsertBuffer();
                PreparedStatement stmt = prepareStatement("INSERT INTO " + tempInsertBuffer + " (id1, value, id2) VALUES (?,?,?)");
                for (SIndexedClip indexEntry : indexEntries) {
                    stmt.setInt(1, indexEntry.indexedTextID);
                    stmt.setInt(2, indexEntry.indexedAttribute);
                    stmt.setInt(3, indexEntry.clipID);
                    stmt.executeUpdate();
                }
                stmt.close();
                // Buffer columns map id1 to indexedTextID, value to indexedAttribute and id2 to
                // clipID, matching the order in which the staging insert fills them.
                return execUpdate("INSERT INTO indexedClip (indexedTextID, indexedAttribute, clipID) (SELECT id1, value, id2 FROM " + tempInsertBuffer + ")");
            }
        };
        return tx.execute();
    }

    public synchronized int deleteIndexEntriesForClip(final int clipID) {
        UpdateTransaction tx = new UpdateTransaction("deleteIndexEntriesForClip") {
            @Override
            protected int updateTransaction() throws Exception {
                return execUpdate("DELETE FROM indexedClip WHERE clipID = " + clipID);
            }
        };
        return tx.execute();
    }

    public synchronized List<SWebWorkspace> getWebWorkspaces() {
        Transaction<List<SWebWorkspace>> tx = new Transaction<List<SWebWorkspace>>("getAllWebWorkspace") {
            @Override
            protected List<SWebWorkspace> transaction() throws Exception {
                List<SWebWorkspace> webWorkspace = new ArrayList<SWebWorkspace>();
                // Returned in ascending pos order.
                String sql = "SELECT * FROM webWorkspace ORDER BY pos ASC";
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    webWorkspace.add(readFromResultSet(rs, new SWebWorkspace()));
                }
                rs.close();
                return webWorkspace;
            }
        };
        return tx.execute();
    }

    public synchronized SWebWorkspace getWebWorkspace(final Integer webWorkspaceID) {
        Transaction<SWebWorkspace> tx = new Transaction<SWebWorkspace>("getWebWorkspace") {
            @Override
            protected SWebWorkspace transaction() throws Exception {
                return loadObject(new SWebWorkspace(), webWorkspaceID);
            }
        };
        return tx.execute();
    }

    public synchronized int insertWebWorkspace(final SWebWorkspace sWebWorkspace) {
        Transaction<Integer> tx = new Transaction<Integer>("insertWebWorkspace") {
            @Override
            protected Integer transaction() throws Exception {
                return insertObject(sWebWorkspace);
            }
        };
        return tx.execute();
    }

    public synchronized int updateWebWorkspace(final SWebWorkspace sWebWorkspace) {
        Transaction<Integer> tx = new Transaction<Integer>("updateWebWorkspace") {
            @Override
            protected Integer transaction() throws Exception {
                return updateObject(sWebWorkspace);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteWebWorkspace(final int webWorkspaceID) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteWebWorkspace") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM webWorkspace WHERE id = " + webWorkspaceID);
            }
        };
        return tx.execute();
    }

    public synchronized List<SSharedLink> getSharedLinks() {
        Transaction<List<SSharedLink>> tx = new Transaction<List<SSharedLink>>("getSharedLinks") {
            @Override
            protected List<SSharedLink> transaction() throws Exception {
                List<SSharedLink> sharedLink = new ArrayList<SSharedLink>();
                // Newest links come first.
                String sql = "SELECT * FROM sharedLink ORDER BY createdDate DESC";
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    sharedLink.add(readFromResultSet(rs, new SSharedLink()));
                }
                rs.close();
                return sharedLink;
            }
        };
        return tx.execute();
    }

    public synchronized SSharedLink getSharedLink(final int sharedLinkID) {
        Transaction<SSharedLink> tx = new Transaction<SSharedLink>("getSharedLink") {
            @Override
            protected SSharedLink transaction() throws Exception {
                return loadObject(new SSharedLink(), sharedLinkID);
            }
        };
        return tx.execute();
    }

    public synchronized SSharedLink getSharedLinkByUID(final String uid) {
        Transaction<SSharedLink> tx = new Transaction<SSharedLink>("getSharedLink") {
            @Override
            protected SSharedLink transaction() throws Exception {
                // The uid is bound as a parameter; returns null when no link has that uid.
                PreparedStatement stmt = prepareStatement("SELECT * FROM sharedLink WHERE uid = ?");
                stmt.setString(1, uid);
                ResultSet rs = stmt.executeQuery();
                SSharedLink sSharedLink = null;
                if (rs.next()) {
                    sSharedLink = readFromResultSet(rs, new SSharedLink());
                }
                rs.close();
                stmt.close();
                return sSharedLink;
            }
        };
        return tx.execute();
    }

    public synchronized int insertSharedLink(final SSharedLink sSharedLink) {
        Transaction<Integer> tx = new Transaction<Integer>("insertSharedLink") {
            @Override
            protected Integer transaction() throws Exception {
                // This insert takes its ID from getNextID and overwrites any ID already on the
                // caller's object; the other inserts here leave ID handling to insertObject.
                sSharedLink.ID = getNextID();
                return insertObject(sSharedLink);
            }
        };
        return tx.execute();
    }

    public synchronized int updateSharedLink(final SSharedLink sSharedLink) {
        Transaction<Integer> tx = new Transaction<Integer>("updateSharedLink") {
            @Override
            protected Integer transaction() throws Exception {
                return updateObject(sSharedLink);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteSharedLink(final int sharedLinkID) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteSharedLink") {
            @Override
            protected Integer transaction() throws Exception {
                return deleteObject(SSharedLink.class, sharedLinkID);
            }
        };
        return tx.execute();
    }

    public synchronized List<SService> getServices(final String serviceType, final String serviceUID) {
        Transaction<List<SService>> tx = new Transaction<List<SService>>("getServices") {
            @Override
            protected List<SService> transaction() throws Exception {
                List<String> whereClauses = new ArrayList<String>();
                // Each null filter adds no condition, so passing both as null lists every service.
                if (serviceType != null) {
                    whereClauses.add(" serviceType = '" + sqlEscape(serviceType, false) + "' ");
                }
                if (serviceUID != null) {
                    whereClauses.add(" serviceUID = '" + sqlEscape(serviceUID, false) + "' ");
                }
                List<SService> sServices = new ArrayList<SService>();
                ResultSet rs = execQuery("SELECT * FROM service " + buildWhereClause(whereClauses));
                while (rs.next()) {
                    sServices.add(readFromResultSet(rs, new SService()));
                }
                rs.close();
                return sServices;
            }
        };
        return tx.execute();
    }

    public synchronized SService getService(final int serviceID) {
        Transaction<SService> tx = new Transaction<SService>("getService") {
            @Override
            protected SService transaction() throws Exception {
                return loadObject(new SService(), serviceID);
            }
        };
        return tx.execute();
    }

    public synchronized int insertService(final SService service) {
        UpdateTransaction tx = new UpdateTransaction("insertService") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(service);
            }
        };
        return tx.execute();
    }

    public synchronized int updateService(final SService service) {
        UpdateTransaction tx = new UpdateTransaction("updateService") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(service);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteService(final int serviceId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteService") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM service WHERE id = " + serviceId);
            }
        };
        return tx.execute();
    }

    public synchronized List<SJob> getJobs() {
        Transaction<List<SJob>> tx = new Transaction<List<SJob>>("getJobs") {
            @Override
            protected List<SJob> transaction() throws Exception {
                List<SJob> sJobs = new ArrayList<SJob>();
                ResultSet rs = execQuery("SELECT * FROM job");
                while (rs.next()) {
                    sJobs.add(readFromResultSet(rs, new SJob()));
                }
                rs.close();
                return sJobs;
            }
        };
        return tx.execute();
    }

    public synchronized List<SJob> findJobs(final String jobType, final String serviceType, final Integer parentJobID, final String[] statusFilters, final Long newerThan, final String[] sortByFields, final String[] sortDirs) {
        Transaction<List<SJob>> tx = new Transaction<List<SJob>>("getJobs") {
            @Override
            protected List<SJob> transaction() throws Exception {
                List<String> whereClauses = new ArrayList<String>();
                if (jobType != null) {
                    whereClauses.add(" jobType = '" + sqlEscape(jobType, false) + "' ");
                }
                if (serviceType != null) {
                    whereClauses.add(" serviceType = '" + sqlEscape(serviceType, false) + "' ");
                }
                if (parentJobID != null) {
                    // Only the DbNull.Integer object itself yields IS NULL, because == on Integer
                    // compares references; another Integer holding the same value is matched as an
                    // ordinary id.
                    whereClauses.add(" parentJobID" + ((parentJobID == DbNull.Integer) ? " IS NULL " : " = " + parentJobID + " "));
                }
                if (statusFilters != null) {
                    List<String> statusClauses = new ArrayList<String>();
                    for (String status : statusFilters) {
                        // A leading "!" turns the status into a not-equal test; all status tests
                        // are joined with OR and wrapped as one condition before being ANDed with
                        // the other filters.
                        if (status.startsWith("!")) {
                            statusClauses.add(" status <> '" + sqlEscape(status.substring(1), false) + "' ");
                        }
                        else {
                            statusClauses.add(" status = '" + sqlEscape(status, false) + "' ");
                        }
                    }
                    whereClauses.add(buildWhereClause(statusClauses, "OR", true));
                }
                if (newerThan != null) {
                    // newerThan is an age in milliseconds, not a timestamp; e.g. newerThan 60000
                    // with the clock at 1,000,000 keeps jobs with lastModifiedDate above 940,000.
                    whereClauses.add(" lastModifiedDate > " + (System.currentTimeMillis() - newerThan) + " ");
                }
                List<SJob> sJobs = new ArrayList<SJob>();
                String sql = "SELECT * FROM job " + buildWhereClause(whereClauses);
                sql += " ORDER BY ";
                if (sortByFields != null) {
                    for (int i = 0; i < sortByFields.length; i++) {
                        if (i > 0) {
                            sql += ", ";
                        }
                        String sortBy = sortByFields[i];
                        // A missing or short sortDirs defaults the remaining fields to ASC; field
                        // names and directions go through safeIdentifier and safeSortDir before
                        // being appended to the SQL.
                        String sortDir = (sortDirs == null || i >= sortDirs.length) ? "ASC" : sortDirs[i];
                        sql += (safeIdentifier(sortBy) + safeSortDir(sortDir));
                    }
                }
                else {
                    // Without sort fields the newest ids come first.
                    sql += "id DESC";
                }
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    sJobs.add(readFromResultSet(rs, new SJob()));
                }
                rs.close();
                return sJobs;
            }
        };
        return tx.execute();
    }

    public synchronized SJob getJob(final int jobID) {
        Transaction<SJob> tx = new Transaction<SJob>("getJob") {
            @Override
            protected SJob transaction() throws Exception {
                return loadObject(new SJob(), jobID);
            }
        };
        return tx.execute();
    }

    public synchronized int insertJob(final SJob job) {
        UpdateTransaction tx = new UpdateTransaction("insertJob") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(job);
            }
        };
        return tx.execute();
    }

    public synchronized int updateJob(final SJob job) {
        UpdateTransaction tx = new UpdateTransaction("updateJob") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(job);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteJob(final int jobId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteJob") {
            @Override
            protected Integer transaction() throws Exception {
                // Results are removed before their job, and the returned count is the sum of both
                // deletes.
                int numRows = execUpdate("DELETE FROM jobResult WHERE jobID = " + jobId);
                numRows += execUpdate("DELETE FROM job WHERE id = " + jobId);
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized List<SJobResult> getJobResults(final int jobId) {
        Transaction<List<SJobResult>> tx = new Transaction<List<SJobResult>>("getJobResults") {
            @Override
            protected List<SJobResult> transaction() throws Exception {
                List<SJobResult> sJobResults = new ArrayList<SJobResult>();
                ResultSet rs = execQuery("SELECT * FROM jobResult WHERE jobID = " + jobId);
                while (rs.next()) {
                    sJobResults.add(readFromResultSet(rs, new SJobResult()));
                }
                rs.close();
                return sJobResults;
            }
        };
        return tx.execute();
    }

    public synchronized SJobResult getJobResult(final int jobResultID) {
        Transaction<SJobResult> tx = new Transaction<SJobResult>("getJobResult") {
            @Override
            protected SJobResult transaction() throws Exception {
                return loadObject(new SJobResult(), jobResultID);
            }
        };
        return tx.execute();
    }

    public synchronized int insertJobResult(final SJobResult jobResult) {
        UpdateTransaction tx = new UpdateTransaction("insertJobResult") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(jobResult);
            }
        };
        return tx.execute();
    }

    public synchronized int updateJobResult(final SJobResult jobResult) {
        UpdateTransaction tx = new UpdateTransaction("updateJobResult") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(jobResult);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteJobResult(final int jobId, final int jobResultId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteJobResult") {
            @Override
            protected Integer transaction() throws Exception {
                // Both ids must match, so a result id paired with the wrong job deletes nothing
                // and returns 0.
                return execUpdate("DELETE FROM jobResult WHERE id = " + jobResultId + " AND jobID = " + jobId);
            }
        };
        return tx.execute();
    }

    public synchronized int getNextValue(final int sequence) {
        Transaction<Integer> tx = new Transaction<Integer>("getNextValue") {
            @Override
            protected Integer transaction() throws Exception {
                switch (sequence) {
                    case 1: // view set order
                        // Yields one past the current maximum, e.g. a highest viewSetOrder of 4
                        // gives 5.
                        return execCountQuery("SELECT MAX(viewSetOrder) FROM viewSet") + 1;
                    case 2: // view definition order
                        return execCountQuery("SELECT MAX(viewDefOrder) FROM viewDefinition") + 1;
                    default:
                        // Only sequences 1 and 2 are known; any other value throws inside the
                        // transaction.
                        throw new Exception("Unknown sequence");
                }
            }
        };
        return tx.execute();
    }

    /**
     * Returns {directory, file name}; null or empty input gives {null, null}, and a path without
     * the separator gives {null, path}.
     */
    protected String[] splitPath(String path) {
        if (path == null || path.length() == 0) {
            return new String[]{null, null};
        }
        // A path counts as Windows only if it starts with two backslashes or a drive prefix like
        // "C:\" followed by at least one more character; a bare "C:\" is split on '/' and comes
        // back as {null, "C:\"}.
        boolean isWindows = path.startsWith("\\\\") || ((path.length() > 3) && path.charAt(1) == ':' && path.charAt(2) == '\\');
        char separator = isWindows ? '\\' : '/';
        int p = path.lastIndexOf(separator);
        if (p < 0) {
            return new String[]{null, path};
        }
        // The directory keeps its trailing separator, e.g. "C:\media\clip.mov" splits into
        // "C:\media\" and "clip.mov", and "/vol/a.mov" into "/vol/" and "a.mov".
        String dir = path.substring(0, p + 1);
        String file = path.substring(p + 1);
        return new String[]{dir, file};
    }

    /**
     * Reverses splitPath; a null or empty dir returns the file name unchanged.
     */
    private String joinPath(String dir, String file) {
        if (dir == null || dir.length() == 0) {
            return file;
        }
        if (dir.endsWith("/") || dir.endsWith("\\")) {
            return dir + file;
        }
        // A separator is added only when dir lacks one, and it is always '/', so "C:\media" with
        // "a.mov" gives "C:\media/a.mov".
        return dir + "/" + file;
    }
}
