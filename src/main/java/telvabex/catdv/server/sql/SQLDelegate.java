/*
 * Serves the server's data requests by forwarding each one to an SQLRepository. Each public method
 * holds this object's monitor and takes the repository lock inside a try whose finally releases
 * it. On top of the repository calls it adds permission checks, ID allocation and merging logic.
 * The delegate remembers the logged-on user and selected group, and these drive the permission
 * checks and are stamped on new records. A short-lived cache of the last prepared query lets
 * getQueryCount, performQuery and getColumnValues share one search. Publishing a parsed catalog or
 * a client change set writes many kinds of record under a single lock and reports per-record
 * failures back to the caller.
 */
package telvabex.catdv.server.sql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import telvabex.catdv.server.CatalogParser;
import telvabex.catdv.server.DelegateAPI;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SPollResults;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.ServerObject;
import telvabex.catdv.shared.TapeQuery;
import telvabex.util.Util;

// Delegate that performs the server's database operations through an SQLRepository, locking it around each call.

public class SQLDelegate implements DelegateAPI {
	
	/**
	 * Set by a constructor and cleared by dispose; logMessage checks for null here and returns
	 * false once the delegate has been disposed.
	 */
	private SQLRepository repository;
	/**
	 * Current user and group, with -1 meaning none. logon and setUserDirect reset groupID to -1,
	 * so a group chosen for an earlier user doesn't carry over to the next one.
	 */
	private int userID = -1;
	private int groupID = -1;
	
	/**
	 * Builds its own repository from the database URL, the user and host, and the enterprise flag,
	 * rather than taking one from the caller.
	 */
	public SQLDelegate(String dburl, String user, String host, boolean isEnterprise) {
		this.repository = SQLRepository.newInstance(dburl, user, host, true, isEnterprise);
	}
	
	/**
	 * Wraps a repository the caller has already built.
	 */
	public SQLDelegate(SQLRepository repository) {
		this.repository = repository;
	}

	public synchronized void connect() {
		repository.connect();
	}
	
	// Return M=mysql, O=oracle, S=sql server.
	public char getType() {
		// The type is chosen from the concrete repository subclass; any other class yields '?'.
		if (repository instanceof SQLRepository_MySql) {
			return 'M';
		} else if (repository instanceof SQLRepository_Oracle) {
			return 'O';
		} else if (repository instanceof SQLRepository_SqlServer) {
			return 'S';
		} else {
			return '?';
		}
	}

	/**
	 * Disconnects and drops the repository. Afterwards logMessage returns false rather than
	 * failing.
	 */
	public synchronized void dispose() {
		repository.disconnect();
		repository = null;
	}
	
	/**
	 * Writes a start entry to the log, marks the repository as running and prints its stats. It
	 * then refuses to continue unless the stored schema version is exactly the string 3.26. The
	 * lock is released even when that check throws.
	 */
	public synchronized void startupChecks() {
		try {
			repository.lock();
			repository.logAction(-1, -1, "Starting server", repository.getShortStats(), 1);
			repository.setRunning(true);
			
			StringBuffer buff = new StringBuffer();
			repository.appendStats(buff);
			System.out.println(buff.toString().trim());
			
			String actualVersion = repository.getSchemaVersion();
			// The version is compared as a string, so null, 3.260 or 3.3 all throw.
			if (!"3.26".equals(actualVersion)) {
				throw new RuntimeException("Incorrect database schema, expected 3.26, got "+actualVersion);
			}
			// Boolean.getBoolean is true only when the system property catdv.useRoles equals true,
			// ignoring case; only then are roles validated at startup.
			if (Boolean.getBoolean("catdv.useRoles")) {
				repository.validateRoles();
			}
		} finally {
			repository.unlock();
		}
	}
	
	// Returns whether the message was written to the log.
	public synchronized boolean logMessage(int id, int numClips, String action, String details, int type) {
		if (repository == null) { return false; }	// already disposed
		// Failures in lock or logAction, including Errors, are printed and reported as false
		// instead of propagating to the caller.
		try {
			repository.lock();
			return repository.logAction(id, numClips, action, details, type);
		} catch (Throwable ex) {
			System.out.println("Failed to log message: " + ex);
			return false;
		} finally {
			repository.unlock();
		}
	}

	public synchronized void setLogUser(String user, String host) {
		repository.setLogUser(user, host);
	}

	public synchronized String getLogUser() {
		return repository.getLogUser();
	}
	
	/**
	 * Logs the stop, then calls cleanRecycleBin, clears the running flag and flushes tables before
	 * printing the final stats, all under one lock.
	 */
	public synchronized void shutdownChecks() {
		try {
			repository.lock();
			repository.logAction(-1, -1, "Stopping server", repository.getShortStats(), 1);
			repository.cleanRecycleBin();
			StringBuffer buff = new StringBuffer();
			repository.setRunning(false);
			repository.flushTables();
			repository.appendStats(buff);
			System.out.print(buff);
		} finally {
			repository.unlock();
		}
	}

	public synchronized String performHousekeeping() {
		try {
			repository.lock();
			return repository.performHousekeeping();
		} finally {
			repository.unlock();
		}
	}

	/**
	 * Switches both the delegate and the repository to the given user and drops any selected
	 * group. A group must therefore be chosen again through setGroupID, which repeats the
	 * membership check.
	 */
	public synchronized void logon(int userID) {
		try {
			repository.lock();
			this.userID = userID;
			this.groupID = -1;
			repository.setUser(userID);
		} finally {
			repository.unlock();
		}
	}

	/**
	 * Makes the same state change as logon, but calls the repository's setUserDirect instead of
	 * setUser.
	 */
	public synchronized void setUserDirect(int userID) {
		try {
			repository.lock();
			this.userID = userID;
			this.groupID = -1;
			repository.setUserDirect(userID);
		} finally {
			repository.unlock();
		}
	}

	/**
	 * A negative ID clears the selection without touching the repository. A non-negative ID is
	 * stored only if hasPermission(0, groupID) holds. When that check fails, the exception leaves
	 * the previous groupID in place.
	 */
	public synchronized void setGroupID(int groupID) {
		if (groupID < 0) {
			this.groupID = -1;
			return;
		}
		try {
			repository.lock();
			if (!repository.hasPermission(0, groupID)) { 
				throw new RuntimeException("You're not a member of that group");
			}
			this.groupID = groupID;
		} finally {
			repository.unlock();
		}
	}

	public int getUserID() {
		return userID;
	}

	public int getGroupID() {
		return groupID;
	}


	/**
	 * Within this class it is only called from inside sections that already hold the repository
	 * lock.
	 */
	public int getNextID() {
		return repository.getNextID();
	}

	
	
	/**
	 * The query whose search was last prepared by getQueryCount or getColumnValues, together with
	 * the time of preparation in lastQueryTime. performQuery and getColumnValues reuse that search
	 * when an equal query arrives within 10000 ms. loadParseOutput, performClipQuery,
	 * deleteCatalog and publishChanges set it to null. performQuery also clears it after use, so
	 * performQuery reuses a cached search at most once.
	 */
	private QueryDefinition lastQuery;
	private long lastQueryTime;

	public synchronized SCatalog loadParseOutput(CatalogParser parser) throws Exception {
			// Stays -1 until insertCatalog has run. The catch block uses it to decide whether a
			// partly written catalog must be deleted.
			int catalogID = -1;
			// Taken once, before locking, and stamped on every parsed clip as its modify date.
			long timestamp = System.currentTimeMillis();
			lastQuery = null;
			try {
				repository.lock();
				// The check uses the currently selected groupID. If it fails, the parser is never
				// run.
				if (!repository.hasPermission(2, groupID)) {
					throw new RuntimeException("You don't have permission to publish catalogs");
				}
				// The parser is handed this delegate and runs while the repository lock is held.
				parser.parse(this);
				SCatalog catalog = parser.getCatalog();
				catalog.groupID = groupID;
				catalog.userID = userID;
				
				// Delete any existing remote catalog for this catalog (same name, or same remote ID/date)
				
				List<SCatalog> toDelete = new ArrayList<>();
				// Filled from catalog.info when it has the form Remote <id> <date>. For example,
				// Remote 512 9000 gives oldID 512 and oldDate 9000. If a later token is missing or
				// malformed, the values parsed before it are kept, so an unparsable date leaves
				// oldDate at -1.
				int oldID = -1;
				long oldDate = -1;
				if (catalog.info != null) {
					try {
						StringTokenizer st = new StringTokenizer(catalog.info);
						if (st.nextToken().equals("Remote")) {
							oldID = Integer.parseInt(st.nextToken());
							oldDate = Long.parseLong(st.nextToken());
						}
					} catch (Exception ex) {}	// ignore errors and treat remote catalog info as not present
				}
				// Looks up catalogs that may be earlier copies of this one, passing the remote ID
				// parsed above, or -1.
				List<SCatalog> existing = repository.findExistingCatalogs(catalog, oldID);
				for (int i=0; i<existing.size(); i++) {
					SCatalog old = existing.get(i);
					// A candidate with the same positive save time counts as the same catalog
					// already published. null is returned before insertCatalog runs, so the catch
					// block has nothing to delete.
					if (old.whenSaved == catalog.whenSaved && catalog.whenSaved > 0) {
						System.out.println("Same as catalog id "+old.ID);
						return null;
					}
					// The catalog named by the Remote tag is replaced only while its whenSaved
					// still equals the date in the tag. Otherwise the whole publish aborts.
					if (old.ID == oldID) {
						if (old.whenSaved != oldDate) {
							throw new RuntimeException("Remote '"+old.name+"' has been modified");
						}
						toDelete.add(old);
					}
					else if (old.whenCreated <= 0 || (old.whenSaved >= old.whenPublished && old.seqNo != 0)) {
						throw new RuntimeException("Remote catalog exists and has been modified");
					}
					else {
						toDelete.add(old);
					}
				}
				
				
				Vector tapeInfos = parser.getTapeInfos();		// vector of STapeInfo
				Vector<STapeInfo> toUpdate = new Vector<>();
				Vector<String> badTapes = new Vector<>();
				// Without the permission checked with 128, parsed tapes are dropped with a console
				// note rather than failing the publish.
				if (tapeInfos.size() > 0 && !repository.hasPermission(128, groupID)) {
					System.out.println("No permission to save tape infos");
					tapeInfos.clear();
				}
				// Compares each parsed tape with the stored tape of the same name. Identical
				// created and modified times mean the tape is skipped. The same ID and seqNo move
				// it to toUpdate. A differing non-blank tape is reported in badTapes unless
				// catdv.ignoreTapes is set. Anything else is dropped. Tapes with no stored
				// namesake stay in tapeInfos and are inserted later.
				for (int i=0; i<tapeInfos.size(); i++) {
					STapeInfo tapeInfo = (STapeInfo)tapeInfos.get(i);
					// With no group selected, tapes are stored under group 0.
					tapeInfo.groupID = groupID < 0 ? 0 : groupID;
					STapeInfo existingTape = repository.getTapeInfo(tapeInfo.tapeName);
					if (existingTape != null) {
						if (existingTape.whenModified == tapeInfo.whenModified && existingTape.whenCreated == tapeInfo.whenCreated) {
							// The index is decremented after each removal so that the element
							// shifted into position i is examined next.
							tapeInfos.removeElementAt(i--);
						} else if (existingTape.ID == tapeInfo.ID && existingTape.seqNo == tapeInfo.seqNo) {
							tapeInfos.removeElementAt(i--);
							toUpdate.add(tapeInfo);
						} else if (!tapeInfo.isBlank() && !ignoreDuplicateTapes) {
							String cmp = "";
							if (existingTape.ID == tapeInfo.ID) {
								// The prefix only feeds the console message. Newer_ or Older_
								// compares seqNo for the same ID, Newer or Older compares modified
								// times for the same creation time, and otherwise it is empty.
								cmp = existingTape.seqNo > tapeInfo.seqNo ? "Newer_ " : "Older_ ";
							} else if (existingTape.whenCreated == tapeInfo.whenCreated) {
								cmp = existingTape.whenModified > tapeInfo.whenModified ? "Newer " : "Older ";
							}
							System.out.println(cmp+"Tape '"+tapeInfo.tapeName+"' already exists!");
							badTapes.add(tapeInfo.tapeName);
							tapeInfos.removeElementAt(i--);
						} else {
							tapeInfos.removeElementAt(i--);
						}
					}
				}
		
				
				// catalog.ID is copied into catalogID right after insertion. From then on, a
				// failure makes the catch block delete the catalog, provided the ID is positive.
				repository.insertCatalog(catalog);
				catalogID = catalog.ID;
				
				
				// Each parsed tape left in play is either replaced here or inserted below, not
				// both, because tapes added to toUpdate were removed from tapeInfos.
				for (int i=0; i<toUpdate.size(); i++) {
					repository.replaceTapeInfo((STapeInfo)toUpdate.get(i));
				}
				
				for (int i=0; i<tapeInfos.size(); i++) {
					repository.insertTapeInfo((STapeInfo)tapeInfos.get(i));
				}
				
				// Only tapes actually written are counted; skipped and rejected tapes are not.
				int numTapeInfos = tapeInfos.size() + toUpdate.size();
		
				
				Vector v;
				
				// The remaining record types are inserted in a fixed order: import sources, source
				// media, events, thumbnails, clips, clip usages, then metaclip members.
				v = parser.getImportSources();			// vector of SImportSource
				int numImportSources = v.size();
				for (int i = 0; i < numImportSources; i++) {
					repository.insertImportSource((SImportSource)v.elementAt(i));
				}
		
				v = parser.getSourceMedias();			// vector of SSourceMedia
				int numSourceMedias = v.size();
				for (int i=0; i<numSourceMedias; i++) {
					repository.insertSourceMedia((SSourceMedia)v.elementAt(i));
				}
		
				v = parser.getEvents();					// vector of SEvent
				int numEvents = v.size();
				for (int i=0; i<numEvents; i++) {
					SEvent event = (SEvent)v.elementAt(i);
					// Events take the new catalog's ID and the current user and group, overriding
					// whatever the parser set.
					event.catalogID = catalogID;
					event.groupID = groupID;
					event.userID = userID;
					repository.insertEvent(event);
				}
		
				v = parser.getThumbnails();				// vector of SThumbnail
				int numThumbnails = v.size();
				for (int i=0; i<numThumbnails; i++) {
					SThumbnail t = (SThumbnail)v.elementAt(i);
					repository.insertThumbnail(t);
				}
		
				v = parser.getClips();					// vector of SClip
				int numClips = v.size();
				for (int i=0; i<numClips; i++) {
					SClip c = (SClip)v.elementAt(i);
					c.userID = userID;
					c.modifyDate = timestamp;
					// The second argument is the clip's index in the parsed list.
					repository.insertClip(c, i);
				}
				
	
				v = parser.getClipUsages();				// vector of SClipUsage
				int numUsages = v.size();
				for (int i=0; i<numUsages; i++) {
					repository.insertClipUsage((SClipUsage)v.elementAt(i));
				}
		
				
				v = parser.getMetaclipMembers();		// vector of SMetaclipMember
				int numMembers = v.size();
				for (int i=0; i<numMembers; i++) {
					repository.insertMetaclipMember((SMetaclipMember)v.elementAt(i));
				}
			
				// catalog.info, which carried the Remote tag on input, is overwritten with a
				// summary for the caller. For example, 10 clips and 2 tapes produce "Stored 10
				// clips, … and 2 tapes in" followed by the name.
				catalog.info = "Stored "+numClips+" clips, "+numImportSources+" import sources, "+numSourceMedias+" source medias, "+numThumbnails+" thumbnails,\n"
					+numUsages+" clip usages, "+numMembers+" metaclip members, "+numEvents+" events, and "+numTapeInfos+" tapes in '" + catalog.name + "'.";
				
				// Old copies are deleted only after every new record has been inserted. A failure
				// before this point therefore leaves the old copies in place while the catch block
				// removes the new catalog.
				if (toDelete.size() > 0) {
					for (int i=0; i<toDelete.size(); i++) {
						repository.deleteCatalog(toDelete.get(i).ID);
					}
					catalog.info += "\nExisting remote catalog was replaced.";
				}

				if (parser.getInvalidClips() > 0) {
					catalog.info += "\n"+parser.getInvalidClips()+" invalid clip(s) weren't saved.";
				}
				
				// At most three rejected tape names are listed. For example, five rejected tapes
				// produce: 5 existing tape(s) weren't updated ('a', 'b', 'c', etc.).
				if (badTapes.size() > 0) {
					catalog.info += "\n"+badTapes.size()+" existing tape(s) weren't updated (";
					catalog.info += "'"+badTapes.get(0)+"'";
					if (badTapes.size() > 1) {
						catalog.info += ", '"+badTapes.get(1)+"'";
					}
					if (badTapes.size() > 2) {
						catalog.info += ", '"+badTapes.get(2)+"'";
					}
					if (badTapes.size() > 3) {
						catalog.info += ", etc.";
					}
					catalog.info += ").";
				}

				return catalog;
				
			} catch (Exception ex) {
				System.out.println("create catalog failed: "+ex);
				// Cleanup runs only when a catalog row was inserted with a positive ID. A failure
				// during that delete is printed, and the original exception is rethrown either
				// way.
				if (catalogID > 0) {
					try {
						System.out.println("deleting catalog id "+catalogID);
						String msg = repository.deleteCatalog(catalogID);
						System.out.println(msg);
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
				throw ex;
			} finally {
				repository.unlock();
			}
	}



	/**
	 * Read once from the catdv.ignoreTapes system property when the delegate is constructed.
	 */
	private boolean ignoreDuplicateTapes = Boolean.getBoolean("catdv.ignoreTapes");	// if true duplicate tapes are skipped rather than reported


	public synchronized StringBuffer appendStats(StringBuffer buffer) {
		try {
			repository.lock();
			return repository.appendStats(buffer);
		} finally {
			repository.unlock();
		}
	}

	public synchronized String getSchemaVersion() {
		try {
			repository.lock();
			return repository.getSchemaVersion();
		} finally {
			repository.unlock();
		}
	}

	public synchronized java.util.List<SCatalog> getCatalogs() {
		try {
			repository.lock();
			return repository.getCatalogs(false, true);
		} finally {
			repository.unlock();
		}
	}

	/**
	 * Gathers catalogs, brief settings, folders and smart folders under one lock, so all four are
	 * read in the same locked section.
	 */
	public synchronized SPollResults getPollResults() {
		try {
			repository.lock();
			SPollResults results = new SPollResults();
			List v = repository.getCatalogs(false,false);
			results.catalogs = new SCatalog[v.size()];
			for (int i=0; i<results.catalogs.length; i++) {
				results.catalogs[i] = ((SCatalog)v.get(i)).copy();
			}
			v = repository.getSettingsBrief();
			results.settings = new SSettings[v.size()];
			v.toArray(results.settings);
			results.folders = repository.getFolders(0,-1,-1,false);
			results.smartFolders = repository.getSmartFolders(false);
			return results;
		} finally {
			repository.unlock();
		}
	}

	/**
	 * An empty query lists catalogs through getCatalogs(true, true), and a catalog query is
	 * answered directly. Any other query prepares a clip search and returns the repository's
	 * summary of it.
	 */
	public synchronized java.util.List<SCatalog> findCatalogs(telvabex.catdv.shared.QueryDefinition query) {
		try {
			repository.lock();
			if (query.isNull()) {
				return repository.getCatalogs(true, true);
			} else if (query.isCatalogQuery()) {
				return repository.getCatalogs(query);
			} else {
				repository.prepareSearch(query);
				return repository.getQuerySummary();
			}
		} finally {
			repository.unlock();
		}
	}

	public synchronized SCatalog getCatalog(int catalogID) {
		try {
			repository.lock();
			return repository.getCatalog(catalogID,true);
		} finally {
			repository.unlock();
		}
	}

	/**
	 * Checks edit rights against the catalog's owner and group and stamps a new save time. It
	 * throws if replaceCatalog returns a conflicting record. The log entry is written only after a
	 * successful replace.
	 */
	public synchronized void updateCatalog(SCatalog catalog) {
		try {
			repository.lock();
			checkCanModify(catalog);
			catalog.whenSaved = System.currentTimeMillis();
			SCatalog failed = repository.replaceCatalog(catalog);
			if (failed != null) {
				throw new RuntimeException("Failed to update catalog '" + catalog.name + "' due to a save conflict");
			}
			repository.logAction(catalog.ID, -1, "Update catalog", catalog.name, 3);
		} finally {
			repository.unlock();
		}
	}

	public synchronized java.util.List<SEvent> findEvents(EventQuery query) {
		try {
			repository.lock();
			return repository.findEvents(query);
		} finally {
			repository.unlock();
		}
	}

	public synchronized java.util.List<STapeInfo> getTapeInfos() {
		try {
			repository.lock();
			return repository.getTapeInfos();
		} finally {
			repository.unlock();
		}
	}

	public synchronized java.util.List<STapeInfo> findTapeInfos(TapeQuery query) {
		try {
			repository.lock();
			return repository.findTapeInfos(query);
		} finally {
			repository.unlock();
		}
	}

	public synchronized STapeInfo getTapeInfo(int id, String tapeName) {
		// Exactly one key must be given: a non-negative id with a null name, or a name with a
		// negative id. For example, (5, null) looks up by ID and (-1, "A1") looks up by name,
		// while (5, "A1") or (-1, null) throws before locking.
		if ((id < 0 && tapeName == null) || (id >= 0 && tapeName != null)) {
			throw new RuntimeException("You must specify exactly one of tape name and id");
		}
		try {
			repository.lock();
			if (tapeName != null) {
				return repository.getTapeInfo(tapeName);
			} else {
				return repository.getTapeInfo(id);
			}
		} finally {
			repository.unlock();
		}
	}

	public synchronized void saveTapeInfo(STapeInfo tapeInfo) {
		try {
			repository.lock();
			if (!repository.hasPermission(128, groupID)) {
				throw new RuntimeException("You don't have permission to save tape infos");
			}
			// An ID of 0 or below means a new tape and gets a freshly allocated ID. Otherwise, a
			// non-null result from replaceTapeInfo signals a save conflict and throws.
			if (tapeInfo.ID <= 0) {
				tapeInfo.ID = getNextID();
				repository.insertTapeInfo(tapeInfo);
			} else {
				STapeInfo failed = repository.replaceTapeInfo(tapeInfo);
				if (failed != null) {
					throw new RuntimeException("Failed to update tape '" + tapeInfo.tapeName + "' due to a save conflict");
				}
			}
		} finally {
			repository.unlock();
		}
	}

	/**
	 * Unlike saveTapeInfo, conflicts here don't throw. They are counted and reported in the
	 * returned message, and the other inserts and updates in the batch stay written. An empty
	 * array skips the permission check and returns "Inserted 0, updated 0 tapes".
	 */
	public synchronized String saveTapeInfos(STapeInfo[] tapeInfos) {
		try {
			repository.lock();
			if (tapeInfos.length > 0 && !repository.hasPermission(128, groupID)) {
				throw new RuntimeException("You don't have permission to save tape infos");
			}
			int numInserted = 0, numUpdated = 0, numFailed = 0;
			for (int i = 0; i < tapeInfos.length; i++) {
				if (tapeInfos[i].ID <= 0) {
					tapeInfos[i].ID = getNextID();
					repository.insertTapeInfo(tapeInfos[i]);
					numInserted++;
				} else {
					STapeInfo failed = repository.replaceTapeInfo(tapeInfos[i]);
					if (failed == null) {
						numUpdated++;
					} else {
						numFailed++;
					}
				}
			}
			if (numFailed > 0) {
				return "Failed to update "+numFailed+" tape(s) due a save conflict.\nPlease Refresh and try again.";
			}
			return "Inserted "+ numInserted +", updated "+ numUpdated +" tapes";
		} finally {
			repository.unlock();
		}
	}

	public synchronized void deleteTapeInfo(String tapeName, boolean force) {
		try {
			repository.lock();
			if (!repository.hasPermission(128, groupID)) {
				throw new RuntimeException("You don't have permission to delete tape infos");
			}
			STapeInfo existing = repository.getTapeInfo(tapeName);
			if (existing == null) {
				throw new RuntimeException("No such tape '" + tapeName + "'");
			} else if (existing.numClips > 0 && !force) {
				throw new RuntimeException("Failed to delete tape, in use by " + existing.numClips + " clip(s)");
			} else {
				repository.deleteTapeInfo(existing.ID);
			}
		} finally {
			repository.unlock();
		}
	}

	public synchronized String renameTapeInfo(String oldName, String newName) {
		try {
			repository.lock();
			if (!repository.hasPermission(128, groupID)) {
				throw new RuntimeException("You don't have permission to modify tape infos");
			}

			STapeInfo existing = repository.getTapeInfo(oldName);
			if (existing != null) {
				existing.tapeName = newName;
				repository.replaceTapeInfo(existing);
			}
			// Clips are reassigned from oldName to newName even when no tape record exists under
			// oldName. The message says whether the record was also renamed, for example "Updated
			// tape and 4 clip(s)" versus "Updated 4 clip(s)".
			int count = repository.assignClipsToTape(null, oldName, newName);
			return "Updated " + (existing != null ? "tape and " : "") + count + " clip(s)";
		} finally {
			repository.unlock();
		}
	}

	public synchronized int getQueryCount(telvabex.catdv.shared.QueryDefinition query) {
		try {
			repository.lock();
			lastQuery = query;
			// Prepares the search and remembers the query. The time is taken after preparation
			// finishes, so the 10-second reuse window starts once the search is ready.
			int count = repository.prepareSearch(query);
			lastQueryTime = System.currentTimeMillis();
			return count;
		} finally {
			repository.unlock();
		}
	}

	public synchronized SResultSet performQuery(QueryDefinition query, boolean fetchThumbnailData, long cutoff) {
		try {
			repository.lock();
			// reuse the search prepared by a recent identical query
			if (lastQuery != null && System.currentTimeMillis() - lastQueryTime <= 10000 && lastQuery.equals(query)) {
				System.out.println("Not re-performing query");
			} else {
				repository.prepareSearch(query);
			}
			// Clearing the cache here means a second performQuery with the same query prepares the
			// search afresh.
			lastQuery = null;
			return buildResults(fetchThumbnailData, cutoff, query);
		} finally {
			repository.unlock();
		}
	}

	public synchronized Object[] getColumnValues(QueryDefinition query, int attrID) {
		try {
			repository.lock();
			// Refreshes the cached search when it is missing, older than 10 seconds, or for a
			// different query. Unlike performQuery it leaves the cache in place, so several
			// columns can be read from one prepared search.
			if (lastQuery == null || System.currentTimeMillis() - lastQueryTime > 10000 || !lastQuery.equals(query)) {
				lastQuery = query;
				repository.prepareSearch(query);
				lastQueryTime = System.currentTimeMillis();
			}
			return repository.getQueryColumn(attrID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized SResultSet performClipQuery(int[] clipIDs, boolean fetchThumbnailData) {
		try {
			repository.lock();
			lastQuery = null;
			// Prepares a search for explicit clip IDs, then builds results with cutoff -1 and no
			// query. That requests all thumbnails and passes catalogID -1 when reading events.
			repository.prepareSearchById(clipIDs);
			return buildResults(fetchThumbnailData, -1, null);
		} finally {
			repository.unlock();
		}
	}

	/**
	 * Reads each part of the currently prepared search into arrays on one SResultSet, printing
	 * each count and the elapsed seconds. It must be called with the lock held and after a search
	 * has been prepared.
	 */
	private SResultSet buildResults(boolean fetchThumbnailData, long cutoff, QueryDefinition query) {
		SResultSet results = new SResultSet();
		int catalogID = -1;
		
		long t0 = System.currentTimeMillis();
		List<SClip> clips = repository.getQueryClips(cutoff);
		int num = clips.size();
		String msg = num + " clips";
		// With a positive cutoff, the omitted clips are appended after the returned ones. For
		// example, 100 clips plus 20 omitted give an array of 120, logged as 100+20 clips.
		if (cutoff > 0) {
			List<SClip> other = repository.getQueryOmittedClips(cutoff);
			clips.addAll(other);
			msg = num + "+" + other.size() + " clips";
			num = clips.size();
		}
		results.clips = new SClip[num];
		clips.toArray(results.clips);
		System.out.println("-> " + msg + " ["+ (System.currentTimeMillis()-t0)/1000.0 + "s]");

		t0 = System.currentTimeMillis();
		List<SCatalog> catalogs = repository.getQueryCatalogs(cutoff);
		num = catalogs.size();
		// When the search yields no catalogs for a catalog query, the catalogs are looked up from
		// the query directly.
		if (num == 0 && query != null && query.isCatalogQuery()) {
			catalogs = repository.getCatalogs(query);
			num = catalogs.size();
		}
		results.catalogs = new SCatalog[num];
		catalogs.toArray(results.catalogs);
		System.out.println("-> " + num + " catalogs ["+ (System.currentTimeMillis()-t0)/1000.0 + "s]");
		// For a catalog query, the first catalog's ID is passed when reading events; otherwise -1
		// is passed.
		if (query != null && query.isCatalogQuery() && num > 0) {
			catalogID = results.catalogs[0].ID;
		}

		t0 = System.currentTimeMillis();
		List<SSourceMedia> medias = repository.getQuerySourceMedias(cutoff);
		num = medias.size();
		results.sourceMedias = new SSourceMedia[num];
		medias.toArray(results.sourceMedias);
		System.out.println("-> " + num + " source medias ["+ (System.currentTimeMillis()-t0)/1000.0 + "s]");

		t0 = System.currentTimeMillis();
		// All thumbnails are requested when there is no query or the query asks for all of them.
		// When image data isn't wanted, jpegData is also set to null on each returned object.
		List<SThumbnail> thumbnails = repository.getQueryThumbnails(query == null || query.fetchAllThumbnails, fetchThumbnailData, cutoff);
		num = thumbnails.size();
		results.thumbnails = new SThumbnail[num];
		for (int i = 0; i < num; i++) {
			results.thumbnails[i] = (SThumbnail)thumbnails.get(i);
			if (!fetchThumbnailData) {
				results.thumbnails[i].jpegData = null;
			}
		}
		System.out.println("-> " + num + " thumbnails ["+ (System.currentTimeMillis()-t0)/1000.0 + "s]");

		t0 = System.currentTimeMillis();
		List<SImportSource> sources = repository.getQueryImportSources(cutoff);
		num = sources.size();
		results.importSources = new SImportSource[num];
		sources.toArray(results.importSources);
		System.out.println("-> " + num + " import sources ["+ (System.currentTimeMillis()-t0)/1000.0 + "s]");

		t0 = System.currentTimeMillis();
		List<SEvent> events = repository.getQueryEvents(cutoff, catalogID);
		num = events.size();
		results.events = new SEvent[num];
		events.toArray(results.events);
		System.out.println("-> " + num + " events ["+ (System.currentTimeMillis()-t0)/1000.0 + "s]");

		t0 = System.currentTimeMillis();
		List<SClipUsage> usages = repository.getQueryClipUsages(cutoff);
		num = usages.size();
		results.clipUsages = new SClipUsage[num];
		usages.toArray(results.clipUsages);
		System.out.println("-> " + num + " clip usages ["+ (System.currentTimeMillis()-t0)/1000.0 + "s]");

		t0 = System.currentTimeMillis();
		List<SMetaclipMember> members = repository.getQueryMetaclipMembers(cutoff);
		num = members.size();
		results.metaclipMembers = new SMetaclipMember[num];
		members.toArray(results.metaclipMembers);
		System.out.println("-> " + num + " metaclip members ["+ (System.currentTimeMillis()-t0)/1000.0 + "s]");
		
		return results;
	}

	public synchronized SThumbnail[] getThumbnails(int[] thumbnailIDs) {
		try {
			repository.lock();
			// An empty ID array returns an empty array without querying the repository.
			if (thumbnailIDs.length == 0) {
				return new SThumbnail[0];
			}
			return repository.getThumbnails(thumbnailIDs);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized String deleteCatalog(int catalogID) {
		try {
			// Cleared because the cached prepared search may include the clips of the catalog
			// being deleted.
			lastQuery = null;
			repository.lock();
			return repository.deleteCatalog(catalogID);
		} finally {
			repository.unlock();
		}
	}

	private void checkCanModify(SCatalog catalog) {
		boolean noaccess;
		// With no catalog, the current group must hold 8. The catalog's owner needs 4 on the
		// catalog's group, and anyone else needs 8 there. For example, a user editing their own
		// catalog in group 7 passes with 4 on group 7.
		if (catalog == null) {
			noaccess = !repository.hasPermission(8, groupID);
		} else if (catalog.userID == userID) {
			noaccess = !repository.hasPermission(4, catalog.groupID);
		} else {
			noaccess = !repository.hasPermission(8, catalog.groupID);
		}
		if (noaccess) {
			throw new RuntimeException("You don't have permission to edit that catalog");
		}
	}

	private void checkCanDeleteClips(SCatalog catalog) {
		boolean noaccess;
		// Needs 32 on the catalog's group, or on the current group when there is no catalog.
		if (catalog == null) {
			noaccess = !repository.hasPermission(32, groupID);
		} else {
			noaccess = !repository.hasPermission(32, catalog.groupID);
		}
		if (noaccess) {
			throw new RuntimeException("You don't have permission to delete clips");
		}
	}

	private void checkCanAddClips(SCatalog catalog) {
		// Uses the same group choice as the other checks, and names the group in the error so it
		// is clear which one was checked.
		int gid = catalog == null ? groupID : catalog.groupID;
		boolean noaccess = !repository.hasPermission(64, gid);
		if (noaccess) {
			throw new RuntimeException("You don't have permission to create new clips (group " + gid + ")");
		}
	}

	/**
	 * Applies a change set under one lock. Permissions are checked first, then source media,
	 * events, thumbnails and import sources are written, then clips, the catalog record, clip
	 * usages, metaclip members and clip order, and finally clip and event deletions. Records
	 * created by the client arrive with negative placeholder IDs. Each insert allocates a real ID
	 * and records the old-to-new mapping, so later records can be rewritten and the mapping
	 * returned.
	 */
	public synchronized SFailedChanges publishChanges(SChangeSet changeSet) {
		SCatalog catalog = changeSet.catalog;
		SClip[] changedClips = changeSet.changedClips;
		int[] deletedClips = changeSet.deletedClips;
		SSourceMedia[] changedMedias = changeSet.changedMedias;
		SThumbnail[] newThumbnails = changeSet.newThumbnails;
		SClipUsage[] clipUsages = changeSet.clipUsages;
		SMetaclipMember[] metaclipMembers = changeSet.metaclipMembers;
		SImportSource[] newImportSources = changeSet.newImportSources;
		SEvent[] changedEvents = changeSet.events;
		int[] deletedEvents = changeSet.deletedEvents;
		int[] clipIDs = changeSet.clipIDs;
		boolean canDeleteFromTrash = changeSet.canDeleteFromTrash;

		// The summary and owner lines go to the console only.
		StringBuffer msg = new StringBuffer();
		msg.append(catalog == null ? "no catalog" : "catalogId " + catalog.ID).append(", ");
		msg.append(changedClips == null ? "no" : Integer.toString(changedClips.length)).append(" changedClips, ");
		msg.append(deletedClips == null ? "no" : Integer.toString(deletedClips.length)).append(" deletedClips, ");
		msg.append(changedMedias == null ? "no" : Integer.toString(changedMedias.length)).append(" changedMedias, ");
		msg.append(newThumbnails == null ? "no" : Integer.toString(newThumbnails.length)).append(" newThumbnails, ");
		msg.append(clipUsages == null ? "no" : Integer.toString(clipUsages.length)).append(" clipUsages, ");
		msg.append(metaclipMembers == null ? "no" : Integer.toString(metaclipMembers.length)).append(" metaclipMembers, ");
		msg.append(newImportSources == null ? "no" : Integer.toString(newImportSources.length)).append(" newImportSources, ");
		msg.append(changedEvents == null ? "no" : Integer.toString(changedEvents.length)).append(" changedEvents");
		System.out.println(msg);
		if (catalog != null) {
			System.out.println("Catalog "+catalog.ID+" '"+catalog.name+"', user="+catalog.userID+" group="+catalog.groupID+", current user="+userID+" group="+groupID);
		} else {
			System.out.println("Catalog null, current user id="+userID+" group="+groupID);
		}
		
		lastQuery = null;	// published changes invalidate the cached query
		
		try {
			long timestamp = System.currentTimeMillis();
			repository.lock();
			SFailedChanges result = new SFailedChanges();
			// A change set with no catalog and no clips, deleted clips, media, thumbnails, events
			// or deleted events gets only a message. Its usages, metaclip members, import sources
			// and clip order are not looked at.
			if (catalog == null && (changedClips == null || changedClips.length == 0) && (deletedClips == null || deletedClips.length == 0) && (changedMedias == null || changedMedias.length == 0) && (newThumbnails == null || newThumbnails.length == 0)
					&& (changedEvents == null || changedEvents.length == 0) && (deletedEvents == null || deletedEvents.length == 0)) {
				result.message = "No valid changes specified.\n";
			} else {

				// With a catalog, edits are checked once against that catalog and clip deletions
				// against its group, rather than clip by clip.
				if (catalog != null) {
					checkCanModify(catalog);
					if (deletedClips != null && deletedClips.length > 0) {
						checkCanDeleteClips(catalog);
					}
				} else {
					// Without a catalog, each changed clip is checked against the union of group
					// 0's permission and its own catalog's permission. 8 allows any clip, while 4
					// allows only clips whose userID is the current user. For example, a
					// permission of 4 on someone else's clip throws.
					if (changedClips != null && changedClips.length > 0) {
						int group0Perm = repository.getGroupPermission(0);
						for (int i = 0; i < changedClips.length; i++) {
							int perm = (group0Perm|repository.getCatalogPermission(changedClips[i].catalogID));
							boolean ok = (perm & 8) == 8;
							if (changedClips[i].userID == userID) {
								ok = ok || ((perm & 4) == 4);
							}
							if (!ok) {
								throw new RuntimeException("You don't have permission to edit clip id " + changedClips[i].ID);
							}
						}
					}
					
					if (deletedClips != null && deletedClips.length > 0) {
						int group0Perm = repository.getGroupPermission(0);
						// If group 0 holds 0x800, every deletion is allowed. Otherwise each clip
						// needs 0x800, or 0x20 when it is the user's own clip, which is reported
						// through the one-element isOwnClip array.
						if ((group0Perm & 0x800) == 0x800) {
							// everyone can delete trash
						} else {
							for (int i=0; i<deletedClips.length; i++) {
								boolean[] isOwnClip = { false };
								int perm = repository.getClipPermission(deletedClips[i], isOwnClip);
								boolean ok = (perm & 0x800) == 0x800;
								if (isOwnClip[0]) {
									ok = ok || (perm & 0x20) == 0x20;
								}
								if (!ok) {
									throw new RuntimeException("You don't have permission to delete clip id " + deletedClips[i]);
								}
							}
						}
					}
				}
				// Clips with a negative ID are new, and any one of them requires the add-clip
				// check.
				boolean anyNewClips = false;
				for (int i = 0; changedClips != null && i < changedClips.length; i++) {
					if (changedClips[i].ID < 0) {
						anyNewClips = true;
					}
				}
				if (anyNewClips) {
					checkCanAddClips(catalog);
				}

				// Failures are collected here and copied into the result arrays near the end.
				Vector ucf = new Vector();	// failed clip updates
				Vector ucd = new Vector();	// deleted clips
				Vector umf = new Vector();	// failed media updates
				Vector uef = new Vector();	// failed event updates
				SCatalog failedCatalog = null;
				int umOK = 0, ucOK = 0, dcOK = 0, imOK = 0, icOK = 0, itOK = 0, dtOK = 0, utOK = 0, isOK = 0, mcOK = 0;
				int itFailed = 0, usgOK = 0, usgFailed = 0, dcFailed = 0, icFailed = 0, deFailed = 0;
				int cpOK = 0;
				int ueOK = 0, ieOK = 0, deOK = 0;

				// Each table maps the client's placeholder ID, boxed as an Integer, to the
				// inserted object, whose ID field has by then been replaced with the allocated
				// one.
				Hashtable insertedMedia = new Hashtable();
				Hashtable insertedThumbnails = new Hashtable();
				Hashtable insertedEvents = new Hashtable();
				Hashtable insertedClips = new Hashtable();
				Hashtable insertedImportSources = new Hashtable();
				
				// Media are handled first because thumbnails, clips and usages may refer to new
				// media by placeholder ID.
				for (int i = 0; changedMedias != null && i < changedMedias.length; i++) {
					if (changedMedias[i].ID < 0) {
						Object oldKey = new Integer(changedMedias[i].ID); 
						changedMedias[i].ID = repository.getNextID();
						repository.insertSourceMedia(changedMedias[i]);
						insertedMedia.put(oldKey, changedMedias[i]);
						imOK++;
					} else {
						// A non-null result is the conflicting record, which is returned to the
						// client in updatedMedias.
						SSourceMedia failed = repository.replaceSourceMedia(changedMedias[i]);
						if (failed == null) {
							umOK++;
						} else {
							umf.addElement(failed);
						}
					}
				}
				if (changedMedias != null) {
					System.out.println("Update media " + imOK + " inserted, " + umOK + " updated, " + umf.size() + " failed");
				}
				
				// Events are inserted before clips so that a clip's placeholder eventID can be
				// resolved.
				for (int i=0; changedEvents != null && i<changedEvents.length; i++) {
					if (changedEvents[i].ID < 0) {
						Object oldKey = new Integer(changedEvents[i].ID); 
						changedEvents[i].ID = repository.getNextID();
						repository.insertEvent(changedEvents[i]);
						insertedEvents.put(oldKey, changedEvents[i]);
						ieOK++;
					} else {
						SEvent failed = repository.replaceEvent(changedEvents[i]);
						if (failed == null) {
							ueOK++;
						} else {
							uef.addElement(failed);
						}
					}
				}
				
				List<SThumbnail> thumbnailsToDelete = new ArrayList<>();
				for (int i=0; newThumbnails != null && i<newThumbnails.length; i++) {
					// map placeholder media IDs to the IDs of the media inserted above;
					// thumbnails still referring to an unknown media can't be inserted
					if (newThumbnails[i].mediaID <= -100) {
						SSourceMedia newMedia = (SSourceMedia)insertedMedia.get(new Integer(newThumbnails[i].mediaID));
						if (newMedia != null) {
							newThumbnails[i].mediaID = newMedia.ID;
						}
					}
					// A thumbnail whose media ID is still negative, for example -105 when no media
					// was inserted under -105, is counted as incomplete and not written.
					if (newThumbnails[i].mediaID < 0) {
						itFailed++;
					} else if (newThumbnails[i].ID < 0) {
						Object oldKey = new Integer(newThumbnails[i].ID);
						newThumbnails[i].ID = repository.getNextID();
						repository.insertThumbnail(newThumbnails[i]);
						insertedThumbnails.put(oldKey, newThumbnails[i]);
						itOK++;
					} else if (newThumbnails[i].jpegData == null) {
						thumbnailsToDelete.add(newThumbnails[i]);
					} else {
						if (repository.replaceThumbnail(newThumbnails[i])) {
							utOK++;
						}
					}
				}
				if (thumbnailsToDelete.size() > 0) {
					int[] thumbnailIDs = new int[thumbnailsToDelete.size()]; 
					for (int i=0; i<thumbnailIDs.length; i++) {
						thumbnailIDs[i] = thumbnailsToDelete.get(i).ID;
					}
					dtOK = repository.deleteThumbnails(thumbnailIDs);
				}

				// Every supplied import source is inserted as new with a fresh ID, whatever ID it
				// arrived with.
				for (int i=0; newImportSources != null && i<newImportSources.length; i++) {
					Object oldKey = new Integer(newImportSources[i].ID);
					newImportSources[i].ID = repository.getNextID();
					repository.insertImportSource(newImportSources[i]);
					insertedImportSources.put(oldKey, newImportSources[i]);
					isOK++;
				}
				System.out.println("Update events "+ieOK+"+"+ueOK+", thumbnails "+itOK+"+"+utOK+"+"+dtOK+"+"+itFailed+", import source "+isOK);

				// Distinct catalog IDs of clips that were inserted or updated successfully, used
				// to choose the catalog ID for the log entries.
				Vector catalogIDs = new Vector();
				for (int i = 0; changedClips != null && i < changedClips.length; i++) {
					Object oldKey = new Integer(changedClips[i].ID); 
					// A reference is rewritten only when it is -100 or below and that placeholder
					// was inserted earlier in this call; otherwise it is left as sent. For
					// example, sourceMediaID -101 becomes the ID allocated to the media sent as
					// -101.
					if (changedClips[i].sourceMediaID <= -100) {
						SSourceMedia newMedia = (SSourceMedia)insertedMedia.get(new Integer(changedClips[i].sourceMediaID));
						if (newMedia != null) {
							changedClips[i].sourceMediaID = newMedia.ID;
						}
					}
					if (changedClips[i].posterID <= -100) {
						SThumbnail newThumbnail = (SThumbnail)insertedThumbnails.get(new Integer(changedClips[i].posterID));
						if (newThumbnail != null) {
							changedClips[i].posterID = newThumbnail.ID;
						}
					}
					if (changedClips[i].importSourceID <= -100) {
						SImportSource newImportSource = (SImportSource)insertedImportSources.get(new Integer(changedClips[i].importSourceID));
						if (newImportSource != null) {
							changedClips[i].importSourceID = newImportSource.ID;
						}
					}
					if (changedClips[i].eventID <= -100) {
						SEvent newEvent = (SEvent)insertedEvents.get(new Integer(changedClips[i].eventID));
						if (newEvent != null) {
							changedClips[i].eventID = newEvent.ID;
						}
					}
					boolean shouldAddCatalogID = false;
					// Every changed clip gets the same timestamp, taken just before locking.
					changedClips[i].modifyDate = timestamp;
					// A NoSuchElementException from insertClip is reported as an unknown type of
					// clip. The clip's allocated ID is still recorded in insertedClips.
					if (changedClips[i].ID < 0) {
						changedClips[i].ID = repository.getNextID();
						try {
							changedClips[i].userID = userID;
							
							// position 0 when clip positions are supplied for the catalog, otherwise -1
							int pos = clipIDs == null || catalog == null ? -1 : 0;
							repository.insertClip(changedClips[i], pos);
							icOK++;
							shouldAddCatalogID = true;
						} catch (NoSuchElementException ex) {
							icFailed++;
						}
					} else {
						// The result distinguishes three cases: the same object means the clip
						// wasn't found, a different object is the conflicting stored version, and
						// null means success.
						SClip failed = repository.replaceClip(changedClips[i]);
						// Stored usages of a sequence are removed whenever it is sent as an
						// update, so the usages in this change set replace them.
						if (Util.equals(changedClips[i].type, "Sequence")) {
							repository.deleteClipUsages(changedClips[i].ID);
						}
						if (failed == changedClips[i]) {
							ucd.addElement(failed);
						} else if (failed != null) {
							ucf.addElement(failed);
						} else {
							ucOK++;
							shouldAddCatalogID = true;
						}
					}
					// Updated clips are recorded too, under their unchanged ID, so usages,
					// metaclip members and clip positions can find clips sent under either kind of
					// ID. These entries also appear in the returned oldIDs and newIDs with equal
					// values.
					insertedClips.put(oldKey, changedClips[i]);
					// A linear scan keeps catalogIDs free of duplicates.
					for (int j = 0; shouldAddCatalogID && j < catalogIDs.size(); j++) {
						if (((Integer)catalogIDs.elementAt(j)).intValue() == changedClips[i].catalogID) {
							shouldAddCatalogID = false;
						}
					}
					if (shouldAddCatalogID) {
						catalogIDs.addElement(new Integer(changedClips[i].catalogID));
					}
				}
				
				// update clip count and save date on catalog...
				
				if (catalog != null) {
					catalog.numClips = changedClips == null ? 0 : changedClips.length;
					// whenExtended moves only when at least one clip was inserted.
					if (icOK > 0) {
						catalog.whenExtended = timestamp;
					}
					catalog.whenSaved = timestamp;
					// A non-null result is either the catalog itself, reported as not found, or
					// another object, reported as a conflicting edit.
					failedCatalog = repository.replaceCatalog(catalog);
				}

				for (int i = 0; clipUsages != null && i < clipUsages.length; i++) {
					// A usage is kept only if its seqID names a clip in this change set whose type
					// is Sequence. It then takes that clip's catalog and real ID; for example,
					// seqID -102 becomes the ID allocated to the sequence sent as -102.
					SClip sequence = (SClip)insertedClips.get(new Integer(clipUsages[i].seqID));
					if (sequence != null && Util.equals(sequence.type, "Sequence")) {
						clipUsages[i].catalogID = sequence.catalogID;
						clipUsages[i].seqID = sequence.ID;
						if (clipUsages[i].srcClipID <= -100) {
							SClip newClip = (SClip)insertedClips.get(new Integer(clipUsages[i].srcClipID));
							if (newClip != null) {
								clipUsages[i].srcClipID = newClip.ID;
							}
						}
						if (clipUsages[i].srcMediaID <= -100) {
							SSourceMedia newMedia = (SSourceMedia)insertedMedia.get(new Integer(clipUsages[i].srcMediaID));
							if (newMedia != null) {
								clipUsages[i].srcMediaID = newMedia.ID;
							}
						}
						repository.insertClipUsage(clipUsages[i]);
						usgOK++;
					} else {
						usgFailed++;
					}
				}
				// Stored members of a metaclip are deleted when its ID first differs from the
				// previous entry, and mcOK counts those groups. An entry with a negative subclipID
				// only triggers that delete, so it clears a metaclip. If one metaclip's entries
				// aren't adjacent, its second run deletes the members the first run inserted.
				int lastMetaclipID = -1;
				for (int i=0; metaclipMembers != null && i<metaclipMembers.length; i++) {
					if (metaclipMembers[i].metaclipID <= -100) {
						SClip newClip = (SClip)insertedClips.get(new Integer(metaclipMembers[i].metaclipID));
						if (newClip != null) {
							metaclipMembers[i].metaclipID = newClip.ID;
						}
					}
					if (metaclipMembers[i].subclipID <= -100) {
						SClip newClip = (SClip)insertedClips.get(new Integer(metaclipMembers[i].subclipID));
						if (newClip != null) {
							metaclipMembers[i].subclipID = newClip.ID;
						}
					}
					if (metaclipMembers[i].metaclipID != lastMetaclipID) {
						repository.deleteMetaclipMembers(metaclipMembers[i].metaclipID);
						lastMetaclipID = metaclipMembers[i].metaclipID;
						mcOK++;
					}
					if (metaclipMembers[i].subclipID >= 0) {
						repository.insertMetaclipMember(metaclipMembers[i]);
					}
				}
				// Clip order is applied only when a catalog is given. Negative entries in clipIDs
				// are mapped through insertedClips, and the others are used as sent.
				if (catalog != null && clipIDs != null) {
					for (int i=0; i<clipIDs.length; i++) {
						SClip newClip = clipIDs[i] < 0 ? (SClip)insertedClips.get(new Integer(clipIDs[i])) : null;
						if (newClip != null) {
							clipIDs[i] = newClip.ID;
						}
					}
					cpOK = repository.setClipPositions(catalog.ID, clipIDs);
				}
				// The log entry names the one catalog touched when there is exactly one, and
				// otherwise the supplied catalog or -1. The details give either the catalog name
				// or a count of catalogs.
				int catalogID = catalogIDs.size() == 1 ? ((Integer)catalogIDs.elementAt(0)).intValue() : (catalog != null ? catalog.ID : -1);
				String details = catalog == null ? catalogIDs.size() + " catalogs" : catalog.name;
				repository.logAction(catalogID, ucOK, "Publish changes", details, 3);
				if (deletedClips != null) {
					// deleteClips returns the number it couldn't delete. For example, 5 requested
					// with 1 failed gives dcOK 4.
					dcFailed = repository.deleteClips(deletedClips, canDeleteFromTrash);
					dcOK = deletedClips.length - dcFailed;
				}
				if (dcOK > 0) {
					repository.maybeCleanRecycleBin();
				}
				if (icOK > 0) {
					repository.logAction(catalogID, icOK, "Insert clips", details, 3);
				}
				if (dcOK > 0) {
					repository.logAction(catalogID, dcOK, "Delete clips", details, 3);
				}

				for (int i=0; deletedEvents != null && i<deletedEvents.length; i++) {
					System.out.println("Delete event "+deletedEvents[i]);
					// A false result is reported as an event not found.
					if (repository.deleteEvent(deletedEvents[i])) {
						deOK++;
					} else {
						deFailed++;
					}
				}
				
				// Only non-empty failure lists are set on the result; the fields for kinds with no
				// failures stay as the new SFailedChanges left them.
				if (ucf.size() > 0) {
					result.updatedClips = new SClip[ucf.size()];
					ucf.copyInto(result.updatedClips);
				}
				if (ucd.size() > 0) {
					result.deletedClips = new int[ucd.size()];
					for (int i = 0; i < result.deletedClips.length; i++) {
						result.deletedClips[i] = ((SClip)ucd.elementAt(i)).ID;
					}
				}
				if (umf.size() > 0) {
					result.updatedMedias = new SSourceMedia[umf.size()];
					umf.copyInto(result.updatedMedias);
				}
				if (uef.size() > 0) {
					result.failedEvents = new SEvent[uef.size()];
					uef.copyInto(result.failedEvents);
				}
				
				// Lines are added in a fixed order, successes before failures. When nothing
				// applies, the message is "No changes".
				StringBuffer buff = new StringBuffer();
				if (catalog != null && failedCatalog == null) {
					buff.append("Successfully updated catalog details.\n");
				}
				if (ucOK > 0 || icOK > 0) {
					buff.append("Successfully ");
					if (ucOK > 0) {
						buff.append("updated ").append(ucOK);
					}
					if (ucOK > 0 && icOK > 0) {
						buff.append(", ");
					}
					if (icOK > 0) {
						buff.append("inserted ").append(icOK);
					}
					buff.append(" clip records.\n");
				}
				if (umOK > 0 || imOK > 0) {
					buff.append("Successfully ");
					if (umOK > 0) {
						buff.append("updated ").append(umOK);
					}
					if (umOK > 0 && imOK > 0) {
						buff.append(", ");
					}
					if (imOK > 0) {
						buff.append("inserted ").append(imOK);
					}
					buff.append(" source media records.\n");
				}
				if (ueOK > 0 || ieOK > 0) {
					buff.append("Successfully ");
					if (ueOK > 0) {
						buff.append("updated ").append(ueOK);
					}
					if (ueOK > 0 && ieOK > 0) {
						buff.append(", ");
					}
					if (ieOK > 0) {
						buff.append("inserted ").append(ieOK);
					}
					buff.append(" event records.\n");
				}
				if (itOK > 0) {
					buff.append("Successfully inserted " + itOK + " thumbnails.\n");
				}
				if (utOK > 0) {
					buff.append("Successfully updated " + utOK + " thumbnails.\n");
				}
				if (dtOK > 0) {
					buff.append("Successfully deleted " + dtOK + " thumbnails.\n");
				}
				if (isOK > 0) {
					buff.append("Successfully inserted " + isOK + " import sources.\n");
				}
				if (dcOK > 0) {
					buff.append("Successfully deleted " + dcOK + " clip records.\n");
				}
				if (deOK > 0) {
					buff.append("Successfully deleted " + deOK + " event records.\n");
				}
				if (usgOK > 0) {
					buff.append("Successfully updated " + usgOK + " clip usages.\n");
				}
				if (mcOK > 0) {
					buff.append("Successfully updated " + mcOK + " metaclips.\n");
				}
				if (cpOK > 0) {
					buff.append("Successfully updated order of "+cpOK+" clips in the catalog.\n");
				}
				if (icFailed > 0) {
					buff.append("Failed to insert " + icFailed + " unknown types of clip.\n");
				}
				if (itFailed > 0) {
					buff.append("Failed to insert " + itFailed + " incomplete thumbnails.\n");
				}
				if (dcFailed > 0) {
					buff.append("Failed to delete " + dcFailed + " clip records (not found).\n");
				}
				if (deFailed > 0) {
					buff.append("Failed to delete " + deFailed + " event records (not found).\n");
				}
				if (usgFailed > 0) {
					buff.append("Failed to insert " + usgFailed + " clip usages (sequence not found).\n");
				}
				if (failedCatalog != null && failedCatalog != catalog) {
					buff.append("Failed to update catalog details (conflicting edit).\n");
				}
				if (failedCatalog != null && failedCatalog == catalog) {
					buff.append("Failed to update catalog details (not found).\n");
				}
				if (result.deletedClips != null) {
					buff.append("Failed to update " + result.deletedClips.length + " clip records (not found).\n");
				}
				if (result.updatedClips != null) {
					buff.append("Failed to update " + result.updatedClips.length + " clip records (conflicting edit).\n");
				}
				if (result.updatedMedias != null) {
					buff.append("Failed to update " + result.updatedMedias.length + " source media records (conflicting edit).\n");
				}
				if (result.failedEvents != null) {
					buff.append("Failed to update " + result.failedEvents.length + " event records (conflicting edit).\n");
				}
				if (buff.length() == 0) {
					buff.append("No changes\n");
				}
				
				System.out.println(buff.toString());
				result.message = buff.toString();
				
				
				// oldIDs and newIDs are parallel arrays, filled with clips, then media,
				// thumbnails, import sources and events. For example, a clip sent as -101 and
				// stored as 5321 gives oldIDs[k] = -101 and newIDs[k] = 5321. Hashtable iteration
				// order is unspecified, so the order within each kind is not fixed.
				result.oldIDs = new int[insertedMedia.size() + insertedThumbnails.size() + insertedClips.size() + insertedImportSources.size() + insertedEvents.size()];
				result.newIDs = new int[result.oldIDs.length];
				int pos = 0;
				Iterator iter;
				
				iter = insertedClips.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					result.oldIDs[pos] = ((Integer)entry.getKey()).intValue();
					result.newIDs[pos] = ((ServerObject)entry.getValue()).ID;
					pos++;
				}
				
				iter = insertedMedia.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					result.oldIDs[pos] = ((Integer)entry.getKey()).intValue();
					result.newIDs[pos] = ((ServerObject)entry.getValue()).ID;
					pos++;
				}
				
				iter = insertedThumbnails.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					result.oldIDs[pos] = ((Integer)entry.getKey()).intValue();
					result.newIDs[pos] = ((ServerObject)entry.getValue()).ID;
					pos++;
				}
				
				iter = insertedImportSources.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					result.oldIDs[pos] = ((Integer)entry.getKey()).intValue();
					result.newIDs[pos] = ((ServerObject)entry.getValue()).ID;
					pos++;
				}
				
				iter = insertedEvents.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					result.oldIDs[pos] = ((Integer)entry.getKey()).intValue();
					result.newIDs[pos] = ((ServerObject)entry.getValue()).ID;
					pos++;
				}
			}
			return result;
		} finally {
			repository.unlock();
		}
	}


	
	public synchronized List<SPermission> getPermissions(int userID, int groupID) {
		try {
			repository.lock();
			return repository.getPermissions(userID, groupID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized List<SUser> getUsers(int groupID) {
		try {
			repository.lock();
			return repository.getUsers(groupID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized SUser getUser(int userID) {
		try {
			repository.lock();
			return repository.getUser(userID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized SUser getUser(String userName) {
		try {
			repository.lock();
			return repository.getUser(userName);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized List<SGroup> getGroups(int userID) {
		try {
			repository.lock();
			return repository.getGroups(userID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized SGroup getGroup(int groupID) {
		try {
			repository.lock();
			return repository.getGroup(groupID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized void setPermission(int userID, int groupID, int permission) {
		try {
			repository.lock();
			// Needs 256 on the target group, checked against the group passed in rather than the
			// delegate's selected group.
			if (!repository.hasPermission(256, groupID)) {
				throw new RuntimeException("You don't have permission to edit permissions");
			}
			repository.savePermission(userID, groupID, permission);
		} finally {
			repository.unlock();
		}
	}

	public synchronized void deletePermission(int userID, int groupID) {
		try {
			repository.lock();
			if (!repository.hasPermission(256, groupID)) {
				throw new RuntimeException("You don't have permission to edit permissions");
			}
			repository.deletePermission(userID, groupID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized int saveUser(SUser user) {
		try {
			repository.lock();
			// A negative ID inserts the user with a fresh ID, and anything else replaces it, so 0
			// counts as existing here, unlike in saveTapeInfo. The returned ID is the one now on
			// the object.
			if (user.ID < 0) {
				user.ID = getNextID();
				repository.insertUser(user);
			} else {
				repository.replaceUser(user);
			}
			return user.ID;
		} finally {
			repository.unlock();
		}
	}

	public synchronized int saveGroup(SGroup group) {
		try {
			repository.lock();
			// The check uses group.ID before any new ID is allocated, so a new group is checked
			// against the ID it arrived with.
			if (!repository.hasPermission(256, group.ID)) {
				throw new RuntimeException("You don't have permission to edit groups");
			}
			if (group.ID < 0) {
				group.ID = getNextID();
				repository.insertGroup(group);
			} else {
				repository.replaceGroup(group);
			}
			return group.ID;
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized List<SAuditLog> getLogEntries(long minTime, long maxTime, String logUser, int type, String details, int catalogID) {
		try {
			repository.lock();
			return repository.getLogEntries(minTime, maxTime, logUser, type, details, catalogID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized int saveSettings(SSettings settings) {
		try {
			repository.lock();
			// A negative ID inserts with a fresh ID. Otherwise a non-null result from
			// replaceSettings is a save conflict and throws.
			if (settings.ID < 0) {
				settings.ID = getNextID();
				repository.insertSettings(settings);
			} else {
				SSettings failed = repository.replaceSettings(settings);
				if (failed != null) {
					throw new RuntimeException("Failed to update settings '" + settings.name + "' due to a save conflict");
				}
			}
			return settings.ID;
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized List<SSettings> getSettings(short type, String key, int groupID) {
		try {
			repository.lock();
			return repository.getSettings(type, key, groupID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized SSettings getSettings(int id) {
		try {
			repository.lock();
			return repository.getSettings(id);
		} finally {
			repository.unlock();
		}
	}

	public synchronized void deleteSettings(int id) {
		try {
			repository.lock();
			repository.deleteSettings(id);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized String[] getDistinctValues(int attrID, int catalogID, int groupID) {
		try {
			repository.lock();
			List values = repository.getDistinctValues(attrID, catalogID, groupID);
			// The list is copied into a String array, so a non-String element would raise
			// ArrayStoreException.
			String[] res = new String[values.size()];
			values.toArray(res);
			return res;
		} finally {
			repository.unlock();
		}
	}

	public synchronized SFolder[] getFolders(int catalogID, int groupID, int userID) {
		try {
			repository.lock();
			return repository.getFolders(catalogID, groupID, userID, true);
		} finally {
			repository.unlock();
		}
	}

	public synchronized SFolder getFolder(int folderID) {
		try {
			repository.lock();
			return repository.getFolder(folderID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized int saveFolder(SFolder folder) {
		try {
			repository.lock();
			if (folder.ID < 0) {
				folder.ID = getNextID();
				repository.insertFolder(folder);
			} else {
				// A non-null result from replaceFolder is a save conflict and throws, leaving the
				// stored folder unchanged by this call.
				SFolder failed = repository.replaceFolder(folder);
				if (failed != null) {
					throw new RuntimeException("Failed to update folder '" + folder.name + "' due to a save conflict");
				}
			}
			return folder.ID;
		} finally {
			repository.unlock();
		}
	}

	public synchronized void deleteFolder(int folderID) {
		try {
			repository.lock();
			repository.deleteFolder(folderID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized SSmartFolder[] getSmartFolders(int groupID, int userID) {
		try {
			repository.lock();
			// A userID of -1 passes false to the repository, and any other value passes true.
			boolean showAll = userID == -1;
			return repository.getSmartFolders(!showAll);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized SSmartFolder getSmartFolder(int folderID) {
		try {
			repository.lock();
			return repository.getSmartFolder(folderID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized int saveSmartFolder(SSmartFolder folder) {
		try {
			repository.lock();
			if (folder.ID < 0) {
				folder.ID = getNextID();
				repository.insertSmartFolder(folder);
			} else {
				// Uses the same conflict rule as saveFolder: a non-null result from
				// replaceSmartFolder throws.
				SSmartFolder failed = repository.replaceSmartFolder(folder);
				if (failed != null) {
					throw new RuntimeException("Failed to update folder '" + folder.name + "' due to a save conflict");
				}
			}
			return folder.ID;
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized void deleteSmartFolder(int folderID) {
		try {
			repository.lock();
			repository.deleteSmartFolder(folderID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized int saveRole(SRole role) {
		try {
			repository.lock();
			// A negative ID inserts the role with a fresh ID, and anything else replaces it.
			if (role.ID < 0) {
				role.ID = getNextID();
				repository.insertRole(role);
			} else {
				repository.replaceRole(role);
			}
			return role.ID;
		} finally {
			repository.unlock();
		}
	}

	public synchronized void deleteGroup(int groupID) {
		try {
			repository.lock();
			// The 256 check is made on the group being deleted.
			if (!repository.hasPermission(256, groupID)) {
				throw new RuntimeException("You don't have permission to edit groups");
			}
			repository.deleteGroup(groupID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized void deleteRole(int roleID) {
		try {
			repository.lock();
			repository.deleteRole(roleID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized void deleteUser(int userID) {
		try {
			repository.lock();
			repository.deleteUser(userID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized List getRoles(int groupID) {
		try {
			repository.lock();
			return repository.getRoles(groupID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized SRole getRole(int roleID) {
		try {
			repository.lock();
			return repository.getRole(roleID);
		} finally {
			repository.unlock();
		}
	}

	public synchronized void deleteRolePermission(int roleID, int groupID) {
		try {
			repository.lock();
			// Needs 256 on the group whose role permission is removed.
			if (!repository.hasPermission(256, groupID)) {
				throw new RuntimeException("You don't have permission to edit permissions");
			}
			repository.deleteRolePermission(roleID, groupID);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized void setRolePermission(int roleID, int groupID, int permission) {
		try {
			repository.lock();
			// Needs 256 on the group whose role permission is set.
			if (!repository.hasPermission(256, groupID)) {
				throw new RuntimeException("You don't have permission to edit permissions");
			}
			repository.saveRolePermission(roleID, groupID, permission);
		} finally {
			repository.unlock();
		}
	}
	
	public synchronized List getRolePermissions(int roleID, int groupID) {
		try {
			repository.lock();
			return repository.getRolePermissions(roleID, groupID);
		} finally {
			repository.unlock();
		}
	}
	
	public boolean isEnterprise() {
		// Reads the flag straight from the repository field, without taking the lock.
		return repository.isEnterprise;
	}
}
