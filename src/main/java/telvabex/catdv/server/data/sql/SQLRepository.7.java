package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

@SuppressWarnings("serial")
public abstract class SQLRepository extends DbConnection implements IDGenerator
{
	/**
	 * Thrown while preparing a catalog query when the catalog is absent; prepareSearch catches it.
	 */
	protected static class CatalogNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
	}

// repository properties

	protected boolean useSubSelects = false;
	/**
	 * These names are concatenated into SQL as they stand.
	 */
	protected String tempClipsTable = "tmpClips";
	protected String tempIDsTable = "tmpIDs";
	protected String tempCatalogIDTable = "tmpCatalogIDs";

	/**
	 * Compared with SUser.SYSTEM_USER.ID to decide whether catalogs are filtered.
	 */
	protected int clientUserID;
	/**
	 * When true, catalogs are filtered by joining tempCatalogIDTable; otherwise a SQL access WHERE
	 * clause is used.
	 */
	protected boolean useAccessControlLists;

// insert metaclip member

	public synchronized int insertMetaclipMember(final SMetaclipMember member)
	{
		UpdateTransaction tx = new UpdateTransaction("insertMetaclipMember")
		{
			protected int updateTransaction() throws Exception
			{
				// The four values are bound by position in the table's column order. A sequence of
				// -1 is stored as 65535 (-1 + 0xFFFF + 1).
				PreparedStatement insertStmt = prepareStatement ("INSERT INTO metaclip VALUES (?,?,?,?)");
				insertStmt.setInt(1, member.metaclipID);
				insertStmt.setInt(2, member.subclipID);
				// store negative sequence numbers as their unsigned 16-bit value
				insertStmt.setInt(3, member.sequence < 0 ? member.sequence+0xFFFF+1 : (int)member.sequence);
				insertStmt.setInt(4, member.catalogID);
				
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				return numRows;
			}
		};
		
		return tx.execute();
	}

// catalog CRUD

	public synchronized List<SCatalog> getCatalogs(final boolean useAccessControl, final boolean extraDetails, final boolean includeFields, final Map<Integer, SFieldDefinition> fieldDefLookup)
	{
		Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("getCatalogs")
		{
			protected List<SCatalog> transaction() throws Exception
			{
// build query
				String query = "SELECT catalog.* ";
				if (includeFields)
					query += ", catalogField.*";
				query += " FROM catalog";
				if (includeFields)
					query += " LEFT JOIN catalogField ON (catalogField.catalogID = catalog.id)";
				if (useAccessControl)
				{
					if (useAccessControlLists)
					{
						// The system user gets no join and so sees every catalog.
						if (clientUserID != SUser.SYSTEM_USER.ID)
						{
							// use a temp table for the access control list
							query += " INNER JOIN " + tempCatalogIDTable + " TC ON (catalog.id = TC.catalogID)";
						}
					}
					else
					{
						// use SQL-based security
						String where = getAccessWhereClause(1, true);
						// A null clause means no restriction, and no WHERE is added.
						if (where != null)
							query += " WHERE " + where;
					}
				}
// execute query
				List<SCatalog> sCatalogs = new ArrayList<SCatalog>();
				ResultSet rs = execQuery(query);
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				// The loop never calls rs.next() itself. readFieldsOptional must advance the
				// cursor and clear hasMore, so with the field join one catalog can consume several
				// rows.
				while (hasMore.value)
				{
					// The column offset restarts for each catalog because readCatalog and
					// readFieldsOptional walk the columns left to right.
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SCatalog catalog = readCatalog(rs, offset);
					catalog.fields = readFieldsOptional(includeFields, rs, offset, hasMore, fieldDefLookup);
					sCatalogs.add(catalog);
				}
				rs.close();
// get additional catalog details
				if (extraDetails)
					extraCatalogDetails(sCatalogs, false);
				return sCatalogs;
			}
		};
		return tx.execute();
	}

	public synchronized SCatalog getCatalog(final int catalogID, final boolean extraDetails)
	{
		Transaction<SCatalog> tx = new Transaction<SCatalog>("getCatalog")
		{
			protected SCatalog transaction () throws Exception
			{
				ResultSet rs = execQuery ("SELECT * FROM catalog WHERE id="+catalogID);
				SCatalog catalog = null;
				if (rs.next())
				{
					catalog = readCatalog(rs);
					// Wrapped in a list so the list-based extraCatalogDetails can serve a single
					// catalog.
					List<SCatalog> list = Collections.singletonList(catalog);
// get additional catalog details
					if (extraDetails)
						extraCatalogDetails(list, false);
				}
				rs.close();
				return catalog;
			}
		};
		return tx.execute();
	}

	public synchronized SField[] getCatalogFields(final int catalogID)
	{
		Transaction<SField[]> tx = new Transaction<SField[]>("getCatalogFields")
		{
			protected SField[] transaction () throws Exception
			{
				ByRef<Integer> offset = new ByRef<Integer>(0);
				ResultSet rs = execQuery ("SELECT catalogField.*, fieldDefinition.* " +
										  " FROM catalogField " +
										  " INNER JOIN fieldDefinition ON (catalogField.fieldDefID = fieldDefinition.id)" +
										  " WHERE catalogField.catalogID = "+catalogID);
				List<SField> catalogFields = new ArrayList<SField>();
				while (rs.next())
				{
					// catalogField columns come first, then fieldDefinition columns, matching the
					// SELECT order.
					offset.value = 0;
					SField catalogField = readField(rs, offset);
					catalogField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
					catalogFields.add(catalogField);
				}
				rs.close();
				return catalogFields.toArray(new SField[catalogFields.size()]);
			}
		};
		return tx.execute();
	}

// tape info CRUD

	public synchronized int insertTapeInfo(final STapeInfo info)
	{
		UpdateTransaction tx = new UpdateTransaction ("insertTapeInfo")
		{
			protected int updateTransaction () throws Exception
			{
				PreparedStatement insertStmt = prepareStatement 
					("INSERT INTO tapeInfo VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1, info.ID);
				writeTapeInfo(insertStmt, info, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				// log the operation
				logAction (4, "Insert tape", info.tapeName, 
						   7, info.ID);
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized STapeInfo replaceTapeInfo(final STapeInfo info)
	{
		Transaction<STapeInfo> tx = new Transaction<STapeInfo>("replaceTapeInfo")
		{
			protected STapeInfo transaction () throws Exception
			{
				STapeInfo oldInfo = getTapeInfo (info.ID);
				// An unknown id throws rather than returning null, since null here means success.
				if (oldInfo == null)
					throw new RuntimeException ("No such tape id="+info.ID);
				// If the stored sequence differs, the record was changed elsewhere; nothing is
				// written and the current record is returned. A null return means the update went
				// through.
				if (oldInfo.seqNo != info.seqNo)
					return oldInfo;
				PreparedStatement replaceStmt = prepareStatement
					("UPDATE tapeInfo " +
					 "SET seq=?,tapeName=?, groupID=?, description=?, notes=?, location=?, format=?, " +
					 "history=?, reelNumber=?, videographer=?, project=?, status=?, subject=?, media=?, " +
					 "whenCreated=?, whenLogged=?, whenModified=? " +
					 "WHERE id=? AND seq=?");
				// writeTapeInfo starts at position 1, so its first value lands in the seq slot and
				// is then overwritten with seqNo+1; it returns the next free position, used for
				// the WHERE id and seq. For example, seqNo 5 is stored as 6 and matches only a row
				// still at 5.
				int pos = writeTapeInfo(replaceStmt, info, 1);
				replaceStmt.setInt(1, info.seqNo+1);
				replaceStmt.setInt(pos++, info.ID);
				replaceStmt.setInt(pos++, info.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				if (success != 1)   /* 'success' will be 0 if the record with the ID # has seq != info.seqNo */
					throw new SQLException("update failed");
				// log the operation
				logAction (4, "Update tape", info.tapeName, 
						   7, info.ID);
				return null;
			}
		};

		return tx.execute();
	}

	public synchronized STapeInfo getTapeInfo(final String name)
	{
		Transaction<STapeInfo> tx = new Transaction<STapeInfo>("getTapeInfoStr")
		{
			protected STapeInfo transaction () throws Exception
			{
				PreparedStatement stmt = prepareStatement("SELECT * FROM tapeInfo WHERE tapeName=?");
				writeString(stmt, 1, name);
				ResultSet rs = stmt.executeQuery();
				STapeInfo stapeInfo = null;
				// Only the first tape with this name is returned.
				if (rs.next())
				{
					stapeInfo = readTapeInfo(rs);
					extraTapeDetails(stapeInfo);
				}
				stmt.close();
				return stapeInfo;
			}
		};
		return tx.execute();
	}

	public synchronized STapeInfo getTapeInfo(final int id)
	{
		Transaction<STapeInfo> tx = new Transaction<STapeInfo>("getTapeInfoID")
		{
			protected STapeInfo transaction () throws Exception
			{
				PreparedStatement stmt = prepareStatement ("SELECT * FROM tapeInfo WHERE id=?");
				stmt.setInt(1, id);
				ResultSet rs = stmt.executeQuery ();
				STapeInfo stapeInfo = null;
				if (rs.next())
				{
					stapeInfo = readTapeInfo(rs);
					extraTapeDetails(stapeInfo);
				}
				stmt.close ();
				return stapeInfo;
			}
		};
		return tx.execute ();
	}

	public synchronized List<STapeInfo> getTapeInfos()
	{
		Transaction<List<STapeInfo>> tx = new Transaction<List<STapeInfo>>("getTapeInfos")
		{
			protected List<STapeInfo> transaction() throws Exception
			{
				ArrayList<STapeInfo> results = new ArrayList<STapeInfo>();
				ResultSet rs = execQuery("SELECT * FROM tapeInfo");
				while (rs.next())
				{
					STapeInfo stapeInfo = readTapeInfo(rs);
					results.add(stapeInfo);
				}
				rs.close();
				extraTapeDetails(results);
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<SEvent> findEvents(final EventQuery query)
	{
		// The ID temp table must exist before the insert below.
		createTmpIDsTable();
		Transaction<List<SEvent>> tx = new Transaction<List<SEvent>>("findEvents")
		{
			protected List<SEvent> transaction () throws Exception
			{
// SQL query for catalogs & clips
				boolean joinOnClip = query.hasClips;
				boolean anyText = query.anyText != null;

				// user's groups
				String groups = getGroupsList();
				// A null list means no group restriction. An empty list means the user belongs to
				// no group, so the search is refused.
				if (groups != null && groups.length() == 0)
					throw new RuntimeException ("You're not a member of any groups");
				
// build SQL query
				String sql;
				if (joinOnClip)
					sql = buildEventQuery (query, true, groups);
				else if (anyText)
					sql = buildEventQuery (query, false, groups) + " UNION " +
						  buildEventQuery (query, true, groups);
				else
					sql = buildEventQuery (query, false, groups);
				// Clear before inserting so IDs from an earlier search on this connection are not
				// mixed in.
				clearTmpIDsTable();
				sql = "INSERT INTO " + tempIDsTable + " " + sql;
				System.out.println(sql);
				execUpdate (sql);
				// The subselect form applies DISTINCT. The join form returns one row per
				// temp-table row.
				if (useSubSelects)
					sql = "SELECT * FROM event WHERE id IN (SELECT DISTINCT id FROM " + tempIDsTable + ")";
				else
					sql = "SELECT event.* FROM event," + tempIDsTable + " WHERE event.id=" + tempIDsTable + ".id";
				System.out.println(sql);
// execute query
				ArrayList<SEvent> results = new ArrayList<SEvent>();
				ResultSet rs = execQuery(sql);
				while (rs.next())
				{
					SEvent event = readEvent(rs);
					results.add(event);
				}
				rs.close();
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<STapeInfo> findTapeInfos(final TapeQuery query)
	{
		createTmpIDsTable();
		Transaction<List<STapeInfo>> tx = new Transaction<List<STapeInfo>>("findTapeInfos")
		{
			protected List<STapeInfo> transaction () throws Exception
			{
// SQL query for catalogs & clips
				boolean joinOnClip = query.hasClips || query.clipName != null || query.clipNotes != null;
				boolean anyText = query.anyText != null;

				// user's groups
				String groups = getGroupsList();
				if (groups != null && groups.length() == 0)
					throw new RuntimeException ("You're not a member of any groups");
				
// build SQL query
				String sql;
				if (joinOnClip)
					sql = buildTapeQuery (query, true, groups);
				else if (anyText)
					sql = buildTapeQuery (query, false, groups) + " UNION " +
						  buildTapeQuery (query, true, groups);
				else
					sql = buildTapeQuery (query, false, groups);
				clearTmpIDsTable();
				sql = "INSERT INTO " + tempIDsTable + " " + sql;
				System.out.println(sql);
				execUpdate (sql);
				if (useSubSelects)
					sql = "SELECT * FROM tapeInfo WHERE id IN (SELECT DISTINCT id FROM " + tempIDsTable + ")";
				else
					sql = "SELECT tapeInfo.* FROM tapeInfo," + tempIDsTable + " WHERE tapeInfo.id=" + tempIDsTable + ".id";
				System.out.println(sql);
// execute query
				ArrayList<STapeInfo> results = new ArrayList<STapeInfo>();
				ResultSet rs = execQuery(sql);
				while (rs.next())
				{
					STapeInfo stapeInfo = readTapeInfo(rs);
					results.add(stapeInfo);
				}
				rs.close();
// get additional tape details
				extraTapeDetails(results);
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized int deleteTapeInfo(final int id)
	{
		UpdateTransaction tx = new UpdateTransaction("deleteTapeInfo")
		{
			protected int updateTransaction () throws Exception
			{
				// get tape name for logging
				ResultSet rs = execQuery("SELECT tapeName FROM tapeInfo WHERE id=" + id);
				rs.next();
				String tapeName = readString(rs, 1);
				rs.close();
				// delete
				int numRows = execUpdate ("DELETE FROM tapeInfo WHERE id=" + id);
				// log the operation
				logAction (4, "Delete tape", tapeName, 
						   7, id);
					
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized int assignClipsToTape(final String oldTape, final String oldTapeInfo, final String newTapeInfo)
	{
		Transaction<Integer> tx = new Transaction<Integer>("assignClipsToTape")
		{
			protected Integer transaction () throws Exception
			{
				if (oldTape == null && oldTapeInfo == null)
					throw new IllegalArgumentException();
				
				// With both given, the clause is "tape=? AND tapeInfo=?", and parameters are bound
				// in that order.
				String where = null;
				if (oldTape != null)
					where = "tape=?";
				if (oldTapeInfo != null)
					where = (where == null ? "" : where + " AND ") + 
							"tapeInfo=?";
				PreparedStatement countStmt = prepareStatement 
					("SELECT COUNT(*) FROM clip WHERE " + where);
				int pos = 1;
				if (oldTape != null)
					writeString (countStmt, pos++, oldTape);
				if (oldTapeInfo != null)
					writeString (countStmt, pos++, oldTapeInfo);
				ResultSet rs = countStmt.executeQuery ();
				// Count before updating, since afterwards the rows no longer match the old
				// tapeInfo value.
				int numClips = rs.next() ? rs.getInt(1) : 0;
				rs.close();
				countStmt.close();
				PreparedStatement updateStmt = prepareStatement 
					("UPDATE clip SET tapeInfo=? WHERE " + where);
				writeString (updateStmt, 1, newTapeInfo);
				// Position 1 holds the new value, so the WHERE parameters start at 2, in the same
				// order as the clause.
				pos = 2;
				if (oldTape != null)
					writeString (updateStmt, pos++, oldTape);
				if (oldTapeInfo != null)
					writeString (updateStmt, pos++, oldTapeInfo);
				updateStmt.executeUpdate ();
				updateStmt.close();
				// log the operation
				logAction (4, "Assign tape", oldTapeInfo + " to " + newTapeInfo, 
						   numClips, -1, -1);
				return numClips;
			}
		};
		return tx.execute();
	}

	public synchronized int prepareSearch(final QueryDefinition query)
	{
		// All four temp tables must exist before the transaction clears and fills them.
		createTmpClipsTable();
		createTmpClips2Table();
		createTmpIDsTable();
		createTmpIDs2Table();
		
		Transaction<Integer> tx = new Transaction<Integer>("prepareSearch")
		{
			protected Integer transaction () throws Exception
			{
				try
				{
					// The clip temp table is emptied so the count covers only this query.
					clearTmpClipsTable();
					if (query.isCatalogQuery())
						prepareCatalogQuery (query);
					else
						prepareClipQuery (query);
					int numClips = execCountQuery("SELECT COUNT(*) from " + tempClipsTable + "");
					return numClips;
				}
				catch (CatalogNotFoundException ex)
				{
					// A missing or inaccessible catalog becomes an unchecked exception that
					// callers can read.
					throw new RuntimeException ("Catalog not found or not accessible");
				}
			}
		};
		return tx.execute();
	}

	public synchronized List<String> getDistinctValues(final int attrID, final int fieldDefinitionID, final int catalogID, final int groupID)
	{
		Transaction<List<String>> tx = new Transaction<List<String>>("getDistinctValues")
		{
			protected List<String> transaction () throws Exception
			{
// compose the access control where-clause
				String accessClause;
				// A positive catalogID takes precedence over groupID. A groupID of 0 still selects
				// a group; only a negative one falls back to the user's access clause, which may
				// be null.
				if (catalogID > 0)
					accessClause = "catalog.id=" + catalogID;
				else if (groupID >= 0)
					accessClause = "catalog.groupID=" + groupID;
				else
					accessClause = getAccessWhereClause(1, true);
// where clauses
				ArrayList<String> whereClauses = new ArrayList<String>();
				// Rows with catalogID 0 are excluded.
				whereClauses.add("clip.catalogID!=0");
				if (accessClause != null)
					whereClauses.add(accessClause);
// SQL statement
				String sql = buildColumnQuery ("SELECT DISTINCT ", attrID, fieldDefinitionID, whereClauses, accessClause != null, null, null, null);
				System.out.println(sql);
// execute
				ArrayList<String> result = new ArrayList<String>();
				ResultSet rs = execQuery(sql);
				while (rs.next())
				{
					result.add(readString(rs, 1));
				}
				rs.close();
				return result;
			}
		};
		return tx.execute();
	}

}
