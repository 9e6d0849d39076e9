package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;
import telvabex.util.Util;

/**
 * Every method wraps its work in a transaction object and runs it with execute(); numeric IDs are
 * concatenated into the SQL, while strings go through bound parameters or sqlEscape.
 */
public abstract class SQLRepository extends DbConnection implements IDGenerator {

	/**
	 * Set from either system property at class load; both enable console tracing.
	 */
	protected static boolean DEBUG = Boolean.getBoolean("catdv.debug") ||
		Boolean.getBoolean("catdv.jdbcdebug");

	// SourceMedia queries

	public synchronized SSourceMedia replaceSourceMedia(SSourceMedia media)
	{
		// Returns the caller's media if the row no longer exists, the stored media if its seq
		// differs (a conflict), and null only when the update succeeded.
		Transaction<SSourceMedia> tx = new Transaction<SSourceMedia>("replaceSourceMedia") {
			protected SSourceMedia transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM sourceMedia WHERE id=" + media.ID);
				if (!rs.next()) {
					rs.close();
					return media;
				}
				SSourceMedia oldMedia = readSourceMedia(rs);
				rs.close();
				if (oldMedia.seqNo != media.seqNo)
					return oldMedia;
				// Optimistic locking: the update only matches while the stored seq still equals
				// the caller's, so a concurrent change makes executeUpdate return 0 instead of
				// overwriting it.
				PreparedStatement replaceStmt = prepareStatement("UPDATE sourceMedia SET seq=?,fileDir=?,fileName=?,mtime=?,fileSize=?,tape=?,tcFmt=?,startTime=?,endTime=?,video=?,audio=?,tracks=?,importer=?,still=?,dataRate=?,omfRef=?,movieStart=?,movieDuration=?,movieFrames=?,startFrame=?,qttc=?,aspectRatio=?,archiveStatus=? WHERE id=? AND seq=?");
				int pos = writeSourceMedia(replaceStmt, media, 1);
				// Must follow writeSourceMedia, which fills parameter 1 as well; this overwrites
				// it with the bumped seq, e.g. seqNo 4 is stored as 5.
				replaceStmt.setInt(1, media.seqNo + 1);
				replaceStmt.setInt(pos++, media.ID);
				replaceStmt.setInt(pos++, media.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				if (success != 1)
					throw new SQLException("update failed");
				return null;
			}
		};
		return tx.execute();
	}

	public synchronized int bulkUpdateMediaLocation(final String fromDirectory, final String toDirectory)
	{
		UpdateTransaction tx = new UpdateTransaction("bulkUpdateMediaLocation") {
			protected int updateTransaction() throws Exception
			{
				if (DEBUG)
					System.out.println("bulkUpdateMediaLocation()");
				final PreparedStatement updateStmt = prepareStatement(
					"UPDATE sourceMedia SET fileDir = ? WHERE id = ?");
				int numRows = 0;
				final ResultSet rs = execQuery(
					"SELECT id,fileDir,fileName FROM sourceMedia WHERE fileDir LIKE '" +
					sqlEscape(fromDirectory, true) + "%'");
				while (rs.next()) {
					final int sourceMediaID = rs.getInt(1);
					String fileDir = rs.getString(2);
					String fileName = rs.getString(3);
					// wasNull reflects the last column read, so only rows whose fileName is NULL
					// are skipped.
					if (rs.wasNull())
						continue;
					// Swaps the matched prefix, e.g. fromDirectory "/a/", toDirectory "/b/",
					// fileDir "/a/x/" gives "/b/x/".
					String updatedDir = toDirectory + fileDir.substring(fromDirectory.length());
					if (DEBUG)
						System.out.println("[" + sourceMediaID + "] - '" + fileDir + fileName + "' -> '" + updatedDir + fileName + "'");
					updateStmt.setString(1, updatedDir);
					updateStmt.setInt(2, sourceMediaID);
					numRows += updateStmt.executeUpdate();
				}
				rs.close();
				return numRows;
			}
		};
		return tx.execute();
	}

	// Thumbnail queries

	public synchronized int insertThumbnail(final SThumbnail tb)
	{
		UpdateTransaction tx = new UpdateTransaction("insertThumbnail") {
			protected int updateTransaction() throws Exception
			{
				if (DEBUG)
					System.out.println("insert " + tb);
				PreparedStatement insertStmt = prepareStatement(
					"INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
				// ID goes in parameter 1; writeThumbnail fills the other eight from index 2.
				insertStmt.setInt(1, tb.ID);
				writeThumbnail(insertStmt, tb, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized boolean replaceThumbnail(final SThumbnail tb)
	{
		Transaction<Boolean> tx = new Transaction<Boolean>("replaceThumbnail") {
			protected Boolean transaction() throws Exception
			{
				PreparedStatement replaceStmt = prepareStatement(
					"UPDATE thumbnail SET sourceMediaID=?, mediaFrame=?, orientation=?, " +
					"image=?, recDate=?, tcFrame=?, tcFmt=?, dvInfo=? WHERE id=?");
				int pos = writeThumbnail(replaceStmt, tb, 1);
				replaceStmt.setInt(pos++, tb.ID);
				int count = replaceStmt.executeUpdate();
				replaceStmt.close();
				// False when no thumbnail has this ID.
				return count > 0;
			}
		};
		return tx.execute().booleanValue();
	}

	public synchronized int deleteThumbnails(final int[] thumbnailIDs)
	{
		Transaction<Integer> tx = new Transaction<Integer>("deleteThumbnails") {
			protected Integer transaction() throws Exception
			{
				// Null or empty input returns before an empty IN list could be built.
				if (thumbnailIDs == null || thumbnailIDs.length == 0)
					return Integer.valueOf(0);
				String thumbnailList = Util.join(thumbnailIDs, ",");
				// Posters are detached first so that no clip is left pointing at a thumbnail
				// removed by the next statement.
				execUpdate("UPDATE clip SET posterID = NULL WHERE posterID IN (" + thumbnailList + ")");
				return Integer.valueOf(execUpdate("DELETE FROM thumbnail WHERE id IN (" + thumbnailList + ")"));
			}
		};
		return tx.execute().intValue();
	}

	public synchronized SThumbnail[] getThumbnails(final int[] ids)
	{
		Transaction<SThumbnail[]> tx = new Transaction<SThumbnail[]>("getThumbnails") {
			protected SThumbnail[] transaction() throws Exception
			{
				// an empty IN list would not be valid SQL
				if (ids.length == 0)
					return new SThumbnail[0];
				StringBuffer buff = new StringBuffer("SELECT * FROM thumbnail WHERE id IN (");
				for (int i=0; i<ids.length; i++) {
					buff.append(ids[i]);
					buff.append(i<ids.length-1? "," : ")");
				}
				ResultSet rs = execQuery(buff.toString());
				List<SThumbnail> tmp = new ArrayList<SThumbnail>(ids.length);
				while (rs.next()) {
					SThumbnail thumbnail = readThumbnail(rs);
					tmp.add(thumbnail);
				}
				rs.close();
				SThumbnail[] results = new SThumbnail[tmp.size()];
				tmp.toArray(results);
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized SThumbnail getThumbnail(final int id)
	{
		Transaction<SThumbnail> tx = new Transaction<SThumbnail>("getThumbnail") {
			protected SThumbnail transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM thumbnail WHERE id=" + id);
				SThumbnail thumbnail = null;
				if (rs.next())
					thumbnail = readThumbnail(rs);
				rs.close();
				return thumbnail;
			}
		};
		return tx.execute();
	}
	// Clip queries

	public synchronized SClip getClipNoMetadata(final int id)
	{
		Transaction<SClip> tx = new Transaction<SClip>("getClipNoMetadata") {
			protected SClip transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM clip WHERE id=" + id);
				SClip clip = null;
				if (rs.next())
					clip = readClip(rs);
				rs.close();
				return clip;
			}
		};
		return tx.execute();
	}

	public synchronized SClip getClipNoMetadata(final String clipref)
	{
		Transaction<SClip> tx = new Transaction<SClip>("getClipNoMetadata") {
			protected SClip transaction() throws Exception
			{
				SClip clip = null;
				PreparedStatement stmt = prepareStatement("SELECT * FROM clip WHERE clipref=?");
				writeString(stmt, 1, clipref);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
					clip = readClip(rs);
				// Closing the statement also closes its ResultSet.
				stmt.close();
				return clip;
			}
		};
		return tx.execute();
	}

	public synchronized SField[] getClipFields(final int clipID)
	{
		Transaction<SField[]> tx = new Transaction<SField[]>("getClipFields") {
			protected SField[] transaction() throws Exception
			{
				ByRef<Integer> offset = new ByRef<Integer>(0);
				final ResultSet rs = execQuery(
					"SELECT clipField.*, fieldDefinition.*  FROM clipField " +
					" INNER JOIN fieldDefinition ON (clipField.fieldDefID = fieldDefinition.id) " +
					"WHERE clipField.clipID = " + clipID);
				List<SField> clipFields = new ArrayList<SField>();
				while (rs.next()) {
					// Offset restarts for each row; readField advances it past the clipField
					// columns, so the definition is read from the columns that follow, matching
					// the SELECT order.
					offset.value = 0;
					SField clipField = readField(rs, offset);
					clipField.fieldDefinition = readFromResultSet(rs, new SFieldDefinition(), offset);
					clipFields.add(clipField);
				}
				rs.close();
				return clipFields.toArray(new SField[clipFields.size()]);
			}
		};
		return tx.execute();
	}

	/**
	 * Returns the IDs of all the clips in the database.
	 *
	 * @return The list of clip IDs.
	 */
	public int[] getAllClipIDs()
	{
		Transaction<int[]> tx = new Transaction<int[]>("getClipMarkers") {
			protected int[] transaction() throws Exception
			{
				final int ALLOC_SIZE = 65535;
				// The buffer grows in steps of 65535 and is trimmed to the number of IDs read.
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
				clipIds = Arrays.copyOf(clipIds, numClips);
				return clipIds;
			}
		};
		return tx.execute();
	}

	/**
	 * Returns all the markers for the specified clip.
	 *
	 * @param clipID
	 *            The ID of the clip for which to return the markers.
	 *
	 * @return The list of markers.
	 */
	public synchronized SMarker[] getClipMarkers(final int clipID)
	{
		Transaction<SMarker[]> tx = new Transaction<SMarker[]>("getClipMarkers") {
			protected SMarker[] transaction() throws Exception
			{
				List<SMarker> markers = new ArrayList<SMarker>();
				ResultSet rs = execQuery(
					"SELECT marker.*, markerField.*, fieldDefinition.*  FROM marker " +
					" LEFT JOIN markerField ON (markerField.markerID = marker.id) " +
					" LEFT JOIN fieldDefinition ON (markerField.fieldDefID = fieldDefinition.id) " +
					" WHERE marker.clipID = " + clipID);
				SMarker currentMarker = null;
				List<SField> currentMarkerFields = null;
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SMarker marker = readFromResultSet(rs, new SMarker(), offset);
					SField field = readMarkerFieldOrNull(rs, offset);
					SFieldDefinition fieldDefinition = readFromResultSetOrNull(rs, new SFieldDefinition(), offset);
					// A change of marker.ID starts a new marker; the joins give one row per marker
					// field, or one row with null field columns for a marker without fields.
					if (currentMarker == null || marker.ID != currentMarker.ID) {
						// Fields are attached only when the marker has any, so a marker without
						// fields keeps its fields value unchanged.
						if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0) {
							currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);
						}
						currentMarker = marker;
						currentMarkerFields = new ArrayList<SField>();
						markers.add(currentMarker);
					}
					if (field != null) {
						field.fieldDefinition = fieldDefinition;
						currentMarkerFields.add(field);
					}
				}
				// The last marker's fields are flushed here because no later row triggers the
				// change of ID.
				if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0) {
					currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);
				}
				rs.close();
				return markers.toArray(new SMarker[markers.size()]);
			}
		};
		return tx.execute();
	}

	public synchronized int insertClipUsage(final SClipUsage usage)
	{
		UpdateTransaction tx = new UpdateTransaction("insertClipField") {
			protected int updateTransaction() throws Exception
			{
				PreparedStatement insertStmt = prepareStatement(
					"INSERT INTO clipUsage VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
				writeClipUsage(insertStmt, usage);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized int deleteClipUsages(final int seqID)
	{
		UpdateTransaction tx = new UpdateTransaction("deleteClipUsages") {
			protected int updateTransaction() throws Exception
			{
				return execUpdate("DELETE FROM clipUsage WHERE seqID=" + seqID);
			}
		};
		return tx.execute();
	}

	public synchronized int insertClip(final SClip clip, final int pos)
	{
		UpdateTransaction tx = new UpdateTransaction("insertClip") {
			protected int updateTransaction() throws Exception
			{
				if (DEBUG)
					System.out.println("insert " + clip);
				int insertPosition = pos;
				if (insertPosition == -1) {
					// -1 appends after the last clip; with no clips in the catalog MAX is NULL,
					// getInt gives 0 and the clip goes at position 1.
					ResultSet rs = execQuery("SELECT MAX(pos) FROM clip WHERE catalogID=" + clip.catalogID);
					rs.next();
					insertPosition = rs.getInt(1)+1;
					rs.close();
				}
				PreparedStatement insertStmt = prepareStatement(
					"INSERT INTO clip VALUES (" +
					"?,?,?,?,?,?,?,?,?,?," +
					"?,?,?,?,?,?,?,?,?,?," +
					"?,?,?,?,?,?,?,?,?,?," +
					"?,?,?,?,?,?,?,?,?,?," +
					"?" +
					")");
				// Parameter 1 is the ID; writeClip fills the remaining 40 placeholders from index
				// 2.
				insertStmt.setInt(1, clip.ID);
				int numRows = writeClip(insertStmt, clip, 2, insertPosition);
				insertStmt.executeUpdate();
				insertStmt.close();
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized SClip replaceClip(final SClip clip, final ByRef<SClip> oldClip)
	{
		// Returns the given clip if the row is gone, the stored clip if its seq differs, and null
		// on success; oldClip always receives the stored row when one exists.
		Transaction<SClip> tx = new Transaction<SClip>("replaceClip") {
			protected SClip transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM clip WHERE id=" + clip.ID);
				if (!rs.next()) {
					rs.close();
					return clip;
				}
				oldClip.value = readClip(rs);
				if (oldClip.value.seqNo != clip.seqNo)
					return oldClip.value;
				rs.close();
				PreparedStatement replaceStmt = prepareStatement("UPDATE clip SET " + 
					"seq=?,catalogID=?,userID=?,pos=?,clipref=?,name=?,tape=?,tapeInfo=?,bin=?," + 
					"inFrame=?,outFrame=?,in2Frame=?,out2Frame=?,fps=?,importSourceID=?,type=?," + 
					"seqNum=?,transition=?,modifyDate=?,notes=?,recDate=?,error=?,dvInfo=?," + 
					"dvRecdate=?,dvtc=?,sourceMediaID=?,posterID=?,mark=?,hidden=?,orientation=?," + 
					"good=?,clockAdjust=?,gmtDate=?,format=?,status=?,history=?,bigNotes=?,eventID=?," +
					"rating=?,protection=? " + 
					"WHERE id=? AND seq=?");
				// Passes the stored position so replacing a clip never moves it within its
				// catalog; parameter 1 is then overwritten with the next seq.
				int pos = writeClip(replaceStmt, clip, 1, oldClip.value.pos);
				replaceStmt.setInt(1, clip.seqNo + 1);
				replaceStmt.setInt(pos++, clip.ID);
				replaceStmt.setInt(pos++, clip.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				// A failed seq-guarded update is re-read to tell a deletion from a concurrent
				// modification; if the seq still matches, the failure is unexplained and is
				// thrown.
				if (success != 1) {
					new Throwable("replaceClip failed (update failed)").printStackTrace();
					rs = execQuery("SELECT * FROM clip WHERE id=" + clip.ID);
					if (!rs.next()) {
						System.out.println("Clip id " + clip.ID + "." + clip.seqNo + " has been deleted");
						rs.close();
						return clip;
					} else {
						oldClip.value = readClip(rs);
						if (oldClip.value.seqNo != clip.seqNo) {
							System.out.println("Clip id " + clip.ID + "." + clip.seqNo +
								" has been modified, new seqno " + oldClip.value.seqNo);
							rs.close();
							return oldClip.value;
						} else {
							throw new SQLException("update failed?!");
						}
					}
				}
				return null;
			}
		};
		return tx.execute();
	}

	public synchronized int replaceClipFields(final int clipID, final SField[] fields,
		final boolean update)
	{
		UpdateTransaction tx = new UpdateTransaction("replaceClipFields") {
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM clipField WHERE clipID=" + clipID);
				int numRows = 0;
				if (fields != null) {
					PreparedStatement insertfieldStmt = prepareInsertFieldStatment("clipField", "clipID");
					for (SField clipField : fields) {
						// Clip fields with a null or empty value are not stored; with update set,
						// existing fields are deleted first so the array replaces them.
						if (clipField != null && clipField.value != null && clipField.value.length() > 0) {
							writeField(insertfieldStmt, clipID, clipField);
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

	public synchronized int replaceMarkers(final int clipID, final SMarker[] markers,
		final boolean update)
	{
		UpdateTransaction tx = new UpdateTransaction("replaceMarkers") {
			protected int updateTransaction() throws Exception
			{
				if (update) {
					// Marker fields are deleted before their markers, since the subquery needs the
					// marker rows to find them.
					execUpdate("DELETE FROM markerField WHERE markerID IN " + 
						"(SELECT id FROM marker WHERE clipID =" + clipID + ")");
					execUpdate("DELETE FROM marker WHERE clipID=" + clipID);
				}
				int numRows = 0;
				if (markers != null) {
					PreparedStatement insertMarkerStmt = prepareInsertObject(SMarker.class);
					PreparedStatement insertMarkerFieldStmt = prepareInsertMarkerFieldStatment();
					for (SMarker marker: markers) {
						if (marker != null) {
							// Every marker gets a fresh ID, so IDs passed in are overwritten
							// before the insert.
							marker.ID = getNextID();
							insertObject(insertMarkerStmt, marker);
							if (marker.fields != null) {
								for (SField markerField: marker.fields) {
									if (markerField != null && markerField.value != null) {
										writeMarkerField(insertMarkerFieldStmt, clipID, marker.ID, markerField);
										insertMarkerFieldStmt.executeUpdate();
										// Counts marker fields written, not markers; fields with
										// an empty value are still inserted here.
										numRows++;
									}
								}
							}
						}
					}
					insertMarkerFieldStmt.close();
					insertMarkerStmt.close();
				}
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized int replaceSourceMediaFields(final int sourceMediaID, final SField[] fields,
		final boolean update)
	{
		UpdateTransaction tx = new UpdateTransaction("replaceSourceMediaFields") {
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM sourceMediaField WHERE sourceMediaID=" + sourceMediaID);
				int numRows = 0;
				if (fields != null) {
					PreparedStatement insertfieldStmt = prepareInsertFieldStatment("sourceMediaField", "sourceMediaID");
					for (SField sourceMediaField : fields) {
						// Unlike clip fields, empty values are stored; only null entries or null
						// values are skipped.
						if (sourceMediaField != null && sourceMediaField.value != null) {
							writeField(insertfieldStmt, sourceMediaID, sourceMediaField);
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

	public synchronized int replaceImportSourceFields(final int importSourceID,
		final SField[] importSourceFields, final boolean update)
	{
		UpdateTransaction tx = new UpdateTransaction("replaceImportSourceFields") {
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM importSourceField WHERE importSourceID=" + importSourceID);
				int numRows = 0;
				if (importSourceFields != null) {
					PreparedStatement insertfieldStmt = prepareInsertFieldStatment("importSourceField", "importSourceID");
					for (short i=0; i<importSourceFields.length; i++) {
						SField importSourceField = importSourceFields[i];
						// Only null entries are skipped; the field value itself is not checked.
						if(importSourceField != null && importSourceField != null) {
							writeField(insertfieldStmt, importSourceID, importSourceField);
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

	// Catalog queries

	public synchronized int setClipPositions(final int catalogID, final int[] clipIDs)
	{
		Transaction<Integer> tx = new Transaction<Integer>("setClipPositions") {
			protected Integer transaction() throws Exception
			{
				// Position is the array index from 0, e.g. {7,3} puts clip 7 at 0 and clip 3 at 1;
				// rows already in place or in another catalog are not touched, so the count is the
				// clips actually moved.
				PreparedStatement stmt = prepareStatement(
					"UPDATE clip SET pos=? WHERE id=? AND catalogID=? AND (pos<>? OR pos IS NULL)");
				int count = 0;
				for (int i=0; i<clipIDs.length; i++) {
					stmt.setInt(1, i);
					stmt.setInt(2, clipIDs[i]);
					stmt.setInt(3, catalogID);
					stmt.setInt(4, i);
					count += stmt.executeUpdate();
				}
				stmt.close();
				return count;
			}
		};
		return tx.execute().intValue();
	}
}
