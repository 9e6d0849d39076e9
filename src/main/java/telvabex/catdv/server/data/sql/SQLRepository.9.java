package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;
import telvabex.util.Util;

public abstract class SQLRepository extends DbConnection implements IDGenerator
{
	/**
	 * Read once from the system property when the class loads, so changing the property later has
	 * no effect.
	 */
	protected static boolean useInnoDBDelete = Boolean.getBoolean("catdv.useInnoDBDelete");

	protected boolean useMySQLdelete = false;			// for MySQL DBMS, use MySQL-specific DELETE FROM syntax when deleting from two or more tables at once
	protected boolean useTop = false;					// use "TOP xxx" in SELECT instead of LIMIT
	protected boolean useRecycleBin = false;			// By default don't use the recycle bin - delete clips instead

	protected String tempClipsTable = "tmpClips";
	protected String tempIDs2Table = "tmpIDs2";

	protected boolean isEnterpriseServer;

private int deleteMatchingRowsForQuery(final String table, final String foreignKey, final String selectQuery)
{
	// The temp table must exist before the transaction, which then empties it so that only this
	// query's IDs drive the delete.
	createTmpIDs2Table();
	Transaction<Integer> tx = new Transaction<Integer>("deleteMatchingRows." + table) {
		protected Integer transaction() throws Exception
		{
			// Delete rows from tmpIDs2 table
			clearTmpIDs2Table();
			
			// Populate tmpIDs2.ID from supplied select query
			execUpdate("INSERT INTO " + tempIDs2Table + " (ID) " + selectQuery);
			
			// Delete from specified table where key matches tmpIDs2.ID
			return deleteMatchingRows(table, foreignKey, tempIDs2Table, "ID");
		}
	};
	return tx.execute().intValue();
}

private int deleteMatchingRows(final String table1, final String table1Key, final String inTable2, final String table2Key)
{
	Transaction<Integer> tx = new Transaction<Integer>("deleteSelectedRows." + table1) {
		protected Integer transaction() throws Exception
		{
			// The InnoDB row-by-row path takes priority over the MySQL multi-table syntax. The
			// portable IN subquery is used only when neither flag is set.
			if (useInnoDBDelete)
			{
				PreparedStatement deleteStmt = prepareStatement(
					"DELETE FROM " + table1 + " WHERE " + table1Key + " = ?");
				int numItems = 0;
				int i = 0;
				ResultSet rs = execQuery("SELECT " + table2Key + " FROM " + inTable2);
				while (rs.next())
				{
					deleteStmt.setInt(1, readInteger(rs, 1));
					numItems += deleteStmt.executeUpdate();
					// Commits every 1000 single-row deletes while the loop is still running, so
					// the work is split into several commits rather than one.
					if (++i % 1000 == 0)
						SQLRepository.this.commit();
				}
				rs.close();
				deleteStmt.close();
				return numItems;
			}
	
			if (useMySQLdelete)
			{
				return execUpdate(
					"DELETE " + table1 + " FROM " + table1 + "," + inTable2 + " WHERE " +
					table1 + "." + table1Key + " = " + inTable2 + "."+table2Key);
			}
	
			return execUpdate(
				"DELETE FROM " + table1 + " WHERE " + table1Key + " IN " +
				"(SELECT " + table2Key + " FROM " + inTable2 + ")");
		}
	};
	return tx.execute().intValue();
}

	/**
	 * Eliminate duplicate 'All Fields' field sets.
	 */
	public synchronized int validateFieldSetSettings()
	{
		// Only enterprise servers are checked. Others return 0 without touching settings.
		if (!this.isEnterpriseServer)
			return 0;

		UpdateTransaction tx = new UpdateTransaction("validateSettings") {
			protected int updateTransaction() throws Exception
			{
				boolean hasPrimaryFieldSet = false;
				ResultSet rs = execQuery("SELECT id,seq,type,name,NULL,userID,groupID,modified FROM settings "+
					" WHERE type = 2 AND name = 'All Fields'");
				List<SSettings> fieldSets = new ArrayList<SSettings>();
				while (rs.next())
				{
					SSettings fieldSet = readSettings(rs);
					// The id 0 set is only noted and is never deleted.
					if (fieldSet.ID == 0) // applies to all users
					{
						hasPrimaryFieldSet = true;
						continue;
					}
					fieldSets.add(fieldSet);
				}
				rs.close();
				
				// remove old All Field sets
				if (fieldSets.size() > 0)
				{
					// if there is no zero id field-set we have to set this one as zero
					if (!hasPrimaryFieldSet)
					{
						// With no id 0 set, the first duplicate is promoted to id 0 and dropped
						// from the list, so it survives the deletes below.
						execUpdate("UPDATE settings SET id = 0 WHERE id ="+fieldSets.get(0).ID);
						fieldSets.remove(0);
					}
					
					for (SSettings fieldSet : fieldSets)
						execUpdate("DELETE FROM settings WHERE id ="+fieldSet.ID);
				}
				
				// Always returns 0, whatever was changed.
				return 0;
			}
		};
		return tx.execute().intValue();
	}


	/**
	 * Migrate user permissions to roles.
	 * Makes a best effort to re-use existing roles.
	 */
	public synchronized int validateRoles()
	{
		UpdateTransaction tx = new UpdateTransaction("validateRoles") {
			protected int updateTransaction() throws Exception
			{
				// Find users without roles
				ArrayList<Integer> usersWithoutRole = new ArrayList<Integer>();
				ResultSet rs = execQuery("SELECT id FROM c_user WHERE roleID IS NULL OR roleID<0");
				while (rs.next())
				{
					int userID = rs.getInt(1);
					usersWithoutRole.add(new Integer(userID));
				}
				rs.close();
				
				// Returns before any output or logging when every user already has a role.
				if (usersWithoutRole.size() == 0)
					return 0;	// nothing to do!

				System.out.println("Synthesize roles...");
				
				// Retrieve existing roles
				Map<String,Integer> permsToRoles = new HashMap<String,Integer>();
				int newRoles = 0;
				rs = execQuery("SELECT * FROM c_roleperm ORDER BY groupID");
				int lastRoleID = -1;
				StringBuffer buff = new StringBuffer();
				while (rs.next())
				{
					int roleID  = rs.getInt(1);
					int groupID = rs.getInt(2);
					int perms = rs.getInt(3);
					// A change of roleID closes the signature built for the previous role, in the
					// form "groupID=perms," for each row, so it can be matched against user
					// signatures below.
					if (lastRoleID != roleID && buff.length() > 0)
					{
						permsToRoles.put(buff.toString(), new Integer(lastRoleID));
						System.out.println("Existing: " + buff + " -> " + lastRoleID);
						buff.setLength(0);
					}
					lastRoleID = roleID;
					buff.append(groupID).append("=").append(perms).append(",");
				}
				rs.close();
				if (buff.length() > 0)
				{
					permsToRoles.put(buff.toString(), new Integer(lastRoleID));
					System.out.println("Existing: " + buff + " -> " + lastRoleID);
				}

				// Try to determine a role for each user based on:
			 	{
					for (int i=0; i<usersWithoutRole.size(); i++)
					{
						int userID = usersWithoutRole.get(i).intValue();
						
						// (a) existing role with matching perms
						rs = execQuery("SELECT groupID,perms FROM c_permission WHERE userID=" + userID + " ORDER BY groupID");
						buff.setLength(0);
						boolean isSysAdmin = false;
						boolean isGroupAdmin = false;
						while (rs.next())
						{
							int groupID = rs.getInt(1);
							int perms = rs.getInt(2);
							// A user with group admin in group 0 is treated as system admin, and
							// this only affects the generated role name.
							if ((perms & 0x100) == 0x100)	// group admin permission
							{
								isGroupAdmin = true;
								if (groupID == 0)
									isSysAdmin = true;
							}
							buff.append(groupID).append("=").append(perms).append(",");
						}
						rs.close();
						
						String permSignature = buff.toString();
						Integer roleID = permsToRoles.get(permSignature);
						// Users with no permission rows get an empty signature. The first of them
						// creates a role for it, and the rest then share that role.
						if (roleID == null)
						{
							// (b) generate role
							roleID = new Integer(getNextID());
							// The name index starts at the number of known signatures and climbs
							// until no c_role row has that name, so generated names never collide
							// with existing roles.
							int index = permsToRoles.size();
							String name;
							for (;;)
							{
								name = "## ";
								name += (isSysAdmin ? "SYSADMIN" : isGroupAdmin ? "GROUPADMIN" : "OTHER");
								name += "-" + index + " ##";

								// Check for duplicates
								rs = execQuery("SELECT 1 FROM c_role WHERE name='" + sqlEscape(name, false)+"'");
								if (rs.next() == false)
								{
									break;	// not matched - OK
								}
								System.out.println(name + " already exists, skipping");
								index++;
								rs.close();
							}
							rs.close();
							execUpdate("INSERT INTO c_role VALUES(" + roleID + ",'" + sqlEscape(name, false) + "',NULL,NULL)");
							
							// generate role
							permsToRoles.put(permSignature, roleID);
							System.out.println("Generated: " + permSignature + " -> " + roleID + " '" + sqlEscape(name, false)+"'");
							String[] perms = Util.split(permSignature, ',');
							// The signature always ends with a comma, so the element after the
							// last comma is skipped and only the "groupID=perms" entries are
							// parsed into c_roleperm rows.
							for (int j=0; j<perms.length-1; j++)
							{
								int p = perms[j].indexOf('=');
								int groupID = Integer.parseInt(perms[j].substring(0, p));
								int value = Integer.parseInt(perms[j].substring(p+1));
								execUpdate("INSERT INTO c_roleperm VALUES(" + roleID + "," + groupID + "," + value + ")");
							}
							newRoles++;
						}
						
						// assign role to user
						execUpdate("UPDATE c_user SET roleID=" + roleID + " WHERE id=" + userID);
					}
			 	}
				
				logAction(5, "Migrate Roles", "Auto-generated " + newRoles + " role(s) for " + usersWithoutRole.size() + " user(s)");

			 	return newRoles;
			}
		};
		return tx.execute().intValue();
	}

	/**
	 * Auto-clean Recycle Bin - maximum of 5000 items, oldest first - keep 5% free space (i.e. 250)
	 * Only deletes items older than two hours.
	 */
	public synchronized void maybeCleanRecycleBin()
	{
		final long ONEHOUR = 1000L * 60 * 60;
		if (!useRecycleBin)
			return;
			
		System.out.println("Maybe clean recycle bin...");
		createTmpClipsTable();
		
		Transaction<Boolean> tx = new Transaction<Boolean>("maybeCleanRecycleBin") {
			protected Boolean transaction() throws Exception
			{
				// Clips in catalog 0 are the ones counted as the recycle bin here.
				int totalCount = execCountQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
				if (totalCount > 5000)
				{
					// Items modified within the last two hours are never chosen, even when the bin
					// is over the cap.
					long cutoff = System.currentTimeMillis() - ONEHOUR*2;
					// Trims the bin to 250 below the 5000 cap, for example 5600 items gives 850 to
					// delete and leaves 4750 if enough items are older than the cutoff.
					int toDelete = (totalCount - 5000 + 250);
					clearTmpClipsTable();	// first flush any existing items in this temp table (shouldn't be any)
					int numCandidates = execUpdate(
						"INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
						" SELECT " + (useTop? "TOP " + toDelete : "") + " id, sourceMediaID, importSourceID " +
						" FROM clip WHERE catalogID=0 AND modifyDate < " + cutoff + " ORDER BY modifyDate " +
						(useTop? "" : " LIMIT " + toDelete));
					// False when nothing is old enough, so no delete pass is run.
					return (numCandidates > 0);
				}
				else
					return false;
			}
		};
		// The delete runs after the selection transaction has finished and acts on whatever it
		// left in the temp clips table.
		boolean deleteSelectedClips = tx.execute().booleanValue();
		if (deleteSelectedClips)
		{
			ByRef<Integer> numClips = new ByRef<Integer>(0);
			String result = deleteSelectedClips(true/*deleteMedia*/, false/*performCleanup*/, numClips);
			System.out.println("Clean recycle bin: " + result);
			if (numClips.value > 0)
				logAction(0, "Recycle bin", "Cleaned " + numClips.value + " clips", numClips.value, -1, -1);
		}
	}

	/**
	 * Clean Recycle Bin - completely clears items older than 14 days.
	 * If there are more than 5000 items maybeCleanRecycleBin will delete the oldest items above this level.
	 */
	public synchronized void cleanRecycleBin()
	{
		final long ONEDAY = 1000L * 60 * 60 * 24;
		if (!useRecycleBin)
			return;
			
		System.out.println("Clean recycle bin...");
		createTmpClipsTable();
		
		UpdateTransaction tx1 = new UpdateTransaction("cleanRecycleBin - mark") {
			protected int updateTransaction() throws Exception
			{
				clearTmpClipsTable();	// first flush any existing items in this temp table (shouldn't be any)
				return execUpdate(
					"INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
					" SELECT id, sourceMediaID, importSourceID FROM clip " +
					" WHERE catalogID=0 AND modifyDate < " + (System.currentTimeMillis() - ONEDAY*14)); 
			}
		};
		tx1.execute();

		ByRef<Integer> numClips = new ByRef<Integer>(0);
		String result = deleteSelectedClips(true/*deleteMedia*/, false/*performCleanup*/, numClips);
		// Nothing to do is still logged, unlike in maybeCleanRecycleBin.
		if (numClips.value == 0)
			logAction(0, "Recycle bin", "Nothing to do", 0, -1, -1);
		else
		{
			System.out.println("Cleaned Recycle Bin: " + result);
			logAction(0, "Recycle bin", "Cleaned " + numClips.value + " clips", numClips.value, -1, -1);
		}
	}

	public synchronized int prepareSearchById(final int[] clipIds)
	{
		createTmpClipsTable();

		/**
		 * Populates <tempClipsTable> with the clips whose ids are supplied
		 */
		UpdateTransaction tx = new UpdateTransaction("prepareSearchById") {
			protected int updateTransaction() throws Exception
			{
				int numRows = 0;
				
				clearTmpClipsTable();
				
				// Construct the clipIds as a string i.e. 1,2,3
				if (clipIds.length > 0)
				{
					StringBuilder clipIdList = new StringBuilder();
					for (int i = 0; i < clipIds.length; i++)
					{
						if (i > 0)
							clipIdList.append(",");
						clipIdList.append(Integer.toString(clipIds[i]));
					}
					// populate temp clip table with final results 
					numRows = execUpdate(
					   "INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID, modifyDate ) " +
					   " SELECT id, sourceMediaID, importSourceID, modifyDate" +
					   " FROM clip" +
					   " WHERE id IN (" + clipIdList + ")"
					   );
					return numRows;
				}
				return numRows;
			}
		};
		return tx.execute().intValue();
	}

	/**
	 * Get the list of all meta-members for a clip.
	 */
	public synchronized List<SMetaclipMember> getMetaclipMembers(final int metaclipID)
	{
		Transaction<List<SMetaclipMember>> tx = new Transaction<List<SMetaclipMember>>("getMetaclipMembers") {
			protected List<SMetaclipMember> transaction() throws Exception
			{
				List<SMetaclipMember> results = new ArrayList<SMetaclipMember>();

				ResultSet rs = execQuery("SELECT metaclip.* from metaclip WHERE metaclip.metaclipID=" + metaclipID + " ORDER BY metaclip.sequence");

				while (rs.next())
				{
					SMetaclipMember member = readMetaclipMember(rs);
					results.add(member);
				}
				rs.close();
				return results;
			}
		};
		return tx.execute();
	}

	/**
	 * Gets all clip usages for the specified sequence.
	 * @param sequenceId
	 * @return list of clip usages
	 */
	public synchronized List<SClipUsage> getClipUsagesForSequence(final int sequenceId)
	{
		Transaction<List<SClipUsage>> tx = new Transaction<List<SClipUsage>>("getClipUsagesForSequence") {
			protected List<SClipUsage> transaction() throws Exception
			{
				List<SClipUsage> results = new ArrayList<SClipUsage>();
				PreparedStatement stmt = prepareStatement(
					"SELECT * FROM clipUsage WHERE seqID = ? ORDER BY destInFrame ASC"
					);
				stmt.setInt(1, sequenceId);
				ResultSet rs = stmt.executeQuery();
				while (rs.next())
				{
					SClipUsage usage = readClipUsage(rs);
					results.add(usage);
				}
				stmt.close();
				return results;
			}
		};
		return tx.execute();
	}

	/**
	 * Gets the distinct source media used by clip usages of the specified sequence.
	 * @param sequenceId
	 * @return list of source media
	 */
	public synchronized List<SSourceMedia> getSourceMediaForSequence(final int sequenceId)
	{
		Transaction<List<SSourceMedia>> tx = new Transaction<List<SSourceMedia>>("getSourceMediaForSequence") {
			protected List<SSourceMedia> transaction() throws Exception
			{
				List<SSourceMedia> results = new ArrayList<SSourceMedia>();
				PreparedStatement stmt = prepareStatement(
					"SELECT DISTINCT sourceMedia.* " +
					" FROM sourceMedia " +
					" INNER JOIN clipUsage ON (clipUsage.srcMediaID = sourceMedia.id)" +
					" WHERE clipUsage.seqID = ?"
					);
				stmt.setInt(1, sequenceId);
				ResultSet rs = stmt.executeQuery();
				while (rs.next())
				{
					SSourceMedia usage = readSourceMedia(rs);
					results.add(usage);
				}
				stmt.close();
				return results;
			}
		};
		return tx.execute();
	}

public synchronized List<SCatalog> getCatalogs(final QueryDefinition query)
{
	Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("getCatalogs") {
		protected List<SCatalog> transaction() throws Exception
		{
			List<SCatalog> results = new ArrayList<SCatalog>();

			String q = "SELECT * FROM catalog WHERE ";
			if (query.catalogName != null)
			{
				// Names longer than 255 characters are rejected before any query is built.
				if (query.catalogName.length() > 255)
					throw new RuntimeException("Bad catalog name");
				q += "catalog.name='" + sqlEscape(query.catalogName, false) + "'";
				
				// A negative group matches the name in any group.
				if (query.catalogGroup >= 0)
					q += " AND catalog.groupID=" + query.catalogGroup;
			}
			else
				q += "catalog.id=" + query.catalogID;

			ResultSet rs = execQuery(q);
			while (rs.next())
			{
				SCatalog catalog = readCatalog(rs);
				results.add(catalog);
			}
			rs.close();
			return results;
		}
	};
	return tx.execute();
}



	private int extraTapeDetails(final List<STapeInfo> tapes)
	{
		UpdateTransaction tx = new UpdateTransaction("extraTapeDetails") {
			protected int updateTransaction() throws Exception
			{
				// If two tapes share a name, only the later one in the list is updated.
				Map<String, STapeInfo> infoByName = new HashMap<String,STapeInfo>(tapes.size());
				for (int i=0; i<tapes.size(); i++)
				{
					STapeInfo info = tapes.get(i);
					infoByName.put(info.tapeName, info);
				}
				// Tapes with no clips keep their existing counts and dates, and tape names that
				// are not in the list are ignored.
				ResultSet rs = execQuery("SELECT tapeInfo,COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM clip GROUP BY tapeInfo");
				while (rs.next())
				{
					String name = readString(rs, 1);
					int count = rs.getInt(2);
					long minTime = rs.getLong(3);
					long maxTime = rs.getLong(4);
					STapeInfo info = infoByName.get(name);
					if (info != null)
					{
						info.numClips = count;
						info.minGMTDate = minTime;
						info.maxGMTDate = maxTime;
					}
				}
				rs.close();
				return 1;
			}
		};
		return tx.execute().intValue();
	}

	private int extraTapeDetails(final STapeInfo tapeInfo)
	{
		UpdateTransaction tx = new UpdateTransaction("extraTapeDetails1") {
			protected int updateTransaction() throws Exception
			{
				// A null tape returns 0 without running a query.
				if (tapeInfo == null)
					return 0;

				PreparedStatement stmt = prepareStatement("SELECT COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM clip WHERE tapeInfo=?");
				writeString(stmt, 1, tapeInfo.tapeName);
				ResultSet rs = stmt.executeQuery();
				// An aggregate without GROUP BY yields one row. For an unused tape the count is 0,
				// and getLong turns the NULL MIN and MAX into 0.
				while (rs.next())
				{
					int count = rs.getInt(1);
					long minTime = rs.getLong(2);
					long maxTime = rs.getLong(3);
					tapeInfo.numClips = count;
					tapeInfo.minGMTDate = minTime;
					tapeInfo.maxGMTDate = maxTime;
				}
				rs.close();
				stmt.close();
				return 1;
			}
		};
		return tx.execute().intValue();
	}

}
