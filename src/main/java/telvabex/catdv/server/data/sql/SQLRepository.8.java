package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

/**
 * Clips are removed in two phases: IDs are first collected into tempClipsTable inside a
 * transaction, then deleteSelectedClips removes those rows and their dependents outside any
 * transaction.
 */
public abstract class SQLRepository extends DbConnection implements IDGenerator {
	protected static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");
	protected static boolean useInnoDBDelete = Boolean.getBoolean("catdv.useInnoDBDelete");
	protected static boolean useMySQLDeleteClips = Boolean.getBoolean("catdv.useMySQLDeleteClips");
	
	protected boolean useRecycleBin = false;
	
	protected String tempClipsTable = "tmpClips";
	protected String tempIDs2Table = "tmpIDs2";
		
	/**
	 * Handles three outcomes. Catalog 0 (the recycle bin) has its clips deleted but keeps its
	 * catalog row. Other catalogs either move their clips to catalog 0 or have them deleted, and
	 * the catalog row is always removed. Throws if the catalog is missing or not accessible.
	 * deletedClipInfo is filled only for catalogs other than 0.
	 */
	public synchronized String deleteCatalog(final int catalogID, final Map<Integer, String[]> deletedClipInfo) {
		// The transaction returns one of these codes, and the work after the commit depends on it.
		final int MARKED_FOR_DELETION = 1;
		final int MARKED_TRASH_FOR_DELETION = 2;
		final int MOVED_TO_TRASH = 3;
		
		final StringBuffer msg = new StringBuffer();
		final StringBuffer catalogName = new StringBuffer();
		
		final ByRef<Integer> refNumClips = new ByRef<Integer>(0);
		
		createTmpClipsTable();
		
		Transaction<Integer> tx = new Transaction<Integer>("deleteCatalog - clips") {
			@Override
			protected Integer transaction() throws Exception {
				String accessClause = getAccessWhereClause(16, true);
				String query = "SELECT name FROM catalog WHERE id=" + catalogID + (accessClause != null? (" AND " + accessClause) : "");
				if (DEBUG) {
					System.out.println(query);
				}
				ResultSet rset = execQuery(query);
				if (!rset.next()) {
					throw new RuntimeException("Catalog not found or not accessible");
				}

				catalogName.append(readString(rset, 1));
				
				// Catalog 0 is the recycle bin
				if (catalogID == 0) {
					
					// Cleared first so that IDs left from an earlier run are not deleted too.
					clearTmpClipsTable();					
					execUpdate("INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
	        					"SELECT id, sourceMediaID, importSourceID FROM clip WHERE catalogID = 0" );

					return MARKED_TRASH_FOR_DELETION;
				}
 
				ResultSet rs  = execQuery("SELECT clip.id, clip.name, catalog.name," +
						sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName") +
						"\tFROM clip " +
						" LEFT JOIN catalog ON (clip.catalogID = catalog.id) " +
						" LEFT JOIN sourceMedia ON (clip.sourceMediaID = sourceMedia.id) " +
						" WHERE clip.catalogID = " + catalogID);
				while (rs.next()) {
					int clipID = readInt(rs, 1);
					String clipName = readString(rs, 2);
					String clipCatalogName = readString(rs, 3);
					String mediaPath = readString(rs, 4);
					// Stores name, catalog name and media path, using an empty string when there
					// is no media.
					deletedClipInfo.put(clipID, new String[]{clipName, clipCatalogName, (mediaPath!=null?mediaPath:"")});
				}
				if (useRecycleBin) {
					// Move the clips to the recycle bin instead of deleting them
					refNumClips.value = execUpdate("UPDATE clip SET catalogID=0, modifyDate=" + System.currentTimeMillis() + " WHERE catalogID=" + catalogID);
					int metaclipMembers = execUpdate("UPDATE metaclip SET catalogID=0 WHERE catalogID=" + catalogID);
					int usages = execUpdate("UPDATE clipUsage SET catalogID=0 WHERE catalogID=" + catalogID);
					
					// Events are detached because the catalog row is deleted after this
					// transaction.
					execUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+catalogID);
					
					msg.append("Deleted " + catalogName + ", moved " + refNumClips.value + " clips, " + usages + " usages and " + metaclipMembers + " metaclip members to recycle bin");
					
					return MOVED_TO_TRASH;
				} else {
					clearTmpClipsTable();
					execUpdate("INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
							"SELECT id, sourceMediaID, importSourceID FROM clip WHERE catalogID = " + catalogID);
					
					execUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+catalogID);

					return MARKED_FOR_DELETION;
				}
			}
		};

		int action = tx.execute();
		
		// deleteSelectedClips asserts that no transaction is open, so it runs only after tx has
		// finished.
		if (action == MARKED_FOR_DELETION || action == MARKED_TRASH_FOR_DELETION) {
			// refNumClips is overwritten with the number of clips actually deleted.
			final String result = deleteSelectedClips(true, false, refNumClips);
			if (action == MARKED_FOR_DELETION)
				msg.append("Deleted " + catalogName + ": " + result);
			else 
				msg.append("Empty recycle bin: " + result);
		} else 	if (action == MOVED_TO_TRASH) {
			maybeCleanRecycleBin();
		}

		// Emptying the recycle bin never deletes catalog 0 itself.
		if (action == MARKED_TRASH_FOR_DELETION) {
			logAction(	3, "Emptied recycle bin", null, 
					refNumClips.value, 5, catalogID);
		} else {
			UpdateTransaction tx2 = new UpdateTransaction("deleteCatalog") {
				@Override
				protected int updateTransaction() throws Exception {
					// Catalog fields are removed before the catalog they belong to.
					execUpdate("DELETE FROM catalogField WHERE catalogID=" + catalogID);
					return execUpdate("DELETE FROM catalog WHERE id=" + catalogID);
				}
			};
			
			tx2.execute();

			logAction(	3, "Delete catalog", catalogName.toString(), 
					refNumClips.value, 5, catalogID);
		}

		return msg.toString();
	}
	
	/**
	 * Returns the number of IDs that could not be deleted. For 5 IDs where 1 does not exist and 1
	 * is in the bin without allowDeleteFromTrash, the result is 2. An ID given twice is found
	 * once, so the extra copy counts as a failure.
	 */
	public synchronized int deleteClips(final int[] clipIDs, final boolean allowDeleteFromTrash, final Map<Integer, String[]> deletedClipInfo) {		
		createTmpClipsTable();

		final Transaction<int[]> tx = new Transaction<int[]>("deleteClips") {
			@Override
			protected int[] transaction() throws Exception {
				ArrayList<Integer> toDelete = new ArrayList<Integer>();
				ArrayList<Integer> toRecycle = new ArrayList<Integer>();
				int numFailed = 0;
				
				int numClipsFound = 0;
				// An empty array runs no query and returns {0, 0}.
				if (clipIDs.length > 0) {
					ResultSet rs = execQuery("SELECT clip.id, clip.name, clip.catalogID, catalog.name," +
							sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName") +
							"\tFROM clip " +
							" LEFT JOIN catalog ON (clip.catalogID = catalog.id) " +
							" LEFT JOIN sourceMedia ON (clip.sourceMediaID = sourceMedia.id) " +
							" WHERE clip.id IN (" + idList(clipIDs) + ")");
					while (rs.next()) {
						int clipID = readInt(rs, 1);
						String clipName = readString(rs, 2);
						int catalogID = readInt(rs, 3);
						String catalogName = readString(rs, 4);
						String mediaPath = readString(rs, 5);
						numClipsFound++;
						if (useRecycleBin && catalogID == 0 && !allowDeleteFromTrash) {
							numFailed++;
						} else {
							// With the recycle bin on, clips outside the bin are moved into it.
							// Clips already in the bin, or all clips when the bin is off, are
							// deleted.
							if (useRecycleBin && catalogID != 0) {
								toRecycle.add(clipID);
							} else {
								toDelete.add(clipID);
							}
							deletedClipInfo.put(clipID, new String[]{clipName, catalogName, (mediaPath!=null?mediaPath:"")});
						}
					}
					
					numFailed += (clipIDs.length - numClipsFound);

					if (toRecycle.size() > 0) {
						String clipList = idList(toRecycle);
						// seq is bumped so that the move counts as a change to the clip.
						int numClips = execUpdate("UPDATE clip SET catalogID=0, seq=seq+1, modifyDate=" + System.currentTimeMillis() + " WHERE id IN (" + clipList + ")");
						int metaclipMembers = execUpdate("UPDATE metaclip SET catalogID=0 WHERE metaclipID IN (" + clipList + ")");
						int numClipUsages = execUpdate("UPDATE clipUsage SET catalogID=0 WHERE seqID IN (" + clipList + ")");

						System.out.println("deleteClips: moved " + numClips + " clips, " + numClipUsages + " usages and " + metaclipMembers + " metaclip members to recycle bin");
					}

					if (toDelete.size() > 0) {
						clearTmpClipsTable();
						execUpdate("INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
								" SELECT id, sourceMediaID, importSourceID " +
								" FROM clip WHERE id IN (" + idList(toDelete) + ")");
					}
				}
				return new int[] {toDelete.size(), numFailed};
			}
		};
		
		int[] txResult = tx.execute();

		int numToDelete = txResult[0];
		int numFailed = txResult[1];		
				
		if (numToDelete > 0) {
			// Only clip data is removed here. Media and thumbnails are left for housekeeping.
			String result = deleteSelectedClips(false, false, null);
			
			System.out.println("deleteClips: " + result);
		}
		return numFailed;
	}

	public synchronized int deleteMetaclipMembers(final int metaclipID) {
		Transaction<Integer> tx = new Transaction<Integer>("deleteMetaclipMembers") {
			@Override
			protected Integer transaction() throws Exception {
				return execUpdate("DELETE FROM metaclip WHERE metaclipID=" + metaclipID);
			}
		};
		
		return tx.execute();
	}
	
	/**
	 * Deletes clips that have been in the bin for more than 14 days, and clips whose catalog row
	 * no longer exists. It then runs a full orphan cleanup and removes unused text indexes.
	 */
	public synchronized String performHousekeeping() {
		// 86,400,000 ms. As a long, 14*ONEDAY = 1,209,600,000 ms.
		final long ONEDAY = 24 * 60 * 60 * 1000;
		
		System.out.println("Performing housekeeping...");

		// Remove everything that has been in the recycle bin for longer than two weeks, and clips of missing catalogs
		
		createTmpClipsTable();
		
		UpdateTransaction tx = new UpdateTransaction("performHousekeeping") {
			@Override
			protected int updateTransaction() throws Exception {
				clearTmpClipsTable();

				int marked = execUpdate("INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID)" +
						" SELECT id, sourceMediaID, importSourceID FROM clip" +
						" WHERE (catalogID = 0  AND modifyDate < " + (System.currentTimeMillis() - 14*ONEDAY) + ") " +
						" OR catalogID NOT IN (SELECT id FROM catalog)");

				System.out.println("Marked " + marked + " clips for removal");
				
				return marked;
			}
		};

		tx.execute();

		ByRef<Integer> numClips = new ByRef<Integer>(0);
		// performCleanup makes the media pass search whole tables, which also catches orphans not
		// linked to the marked clips.
		String msg = deleteSelectedClips(true, true, numClips);

		UpdateTransaction tx2 = new UpdateTransaction("performHousekeeping") {
			@Override
			protected int updateTransaction() throws Exception {
				// Text index rows that no indexed clip refers to any more.
				return execUpdate("DELETE FROM indexedText WHERE id NOT IN (SELECT indexedTextID FROM indexedClip)");
			}
		};

		int numUnusedTextIndexes  = tx2.execute();

		msg += ", " + numUnusedTextIndexes + " unused text indexes";

		logAction(1, "Housekeeping", msg, numClips.value, -1, -1);

		return msg;
	}

	/**
	 * Deletes every clip listed in tempClipsTable, plus rows that refer to those clips, and must
	 * be called outside a transaction. When deleteMedia or performCleanup is set, it also removes
	 * thumbnails, source media and import sources that no clip still uses. With performCleanup,
	 * the whole tables are searched for such rows, not just those linked to the listed clips.
	 */
	private String deleteSelectedClips(boolean deleteMedia, final boolean performCleanup, ByRef<Integer> refNumClips) {

		assertNotInATransaction();
		
		final boolean verbose = deleteMedia || performCleanup;

		// Delete clip fields
		int numClipFields = deleteMatchingRows("clipField", "clipID", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numClipFields +  " clip fields");
		
		// Delete clip usages
		int numClipUsages = deleteMatchingRows("clipUsage", "seqID", tempClipsTable, "clipID");
		// A usage is removed whether the clip is its sequence or its source.
		numClipUsages += deleteMatchingRows("clipUsage", "srcClipID", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numClipUsages +  " clip usages");

		// Delete meta clip members
		int numMetaClipMembers = deleteMatchingRows("metaclip", "metaclipID", tempClipsTable, "clipID");
		numMetaClipMembers += deleteMatchingRows("metaclip", "subclipID", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numMetaClipMembers +  " meta-clip members");

		// Delete markers fields
		int numMarkerFields = deleteMatchingRows("markerField", "clipID", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numMarkerFields +  " marker fields");
		
		// Delete markers
		int numMarkers = deleteMatchingRows("marker", "clipID", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numMarkers +  " markers");
				
		// Now delete indexed clip 
		int numIndexEntries = deleteMatchingRows("indexedClip", "clipID", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numIndexEntries +  " index entries");
		
		// Now delete clips
		int numClips = deleteMatchingRows("clip", "id", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numClips +  " clips");

		if (deleteMedia || performCleanup) {
			int numThumbnails;
			int numSourceMedia;
			int numImportSources;
			// This path reads every referenced ID into memory and deletes candidates one row at a
			// time. It commits every 1000 deletions, so 2500 thumbnails commit at 1000, at 2000
			// and at the final commit.
			if (useMySQLDeleteClips && !useInnoDBDelete) {

				int nums[] = new Transaction<int[]>("deleteSelectedClips/useMySQLdelete") {
					@Override
					protected int[] transaction() throws Exception {
						ResultSet rs;
						int numThumbnails;
						Set<Integer> referencedSourceMedia = new HashSet<Integer>();
						Set<Integer> referencedImportSources = new HashSet<Integer>();

						// Source media count as referenced if a clip uses them directly or through
						// its poster thumbnail. Values of -1 are not recorded.
						rs = execQuery("SELECT C.sourceMediaID,C.importSourceID, T.sourceMediaID " + " FROM clip C " + " LEFT JOIN thumbnail T ON (C.posterID = T.id)");
						while (rs.next()) {
							int sourceMediaID;
							sourceMediaID = readInt(rs, 1);
							if (sourceMediaID != -1) {
								referencedSourceMedia.add(sourceMediaID);
							}	
							int importSourceID = readInt(rs, 2);
							if (importSourceID != -1) {
								referencedImportSources.add(importSourceID);
							}
							sourceMediaID = readInt(rs, 3);
							if (sourceMediaID != -1) {
								referencedSourceMedia.add(sourceMediaID);
							}
						}
						rs.close();
						numThumbnails = 0;
						PreparedStatement deleteThumbnailStmt = prepareStatement("DELETE FROM thumbnail WHERE ID =?");

						// Without cleanup, only thumbnails whose media is listed in tempClipsTable
						// are candidates.
						rs = execQuery("SELECT id, sourceMediaID FROM thumbnail" + (performCleanup ? ""
								: ("," + tempClipsTable + " WHERE thumbnail.sourceMediaID = " + tempClipsTable + ".sourceMediaID")));
						while (rs.next()) {
							int thumbnailID = readInt(rs, 1);
							Integer sourceMediaID = readInteger(rs, 2);
							if (!referencedSourceMedia.contains(sourceMediaID)) {
								deleteThumbnailStmt.setInt(1, thumbnailID);
								deleteThumbnailStmt.executeUpdate();
								numThumbnails++;
								if (numThumbnails % 1000 == 0) {
									commit();
								}
							}
						}
						rs.close();
						deleteThumbnailStmt.close();
						commit();

						if (verbose) System.out.println("Removed " + numThumbnails + " thumbnails");

						int numSourceMedia = 0;
						int numSourceMediaFields = 0;
						PreparedStatement deleteSourceMedia = prepareStatement("DELETE FROM sourceMedia WHERE id=?");
						PreparedStatement deleteSourceMediaFields = prepareStatement("DELETE FROM sourceMediaField WHERE sourceMediaID=?");                                
						rs = execQuery("SELECT sourceMedia.id FROM sourceMedia " + (performCleanup ? ""
								: ("," + tempClipsTable + " WHERE sourceMedia.id = " + tempClipsTable + ".sourceMediaID")));                                        
						while (rs.next()) {
							Integer sourceMediaID = readInteger(rs, 1);
							if (!referencedSourceMedia.contains(sourceMediaID)) {
								deleteSourceMedia.setInt(1, sourceMediaID);
								numSourceMedia += deleteSourceMedia.executeUpdate();
								deleteSourceMediaFields.setInt(1, sourceMediaID);
								numSourceMediaFields += deleteSourceMediaFields.executeUpdate();
								if (numSourceMedia % 1000 == 0) {
									commit();
								}
							}
						}
						rs.close();
						deleteSourceMedia.close();
						deleteSourceMediaFields.close();
						commit();
						if (verbose) System.out.println("Removed " + numSourceMediaFields + " source media fields");
						if (verbose) System.out.println("Removed " + numSourceMedia + " source media");

						int numImportSources = 0;
						int numImportSourceFields = 0;

						PreparedStatement deleteImportSource = prepareStatement("DELETE FROM importSource WHERE id=?");
						PreparedStatement deleteImportSourceFields = prepareStatement("DELETE FROM importSourceField WHERE importSourceID=?");

						rs = execQuery("SELECT importSource.id FROM importSource " + (performCleanup ? ""
								: ("," + tempClipsTable + " WHERE importSource.id = " + tempClipsTable + ".importSourceID")));                                       
						while (rs.next()) {
							Integer importSourceID = readInteger(rs, 1);
							if (!referencedImportSources.contains(importSourceID)) {
								deleteImportSource.setInt(1, importSourceID);
								numImportSources += deleteImportSource.executeUpdate();
								deleteImportSourceFields.setInt(1, importSourceID);
								numImportSourceFields += deleteImportSourceFields.executeUpdate();
								if (numImportSources % 1000 == 0) {                                                                       
									commit();
								}
							}
						}
						rs.close();
						deleteImportSource.close();
						deleteImportSourceFields.close();
						commit();
						if (verbose) System.out.println("Removed " + numImportSourceFields + " import source fields");
						if (verbose) System.out.println("Removed " + numImportSources + " import sources");
						return new int []{numThumbnails,numSourceMedia,numSourceMediaFields,numImportSources,numImportSourceFields};
					}
				}.execute();
				numThumbnails = nums[0];
				numSourceMedia = nums[1];
				int numSourceMediaFields = nums[2];
				numImportSources = nums[3];
				int numImportSourceFields = nums[4];
			}
			
			else {
				// Delete import source fields
				String sql = "SELECT id FROM importSource ";
				// Without cleanup, only import sources of the listed clips are candidates.
				if (!performCleanup) {
					sql += "INNER JOIN  " + tempClipsTable + " ON (importSource.id = " + tempClipsTable + ".importSourceID)";
				}
				sql += "WHERE NOT EXISTS (SELECT 1 FROM clip WHERE importSource.id=clip.importSourceID)";
				int numImportSourceFields = deleteMatchingRowsForQuery("importSourceField", "importSourceID", sql);
				if (verbose) System.out.println("Removed " + numImportSourceFields +  " import source fields");

				// Delete import sources
				numImportSources = deleteMatchingRows("importSource", "id", tempIDs2Table, "ID");
				if (verbose) System.out.println("Removed " + numImportSources +  " import sources");

				sql = "SELECT thumbnail.id FROM thumbnail ";
				if (!performCleanup) {
					sql += "INNER JOIN  " + tempClipsTable + " ON (thumbnail.sourceMediaID = " + tempClipsTable + ".sourceMediaID)";
				}
				// A thumbnail is kept while any clip uses its media, any clip uses it as a poster,
				// or any usage refers to its media.
				sql += " WHERE NOT EXISTS (SELECT 1 FROM clip WHERE thumbnail.sourceMediaID=clip.sourceMediaID)" +
						" AND NOT EXISTS (SELECT 1 FROM clip WHERE clip.posterID=thumbnail.id)" +
						" AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE thumbnail.sourceMediaID = clipUsage.srcMediaID) ";

				numThumbnails = deleteMatchingRowsForQuery("thumbnail", "id", sql);
				if (verbose) System.out.println("Removed " + numThumbnails +  " thumbnails");

				sql = "SELECT sourceMedia.id FROM sourceMedia ";
				if (!performCleanup) {
					sql += "INNER JOIN  " + tempClipsTable + " ON (sourceMedia.ID = " + tempClipsTable + ".sourceMediaID)";
				}

				sql += " WHERE NOT EXISTS (SELECT 1 FROM clip WHERE sourceMedia.id=clip.sourceMediaID)" +
						" AND NOT EXISTS (SELECT 1 FROM clip,thumbnail WHERE sourceMedia.id=thumbnail.sourceMediaID AND clip.posterID=thumbnail.id)" +
						" AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE sourceMedia.id=clipUsage.srcMediaID) ";

				int numSourceMediaFields = deleteMatchingRowsForQuery("sourceMediaField", "sourceMediaID", sql);
				System.out.println("Removed " + numSourceMediaFields +  " source media fields");

				// Now delete source media
				numSourceMedia = deleteMatchingRows("sourceMedia", "id", tempIDs2Table, "ID");
				if (verbose) System.out.println("Removed " + numSourceMedia +  " source media");
			}
			if (refNumClips != null)
				refNumClips.value = numClips;
			
			// Marker and index counts are not part of this test.
			if (numClips == 0 && numClipFields == 0 && numImportSources == 0 && numClipUsages == 0 && numSourceMedia == 0 && numThumbnails == 0 && numMetaClipMembers == 0)
				return "Nothing to remove";
			
			return "Removed "+numClips+" clips, "+numImportSources+" import sources, "+numSourceMedia+" media, "+
			numThumbnails+" thumbnails, "+numClipUsages+" usages, "+numMetaClipMembers+" metaclip members";
		} else {
			if (numClips == 0) {
				return "Nothing to remove";
			}
			return "Removed "+numClips+" clips, "+numClipFields+" clip fields, "+numMetaClipMembers+" metaclip members, "+numClipUsages+" clip usages";
		}
	}

}
