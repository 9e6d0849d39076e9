package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.data.DbConnection;
import telvabex.util.ArrayUtils;
import telvabex.util.ByRef;

/**
 * Each public method runs its SQL inside a Transaction or UpdateTransaction. Because the methods
 * are synchronized, calls on one instance run one at a time.
 */
public abstract class SQLRepository extends DbConnection implements IDGenerator
{
	/**
	 * Debug output is on when either system property is set to true.
	 */
	protected static boolean DEBUG = Boolean.getBoolean("catdv.debug") ||
	                                 Boolean.getBoolean("catdv.jdbcdebug");

	protected String tempClipsTable = "tmpClips";
	protected boolean isEnterpriseServer;

	/**
	 * Fills clip counts, date ranges, clip types, tapes and file dates into the given catalogs in
	 * place. Returns 1 when full details were read, and 0 for an empty list or counts only.
	 */
	protected int extraCatalogDetails(final List<SCatalog> results, final boolean useTmpClips)
	{
		UpdateTransaction tx = new UpdateTransaction("extraCatalogDetails") {
			protected int updateTransaction() throws Exception 
			{
				ResultSet rs;

				// An empty list returns before any query, which also keeps an empty IN clause out
				// of the SQL.
				if (results.size() == 0) {
					return 0;
				}

				long t0 = System.currentTimeMillis();
				if (DEBUG) {
					System.out.println("Extra details for " + results.size() + " catalogs");
				}
			
				// Build map used to id catalog details to a specific catalog.
				Map<Integer,SCatalog> catalogsByID = new HashMap<Integer,SCatalog>();
				for (SCatalog s : results) {
					catalogsByID.put(s.ID, s);
				}

				// tables may already hold a WHERE clause joining the temporary clips table. where
				// records whether the next condition must start with WHERE or AND, and the import
				// source query relies on it.
				String tables = useTmpClips ? "clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID" : "clip";
				String where = useTmpClips ? " AND " : " WHERE ";

				// Special case if there's only a handful of catalogs - make the SQL where
				// clause list the catalogs.
 				if (results.size() < 20) {
					tables = tables + where + "clip.catalogID IN (";
					for (int i = 0 ; i < results.size() ; i++) {
						SCatalog catalog = (SCatalog) results.get(i);
						if (i > 0) {
							tables = tables + ",";
						}
						tables = tables + catalog.ID;
					}
					tables = tables + ")";
					where = " AND ";
				} else if (useTmpClips || Boolean.getBoolean("catdv.extraDetails")) {
					// nop
				} else {
					rs = execQuery("SELECT catalogID,COUNT(*) FROM clip GROUP BY clip.catalogID");
					while (rs.next()) {
						int catalogID = rs.getInt(1);
						// Rows for catalogs not in the list are skipped.
						SCatalog catalog = (SCatalog) catalogsByID.get(catalogID);
						if(catalog != null) {
							catalog.numClips = rs.getInt(2);
						}
					}
					rs.close();

					long ms = System.currentTimeMillis() - t0;
					System.out.println("Concise details for " + results.size() + " catalogs took " + ms + "ms");

					return 0;
				}

				// Get min & max clip dates and clip count.
				rs = execQuery("SELECT clip.catalogID,COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM " + tables + " GROUP BY clip.catalogID");

				while (rs.next()) {
					int catalogID = rs.getInt(1);
					SCatalog catalog = (SCatalog) catalogsByID.get(catalogID);
					if(catalog != null) {
						catalog.numClips = rs.getInt(2);
						catalog.minGMTDate = rs.getLong(3);
						catalog.maxGMTDate = rs.getLong(4);
					}
				}
				rs.close();

				// Get clip type info.
				if (DEBUG) {
					System.out.println("Get type info");
				}
				rs = execQuery("SELECT DISTINCT catalogID,type,format FROM " + tables);
				while (rs.next()) {
					int catalogID = rs.getInt(1);
					SCatalog catalog = (SCatalog) catalogsByID.get(catalogID);
					if(catalog == null) {
						continue;
					}

					short cliptype = rs.getShort(2);
					String format = readString(rs,3);
					String type = null;

					if (format != null) {
						int p = format.indexOf(' ');
						// The first word of the format picks the type. A format with no space
						// yields "" and matches nothing here.
						String t = (p < 0) ? "" : format.substring(0,p);
						if (t.equals("DV") || t.equals("MPEG") || t.equals("MP3") || t.equals("AVI") || t.equals("QTVR")) {
							type = t;
						} else if (t.equals("Still")) {
							p = format.lastIndexOf('(');
							// For stills, the image kind is the text between the last '(' and the
							// final character, as in "(JPEG)" giving "JPEG". With no '(' it is
							// empty and falls through to STILL.
							t = (p < 0) ? "" : format.substring(p+1,format.length()-1);
							if (t.equals("JPEG") || t.equals("GIF") || t.equals("TIFF") || t.equals("PNG")) {
								type = t;
							} else if (t.equals("Photoshop")) {
								type = "PSD";
							} else if (t.equals("Pict")) {
								type = "PICT";
							} else {
								type = "STILL";
							}
						} else if (format.startsWith("QT Movie")) {
							type = "MOV";
						}
					}

					// When the format does not decide the type, the name of the numeric clip type
					// is used. Clips matching neither are left out of clipTypes.
					if (type == null) {
						String t = getTypeName(cliptype);
						if (t.startsWith("DV")) {
							type = "DV";
						} else if (t.equals("Source Clip")) {
							type = "LOG";
						} else if (t.equals("Source (EditDV)")) {
							type = "EDV";
						} else if (t.equals("Audio Only")) {
							type = "AUDIO";
						} else if (t.equals("Source (OMF)")) {
							type = "OMF";
						} else if (t.equals("ASF Movie")) {
							type = "ASF";
						} else if (t.equals("Sequence")) {
							type = "SEQ";
						} else if (t.equals("RAW Image")) {
							type = "RAW";
						} else if (t.startsWith("MXF ")) {
							type = "MXF";
						}
					}

					if (type == null) {
						continue;
					}

					// Keep the space-separated list of clip types sorted and free of duplicates.
					if (catalog.clipTypes == null) {
						catalog.clipTypes = type;
					} else {
						int p = 0;
						int len = catalog.clipTypes.length();
						int l = type.length();
						boolean alreadyThere = false;

						while (p < len) {
							String remainder = catalog.clipTypes.substring(p);
							if (remainder.startsWith(type)) {
								// A prefix match only counts when it ends at a space or at the end
								// of the list, so "MP" is not taken as present in "MPEG MOV".
								if (remainder.length() == l || remainder.charAt(l) == ' ') {
									alreadyThere = true;
									break;
								}
							}

							// Entries are kept in ascending order, so the scan stops at the first
							// entry not below the new type; p is then its insertion point.
							// Example: with "DV MOV" and type "JPEG", the scan stops at "MOV" with
							// p=3, giving "DV JPEG MOV".
							if (remainder.compareTo(type) >= 0) {
								break;
							}

							// On the last entry indexOf returns -1, so p becomes 0; that is turned
							// into len to end the scan and append.
							p = catalog.clipTypes.indexOf(' ', p) + 1;
							if (p == 0) {
								p = len;
							}
						}

						if (!alreadyThere) {
							if (p == len) {
								catalog.clipTypes = catalog.clipTypes + ' ' + type;
							} else if (p == 0) {
								catalog.clipTypes = type + ' ' + catalog.clipTypes;
							} else {
								catalog.clipTypes = catalog.clipTypes.substring(0,p) + type + ' ' + catalog.clipTypes.substring(p);
							}
						}
					}
				}
				rs.close();

				// Get tape info.
				if (DEBUG) {
					System.out.println("Get tape info");
				}
				// Sorting by tape keeps each catalog's comma-separated tape list in alphabetical
				// order.
				rs = execQuery("SELECT DISTINCT catalogID,tape FROM " + tables + " ORDER BY tape");

				while (rs.next()) {
					int catalogID = rs.getInt(1);
					SCatalog catalog = (SCatalog) catalogsByID.get(catalogID);
					if(catalog == null) {
						continue;
					}

					String tape = readString(rs, 2);
					if (tape == null) {
						continue;
					}

					if (catalog.tapes == null) {
						catalog.tapes = tape;
					} else {
						catalog.tapes = catalog.tapes + ", " + tape;
					}
				}
				rs.close();

				// Get import source info.
				if (DEBUG) {
					System.out.println("Get import source info");
				}
				rs = execQuery("SELECT DISTINCT catalogID,MIN(importSource.mtime),MAX(importSource.mtime) FROM importSource,"+tables+where+"clip.importSourceID=importSource.id GROUP by catalogID");
				while (rs.next()) {
					int catalogID = rs.getInt(1);
					SCatalog catalog = (SCatalog) catalogsByID.get(catalogID);
					if(catalog == null) {
						continue;
					}

					catalog.minFileDate = rs.getLong(2);
					catalog.maxFileDate = rs.getLong(3);
				}
				rs.close();

				long ms = System.currentTimeMillis() - t0;
				// Slow runs over 200ms are logged even without debug output.
				if (DEBUG || ms > 200) {
					System.out.println("Extra details for " + results.size() + " catalogs took " + ms + "ms");
				}

				return 1;
			}
		};

		return tx.execute().intValue();
	}

	public synchronized SImportSource getImportSource(final int importSourceID)
	{
		Transaction<SImportSource> tx = new Transaction<SImportSource>("getImportSource")
		{
			protected SImportSource transaction() throws Exception
			{
				ResultSet rs;

				SImportSource importSource = null;
				rs = execQuery("SELECT * FROM importSource WHERE id=" + importSourceID);

				if(rs.next()) {
					importSource = readImportSource(rs);
				}

				rs.close();

				return importSource;
			}
		};
		return tx.execute();
	}

	public synchronized List<SField> getImportSourceFields(final int importSourceID)
	{
		Transaction<List<SField>> tx = new Transaction<List<SField>>("getImportSourceFields") 
		{
			protected List<SField> transaction() throws Exception
			{
				ResultSet rs;

				List<SField> importSourceFields = new ArrayList<SField>();
				String sql = "SELECT importSourceField.*, fieldDefinition.* "
						+ " FROM importSourceField "
						+ " INNER JOIN fieldDefinition ON (importSourceField.fieldDefID = fieldDefinition.id)"
						+ " WHERE importSourceField.importSourceID = " + importSourceID;
				rs = execQuery(sql);

				while (rs.next()) {
					// One offset is shared by both reads, so the field definition columns are read
					// from where the import source field columns end, matching the SELECT order.
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SField importSourceField = (SField) readField(rs, offset);
					importSourceField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
					importSourceFields.add(importSourceField);
				}

				rs.close();

				return importSourceFields;
			}
		};

		return tx.execute();
	}

	public synchronized List<SThumbnail> getAllThumbnails(final String tape, final int mediaID, final int inFrame, final int outFrame, final int posterID)
	{
		Transaction<List<SThumbnail>> tx = new Transaction<List<SThumbnail>>("getAllThumbnails") {
			protected List<SThumbnail> transaction() throws Exception 
			{
				ResultSet rs;

				List<SThumbnail> results = new ArrayList<SThumbnail>();
				String query = "SELECT * FROM thumbnail WHERE ";
				// A posterID of -1 means no poster. Otherwise the poster row is included through
				// OR, whatever the frame range.
				if (posterID != -1) {
					query += " id=" + posterID + " OR ";
				}

				query += "(";

				// The frame range is half-open, from inFrame up to but not including outFrame. It
				// is skipped only when both bounds are -1.
				if (inFrame != -1 || outFrame != -1) {
					query += "mediaFrame >= " + inFrame + " AND mediaFrame < " + outFrame + " AND ";
				}

				query += "(sourceMediaID=" + mediaID;
				if (tape != null && tape.length() > 0) {
					query += " OR sourceMediaID IN (SELECT id FROM sourceMedia WHERE tape='" + sqlEscape(tape,false) + "')";
				}
				query += "))";

				query = query + " ORDER BY mediaFrame";

				if (!DEBUG) {
					;
				}
				System.out.println(query);

				rs = execQuery(query);

				while (rs.next()) {
					SThumbnail thumbnail = (SThumbnail) readThumbnail(rs);
					results.add(thumbnail);
				}
				rs.close();

				return results;
			}
		};

		return tx.execute();
	}

	public synchronized SSettings getSettings(final int settingsID) 
	{
		Transaction<SSettings> tx = new Transaction<SSettings>("getSettings") {
			protected SSettings transaction() throws Exception
			{
				ResultSet rs;

				rs = execQuery("SELECT * FROM settings WHERE id=" + settingsID);
				SSettings settings = null;
				if(rs.next()) {
					settings = (SSettings) readSettings(rs);
				}

				rs.close();

				return settings;
			}
		};

		return tx.execute();
	}

	public synchronized List<SSettings> findSettings(final short type, final String key, final int groupID)
	{
		Transaction<List<SSettings>> tx = new Transaction<List<SSettings>>("getSettings") {
			protected List<SSettings> transaction() throws Exception
			{
				ResultSet rs;

				ArrayList<SSettings> results = new ArrayList<SSettings>();
				String sql = "SELECT * FROM settings";

				List<String> whereClauseTerms = new ArrayList<String>();
				// A null key and a negative type or groupID each leave that filter out.
				if (key != null) {
					whereClauseTerms.add("name='" + sqlEscape(key, false) + "'");
				}
				if (type >= 0) {
					whereClauseTerms.add("type=" + type);
				}
				if (groupID >= 0) {
					whereClauseTerms.add("groupID=" + groupID);
				}

				sql += buildWhereClause(whereClauseTerms);
				sql += " ORDER BY name";
				rs = execQuery(sql);

				while (rs.next()) {
					SSettings settings = readSettings(rs);
					results.add(settings);
				}

				rs.close();

				return results;
			}
		};

		return tx.execute();
	}

	public synchronized List<SSettings> getSettingsBrief()
	{
		Transaction<List<SSettings>> tx = new Transaction<List<SSettings>>("getSettingsBrief") {
			protected List<SSettings> transaction() throws Exception
			{
				ResultSet rs;
				
				ArrayList<SSettings> results = new ArrayList<SSettings>();

				// A server that is not enterprise has no shared settings, so an empty list is
				// returned rather than an error.
				if (!isEnterpriseServer) {
					return results;
				}

				// NULL fills the value column so readSettings sees the usual column layout without
				// loading values.
				String sql = "SELECT id,seq,type,name,NULL,userID,groupID,modified FROM settings";

				rs = execQuery(sql);

				while (rs.next()) {
					SSettings settings = readSettings(rs);
					results.add(settings);
				}

				rs.close();

				return results;
			}
		};

		return tx.execute();
	}

	public synchronized SSettings getSettingsBrief(final int settingsID) 
	{
		checkEnterprise();

		Transaction<SSettings> tx = new Transaction<SSettings>("getSettingsBrief") {
			protected SSettings transaction() throws Exception 
			{
				ResultSet rs;

				rs = execQuery("SELECT id,seq,type,name,NULL,userID,groupID,modified FROM settings WHERE id=" + settingsID);
				SSettings settings = null;
				if(rs.next()) {
					settings = (SSettings) readSettings(rs);
				}
				rs.close();

				return settings;
			}
		};

		return tx.execute();
	}

	public synchronized int insertSettings(final SSettings settings)
	{
		UpdateTransaction tx = new UpdateTransaction("insertSettings") {
			protected int updateTransaction() throws Exception 
			{
				if (DEBUG) {
					System.out.println("insert " + settings);
				}
				final PreparedStatement insertStmt = prepareStatement("INSERT INTO settings VALUES (?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1,settings.ID);
				writeSettings(insertStmt,settings,2);

				int numRows = insertStmt.executeUpdate();
				insertStmt.close();

				logAction(5,"Create settings",settings.name + " (type=" + settings.type + ", group=" + settings.groupID + ")",4,settings.ID);

				return numRows;
			}
		};

		return tx.execute().intValue();
	}
	
	public synchronized SSettings replaceSettings(final SSettings settings)
	{
		checkEnterprise();

		Transaction<SSettings> tx = new Transaction<SSettings>("replaceSettings") {
			protected SSettings transaction() throws Exception 
			{
				if (DEBUG) {
					System.out.println("replace " + settings);
				}

				// Optimistic check: if the stored seq differs from the caller's copy, the stored
				// settings are returned unchanged. A null return means the update went through.
				// The "seq=?" condition also rejects a change made between this read and the
				// update.
				SSettings oldSettings = getSettings(settings.ID);
				if (oldSettings.seqNo != settings.seqNo) {
					return oldSettings;
				}

				PreparedStatement replaceStmt = prepareStatement("UPDATE settings"
																 + " SET seq=?, type=?, name=?, value=?, userID=?, groupID=?, modified=?"
																 + " WHERE id=? AND seq=?");

				int pos = writeSettings(replaceStmt,settings,1);
				// Parameter 1 is the seq column. After writeSettings fills from position 1, it is
				// replaced by the next sequence number.
				replaceStmt.setInt(1,settings.seqNo+1);
				replaceStmt.setInt(pos++,settings.ID);
				replaceStmt.setInt(pos++,settings.seqNo);

				int success = replaceStmt.executeUpdate();
				replaceStmt.close();

				if (success != 1) {
					throw new SQLException("update failed");
				}
				
				logAction(5,"Update settings",settings.name + " (type=" + settings.type + ", group=" + settings.groupID + ")",4,settings.ID);
				
				return null;
			}
		};

		return tx.execute();
	}

	public synchronized int deleteSettings(final int settingsID)
	{
		checkEnterprise();

		UpdateTransaction tx = new UpdateTransaction("deleteSettings") {

			protected int updateTransaction() throws Exception
			{
				int numRows = execUpdate("DELETE FROM settings WHERE id=" + settingsID);
				logAction(5,"Delete settings",null,4,settingsID);

				return numRows;
			}
		};
		return tx.execute().intValue();
	}

	public synchronized int touchSettings(final short type)
	{
		checkEnterprise();

		if (DEBUG) {
			System.out.println("touchSettings()");
		}
		
		UpdateTransaction tx = new UpdateTransaction("touchSettings") {

			protected int updateTransaction() throws Exception
			{
				// Bumping seq for every setting of this type makes any copy read earlier fail the
				// seq check in replaceSettings.
				String sql = "UPDATE settings SET seq = seq + 1 WHERE type = " + type;
				return execUpdate(sql);
			}
		};

		return tx.execute().intValue();
	}


	public synchronized SClipList[] getClipLists(final int userID, final int[] groupIDs, final int catalogID, final boolean getMembers)
	{
		checkEnterprise();
		
		Transaction<SClipList[]> tx = new Transaction<SClipList[]> ("getFolders") {
			protected SClipList[] transaction() throws Exception
			{
				ResultSet rs;
		
				List<SClipList> clipLists = new ArrayList<SClipList>();
				Map<Integer,SClipList> clipListLookup = getMembers ? new HashMap<Integer,SClipList>() : null;

				// The LEFT JOIN keeps clip lists whose group is 0 or missing; their group name is
				// then null.
				String sql = "SELECT clipList.*, c_group.name"
					+ " FROM clipList "
					+ " LEFT JOIN c_group ON (clipList.groupID "
					+ " > 0 AND clipList.groupID = c_group.id)"
					+ " ";

				List<String> whereClauses = new ArrayList<String>();
				// A catalogID of 0 or less selects clip lists not tied to any catalog.
				whereClauses.add(catalogID > 0 ? "catalogID=" + catalogID : "catalogID IS NULL");
				if (groupIDs != null) {
					String groupClause = "(groupID IN (";
					for(int i = 0; i < groupIDs.length; i++) {
						if (i > 0)
							groupClause += ",";
						groupClause += Integer.toString(groupIDs[i]);
					}

					groupClause += "))";
					whereClauses.add(groupClause);
				}

				if (userID >= 0) {
					whereClauses.add("userID=" + userID);
				}

				if (whereClauses.size() > 0) {
					sql += buildWhereClause(whereClauses);
				}
		
				rs = execQuery(sql);
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SClipList clipList = (SClipList) readFromResultSet(rs,new SClipList(),offset);
					// The group name is the column just after those consumed by readFromResultSet.
					clipList.groupName = readString(rs, offset.value + 1);

					clipLists.add(clipList);
					if (getMembers) {
						clipListLookup.put(new Integer(clipList.ID),clipList);
					}
				}
				rs.close();
		
				if (getMembers) {
					// The same conditions are applied to the join, so only members of the lists
					// read above are loaded, ordered by list and then position.
					sql = "SELECT clipListMember.clipListID, clipListMember.clipID "
						+ " FROM clipListMember"
						+ " INNER JOIN clipList ON (clipListMember.clipListID=clipList.id)";
					
					if (whereClauses.size() > 0) {
						sql += buildWhereClause(whereClauses);
					}

					sql += " ORDER BY clipListMember.clipListID, clipListMember.pos";

					rs = execQuery(sql);

					// Rows are ordered by clip list, so members are collected until the clip list ID changes.
					List<Integer> members = null;
					int currentClipListID = -1;

					// Rows arrive grouped by clip list. Each list's members are stored when the ID
					// changes, and the end of the results acts as an ID of -1 so the last list is
					// stored too. Lists with no member rows keep the clipIDs read with them.
					while (true) {
						boolean finished = !rs.next();
						int clipListID = finished ? -1 : rs.getInt(1);
						if (clipListID != currentClipListID) {
							if (members != null) {
								SClipList clipList = (SClipList)clipListLookup.get(new Integer(currentClipListID));
								clipList.clipIDs = ArrayUtils.toIntArray(members);
							}
							members = null;
							currentClipListID = clipListID;
						}
						if (finished) {
							rs.close();
							break;
						}
						if (members==null) {
							members = new ArrayList<Integer>();
						}
						members.add(new Integer(rs.getInt(2)));
					}
				}
		
				return clipLists.toArray(new SClipList[clipLists.size()]);
			}
		};

		return tx.execute();
	}

	public synchronized SClipList getClipList(final int clipListID)
	{
		checkEnterprise();
	
		Transaction<SClipList> tx = new Transaction<SClipList>("getFolder") {
			protected SClipList transaction() throws Exception
			{
				ResultSet rs;
				rs = execQuery("SELECT * FROM clipList WHERE id=" + clipListID);
				SClipList clipList = null;
				if(rs.next())
				{
					clipList = (SClipList) readFromResultSet(rs, new SClipList());
					List<Integer> members = new ArrayList<Integer>();

					// Members come back in their stored position order.
					rs = execQuery("SELECT clipID FROM clipListMember WHERE clipListID=" + clipListID + " ORDER BY pos");
					while (rs.next())
					{
						members.add(new Integer(rs.getInt(1)));
					}
			
					clipList.clipIDs = new int[members.size()];
					for(int i = 0; i < clipList.clipIDs.length; i++)
					{
						clipList.clipIDs[i] = members.get(i).intValue();
					}
				}
				rs.close();
		
				return clipList;
			}
		};
		return tx.execute();
	}

	public synchronized int insertClipList(final SClipList clipList)
	{
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("insertClipList") {
			protected int updateTransaction() throws Exception
			{
				int numRows = insertObject(clipList);

				// Each member's position is its index in clipIDs. numRows counts the list row plus
				// one per member, so three clips give 4.
				if (clipList.clipIDs != null)
				for (int i=0; i<clipList.clipIDs.length; i++)
				numRows += execUpdate("INSERT INTO clipListMember VALUES("
										+ clipList.ID
										+ "," + clipList.clipIDs[i]
										+ "," + i
										+ ")");
		
				logAction(3,"Insert clipList",clipList.name,clipList.clipIDs==null ? -1 : clipList.clipIDs.length,9,clipList.ID);

				return numRows;
			}
		};
		return tx.execute().intValue();
	}
}
