/*
 * Stores and loads the server's metadata in a relational database through JDBC: users, groups,
 * roles and permissions, catalogs, clips with their fields and markers, source media, thumbnails,
 * tapes, events, settings, views, field definitions, jobs and more. Dialect differences are left
 * to abstract hooks, which the subclass chosen by newInstance supplies. Logging in through
 * setCurrentUser sets clientUserID and clientRoleID, and the permission checks and
 * getAccessWhereClause turn them into SQL filters read from c_permission or, with useRoles, from
 * c_roleperm. Multi-step operations pass ID sets through scratch tables: preparePermissions fills
 * the catalog-ID table that getCatalogs joins, and prepareSearch or prepareSearchById fill the
 * clips table that the getQuery methods read. The replace methods lock optimistically on the seq
 * column, new IDs come from a block allocator shared by all instances, and integer columns map
 * NULL to -1 and back.
 */
package telvabex.catdv.server.data.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.server.data.proxy.ProxyConnection;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.CatalogQueryTerm;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCacheSet;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SIndexedClip;
import telvabex.catdv.shared.SIndexedText;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SObjectClass;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SService;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SWebWorkspace;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.DataSet;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbNull;
import telvabex.common.data.PermissionException;
import telvabex.util.ArrayUtils;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;
import telvabex.util.Util;

/**
 * Abstract JDBC repository for users, groups and field definitions. Every public method is
 * synchronized on this instance and runs its work inside a Transaction, so calls on one repository
 * never overlap.
 *
 * Partial implementation of a CatDV database repository.
 * This code handles basic data management.
 *
 * Every method here is synchronized and runs its SQL inside a named Transaction or
 * UpdateTransaction, so calls on one repository run one at a time. Each method's result is
 * whatever its transaction body returns.
 *
 * Every method wraps its work in a transaction object and runs it with execute(); numeric IDs are
 * concatenated into the SQL, while strings go through bound parameters or sqlEscape.
 *
 * Clips are removed in two phases: IDs are first collected into tempClipsTable inside a
 * transaction, then deleteSelectedClips removes those rows and their dependents outside any
 * transaction.
 *
 * Each public method runs its SQL inside a Transaction or UpdateTransaction. Because the methods
 * are synchronized, calls on one instance run one at a time.
 *
 * Base for the server's SQL data access. Every public method is synchronized, so one instance runs
 * one operation at a time, and each runs its statements inside a DbConnection transaction object
 * named after the method.
 *
 * Every public method is synchronized on the repository and runs its SQL inside a Transaction or
 * UpdateTransaction, so calls on one instance never overlap.
 */
@SuppressWarnings("serial")
public abstract class SQLRepository extends DbConnection implements IDGenerator
{
	/**
	 * Fixed schema version string. getSchemaVersion reads the version stored in the database, so
	 * callers can compare the two.
	 */
	public static final String SCHEMA = "4.23";

	/**
	 * Checked exception that prepareCatalogQuery, the only step of prepareSearch declared to throw
	 * Exception, may raise. prepareSearch turns it into a RuntimeException saying the catalog was
	 * not found or is not accessible.
	 */
	protected static class CatalogNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Picks the dialect subclass from the JDBC URL prefix: jdbc:oracle, jdbc:sqlserver or
	 * jdbc:jtds:sqlserver, and jdbc:h2 each get their own class, and any other URL goes to the
	 * MySql subclass. For H2 the URL is extended with H2's IFEXISTS option, so "jdbc:h2:/data/cat"
	 * is opened as "jdbc:h2:/data/cat;IFEXISTS=TRUE". The log user, host, client flag and edition
	 * are passed to the subclass constructor unchanged.
	 */
	public static SQLRepository newInstance(String dbUrl, String logUser, String logHost, boolean isClient, int serverEdition)
	{
		if (DEBUG)
		{
			System.out.println("SQLRepository url=" + dbUrl + " user=" + logUser);
		}
		SQLRepository repository;
		if (dbUrl.startsWith("jdbc:oracle"))
		{
			repository = new SQLRepository_Oracle(dbUrl, logUser, logHost, isClient, serverEdition);
		}
		else if (dbUrl.startsWith("jdbc:sqlserver") || dbUrl.startsWith("jdbc:jtds:sqlserver"))
		{
			repository = new SQLRepository_SqlServer(dbUrl, logUser, logHost, isClient, serverEdition);
		}
		else if (dbUrl.startsWith("jdbc:h2"))
		{
			repository = new SQLRepository_H2(dbUrl + ";IFEXISTS=TRUE", logUser, logHost, isClient, serverEdition);
		}
		else
		{
			repository = new SQLRepository_MySql(dbUrl, logUser, logHost, isClient, serverEdition);
		}
		return repository;
	}

	/**
	 * Maps the URL prefix to a one-letter code: M, O or S. An H2 URL or any other prefix gives
	 * '?', whereas newInstance sends unknown URLs to the MySql subclass.
	 */
	public static char getShortType(String dbUrl)
	{
		if (dbUrl.startsWith("jdbc:mysql"))
		{
			return 'M';
		}
		else if (dbUrl.startsWith("jdbc:oracle"))
		{
			return 'O';
		}
		else if (dbUrl.startsWith("jdbc:sqlserver") || dbUrl.startsWith("jdbc:jtds:sqlserver"))
		{
			return 'S';
		}
		return '?';
	}

// repository properties

	/**
	 * These flags are read from system properties once, at class load. Changing a property later
	 * has no effect on them.
	 * Set from either system property at class load; both enable console tracing.
	 * Debug output is on when either system property is set to true.
	 */
	protected static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");
	/**
	 * Read from its system property once, at class load. When true, deleteMatchingRows deletes one
	 * key at a time through a prepared statement and commits every 1000 keys, and
	 * deleteSelectedClips does not take its set-based media pass.
	 */
	protected static boolean useInnoDBDelete = Boolean.getBoolean("catdv.useInnoDBDelete");
	/**
	 * Read once, at class load. When it is true and useInnoDBDelete is false, deleteSelectedClips
	 * finds orphaned thumbnails, source media and import sources by collecting referenced IDs into
	 * Java sets instead of running NOT EXISTS subqueries.
	 */
	protected static boolean useMySQLDeleteClips = Boolean.getBoolean("catdv.useMySQLDeleteClips");
	/**
	 * Read once from the system property when the class loads. It selects role-based or per-user
	 * permission tables.
	 * Read once when the class loads. It is true only if the system property catdv.useRoles is
	 * "true", ignoring case. When set, group access comes from the user's role through c_roleperm
	 * instead of per-user rows in c_permission.
	 */
	protected static boolean useRoles = Boolean.getBoolean("catdv.useRoles");
	/**
	 * Number of live repository objects: the constructor adds one, finalize takes one away, and
	 * appendStats prints the value.
	 */
	protected static int instanceCount = 0;
	protected static final int INDEX_FIELD_LENGTH = 12;
	/**
	 * Recycle-bin limits. maybeCleanRecycleBin works with the same figures written as literals:
	 * above 5000 clips it trims the bin back toward 4750.
	 */
	protected static final int RECYCLE_BIN_LOWER_THRESHOLD = 4750, RECYCLE_BIN_UPPER_THRESHOLD = 5000;
	/**
	 * When true, findEvents and findTapeInfos read their final rows with an IN (SELECT DISTINCT
	 * ...) subquery on the temp ID table; otherwise they join that table directly.
	 */
	protected boolean useSubSelects = false;
	/**
	 * True when the field tables have no valueIdx column. Field inserts and reads then use three
	 * columns after the key instead of four; the fourth column holds the first 12 characters of
	 * the value.
	 */
	protected boolean hasPartialIndexes = false;
	protected boolean useTrueFalse = false;
	protected boolean useMySQLdelete = false;			// for MySQL DBMS, use MySQL-specific DELETE FROM syntax when deleting from two or more tables at once
	protected boolean allowUnsafe = false;
	protected boolean useTop = false;					// use "TOP xxx" in SELECT instead of LIMIT
	protected boolean useRecycleBin = false;			// By default don't use the recycle bin - delete clips instead
	protected boolean useFulltextIndexes = ServerSettings.useFullTextIndexing();
	/**
	 * Names of the scratch tables that carry ID sets between statements; each dialect implements
	 * its own create and clear methods. tempClipsTable rows hold clipID, sourceMediaID and
	 * importSourceID, plus modifyDate when prepareSearchById fills it.
	 */
	protected String tempClipsTable = "tmpClips";
	protected String tempClips2Table = "tmpClips2";
	protected String tempIDsTable = "tmpIDs";
	protected String tempIDs2Table = "tmpIDs2";
	protected String tempInsertBuffer = "tmpInsertBuffer";
	protected String tempCatalogIDTable = "tmpCatalogIDs";
	/**
	 * Last query and the time it ran, held for callers through the getters and setters below.
	 */
	private long lastQueryTime;
	private QueryDefinition lastQuery;
	protected String logUser;
	/**
	 * Name to write to the version table, identifying the last host that started up the DB
	 */
	protected String logHost;
	/**
	 * Logged-in user, set by setCurrentUser. clientUserID and clientRoleID copy its ID and roleID,
	 * or hold -1 when no user is set.
	 */
	protected SUser currentUser;
	/**
	 * Used to pin the c_user join when permissions are prepared.
	 * Compared with SUser.SYSTEM_USER.ID to decide whether catalogs are filtered.
	 */
	protected int clientUserID;
	/**
	 * Role whose c_roleperm rows grant access when useRoles is set; -1 before login.
	 */
	protected int clientRoleID;
	/**
	 * Edition code given to init. Codes 3 and 2 turn on permissions and the enterprise-only
	 * methods, and code 3 also reads the access-control-list setting; every other value turns all
	 * three off.
	 */
	protected int serverEdition;
	protected boolean isClient;
	protected boolean isEnterpriseServer;
	/**
	 * When set, getCatalogs filters through the temp catalog-ID table that preparePermissions
	 * fills, instead of using the SQL where clause from getAccessWhereClause.
	 */
	protected boolean useAccessControlLists;
	protected boolean usePermissions;
	protected volatile boolean queryMostRecentFirst;
	/**
	 * Parallel arrays of clip type IDs and names from the clipTypes table. They are static, so all
	 * instances share them; they are loaded once, and getTypeID and getTypeName search them
	 * linearly.
	 */
	protected static short[] clipTypeIDs;
	protected static String[] clipTypeNames;
	/**
	 * Selectors accepted by getNextValue: 1 returns the next viewSetOrder and 2 the next
	 * viewDefOrder.
	 */
	public static final int VIEWSET_ORDER = 1;
	public static final int VIEWDEF_ORDER = 2;

	/**
	 * Only opens the DbConnection base for the URL and counts the instance. init sets the login
	 * fields, the edition and the clip types.
	 */
	protected SQLRepository(String dbUrl)
	{
		super(dbUrl);
		++instanceCount;
	}

	/**
	 * Sets the per-connection state. Any failure, including a database error while loading clip
	 * types, is rethrown as a RuntimeException that carries only the original exception's toString
	 * text.
	 */
	protected void init(String logUser, String logHost, boolean isClient, int serverEdition)
	{
		try
		{
			this.logUser = logUser;
			this.logHost = logHost;
			this.isClient = isClient;
			this.serverEdition = serverEdition;
			// The edition code decides isEnterpriseServer, usePermissions and
			// useAccessControlLists together. Code 3 is the only one that takes the ACL flag from
			// server settings.
			switch (serverEdition)
			{
			case 3:
				isEnterpriseServer = true;
				useAccessControlLists = ServerSettings.useAccessControlLists();
				usePermissions = true;
				break;
			case 2:
				isEnterpriseServer = true;
				useAccessControlLists = false;
				usePermissions = true;
				break;
			default:
				isEnterpriseServer = false;
				useAccessControlLists = false;
				usePermissions = false;
			}
			// Starts logged out. Every permission check treats a clientUserID of -1 as "no login".
			currentUser = null;
			clientUserID = -1;
			clientRoleID = -1;
			// Replaces the field's default with the server setting for this kind of connection
			// (client or server).
			useRecycleBin = ServerSettings.useRecyleBin(isClient);
			// Needs a working connection: the first instance to reach this reads the clipTypes
			// table.
			loadClipTypes();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Reporting hook used for failed operations. It prints the SQL error code, SQL state and
	 * chained exception (or only the message for other exceptions), prints the stack trace, and
	 * writes an audit row through logError. It then returns, without throwing, a RuntimeException
	 * whose message is the operation name plus the cause's message, for the caller to throw.
	 */
	@Override
	protected RuntimeException reportError(Exception ex, String op)
	{
		if (ex instanceof SQLException)
		{
			SQLException se = (SQLException) ex;
			System.out.println("======== SQL Exception ========");
			System.out.println("err=" + se);
			System.out.println(
					"op=" + op + " code=" + se.getErrorCode() + " state=" + se.getSQLState() + " next=" + se.getNextException());
		}
		else
		{
			System.out.println("======== Other Exception ========");
			System.out.println("err=" + ex);
			System.out.println("op=" + op);
		}
		System.out.println("===============================");
		ex.printStackTrace();
		logError("Error: " + op, ex.getMessage());
		return new RuntimeException(op + " failed (" + ex.getMessage() + ")");
	}

	/**
	 * Guard at the start of enterprise-only methods. It throws before any SQL runs when the
	 * edition code was not 2 or 3.
	 */
	protected void checkEnterprise()
	{
		if (!isEnterpriseServer)
		{
			throw new RuntimeException("Not supported in 'Workgroup' edition");
		}
	}

	/**
	 * A null host keeps the previous logHost, but the user is replaced even when null. Both values
	 * are stamped on later audit rows and on the debug proxy's name.
	 */
	public void setLogUser(String user, String host)
	{
		logUser = user;
		if (host != null)
		{
			logHost = host;
		}
	}

	public String getLogUser()
	{
		return logUser;
	}

	public SUser getCurrentUser()
	{
		return currentUser;
	}

	/**
	 * Wraps connections in a ProxyConnection named user@host. Its debug flag re-reads the
	 * jdbcdebug system property on every call, not the DEBUG flag fixed at class load.
	 */
	@Override
	protected Connection createDebugProxyConnection(Connection connection)
	{
		return new ProxyConnection(connection, logUser + "@" + logHost,
				Boolean.getBoolean("catdv.jdbcdebug"));
	}

	/**
	 * On garbage collection, lowers instanceCount and, if the connection is still valid, writes a
	 * disconnect audit row and closes the connection. The superclass finalize runs even if the
	 * logging or the close throws.
	 */
	@Override
	public void finalize() throws Throwable
	{
		--instanceCount;
		try
		{
			if (hasValidConnection())
			{
				logAction(6, "Disconnect (GC)", "Finalizing connection");
				super.close();
			}
		}
		finally
		{
			super.finalize();
		}
	}

	public QueryDefinition getLastQuery()
	{
		return lastQuery;
	}

	public void setLastQuery(QueryDefinition lastQuery)
	{
		this.lastQuery = lastQuery;
	}

	public long getLastQueryTime()
	{
		return lastQueryTime;
	}

	public void setLastQueryTime(long lastQueryTime)
	{
		this.lastQueryTime = lastQueryTime;
	}

	/**
	 * Single allocator shared by every repository in the JVM. getNextID creates it lazily and
	 * replaces it after a failure; it runs on its own DbConnection, not on this repository's
	 * connection.
	 */
	private static IdAllocator _theIdAllocator = null;
	/**
	 * Number of IDs reserved from the maxId table per database round trip.
	 */
	private final static int ID_ALLOC_NUM = 25;

	/**
	 * Hands out IDs from blocks reserved in the single-row maxId table. A reservation reads maxId,
	 * then updates it from the value read to that value plus 25, but only where it still holds the
	 * value read. If another process moved it in between, the update matches no row, and the
	 * allocator retries after 50 ms, up to 100 times. Between reservations, IDs come from memory:
	 * nextID is the last ID issued and remainingIDs is how many are left in the block.
	 */
	private static class IdAllocator extends DbConnection
	{
		protected IdAllocator(String databaseUrl) throws RuntimeException
		{
			super(databaseUrl);
		}

		/**
		 * Both counters start at 0, so the first call finds remainingIDs at -1 after its decrement
		 * and reserves a block.
		 */
		private int nextID = 0;
		private int remainingIDs = 0;

		/**
		 * Example: maxId holds 100. The first call moves maxId to 125, sets remainingIDs to 24 and
		 * returns 101. The next 24 calls return 102 to 125 without any SQL. The call after that
		 * takes remainingIDs to -1 and reserves 126 to 150. After 100 lost races it throws
		 * SQLException.
		 */
		public synchronized int getNextID() throws SQLException
		{
			// The decrement runs even when the block is empty, leaving remainingIDs negative, so
			// the next call after a failed reservation tries again.
			if ((--remainingIDs) >= 0)
			{
				return ++nextID;
			}
			Connection dbConn = getConnection();
			Statement stmt = null;
			try
			{
				stmt = dbConn.createStatement();
				int retries = 0;
				do
				{
					ResultSet rs = stmt.executeQuery("SELECT maxId FROM maxId");
					rs.next();
					nextID = rs.getInt(1);
					rs.close();
					// Compare-and-set: because the WHERE names the value just read, the update
					// count is 1 only if no other allocator changed maxId since the SELECT.
					int numRowsUpdated = stmt
							.executeUpdate("UPDATE maxId SET maxId=" + (nextID + ID_ALLOC_NUM) + " WHERE maxId=" + nextID);
					if (numRowsUpdated == 1)
					{
						remainingIDs = ID_ALLOC_NUM - 1;
						return ++nextID;
					}
					// A count other than 1 means another writer moved the counter; the loop
					// re-reads it and tries again.
					System.out.println("maxId failed from " + Thread.currentThread() + ", retrying (" + nextID + ", " + numRowsUpdated
							+ ")");
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException ie)
					{
					}
				}
				while (++retries < 100);
				throw new SQLException("maxId failed (" + nextID + ")");
			}
			finally
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
		}

		/**
		 * Returns a bare RuntimeException with the exception's text, without the console and audit
		 * logging of the outer reportError.
		 */
		@Override
		protected RuntimeException reportError(Exception ex, String op)
		{
			return new RuntimeException(ex.toString());
		}
	};

	/**
	 * Serialises all repositories on the IdAllocator class. On SQLException the allocator is
	 * closed and dropped, so the next pass builds a new one with a new connection; after 100
	 * failures the error goes through reportError and is thrown. IDs left in a dropped allocator's
	 * block are skipped, because maxId has already moved past them.
	 */
	@Override
	public int getNextID()
	{
		synchronized (IdAllocator.class)
		{
			int retries = 0;
			do
			{
				if (_theIdAllocator == null)
				{
					_theIdAllocator = new IdAllocator(getDatabaseUrl());
				}
				try
				{
					return _theIdAllocator.getNextID();
				}
				catch (SQLException se)
				{
					if (++retries < 100)
					{
						try
						{
							System.out.println(
									"IdAllocator failed from " + Thread.currentThread() + ", retrying (retries:" + retries + ")");
							// Close errors are ignored; the allocator is replaced either way.
							_theIdAllocator.close();
							_theIdAllocator = null;
						}
						catch (SQLException e)
						{
						}
						continue;
					}
					throw reportError(se, "getNextID");
				}
			}
			while (true);
		}
	}

	/**
	 * Reads the raw maxId counter, which is the end of the last reserved block rather than the
	 * last ID handed out. appendStats prints it.
	 */
	public synchronized Integer getCurrentMaxID()
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getCurrentMaxID")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT maxId FROM maxId");
				rs.next();
				int currentMaxId = rs.getInt(1);
				rs.close();
				return currentMaxId;
			}
		};
		return tx.execute();
	}

	/**
	 * Shorthand overloads that log as the current client user. Arguments they do not take are
	 * passed as -1, and writeInt stores -1 as NULL.
	 */
	private boolean logAction(int type, String action, String details)
	{
		return logAction(type, clientUserID, action, details, -1, -1, -1, null);
	}

	private boolean logAction(int type, String action, String details, int objectType, int objectID)
	{
		return logAction(type, clientUserID, action, details, -1, objectType, objectID, null);
	}

	private boolean logAction(int type, String action, String details, int numClips, int objectType, int objectID)
	{
		return logAction(type, clientUserID, action, details, numClips, objectType, objectID, null);
	}

	/**
	 * Prints the entry to the console, then writes an 11-column auditLog row: time in ms, user,
	 * log user and host, action and details each cut to 255 characters, type, clip count, object
	 * type, object ID and free-form data. If the connection is not valid it returns false after
	 * printing and writes nothing.
	 */
	public synchronized boolean logAction(int type, int userID, String action, String details, int numClips, int objectType,
			int objectID, String data)
	{
		DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("logAction")
		{
			@Override
			protected Boolean transaction() throws Exception
			{
				System.out.println(action + (details == null ? "" : " \"" + details + "\"") + " (objectType=" + objectType + ", id="
						+ objectID + ", numClips=" + numClips + ") " + logUser + " @ " + logHost);
				// Checked before preparing the insert, so finalize and other late callers do not
				// fail on a closed connection.
				if (!SQLRepository.this.hasValidConnection())
				{
					return false;
				}
				PreparedStatement logStmt = SQLRepository.this.prepareStatement("INSERT INTO auditLog VALUES(?,?,?,?,?,?,?,?,?,?,?)");
				logStmt.setLong(1, System.currentTimeMillis());
				writeInt(logStmt, 2, userID);
				writeString(logStmt, 3, logUser);
				writeString(logStmt, 4, logHost);
				// Both texts are cut to their first 255 characters; null stays null.
				writeString(logStmt, 5, action != null && action.length() > 255 ? action.substring(0, 255) : action);
				writeString(logStmt, 6, details != null && details.length() > 255 ? details.substring(0, 255) : details);
				logStmt.setShort(7, (short) type);
				writeInt(logStmt, 8, numClips);
				writeInt(logStmt, 9, objectType);
				writeInt(logStmt, 10, objectID);
				writeString(logStmt, 11, data);
				logStmt.executeUpdate();
				logStmt.close();
				return true;
			}
		};
		return tx.execute();
	}

	/**
	 * Used by reportError. It writes an audit row of type 2 directly on the connection, without a
	 * Transaction wrapper. The details text is not truncated here. It commits by itself when
	 * auto-commit is off, and any failure is printed and swallowed.
	 */
	protected void logError(String logMessage, String details)
	{
		try
		{
			System.out.println(logMessage + (details == null ? "" : " \"" + details + "\"") + " (id=-1, numClips=-1) " + logUser + " @ "
					+ logHost);
			Connection dbConn = getConnection();
			if (dbConn == null)
			{
				return;
			}
			PreparedStatement logStmt = dbConn.prepareStatement("INSERT INTO auditLog VALUES(?,?,?,?,?,?,?,?,?,?,?)");
			logStmt.setLong(1, System.currentTimeMillis());
			writeInt(logStmt, 2, clientUserID);
			writeString(logStmt, 3, logUser);
			writeString(logStmt, 4, logHost);
			writeString(logStmt, 5, logMessage != null && logMessage.length() > 255 ? logMessage.substring(0, 255) : logMessage);
			writeString(logStmt, 6, details);
			logStmt.setShort(7, (short) 2);
			writeInt(logStmt, 8, -1);
			writeInt(logStmt, 9, -1);
			writeInt(logStmt, 10, -1);
			writeString(logStmt, 11, null);
			logStmt.executeUpdate();
			logStmt.close();
			// Needed because no Transaction object commits this insert.
			if (!dbConn.getAutoCommit())
			{
				dbConn.commit();
			}
		}
		catch (Exception e)
		{
			System.out.println("** Failed to log error: " + e);
		}
	}

	/**
	 * Returns the permission bits that the current user (or, with useRoles, their role) has on the
	 * group of the clip's catalog. Returns -1 when permissions are off, and 0 when no row matches,
	 * for example when the catalog has no group. Example: role 4 has bits 0x3 on group 9 and clip
	 * 55 is in a catalog of group 9, so the result is 3.
	 */
	public synchronized int getClipPermission(final int clipID, final boolean[] isOwnClip)
	{
		if (!usePermissions)
		{
			return -1;
		}
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getClipPermission")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				int perms = 0;
				ResultSet rs;
				if (useRoles)
				{
					rs = execQuery("SELECT p.perms,clip.userID FROM c_roleperm p,catalog,clip WHERE p.roleID=" + clientRoleID
							+ " AND catalog.groupID=p.groupID AND catalog.id=clip.catalogID and clip.id=" + clipID);
				}
				else
				{
					rs = execQuery("SELECT p.perms,clip.userID FROM c_permission p,catalog,clip WHERE p.userID=" + clientUserID
							+ " AND catalog.groupID=p.groupID AND catalog.id=clip.catalogID and clip.id=" + clipID);
				}
				if (rs.next())
				{
					perms = rs.getInt(1);
					int uid = rs.getInt(2);
					// The caller passes a one-element array to learn ownership. It is set only
					// when a permission row is found: true when the clip's userID equals the
					// current user.
					if (isOwnClip != null)
					{
						isOwnClip[0] = uid == clientUserID;
					}
				}
				rs.close();
				return perms;
			}
		};
		return tx.execute();
	}

	/**
	 * Same lookup as getClipPermission, keyed by catalog. Returns -1 when permissions are off and
	 * 0 when there is no row for the catalog's exact group. A group 0 row is not applied here.
	 */
	public synchronized int getCatalogPermission(final int catalogID)
	{
		if (!usePermissions)
		{
			return -1;
		}
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getCatalogPermission")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				int perms = 0;
				ResultSet rs;
				if (useRoles)
				{
					rs = execQuery("SELECT p.perms FROM c_roleperm p,catalog c WHERE p.roleID=" + clientRoleID
							+ " AND c.groupID=p.groupID AND c.id=" + catalogID);
				}
				else
				{
					rs = execQuery("SELECT p.perms FROM c_permission p,catalog c WHERE p.userID=" + clientUserID
							+ " AND c.groupID=p.groupID AND c.id=" + catalogID);
				}
				if (rs.next())
				{
					perms = rs.getInt(1);
				}
				rs.close();
				return perms;
			}
		};
		return tx.execute();
	}

	/**
	 * Returns the bits stored for exactly this group for the user or role. A group 0 row is not
	 * applied to other groups here, unlike in hasPermission.
	 */
	public synchronized int getGroupPermission(final int groupID)
	{
		if (!usePermissions)
		{
			return -1; // Unsupported
		}
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getGroupPermission")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				int perms = 0;
				ResultSet rs;
				if (useRoles)
				{
					rs = execQuery("SELECT perms FROM c_roleperm WHERE roleID=" + clientRoleID + " AND groupID=" + groupID);
				}
				else
				{
					rs = execQuery("SELECT perms FROM c_permission WHERE userID=" + clientUserID + " AND groupID=" + groupID);
				}
				if (rs.next())
				{
					perms = rs.getInt(1);
				}
				rs.close();
				return perms;
			}
		};
		return tx.execute();
	}

	/**
	 * True when some permission row of the user (or role) contains every bit of mask and is either
	 * for group 0 or for groupID. Example: rows (0, 0x1) and (7, 0x3) with mask 0x2 give true for
	 * group 7 and false for group 8. They also give false for groupID 0, because the group 0 row
	 * lacks bit 0x2.
	 */
	public synchronized boolean hasPermission(final int mask, final int groupID)
	{
		if (!usePermissions)
		{
			return true; // Unsupported
		}
		// With no login, a mask containing 0x80 or any positive groupID gives false, and
		// everything else gives true.
		if (clientUserID < 0)
		{
			// not logged on
			if ((mask & 0x80) != 0)
			{
				return false;
			}
			if (groupID > 0)
			{
				return false;
			}
			return true;
		}
		DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("hasPermission")
		{
			@Override
			protected Boolean transaction() throws Exception
			{
				ResultSet rs;
				if (useRoles)
				{
					rs = execQuery("SELECT groupID,perms FROM c_roleperm WHERE roleID=" + clientRoleID);
				}
				else
				{
					rs = execQuery("SELECT groupID,perms FROM c_permission WHERE userID=" + clientUserID);
				}
				// Scans every row of the user or role and returns on the first match.
				while (rs.next())
				{
					int gid = rs.getInt(1);
					int perms = rs.getInt(2);
					if ((perms & mask) == mask)
					{
						if (gid == 0 || (groupID > 0 && gid == groupID))
						{
							return true;
						}
					}
				}
				return false;
			}
		};
		return tx.execute();
	}

	/**
	 * Builds a SQL condition on a joined catalog table that limits rows to groups where the user
	 * or role has all bits of mask. Returns null, meaning no restriction, when permissions are off
	 * or a qualifying group 0 row exists. It runs on the current connection without a transaction
	 * of its own; every caller in this class runs it inside one.
	 */
	protected String getAccessWhereClause(int mask, boolean ownerOK) throws SQLException
	{
		if (DEBUG)
		{
			System.out.println("getAccessWhereClause useRoles=" + useRoles + " ownerOk=" + ownerOK + " hasAccessControl="
					+ usePermissions + " clientUser=" + clientUserID + " clientRole=" + clientRoleID + " isEnterpriseServer="
					+ isEnterpriseServer);
		}
		if (!usePermissions)
		{
			return null; // Unsupported
		}
		if (clientUserID < 0)
		{
			// not logged on
			throw new RuntimeException("You need to log in to server");
		}
		StringBuffer buff = new StringBuffer();
		if (clientUserID >= 0)
		{
			Statement sql = getConnection().createStatement();
			ResultSet rset;
			if (useRoles)
			{
				rset = sql.executeQuery("SELECT groupID,perms FROM c_roleperm WHERE roleID=" + clientRoleID);
			}
			else
			{
				rset = sql.executeQuery("SELECT groupID,perms FROM c_permission WHERE userID=" + clientUserID);
			}
			while (rset.next())
			{
				int groupID = rset.getInt(1);
				int perms = rset.getInt(2);
				if ((perms & mask) == mask)
				{
					// A qualifying group 0 row grants everything, so the statement is closed and
					// no clause is built.
					if (groupID == 0)
					{
						sql.close();
						return null; // unrestricted
					}
					if (buff.length() > 0)
					{
						buff.append(",");
					}
					buff.append(groupID);
				}
			}
			sql.close();
		}
		boolean hasGroupClause = buff.length() > 0;
		if (hasGroupClause)
		{
			buff.insert(0, "catalog.groupID IN (");
			buff.append(")");
		}
		// With ownerOK, the group list becomes one alternative of a parenthesised OR. Example:
		// rows (3,1) and (5,1), mask 1, user 42 give "(catalog.groupID IN (3,5) OR
		// catalog.userID=42 OR (catalog.userID IS NULL AND catalog.groupID IS NULL))".
		if (ownerOK)
		{
			// assume we're joining on a catalog table
			buff.insert(0, "(");
			if (hasGroupClause)
			{
				buff.append(" OR ");
			}
			if (clientUserID >= 0)
			{
				buff.append("catalog.userID=" + clientUserID + " OR ");
			}
			buff.append("(catalog.userID IS NULL AND catalog.groupID IS NULL)");
			buff.append(")");
		}
		// Reached only without ownerOK and with no qualifying group. The always-false condition
		// makes the query return nothing.
		if (buff.length() == 0)
		{
			return "0=1"; // none
		}
		return buff.toString();
	}

	/**
	 * Comma list of every group ID the user or role has a row for, whatever the bits. Returns null
	 * when permissions are off or any row is for group 0, meaning no restriction. Returns an empty
	 * string when there are no rows, which findEvents and findTapeInfos treat as an error.
	 */
	private String getGroupsList() throws SQLException
	{
		if (!usePermissions)
		{
			return null; // Unsupported
		}
		if (clientUserID < 0)
		{
			// not logged on
			throw new RuntimeException("You need to log on");
		}
		StringBuffer buff = new StringBuffer();
		Statement sql = getConnection().createStatement();
		ResultSet rset;
		if (useRoles)
		{
			rset = sql.executeQuery("SELECT groupID FROM c_roleperm WHERE roleID=" + clientRoleID);
		}
		else
		{
			rset = sql.executeQuery("SELECT groupID FROM c_permission WHERE userID=" + clientUserID);
		}
		while (rset.next())
		{
			int groupID = rset.getInt(1);
			// A group 0 row means every group, so the list is dropped and null returned.
			if (groupID == 0)
			{
				sql.close();
				return null;
			}
			if (buff.length() > 0)
			{
				buff.append(",");
			}
			buff.append(groupID);
		}
		sql.close();
		return buff.toString();
	}

	/**
	 * Loads the user with the role name in its own transaction, then installs it through the SUser
	 * overload. An unknown ID makes the transaction fail with "User not found", and the login
	 * state stays as it was.
	 */
	public synchronized SUser setCurrentUser(final int userID, boolean isClientLogin)
	{
		DbConnection.Transaction<SUser> tx = new DbConnection.Transaction<SUser>("setCurrentUser")
		{
			@Override
			protected SUser transaction() throws Exception
			{
				ResultSet rs = execQuery(
						"SELECT c_user.*,c_role.name FROM c_user LEFT JOIN c_role ON (c_role.id = c_user.roleID) WHERE c_user.id="
								+ userID);
				if (rs.next())
				{
					return readUserAndRoleName(rs);
				}
				else
				{
					System.out.println("** No such user " + userID + " **");
					throw new Exception("User not found (id:" + userID);
				}
			}
		};
		// The transaction has finished before the fields change, so an error leaves the previous
		// login in place.
		SUser currentUser = tx.execute();
		return setCurrentUser(currentUser, isClientLogin);
	}

	/**
	 * Not synchronized. Sets currentUser and the cached IDs that every permission query uses.
	 * Passing null logs out by setting both IDs to -1.
	 */
	public SUser setCurrentUser(SUser user, boolean isClientLogin)
	{
		currentUser = user;
		clientUserID = currentUser != null ? currentUser.ID : -1;
		clientRoleID = currentUser != null ? currentUser.roleID : -1;
		// The "Log in" audit row reads the user's name, so this path needs a non-null user.
		if (isClientLogin)
		{
			logAction(6, "Log in", currentUser.name);
		}
		return currentUser;
	}

    /**
     * Fills the temp catalog-ID table with the catalogs the current user may see under rule-based
     * permissions; getCatalogs joins against this table when access control lists are on. The map
     * key is a group ID and its value is that group's terms. A catalog qualifies if it is in one
     * of the groups and, when the group has terms, matches at least one of them. Returns the rows
     * inserted, or 0 when the map is empty.
     */
    public synchronized int preparePermissions(final Map<Integer, List<CatalogQueryTerm>> permissionQuery) {
        // Created outside the transaction, before the transaction clears and fills the table.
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
                        // Chooses the catalog column the term tests. Codes 1 to 4 map to name,
                        // notes, userID and groupID. Code 5 joins the catalogField row for the
                        // term's field definition. Any other code falls back to the name column.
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
                                // The alias is built by string concatenation, so with two joins
                                // already listed it reads "CF21". It stays distinct from other
                                // aliases because joins.size() grows with each join added.
                                String tableAlias = "CF" + joins.size() + 1;
                                joins.add(" LEFT JOIN catalogField " + tableAlias + " ON (" + tableAlias + ".catalogID = C.id " + "AND " + tableAlias + ".fieldDefID=" + queryTerm.catalogFieldDefID + ")");
                                sqlColumn = tableAlias + ".value";
                                break;
                            default: // unknown
                                sqlColumn = "C.name";
                                break;
                        }
                        String sqlOperator;
                        // Operator 2 uses LIKE, so the compared value carries any wildcards
                        // itself. Every other code is plain equality.
                        switch (queryTerm.operator) {
                            case 2: // contains
                                sqlOperator = " LIKE ";
                                break;
                            default: // is
                                sqlOperator = "=";
                                break;
                        }
                        List<String> valueList = new ArrayList<String>();
                        // Each parameter becomes one SQL operand: 0 an escaped quoted literal, 1
                        // the current user's name, 2 the user's role name, 3 a joined c_userField
                        // value. Codes 1 to 3 set flags that join c_user (pinned to clientUserID)
                        // and c_role into the final INSERT.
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
                                    // The c_userField join refers to the c_user alias, so
                                    // joinUserTable must be set along with it.
                                    String tableAlias = "UF" + joins.size() + 1;
                                    joins.add(" LEFT JOIN c_userField " + tableAlias + " ON (" + tableAlias + ".userID = c_user.id " + "AND " + tableAlias + ".fieldDefID=" + valueItem.fieldDefID + ")");
                                    valueList.add(tableAlias + ".value");
                                    break;
                                default:
                                    break;
                            }
                        }
                        // With no usable parameter the list is empty, so each term needs at least
                        // one parameter with a known code.
                        String[] values = valueList.toArray(new String[valueList.size()]);
                        // Several operands are joined with the dialect's sqlConcat; one operand is
                        // used as it is. Example: params "'Team '" and the user's name with
                        // operator "is" give C.name compared with the concatenation of 'Team ' and
                        // c_user.name.
                        catalogClauses.add(sqlColumn + sqlOperator + (values.length > 1 ? sqlConcat(values) : values[0]));
                    }
                    // Terms within a group are ORed, and the group clauses are ORed again in the
                    // final WHERE. A catalog therefore passes if it is in group G and matches any
                    // of G's terms.
                    whereClauses.add(" (C.groupID = " + groupID + (catalogClauses.size() > 0 ? " AND " + buildWhereClause(catalogClauses, "OR", true) : "") + ") ");
                }

                // Cleared inside the transaction, before the insert, so results of an earlier call
                // do not remain.
                clearTmpCatalogIDTable();
                // With an empty map nothing is inserted and 0 is returned, so the ACL join in
                // getCatalogs then finds no catalogs.
                if (joins.size() > 0 || whereClauses.size() > 0) {
                    String sql = "INSERT INTO " + tempCatalogIDTable + " SELECT C.id FROM catalog C ";
                    // Pins c_user to the logged-in user, so user-based operands compare against
                    // that user's values for every catalog row.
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

    /**
     * One LEFT JOIN query returns one row per path, or one row with NULL path columns for a store
     * without paths. Rows are sorted by store name, media type and path order. Consecutive rows
     * with the same store ID fold into one SMediaStore, whose paths list is created on its first
     * path; a store without paths keeps paths null.
     */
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
                    // Both reads share one offset, so the path object starts reading where the
                    // store's columns end.
                    ByRef<Integer> offset = new ByRef<Integer>(Integer.valueOf(0));
                    SMediaStore mediaStore = readFromResultSet(rs, new SMediaStore(), offset);
                    SMediaStorePath path = readFromResultSetOrNull(rs, new SMediaStorePath(), offset);

                    // A new store begins when the ID differs from the previous row's.
                    if (currentMediaStore == null || mediaStore.ID != currentMediaStore.ID) {
                        currentMediaStore = mediaStore;
                        mediaStores.add(currentMediaStore);
                    }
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

    /**
     * A found store gets a paths list even when it has no paths, with the rows in the order the
     * query returns them. An unknown ID returns whatever loadObject gives, with no paths query.
     */
    public synchronized SMediaStore getMediaStore(final Integer mediaStoreID) {
        Transaction<SMediaStore> tx = new Transaction<SMediaStore>("getMediaStore") {
            @Override
            protected SMediaStore transaction() throws Exception {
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

    /**
     * Gives the object a new ID from getNextID before inserting, so the caller's object is changed
     * and then returned.
     */
    public synchronized SMediaStore insertMediaStore(final SMediaStore sMediaStore) {
        Transaction<SMediaStore> tx = new Transaction<SMediaStore>("insertMediaStore") {
            @Override
            protected SMediaStore transaction() throws Exception {
                sMediaStore.ID = getNextID();
                insertObject(sMediaStore);
                return sMediaStore;
            }
        };

        return tx.execute();
    }

    /**
     * Returns the same object when at least one row was updated, and null when none matched.
     */
    public synchronized SMediaStore updateMediaStore(final SMediaStore sMediaStore) {
        Transaction<SMediaStore> tx = new Transaction<SMediaStore>("updateMediaStore") {
            @Override
            protected SMediaStore transaction() throws Exception {
                int result = updateObject(sMediaStore);
                return result > 0 ? sMediaStore : null;
            }
        };

        return tx.execute();
    }

    /**
     * Paths are deleted first, so no mediaStorePath row is left pointing at the deleted store. The
     * result counts only store rows.
     */
    public synchronized int deleteMediaStore(final int mediaStoreID) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteMediaStore") {
            @Override
            protected Integer transaction() throws Exception {
                execUpdate("DELETE FROM mediaStorePath WHERE mediaStoreID = " + mediaStoreID);
                return execUpdate("DELETE FROM mediaStore WHERE id = " + mediaStoreID);
            }
        };

        return tx.execute().intValue();
    }

    /**
     * Single path by its own ID, read with loadObject.
     */
    public synchronized SMediaStorePath getMediaPath(final int mediaPathID) {
        Transaction<SMediaStorePath> tx = new Transaction<SMediaStorePath>("getMediaPath") {
            @Override
            protected SMediaStorePath transaction() throws Exception {
                return loadObject(new SMediaStorePath(), mediaPathID);
            }
        };

        return tx.execute();
    }

    /**
     * Like insertMediaStore: the path gets a new ID from getNextID and is returned after the
     * insert.
     */
    public synchronized SMediaStorePath insertMediaPath(final SMediaStorePath sMediaPath) {
        Transaction<SMediaStorePath> tx = new Transaction<SMediaStorePath>("insertMediaPath") {
            @Override
            protected SMediaStorePath transaction() throws Exception {
                sMediaPath.ID = getNextID();
                insertObject(sMediaPath);
                return sMediaPath;
            }
        };

        return tx.execute();
    }

    /**
     * Returns the path when a row was updated, null otherwise.
     */
    public synchronized SMediaStorePath updateMediaPath(final SMediaStorePath sMediaPath) {
        Transaction<SMediaStorePath> tx = new Transaction<SMediaStorePath>("updateMediaPath") {
            @Override
            protected SMediaStorePath transaction() throws Exception {
                int result = updateObject(sMediaPath);
                return result > 0 ? sMediaPath : null;
            }
        };

        return tx.execute();
    }

    /**
     * Deletes one path by its ID and returns the row count.
     */
    public synchronized int deleteMediaPath(final int mediaPathId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteMediaPath") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM mediaStorePath WHERE id = " + mediaPathId);
            }
        };

        return tx.execute().intValue();
    }

    /**
     * Each filter is added with AND only when given: times as the half-open range from minTime up
     * to maxTime, logUser as a substring LIKE escaped with sqlEscape, and type when it is 0 or
     * more. Example: minTime 1000 and maxTime 2000 give "time >=1000" and "time <2000". sortBy
     * must pass safeIdentifier, and sortDir can only become DESC or ASC.
     */
    public synchronized List<SAuditLog> getLogEntries(final long minTime, final long maxTime, final String logUser, final int type, final String details, final int objectType, final int objectID, final String sortBy, final String sortDir) {
        Transaction<List<SAuditLog>> tx = new Transaction<List<SAuditLog>>("getLogEntries") {
            @Override
            protected List<SAuditLog> transaction() throws Exception {
                List<String> andClauses = new ArrayList<String>();
                if (minTime > 0)
                    andClauses.add("time >=" + minTime);
                if (maxTime > 0)
                    andClauses.add("time <" + maxTime);
                if (logUser != null)
                    andClauses.add("logUser LIKE '%" + sqlEscape(logUser, true) + "%'");
                if (type >= 0)
                    andClauses.add("type =" + type);
                // The details text and an object reference are ORed together, so an entry matches
                // if its details or action contain the text, or if it refers to that object.
                if (details != null || (objectType >= 0 && objectID >= 0)) {
                    String detailsClause = "";
                    if (details != null)
                        detailsClause += "details LIKE '%" + sqlEscape(details, true) + "%' OR action LIKE '%" + sqlEscape(details, true) + "%'";
                    if (objectType >= 0 && objectID >= 0) {
                        if (detailsClause.length() > 0)
                            detailsClause += " OR ";
                        detailsClause += " (objectType=" + objectType + " AND objectID=" + objectID + ")";
                    }
                    andClauses.add("(" + detailsClause + ")");
                }
                String sql = "SELECT * FROM auditLog " + buildWhereClause(andClauses);
                // Without sortBy there is no ORDER BY and the database picks the order.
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
     * No-op hook that dialect subclasses can override.
     */
    public void flushTables() {
    }

    /**
     * Records server start or stop in the version table: the 'Running' row is deleted, then
     * inserted again with logHost on start.
     */
    public synchronized void setRunning(final boolean up) {
        UpdateTransaction tx = new UpdateTransaction("setRunning") {
            @Override
            protected int updateTransaction() throws Exception {
                if (Boolean.getBoolean("catdv.shutdownChecks")) {
                    ResultSet rs = execQuery("SELECT * FROM version WHERE type='Running'");
                    // Only with the shutdown-check system property set. A row already present at
                    // start means the last stop did not clear it; a missing row at stop means the
                    // start did not record it. Either way a warning is printed and an audit row
                    // written.
                    if (rs.next() == up) { // Running was written when we started up, or not when we shut down properly
                        System.out.println("***********************************************************************************");
                        System.out.println("********  WARNING: CatDV Server was not shut down / started up properly!!  ********");
                        System.out.println("***********************************************************************************");
                        logAction(1, "Error: " + (up ? "Start" : "Stop") + " server", "Server wasn't shut down/started up properly");
                    }
                    rs.close();
                }

                // The delete runs on both start and stop, so at most one 'Running' row is left
                // behind by this method.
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

    /**
     * Loads the clipTypes table into the static arrays the first time; once they are set, later
     * calls return without SQL. It locks the runtime class, so two instances of one dialect do not
     * load at the same time.
     */
    private void loadClipTypes() {
        // For now, we are not reloading the clip types if the tables are changed
        synchronized (getClass()) {
            if (clipTypeIDs == null || clipTypeNames == null) {

                UpdateTransaction tx = new UpdateTransaction("loadClipTypes") {
                    @Override
                    protected int updateTransaction() throws Exception {
                        // The arrays are sized from a COUNT taken before the row scan, so the
                        // table must not gain rows between the two queries.
                        int numClipTypes = execCountQuery("SELECT COUNT(*) FROM clipTypes");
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
     * Converts a type name to its ID. A name from clipTypes gives its ID, and a string starting
     * with a digit is parsed as a number, so "12", the form getTypeName produces for unknown IDs,
     * gives 12. Any other name, including an empty one, throws NoSuchElementException.
     */
    private short getTypeID(String typeName) {
        for (int i = 0; i < clipTypeNames.length; ++i)
            if (typeName.equals(clipTypeNames[i]))
                return clipTypeIDs[i];
        // The numeric fallback lets IDs missing from clipTypes pass through the name unchanged.
        if (typeName.length() > 0 && typeName.charAt(0) >= '0' && typeName.charAt(0) <= '9')
            return Short.parseShort(typeName);
        throw new NoSuchElementException("Unknown clip type " + typeName);
    }

    /**
     * Reverse lookup. An ID missing from clipTypes comes back as its decimal text, which getTypeID
     * accepts.
     */
    private String getTypeName(short id) {
        for (int i = 0; i < clipTypeIDs.length; ++i)
            if (clipTypeIDs[i] == id)
                return clipTypeNames[i];
        return Integer.toString(id);
    }

    /**
     * Returns the 'DB Schema' row of the version table, or "<NONE>" when there is no such row.
     */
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
     * Appends to the given buffer and returns it, using two transactions. The first adds database
     * product, driver and instance count from the JDBC metadata. The second adds the database size
     * when the dialect reports one, the table counts, the current maxId, and every version row as
     * a "type: version" line.
     */
    public synchronized StringBuffer appendStats(final StringBuffer buff) {
        UpdateTransaction infoTx = new UpdateTransaction("appendStats - 1") {
            @Override
            protected int updateTransaction() throws Exception {
                String ver;
                DatabaseMetaData dbInfo = getMetaData();

                buff.append("Database: ").append(dbInfo.getDatabaseProductName()).append(" ").append(dbInfo.getDatabaseProductVersion()).append("\n");
                // The driver version is cut at its first " (", so "X (build Y)" prints as "X".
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

        // getCurrentMaxID and getDatabaseSize are called from inside this transaction; the first
        // opens its own nested transaction object.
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

    /**
     * Counts the rows of the main tables. With the recycle bin on, clips in catalog 0 are shown as
     * "+ n" after the live count; with it off, all clips are counted as live.
     */
    protected void appendTableSizes(StringBuffer buff) throws SQLException {
        buff.append("Catalogs: ").append(execCountQuery("SELECT COUNT(*) FROM catalog")).append("\n");
        int numClips = execCountQuery("SELECT COUNT(*) FROM clip");
        int numTrash = execCountQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0"); // assuming trash catalog has ID = 0
        // Without a recycle bin the catalog 0 count is ignored.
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

    /**
     * Catalog count plus, when the dialect reports one, the database size.
     */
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
     * The base class reports no size. Dialects can override this to return a text size, which both
     * stats methods print when it is non-null.
     */
    public String getDatabaseSize() {
        return null;
    }

    /**
     * Lists (user, group, bits) rows. With roles, each user is joined to their role's c_roleperm
     * rows; otherwise the rows come from c_permission. Both queries put userID, groupID and perms
     * in the first three columns, which readPermission expects. A negative userID or groupID means
     * no filter on that column.
     */
    public synchronized List<SPermission> getPermissions(final int userID, final int groupID) {
        checkEnterprise();

        Transaction<List<SPermission>> tx = new Transaction<List<SPermission>>("getPermissions") {
            @Override
            protected List<SPermission> transaction() throws Exception {
                ArrayList<SPermission> results = new ArrayList<SPermission>();
                String sql;
                if (useRoles) {
                    sql = "SELECT u.id, p.groupID, p.perms FROM c_roleperm p, c_user u WHERE p.roleID=u.roleID";
                    if (userID >= 0)
                        sql += " AND u.id=" + userID;
                    if (groupID >= 0)
                        sql += " AND p.groupID=" + groupID;
                } else {
                    sql = "SELECT * FROM c_permission";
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

	//------------- SUser -------------------
	
	public synchronized List<SUser> getUsers(final int groupID, final boolean includeFields, final Map<Integer, SFieldDefinition> fieldDefLookup) {
		// Users with role names. With groupID 0 or more, only users that have a permission row for
		// that group are returned (through their role when useRoles). With includeFields, their
		// c_userField values are returned as well.
		checkEnterprise();
		
		Transaction<List<SUser>> tx = new Transaction<List<SUser>>("getUsers") 
		{
			@Override
			protected List<SUser> transaction() throws Exception 
			{
				String sql = "SELECT U.*, R.name ";
					
				sql += includeFields ? ",UF.*" : "";
				sql += "FROM c_user U ";
				sql += "LEFT JOIN c_role R ON (U.roleID = R.id) ";
								
				// An inner join keeps only users with a row for the group; with roles the row
				// belongs to the user's role.
				if (useRoles && groupID >= 0) {
					sql += "INNER JOIN c_roleperm RP ON (U.roleID=RP.roleID AND RP.groupID="+groupID+") ";
				}
				else if (groupID >= 0) {
					sql += "INNER JOIN c_permission P ON (U.id=P.userID AND P.groupID="+groupID+") ";
				}
					
				// The ORDER BY keeps a user's field rows adjacent, which readFieldsOptional relies
				// on to group them.
				if (includeFields) {
					sql += "LEFT JOIN c_userField UF ON (UF.userID = U.id) ORDER BY U.id ASC";
				}

				ArrayList<SUser> sUsers = new ArrayList<SUser>();
					
				ResultSet rs = execQuery(sql);
					
				// hasMore is shared with readFieldsOptional, which moves the cursor past the
				// current user's rows (or past one row without fields). The loop therefore never
				// calls next itself.
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				while (hasMore.value)  {					
					ByRef<Integer> offset = new ByRef<Integer>(0);
						
					// Reads six columns, the five of c_user plus the role name, so the field
					// columns start right after them.
					SUser user = readUserAndRoleName(rs, offset);
					user.fields = readFieldsOptional(includeFields, rs, offset, hasMore, fieldDefLookup);
						
					sUsers.add(user);
				}				
				rs.close();		
				return sUsers;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Returns null for an unknown ID. The role name comes from a LEFT JOIN, so a user without a
	 * role has a null roleName.
	 */
	public synchronized SUser getUser(final int userID) {
		checkEnterprise();
		
		Transaction<SUser> tx = new Transaction<SUser>("getUserInt") 
		{
			@Override
			protected SUser transaction() throws Exception 
	    {
	    	ResultSet rs = execQuery("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.id="+userID);
	      
	    	SUser user = rs.next() ? readUserAndRoleName(rs) : null;
	    	rs.close();
	      
	    	return user;
	    }
		};
    return (SUser)tx.execute();
	}

	/**
	 * Reads user 0 the same way as getUser, but without the enterprise check, so it works in every
	 * edition.
	 */
	public synchronized SUser getSystemUser() {    
		Transaction<SUser> tx = new Transaction<SUser>("getUserInt") 
		{
			@Override
			protected SUser transaction() throws Exception 
	    {
	    	ResultSet rs = execQuery("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.id=0");
	      
	    	SUser user = rs.next() ? readUserAndRoleName(rs) : null;
	    	rs.close();
	        
	    	return user;
	    }
		};
    return (SUser)tx.execute();
	}
	
	/**
	 * Matches the name through a bound parameter. If several users share the name, the first row
	 * returned wins.
	 */
	public synchronized SUser getUser(final String userName) {
		checkEnterprise();
		final SQLRepository db = this;
		
		Transaction<SUser> tx = new Transaction<SUser>("getUserStr") 
		{
			@Override
			protected SUser transaction() throws Exception 
			{
				PreparedStatement stmt = prepareStatement("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.name=?");      
				db.writeString(stmt, 1, userName);
	      
				ResultSet rs = stmt.executeQuery();
				SUser user = rs.next() ? readUserAndRoleName(rs) : null;
				stmt.close();
	        
				return user;
			}
		};
    return (SUser)tx.execute();
	}

	/**
	 * Each user field comes with its full definition. The offset carries over from the field
	 * columns into the definition columns of the same row.
	 */
	public synchronized List<SField> getUserFields(final int userID)
	{
		Transaction<List<SField>> tx = new Transaction<List<SField>>("getUserFields") 
		{
			@Override
			protected List<SField> transaction() throws Exception 
			{
				ArrayList<SField> userFields = new ArrayList<SField>();
	      
				ResultSet rs = execQuery("SELECT c_userField.*, fieldDefinition.* "+
	      		"FROM c_userField INNER JOIN fieldDefinition ON (c_userField.fieldDefID = fieldDefinition.ID) "+
	      		"WHERE c_userField.userID = "+userID);
	      		      
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
	          
					// readField consumes three or four columns depending on hasPartialIndexes, and
					// the definition is read from where it stops.
					SField userField = readField(rs, offset);
					userField.fieldDefinition = readFromResultSet(rs, new SFieldDefinition(), offset);
	          
					userFields.add(userField);
				}
	      
				rs.close();
	      
				return userFields;
			}
		};
    return tx.execute();
	}
	
	//------------- SGroup -------------------
	
	public synchronized SGroup[] getGroupsForUser(int userID)
	{
		// Groups the user has a permission row for (through their role when useRoles), or all
		// groups for a negative userID. Example: user 8 with rows for groups 0 and 4 gets every
		// c_group row, not just those two.
		checkEnterprise();
		final int userIDFinal = userID;
		Transaction<SGroup[]> tx = new Transaction<SGroup[]>("getGroupsForUser") {

			@Override
			protected SGroup[] transaction() throws Exception {
		    ArrayList<SGroup> results = new ArrayList<SGroup>();
		    
		    final boolean onlyUsersGroups = userIDFinal >= 0;
		    
		    // Get this user's groups:
		    
		    String sql = "SELECT g.* FROM c_group g";
		    if (onlyUsersGroups) {
		      if (useRoles) {
		    	  sql += ",c_roleperm p,c_user u WHERE g.id=p.groupID AND p.roleID=u.roleID AND u.id="+ userIDFinal;
		      }
		      else {
		    	  sql += ",c_permission p WHERE g.id=p.groupID AND p.userID="+ userIDFinal;
		      }
		    }
		    
		    ResultSet rs = execQuery(sql);
	      
		    boolean memberOfGroup0 = false;
		    while (rs.next()) {
	      	SGroup group = readGroup(rs);		      
	      	if (group.ID == 0) {
		        memberOfGroup0 = true;
	      	}		      
	      	results.add( group );
		    }
		    rs.close();

		    // A row for group 0 means membership in every group, so the list is rebuilt from the
		    // whole table.
		    if (onlyUsersGroups && memberOfGroup0) {
		    	// User is a member of Group 0, so they get all groups:
		    	rs = execQuery("SELECT * FROM c_group");
		    	results.clear();
		    	while (rs.next()) {
		    		SGroup group = readGroup(rs);
		    		results.add( group );
		    	}
	        
		    	rs.close();
		    }
	      
		    return results.toArray(new SGroup[results.size()]);
			}
		};
		return tx.execute();
	}

	/**
	 * Every group, in database order.
	 */
	public synchronized List<SGroup> getGroups()
	{
		checkEnterprise();
		
		Transaction<List<SGroup>> tx = new Transaction<List<SGroup>>("getGroups") {
			@Override
			protected List<SGroup> transaction() throws Exception
			{
				ArrayList<SGroup> results = new ArrayList<SGroup>();
				ResultSet rs = execQuery("SELECT * FROM c_group");
				while (rs.next()) {
					results.add( readGroup(rs) );
				}
				rs.close();
	        
				return results;
			}
		};
		return tx.execute();
	}
	
	public synchronized SGroup getGroup(final int groupID)
	{
		checkEnterprise();
		
		Transaction<SGroup> tx = new Transaction<SGroup>("getGroup") {
			@Override
			protected SGroup transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE id="+groupID);
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();
				return group;
			}
		};
    return (SGroup)tx.execute();
	}

	/**
	 * Reads group 0 without the enterprise check, so it works in every edition.
	 */
	public synchronized SGroup getSystemGroup()
	{		
		Transaction<SGroup> tx = new Transaction<SGroup>("getSystemGroup") {
			@Override
			protected SGroup transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE id=0");
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();				
				return group;
			}
		};
    return (SGroup)tx.execute();
	}
	
	/**
	 * The name is embedded as an escaped literal, and the first match is returned.
	 */
	public synchronized SGroup getGroup(final String groupName)
	{
		checkEnterprise();
		Transaction<SGroup> tx = new Transaction<SGroup>("getGroup") {
			@Override
			protected SGroup transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE name='" + sqlEscape(groupName, false) + "'");
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();				
				return group;
			}
		};
    return (SGroup)tx.execute() ;
	}

	//------------- Field Definitions -------------------
	
	public synchronized int getNextUserFieldIndex() {
		// Next free userFieldIndex: the highest one plus 1, or 0 when no definition has one.
		Transaction<Integer> tx = new Transaction<Integer>("getAllFieldDefinitions")
		{
			@Override
			protected Integer transaction() throws Exception {
		    ResultSet rs = execQuery("SELECT MAX(userFieldIndex) FROM fieldDefinition WHERE userFieldIndex IS NOT NULL");
		    rs.next();
		    int nextUserFieldIndex = rs.getInt(1) + 1;
		    // getInt returns 0 for NULL, so wasNull is what separates "no indexed field" (result
		    // 0) from a highest index of 0 (result 1).
		    if (rs.wasNull()) {
		    	nextUserFieldIndex = 0;
		    }
		    rs.close();
	      
		    return nextUserFieldIndex;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Every field definition, without groups or picklists.
	 */
	public synchronized List<SFieldDefinition> getAllFieldDefinitions() {
		Transaction<List<SFieldDefinition>> tx = new Transaction<List<SFieldDefinition>>("getAllFieldDefinitions")
		{
			@Override
			protected List<SFieldDefinition> transaction() throws Exception {
		    ArrayList<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
		    
		    ResultSet rs = execQuery("SELECT * FROM fieldDefinition");
		    while (rs.next()) {
		    	SFieldDefinition fieldDefinition = readFromResultSet(rs, new SFieldDefinition());
		    	fieldDefinitions.add(fieldDefinition);
		    }
		    rs.close();
	      
		    return fieldDefinitions;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Only definitions with a userFieldIndex, in index order, each with its field group. The inner
	 * join drops definitions whose group row is missing.
	 */
	public synchronized List<SFieldDefinition> getAllUserFieldDefinitions() {
		Transaction<List<SFieldDefinition>> tx = new Transaction<List<SFieldDefinition>>("getAllUserFieldDefinitions")
		{
			@Override
			protected List<SFieldDefinition> transaction() throws Exception {
		    ArrayList<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
		    
		    ResultSet rs = execQuery(
		    		"SELECT fieldDefinition.*, fieldGroup.* "+
		    	  "  FROM fieldDefinition INNER JOIN fieldGroup ON (fieldDefinition.fieldGroupID = fieldGroup.ID) "+
		    	  "WHERE userFieldIndex IS NOT NULL "+
		    	  "ORDER BY userFieldIndex ASC");
	      
		    while (rs.next()) {
		    	ByRef<Integer> offset = new ByRef<Integer>(0);
	      	
		    	SFieldDefinition fieldDefinition = readFromResultSet(rs, new SFieldDefinition(), offset);
		    	fieldDefinition.fieldGroup = readFromResultSet(rs, new SFieldGroup(), offset);
	      	
		    	fieldDefinitions.add(fieldDefinition);
		    }
		    rs.close();
	      
		    return fieldDefinitions;
			}
		};
		return tx.execute();		
	}
	
	/** Gets field definitions for the given field group and member-of-class,
	 * sorted by field name. A null fieldGroupID will return all field 
	 * definitions of the given memberOfClassIDs.<br/><br/>
	 * 
	 * Optionally, the field group can be included with each field definition (if
	 * includeFieldGroup is true).<br/><br/>
	 * 
	 * Optionally, the picklist (if any) can be included with each field definition
	 * (as part of the returned SFieldDefinition) if the includePicklist argument
	 * is set to true. The picklist can be included with or without its values.
	 */
	public synchronized List<SFieldDefinition> queryFieldDefinitions(
			final Integer fieldGroupID,
			final String filter,
			final int[] memberOfClassIDs, 
			final boolean includeFieldGroup, 
			final boolean includePicklists, 
			final boolean includePicklistValues)
	{
		// Placeholders are bound in the order the where terms are added: fieldGroupID first, then
		// the filter three times. memberOfClassIDs are written into the SQL text instead. Adding a
		// term means keeping both lists in step.
		Transaction<List<SFieldDefinition>> tx = new Transaction<List<SFieldDefinition>>("queryFieldDefinitions")
		{
			@Override
			protected List<SFieldDefinition> transaction() throws Exception {
				List<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
			    
				String sql = "SELECT fieldDefinition.*"+(includeFieldGroup ? ", fieldGroup.*" : "" )+(includePicklists || includePicklistValues ? ", picklist.*" : "" )+" FROM fieldDefinition";
				if (includeFieldGroup) {
					sql += " INNER JOIN fieldGroup ON (fieldDefinition.fieldGroupID = fieldGroup.id) ";
				}
				if (includePicklists || includePicklistValues)
				{
					sql += " LEFT JOIN picklist ON (picklist.fieldDefID = fieldDefinition.id) ";
				}
								
				List<String> whereTerms = new ArrayList<String>();
				if (fieldGroupID != null) {
					whereTerms.add(" fieldGroupID = ? ");
				}
				
				// The filter is wrapped in % for a substring match on identifier, origin and name.
				boolean applyFilter = !StringUtils.isNullOrEmpty(filter);
				if (applyFilter)
				{
					whereTerms.add(" (fieldDefinition.identifier LIKE ? OR fieldDefinition.origin LIKE ? OR fieldDefinition.name LIKE ?)");			
				}
				
				// IDs are written as integers, e.g. {1, 4} gives "memberOfClassID IN (1,4)". An
				// empty array adds no condition.
				if (memberOfClassIDs != null && memberOfClassIDs.length > 0) 
				{					
					String memberOfTerm = " memberOfClassID IN (";
					for (int i = 0; i < memberOfClassIDs.length; i++) 
					{
						memberOfTerm += (i > 0 ? "," : "") + Integer.toString(memberOfClassIDs[i]);
					}
					memberOfTerm += ")";
					whereTerms.add(memberOfTerm);
				}
				sql += buildWhereClause(whereTerms);
				sql += " ORDER BY " + (includeFieldGroup ? " fieldGroup.name," : "") + " fieldDefinition.name";
	      
				// Bound parameters follow the same order as the where terms above.
				PreparedStatement stmt = prepareStatement(sql);
	      
				int param = 0;
				if (fieldGroupID != null) {
					stmt.setInt(++param, fieldGroupID);
				}				
				if (applyFilter)
				{
					stmt.setString(++param, "%"+filter+"%");
					stmt.setString(++param, "%"+filter+"%");
					stmt.setString(++param, "%"+filter+"%");
				}
				
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					      
					SFieldDefinition fieldDefinition = readFromResultSet(rs, new SFieldDefinition(), offset);
					      
					if (includeFieldGroup) {
						fieldDefinition.fieldGroup = readFromResultSet(rs, new SFieldGroup(), offset);
					}
					if (includePicklists || includePicklistValues)
					{
						// All picklist columns are NULL when the field has no picklist, so
						// readFromResultSetOrNull returns null. Values are split on newlines, and
						// packedValues is cleared so that only values is passed on.
						fieldDefinition.picklist = readFromResultSetOrNull(rs, new SPicklist(), offset);
						if (fieldDefinition.picklist != null && includePicklistValues) {
							fieldDefinition.picklist.values = fieldDefinition.picklist.packedValues != null ? fieldDefinition.picklist.packedValues.split("\n") : null;
							fieldDefinition.picklist.packedValues = null;
						}
					}
					fieldDefinitions.add(fieldDefinition);
				}
				rs.close();
				stmt.close();
				return fieldDefinitions;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Single definition by ID through a bound parameter, or null.
	 */
	public synchronized SFieldDefinition getFieldDefinition(final int fieldDefinitionID)
	{
		Transaction<SFieldDefinition> tx = new Transaction<SFieldDefinition>("getFieldDefinition(fieldDefinitionID)") {
			@Override
			protected SFieldDefinition transaction() throws Exception {				
				PreparedStatement stmt = prepareStatement("SELECT fieldDefinition.* FROM fieldDefinition WHERE id = ?");
				stmt.setInt(1, fieldDefinitionID);
	      
				SFieldDefinition fieldDefinition = null;
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					fieldDefinition = readFromResultSet(rs, new SFieldDefinition());
				}
				
				stmt.close();
				return fieldDefinition;
			}
		};
		return tx.execute();
	}
	
	/**
	 * The identifier placeholder goes through sqlStringOperand with ignoreCase false, so each
	 * dialect shapes the comparison; the first match is returned.
	 */
	public synchronized SFieldDefinition getFieldDefinition(final int memberOfClassID, final String identifier)
	{
		Transaction<SFieldDefinition> tx = new Transaction<SFieldDefinition>("getFieldDefinition(memberOfClassID,identifier)") {
			@Override
			protected SFieldDefinition transaction() throws Exception {				
				PreparedStatement stmt = prepareStatement("SELECT fieldDefinition.* "+
		    								" FROM fieldDefinition "+
		    								" WHERE memberOfClassID = ? "+
		    								" AND identifier = " + sqlStringOperand("?", false));
				stmt.setInt(1, memberOfClassID);
				stmt.setString(2, identifier);
	      
				SFieldDefinition fieldDefinition = null;
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					fieldDefinition = readFromResultSet(rs, new SFieldDefinition());
				}
				
				stmt.close();
				return fieldDefinition;
			}
		};
		return tx.execute();
	}

	/**
	 * Inserts the definition as given; this method assigns no ID.
	 */
	public synchronized void insertFieldDefinition(final SFieldDefinition fieldDefinition)
	{
		UpdateTransaction tx = new UpdateTransaction("insertFieldDefinition") {
			@Override
			protected int updateTransaction() throws Exception {
			  return insertObject(fieldDefinition);
			}
		};
		tx.execute();		
	}

	/** Update field definition. Returns number of fields updated. */
	public synchronized int updateFieldDefinition(final SFieldDefinition fieldDefinition)
	{
		UpdateTransaction tx = new UpdateTransaction("updateFieldDefinition") {
			@Override
			protected int updateTransaction() throws Exception {
			  return updateObject(fieldDefinition);
			}
		};
		return tx.execute();		
	}

	/** Update user field definition index. Returns number of fields updated. */
	public synchronized int updateUserFieldIndex(final int fieldDefID, final int userFieldIndex)
	{
		// Sets the index directly; duplicates with other definitions are not checked here.
		UpdateTransaction tx = new UpdateTransaction("updateUserFieldIndex") {
			@Override
			protected int updateTransaction() throws Exception {
			  return execUpdate("UPDATE fieldDefinition SET userFieldIndex = " + userFieldIndex + " WHERE id = " + fieldDefID);
			}
		};
		return tx.execute();
	}

	/**
	 * Returns the parent IDs (clip IDs when fieldTable is clipField) that already hold values for
	 * both definitions; after a merge those parents would have two rows for the kept definition.
	 * The table and column names are placed into the SQL text as given.
	 */
	public synchronized int[] getMergeConflicts(final String fieldTable, final String parentIDColumn, final int keepFieldDefinitionID, final int mergeFieldDefinitionID) {
		Transaction<int[]> tx = new Transaction<int[]>("getMergeConflicts()") {
			@Override
			protected int[] transaction() throws Exception {
				// find all the parents that already have the 'merge' field definition AND the 'keep' field definition:
				PreparedStatement stmt = prepareStatement(
										"SELECT " + parentIDColumn + " " + 
										" FROM " + fieldTable +
									  " WHERE fieldDefID = ? " +
										" AND " + parentIDColumn + " IN (SELECT " + parentIDColumn + " FROM  " + fieldTable + " WHERE fieldDefID = ?)");
				stmt.setInt(1, keepFieldDefinitionID);
				stmt.setInt(2, mergeFieldDefinitionID);
				ResultSet rs = stmt.executeQuery();
				
				List<Integer> conflictClipIDs = new ArrayList<Integer>();
				while (rs.next()) {
					conflictClipIDs.add(rs.getInt(1));
				}

				stmt.close();
				return ArrayUtils.toIntArray(conflictClipIDs);
			}
		};
		return tx.execute();
	}

	/**
	 * Moves every value row of the merged definition in fieldTable to the kept one, then deletes
	 * the merged definition without force. Returns the rows moved plus the delete's result, or -1
	 * if the update throws.
	 */
	public synchronized int mergeFieldDefinitions(
			final String fieldTable, 
			final String parentIDColumn, 
			final int keepFieldDefinitionID, 
			final int mergeFieldDefinitionID)
	{
		createTmpIDsTable(); 
		UpdateTransaction tx = new UpdateTransaction("updateFieldDefinition") {
			@Override
			protected int updateTransaction() throws Exception {
				int numRows = 0;
				try {
					PreparedStatement mergeStmt = prepareStatement("UPDATE " + fieldTable + " SET fieldDefID = ? WHERE fieldDefID = ?");
					mergeStmt.setInt(1, keepFieldDefinitionID);
					mergeStmt.setInt(2, mergeFieldDefinitionID);
					numRows += mergeStmt.executeUpdate();
					mergeStmt.close();
				}
				catch(SQLException ex) {
					ex.printStackTrace();
					return -1;
				}
				// The rows in fieldTable have just been moved, so the reference count in that
				// table is 0 and the definition is deleted.
				numRows += deleteFieldDefinition(fieldTable, mergeFieldDefinitionID, false /*forceDeleteIfInUse*/);
				return numRows;
			}
		};
		return tx.execute();		
	} 

	/**
	 * Moves clipField values from one definition to another, only for clips in catalogs of the
	 * given groups. Example: groups 3 and 5 give "catalog.groupID IN (3,5)" in the subquery.
	 */
	public synchronized int demergeFieldDefinitions(
			final int fieldDefinitionID, 
			final int demergeToFieldDefinitionID, 
			final int[] forGroupIDs)
	{
		UpdateTransaction tx = new UpdateTransaction("demergeFieldDefinitions") {
			@Override
			protected int updateTransaction() throws Exception {			
				return execUpdate("UPDATE clipField "+
	      		" SET fieldDefID = "+ demergeToFieldDefinitionID +
	      		" WHERE fieldDefID = "+ fieldDefinitionID +
	      		" AND clipID IN "+
	      		" (SELECT clip.id "+
	      		"  FROM clip "+
	      		"  INNER JOIN catalog ON (clip.catalogID = catalog.id)"+
	      		"  WHERE catalog.groupID IN ("+ Util.join(forGroupIDs, ",") +"))");
			}
		};
		return tx.execute();
	}

	/**
	 * Count references to the specified fieldDefinition in fieldTable (e.g. catalogField).
	 * Then, if refs is 0 or forceDeleteIfInUse is true, delete it.
	 * @return -1 to indicate that field is in use, 0 or more for success
	 */
	public synchronized int deleteFieldDefinition(final String fieldTable, final int fieldDefinitionId, final boolean forceDeleteIfInUse)
	{
		// References are counted only in fieldTable. When forced, values are removed from all six
		// field tables, not just fieldTable. In both cases view fields and picklists that use the
		// definition are deleted before the definition itself.
		final Transaction<Integer> tx = new Transaction<Integer>("deleteFieldDefinition") {
			@Override
			protected Integer transaction() throws Exception
			{
				int objectFieldRefs = execCountQuery("SELECT COUNT(*) FROM "+fieldTable+" WHERE fieldDefID = "+fieldDefinitionId);
				if (objectFieldRefs != 0 && !forceDeleteIfInUse) {
					return -1;
				}

				if (forceDeleteIfInUse) {
					// clean up all field values
					execUpdate("DELETE FROM clipField WHERE fieldDefID ="+fieldDefinitionId);
					execUpdate("DELETE FROM catalogField WHERE fieldDefID ="+fieldDefinitionId);
					execUpdate("DELETE FROM sourceMediaField WHERE fieldDefID ="+fieldDefinitionId);
					execUpdate("DELETE FROM importSourceField WHERE fieldDefID ="+fieldDefinitionId);
                    execUpdate("DELETE FROM markerField WHERE fieldDefID ="+fieldDefinitionId);
					execUpdate("DELETE FROM customObjectField WHERE fieldDefID ="+fieldDefinitionId);
				}

				// clean up view fields and picklists referring to the field
				execUpdate("DELETE FROM viewField WHERE fieldDefID ="+fieldDefinitionId);
				execUpdate("DELETE FROM picklist WHERE fieldDefID ="+fieldDefinitionId);

				// do the delete
				return execUpdate("DELETE FROM fieldDefinition WHERE id="+fieldDefinitionId);
			}
		};

		return tx.execute();
	}

	/**
	 * One row per group: ID, name, and the number of the group's clips that have a value for the
	 * definition. The correlated subquery gives 0 for groups with none, and catalogs without a
	 * group are not counted.
	 */
	public synchronized DataSet fieldUsageReport(final int fieldDefinitionID)
	{
		final Transaction<DataSet> tx = new Transaction<DataSet>("getFieldGroups") {
			@Override
			protected DataSet transaction() throws Exception
			{
				String sql = "SELECT c_group.id AS groupID, c_group.name AS groupName, ";
				sql += " (SELECT COUNT(clip.id) ";
				sql += "   FROM catalog ";
				sql += " INNER JOIN clip ON (clip.catalogID = catalog.id) ";
				sql += " INNER JOIN clipField ON (clipField.clipID = clip.id AND clipField.fieldDefID = " + fieldDefinitionID + ")";
				sql += "  WHERE catalog.groupID = c_group.id";
				sql += "  ) AS numClips ";
				sql += " FROM c_group ";
				return execDataSetQuery(sql);
			}
		};
		return tx.execute();
	}

	/**
	 * Every field group, in database order.
	 */
	public synchronized List<SFieldGroup> getFieldGroups()
	{
		final Transaction<List<SFieldGroup>> tx = new Transaction<List<SFieldGroup>>("getFieldGroups") {
			@Override
			protected List<SFieldGroup> transaction() throws Exception
			{
				List<SFieldGroup> sFieldGroups = new ArrayList<>();
				ResultSet rs = execQuery("SELECT * FROM fieldGroup");
				while (rs.next()) {
					sFieldGroups.add(readFromResultSet(rs, new SFieldGroup()));
				}
				rs.close();
				return sFieldGroups;
			}
		};
		return tx.execute();
	}

	/**
	 * Single field group through a bound parameter, or null.
	 */
	public synchronized SFieldGroup getFieldGroup(final int fieldGroupID)
	{
		final Transaction<SFieldGroup> tx = new Transaction<SFieldGroup>("getFieldGroup") {
			@Override
			protected SFieldGroup transaction() throws Exception
			{
				SFieldGroup fieldGroup = null;
				PreparedStatement selectStmt = prepareStatement("SELECT * FROM fieldGroup WHERE id = ?");
				selectStmt.setInt(1, fieldGroupID);
				ResultSet rs = selectStmt.executeQuery();
				if (rs.next()) {
					fieldGroup = readFromResultSet(rs, new SFieldGroup());
				}
				rs.close();
				selectStmt.close();
				return fieldGroup;
			}
		};
		return tx.execute();
	}

	/**
	 * Only non-null arguments become conditions. The first matching row is returned, or null if
	 * none matches.
	 */
	public synchronized SFieldGroup findFieldGroup(final Integer objectClassID, final Integer originType, final String originInfo)
	{
		final Transaction<SFieldGroup> tx = new Transaction<SFieldGroup>("getFieldGroups") {
			@Override
			protected SFieldGroup transaction() throws Exception
			{
				List<String> whereClauses = new ArrayList<>();

				if (objectClassID != null) {
					whereClauses.add(" objectClassID = " + objectClassID);
				}
				if (originType != null) {
					whereClauses.add(" originType = "+originType);
				}
				if  (originInfo != null) {
					whereClauses.add(" originInfo = '" + sqlEscape(originInfo, false) + "'");
				}

				SFieldGroup fieldGroup = null;
				ResultSet rs = execQuery("SELECT * FROM fieldGroup " + buildWhereClause(whereClauses));
				if (rs.next()) {
					fieldGroup = readFromResultSet(rs, new SFieldGroup());
				}
				rs.close();
				return fieldGroup;
			}
		};
		return tx.execute();
	}

	/**
	 * Insert as given; the caller sets the ID.
	 */
	public synchronized int insertFieldGroup(final SFieldGroup fieldGroup)
	{
		final UpdateTransaction tx = new UpdateTransaction("insertFieldGroup") {
			@Override
			protected int updateTransaction() throws Exception
			{
				return insertObject(fieldGroup);
			}
		};
		return tx.execute();
	}

	public synchronized int updateFieldGroup(final SFieldGroup fieldGroup)
	{
		final UpdateTransaction tx = new UpdateTransaction("updateFieldGroup") {
			@Override
			protected int updateTransaction() throws Exception
			{
				return updateObject(fieldGroup);
			}
		};
		return tx.execute();
	}

	/**
	 * Returns -1 without deleting while any field definition belongs to the group; otherwise
	 * returns the rows deleted.
	 */
	public synchronized int deleteFieldGroup(final int fieldGroupId)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deleteFieldGroup") {
			@Override
			protected Integer transaction() throws Exception
			{
				// is the group in use?
				int refs = execCountQuery("SELECT COUNT(*) FROM fieldDefinition WHERE fieldGroupID = " + fieldGroupId);
				if (refs == 0) {
					return execUpdate("DELETE FROM fieldGroup WHERE id = " + fieldGroupId);
				}
				return -1;
			}
		};

		return tx.execute();
	}

	/**
	 * onlyBuiltinFields keeps only picklists with an attributeID; includeValues false leaves
	 * values null. packedValues is cleared either way.
	 */
	public synchronized List<SPicklist> getPicklists(final boolean onlyBuiltinFields, final boolean includeValues)
	{
		final Transaction<List<SPicklist>> tx = new Transaction<List<SPicklist>>("getPicklists") {
			@Override
			protected List<SPicklist> transaction() throws Exception
			{
				List<SPicklist> picklists = new ArrayList<>();
				String sql = "SELECT picklist.* FROM picklist" + (onlyBuiltinFields ? " WHERE picklist.attributeID IS NOT NULL" : "");
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<>(0);
					SPicklist picklist = readFromResultSet(rs, new SPicklist(), offset);
					// decode values
					picklist.values = (includeValues && picklist.packedValues != null ? picklist.packedValues.split("\n") : null);
					picklist.packedValues = null;
					picklists.add(picklist);
				}
				rs.close();
				return picklists;
			}
		};
		return tx.execute();
	}

	/**
	 * Picklist of a custom field, with values always split out of packedValues.
	 */
	public synchronized SPicklist getPickList(final int fieldDefinitionID)
	{
		final Transaction<SPicklist> tx = new Transaction<SPicklist>("getPickList(fieldDefinitionID)") {
			@Override
			protected SPicklist transaction() throws Exception
			{
				SPicklist picklist = null;
				ResultSet rs = execQuery("SELECT * FROM picklist WHERE fieldDefID = " + fieldDefinitionID);
				if (rs.next()) {
					picklist = readFromResultSet(rs, new SPicklist());
					picklist.values = (picklist.packedValues != null ? picklist.packedValues.split("\n") : null);
					picklist.packedValues = null;
				}
				rs.close();
				return picklist;
			}
		};
		return tx.execute();
	}

	/**
	 * Picklist of a builtin attribute, looked up through a bound parameter.
	 */
	public synchronized SPicklist getPickList(final String attributeID)
	{
		final Transaction<SPicklist> tx = new Transaction<SPicklist>("getPickList(attributeID)") {
			@Override
			protected SPicklist transaction() throws Exception
			{
				SPicklist picklist = null;
				PreparedStatement stmt = prepareStatement("SELECT * FROM picklist WHERE attributeID = ?");
				stmt.setString(1, attributeID);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					picklist = readFromResultSet(rs, new SPicklist());
					picklist.values = (picklist.packedValues != null ? picklist.packedValues.split("\n") : null);
					picklist.packedValues = null;
				}
				rs.close();
				stmt.close();
				return picklist;
			}
		};
		return tx.execute();
	}

	/**
	 * Stores the values joined by newlines in packedValues, so a value that contains a newline
	 * comes back as two values. Returns the picklist's ID.
	 */
	public synchronized int savePicklist(final SPicklist picklist)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("savePicklist") {
			@Override
			protected Integer transaction() throws Exception
			{
				// The joined text is what gets written; values itself is not stored.
				picklist.packedValues = (picklist.values != null ? StringUtils.join(picklist.values, "\n") : null);

				// update or create picklist
				if (picklist.ID < 0) {
					ResultSet rs;
					// A negative ID means find or create: an existing picklist for the same
					// fieldDefID (or the same attributeID when fieldDefID is null) is updated and
					// its ID taken over; otherwise a new ID is allocated.
					if (picklist.fieldDefID != null) {
						rs = execQuery("SELECT id FROM picklist WHERE fieldDefID = " + picklist.fieldDefID);
					} else {
						rs = execQuery("SELECT id FROM picklist WHERE attributeID='" + sqlEscape(picklist.attributeID, false) + "'");
					}
					if (rs.next()) {
						picklist.ID = rs.getInt(1);
						updateObject(picklist);
					} else {
						// create new picklist
						picklist.ID = getNextID();
						insertObject(picklist);
					}
					rs.close();
				} else {
					updateObject(picklist);
				}

				return picklist.ID;
			}
		};
		return tx.execute();
	}

	/**
	 * Deletes by field definition, not by picklist ID.
	 */
	public synchronized int deletePicklist(final int fieldDefinitionID)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deletePicklist") {
			@Override
			protected Integer transaction() throws Exception
			{
				return execUpdate("DELETE FROM picklist WHERE fieldDefID =" + fieldDefinitionID);
			}
		};
		return tx.execute();
	}

	/**
	 * Rows are sorted by set order and ID, then by view order and ID, so each set's views arrive
	 * together. A set without views keeps viewDefinitions null.
	 */
	public synchronized List<SViewSet> getViewSets(final int viewSetType, final boolean includeViewDefinitions)
	{
		final Transaction<List<SViewSet>> tx = new Transaction<List<SViewSet>>("getViewSets") {
			@Override
			protected List<SViewSet> transaction() throws Exception
			{
				// read view+set hierarchy sorted by defined order
				List<SViewSet> viewSets = new ArrayList<>();
				String sql = "SELECT viewSet.*";
				if (includeViewDefinitions) {
					sql += ", viewDefinition.* ";
				}
				sql += " FROM viewSet ";
				if (includeViewDefinitions) {
					sql += " LEFT JOIN viewDefinition ON (viewSet.id = viewDefinition.viewSetID)";
				}
				sql += " WHERE viewSet.viewSetType = " + viewSetType;
				sql += " ORDER BY viewSet.viewSetOrder, viewSet.id ";
				if (includeViewDefinitions) {
					sql += ", viewDefinition.viewDefOrder, viewDefinition.id ";
				}
				ResultSet rs = execQuery(sql);
				SViewSet currentViewSet = null;
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<>(0);
					SViewSet viewSet = readFromResultSet(rs, new SViewSet(), offset);
					SViewDefinition viewDefinition = includeViewDefinitions ? readFromResultSetOrNull(rs, new SViewDefinition(), offset) : null;

					// populate hierarchy
					if (currentViewSet == null || viewSet.ID != currentViewSet.ID) {
						// A new set starts when the ID changes from the previous row's.
						currentViewSet = viewSet;
						viewSets.add(currentViewSet);
					}
					if (viewDefinition != null) {
						if (currentViewSet.viewDefinitions == null) {
							currentViewSet.viewDefinitions = new ArrayList<>();
						}
						currentViewSet.viewDefinitions.add(viewDefinition);
					}
				}
				rs.close();
				return viewSets;
			}
		};
		return tx.execute();
	}

	/**
	 * Set row only, without its views.
	 */
	public synchronized SViewSet getViewSet(final int viewSetID)
	{
		final Transaction<SViewSet> tx = new Transaction<SViewSet>("getViewSet") {
			@Override
			protected SViewSet transaction() throws Exception
			{
				SViewSet viewSet = null;
				ResultSet rs = execQuery("SELECT * FROM viewSet WHERE id = " + viewSetID);
				if (rs.next()) {
					viewSet = readFromResultSet(rs, new SViewSet());
				}
				rs.close();
				return viewSet;
			}
		};
		return tx.execute();
	}

	/**
	 * Uses the first view set of the given type. Only when none exists is one created, with a new
	 * ID and viewSetName; a set that already exists keeps its own name.
	 */
	public synchronized SViewSet getOrCreateFormsViewSet(final String viewSetName, final int formViewDefType)
	{
		final Transaction<SViewSet> tx = new Transaction<SViewSet>("getViewSet") {
			@Override
			protected SViewSet transaction() throws Exception
			{
				SViewSet viewSet = null;
				ResultSet rs = execQuery("SELECT * FROM viewSet WHERE viewSetType = " + formViewDefType);
				if (rs.next()) {
					viewSet = readFromResultSet(rs, new SViewSet());
				} else {
					viewSet = new SViewSet(getNextID(), formViewDefType, viewSetName);
					insertObject(viewSet);
				}
				rs.close();
				return viewSet;
			}
		};
		return tx.execute();
	}

	/**
	 * Insert as given; getNextValue can supply the next viewSetOrder.
	 */
	public synchronized int insertViewSet(final SViewSet viewSet)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("insertViewSet") {
			@Override
			protected Integer transaction() throws Exception
			{
				return insertObject(viewSet);
			}
		};
		return tx.execute();
	}

	public synchronized int updateViewSet(final SViewSet viewSet)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("updateViewSet") {
			@Override
			protected Integer transaction() throws Exception
			{
				return updateObject(viewSet);
			}
		};
		return tx.execute();
	}

	/**
	 * Deletes bottom-up: view fields, then view definitions, then the set. Returns the set rows
	 * deleted.
	 */
	public synchronized int deleteViewSet(final int viewSetID)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deleteViewSet") {
			@Override
			protected Integer transaction() throws Exception
			{
				execUpdate("DELETE FROM viewField WHERE viewDefID IN (SELECT id FROM viewDefinition WHERE viewSetID =" + viewSetID + ")");
				execUpdate("DELETE FROM viewDefinition WHERE viewSetID =" + viewSetID);
				return execUpdate("DELETE FROM viewSet WHERE id=" + viewSetID);
			}
		};
		return tx.execute();
	}

	/**
	 * Builds view definitions with nested fields from one joined query. The picklist join matches
	 * either a field's definition or its builtin attribute, so the picklist is attached to the
	 * field definition for custom fields and to builtinFieldPicklist for builtin fields.
	 */
	public synchronized List<SViewDefinition> getViewSetViewDefinitions(final int viewSetID, final boolean includeBuiltinViews, final boolean includeFields, final boolean includeFieldDefs, final boolean includePicklists, final boolean includePicklistValues)
	{
		final Transaction<List<SViewDefinition>> tx = new Transaction<List<SViewDefinition>>("getViewSetViewDefinitions") {
			@Override
			protected List<SViewDefinition> transaction() throws Exception
			{
				// read all the views in the set
				List<SViewDefinition> viewDefinitions = new ArrayList<>();
				String sql = "SELECT viewDefinition.*";
				if (includeFields) {
					sql += ",viewField.*";
					if (includeFieldDefs) {
						sql += ",fieldDefinition.* ";
						if (includePicklists || includePicklistValues) {
							sql += ",picklist.* ";
						}
					}
				}
				sql += " FROM viewDefinition ";

				if (includeFields) {
					sql += " LEFT JOIN viewField ON (viewField.viewDefID = viewDefinition.id)";
					if (includeFieldDefs) {
						sql += " LEFT JOIN fieldDefinition ON (fieldDefinition.id = viewField.fieldDefID)";
						if (includePicklists || includePicklistValues) {
							// A field row repeats when more than one picklist matches the join;
							// the field ID check further down skips the consecutive copies.
							sql += " LEFT JOIN picklist ON (picklist.fieldDefID = viewField.fieldDefID OR picklist.attributeID = viewField.attributeID)";
						}
					}
				}
				sql += " WHERE viewSetID = " + viewSetID;

				// isPredefined = 0 leaves out the builtin views.
				if (!includeBuiltinViews) {
					sql += " AND viewDefinition.isPredefined = 0 ";
				}

				sql += " ORDER BY viewDefinition.viewDefOrder";
				sql += ", viewDefinition.id ";
				if (includeFields) {
					sql += ", viewField.fieldOrder";
				}
				ResultSet rs = execQuery(sql);
				SViewDefinition currentViewDefinition = null;
				SViewField currentViewField = null;
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<>(0);
					SViewDefinition viewDefinition = readFromResultSet(rs, new SViewDefinition(), offset);
					SViewField viewField = includeFields ? readFromResultSetOrNull(rs, new SViewField(), offset) : null;
					// The reads must follow the SELECT column order (definition, field, field
					// definition, picklist), since each read moves the shared offset.
					SFieldDefinition fieldDefinition = (includeFields && includeFieldDefs) ? readFromResultSetOrNull(rs, new SFieldDefinition(), offset) : null;

					// the picklist and field definition can be null
					if (includePicklists || includePicklistValues) {
						// Read whenever picklists are requested. The SELECT only includes picklist
						// columns when fields and field definitions are included too.
						SPicklist picklist = readFromResultSetOrNull(rs, new SPicklist(), offset);
						if (picklist != null && includePicklistValues) {
							picklist.values = (picklist.packedValues != null ? picklist.packedValues.split("\n") : null);
							picklist.packedValues = null;
						}

						// if field is builtin, add picklist to field, otherwise to field definition
						if (fieldDefinition != null) {
							fieldDefinition.picklist = picklist;
						} else if (viewField != null) {
							viewField.builtinFieldPicklist = picklist;
						}
					}

					if (currentViewDefinition == null || viewDefinition.ID != currentViewDefinition.ID) {
						currentViewDefinition = viewDefinition;
						viewDefinitions.add(currentViewDefinition);
					}
					if (viewField != null) {
						if (currentViewDefinition.fields == null) {
							currentViewDefinition.fields = new ArrayList<>();
						}
						viewField.fieldDefinition = fieldDefinition;

						// Compared only with the previous field, so duplicates must come back
						// adjacent, which the ORDER BY on fieldOrder gives when IDs share an
						// order.
						if (currentViewField == null || viewField.ID != currentViewField.ID) {
							currentViewField = viewField;
							currentViewDefinition.fields.add(viewField);
						}
					}
				}
				rs.close();
				return viewDefinitions;
			}
		};
		return tx.execute();
	}

	/**
	 * Single definition through a bound parameter, or null.
	 */
	public synchronized SViewDefinition getViewDefinition(final int viewDefinitionID)
	{
		final Transaction<SViewDefinition> tx = new Transaction<SViewDefinition>("getViewDefinition") {
			@Override
			protected SViewDefinition transaction() throws Exception
			{
				PreparedStatement stmt = prepareStatement("SELECT * FROM viewDefinition WHERE id = ?");
				stmt.setInt(1, viewDefinitionID);
				ResultSet rs = stmt.executeQuery();
				SViewDefinition sViewDefinition = rs.next() ? readFromResultSet(rs, new SViewDefinition()) : null;
				stmt.close();
				return sViewDefinition;
			}
		};
		return tx.execute();
	}

	/**
	 * Insert as given; getNextValue can supply the next viewDefOrder.
	 */
	public synchronized int insertViewDefinition(final SViewDefinition sViewDefinition)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("insertViewDefinition") {
			@Override
			protected Integer transaction() throws Exception
			{
				return insertObject(sViewDefinition);
			}
		};
		return tx.execute();
	}

	public synchronized int updateViewDefinition(final SViewDefinition sViewDefinition)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("updateViewDefinition") {
			@Override
			protected Integer transaction() throws Exception
			{
				return updateObject(sViewDefinition);
			}
		};
		return tx.execute();
	}

	/**
	 * View fields are deleted first, then the definition through deleteObject.
	 */
	public synchronized int deleteViewDefinition(final Integer viewDefinitionID)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deleteViewDefinition") {
			@Override
			protected Integer transaction() throws Exception
			{
				execUpdate("DELETE FROM viewField WHERE viewDefID = " + viewDefinitionID);
				return deleteObject(SViewDefinition.class, viewDefinitionID);
			}
		};
		return tx.execute();
	}

	/**
	 * Get a list of all view fields for the given view
	 * @param viewDefinitionID the view definition ID
	 * @return list of the fields
	 */
	public synchronized List<SViewField> getViewFields(final int viewDefinitionID)
	{
        // Only fields with a fieldDefID get a definition object; builtin fields leave it null.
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
	            	ByRef<Integer> offset = new ByRef<Integer>(0);
	            	SViewField viewField = (SViewField) readFromResultSet(rs, new SViewField(), offset);
	            	// The definition columns are read only when the join found a row; otherwise
	            	// the offset is not moved past them.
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
        // Insert as given, with the ID and parent already set by the caller.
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
        // One prepared insert statement is reused for every field. A null entry leaves a gap in
        // fieldOrder, because the order is the array index.
        Transaction<Integer> tx = new Transaction<Integer>("replaceViewFields") {
            protected Integer transaction() throws Exception {
                if (update)
                	execUpdate("DELETE FROM viewField WHERE viewDefID=" + viewDefinitionID);
                // Prepared once, outside the loop, and closed after all inserts.
                PreparedStatement insertfieldStmt = prepareInsertObject(SViewField.class);
                for (short i = 0; i < viewFields.length; i++) {
                	SViewField sViewField = viewFields[i];
					if (sViewField != null) {
	                	// The caller's objects are changed in place: each one gets a fresh ID, the
	                	// parent's ID and its fieldOrder before insertion.
	                	sViewField.ID = getNextID();
	                	sViewField.viewDefID = viewDefinitionID;
	                	sViewField.fieldOrder = i;
	                	insertObject(insertfieldStmt, sViewField);
					}
                }
            	insertfieldStmt.close();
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
		// Replaces the user's row for the group instead of updating it: the old bits are kept for
		// the log, the row is deleted, and a new row inserted. Example: permission 0x2 contains a
		// bit of 0x806, so 0x42 is stored.
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("savePermission") {
            protected int updateTransaction() throws SQLException {
		    	// check current value first, so we can log it
		    	int oldPerm = 0;
	            // Only c_permission is read, so this method does not affect role-based
	            // permissions.
	            ResultSet rset = execQuery("SELECT perms FROM c_permission WHERE userID=" + userID + " AND groupID=" + groupID);
                if (rset.next()) {
                	oldPerm = rset.getInt(1);
	            	execUpdate("DELETE FROM c_permission WHERE userID=" + userID + " AND groupID=" + groupID);
                }
                int AnyEditCatalogPermission = 0x806;
				// if permissions include any catalog edit permission, add 0x40
				int perms = (permission & AnyEditCatalogPermission) != 0 ? (permission | 0x40) : permission;
                // The stored value is perms, which may include the added 0x40, and it is also the
                // value logged.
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
		// Three cases. With only a user, all of the user's rows are deleted, their catalogs lose
		// the owner, and the user is deleted. With only a group ID above 0, the group's rows, the
		// group and its settings are deleted, and its catalogs lose the group. With both, only
		// that one row is deleted.
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("deletePermission") {
            protected int updateTransaction() throws Exception {
            	if (userID < 0 && groupID < 0)
    				throw new IllegalArgumentException("Bad parameters (user=" + userID + ",group=" + groupID + ")");
    	    	String sql = "DELETE FROM c_permission WHERE ";
    			if (userID >= 0)
    				sql += "userID=" + userID;
    			if (groupID >= 0)
    				sql += (userID >= 0 ? " AND " : "") + "groupID=" + groupID;
            	int numRows = execUpdate(sql);
    			// groupID 0 with no user deletes only the permission rows, never the system group.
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
		// The caller supplies user.ID. The columns are the ID, then name, notes, password and
		// roleID.
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("insertUser") {
            protected int updateTransaction() throws Exception {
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
		// Overwrites name, notes, password and role without a seq check.
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("replaceUser") {
            protected int updateTransaction() throws Exception {
				PreparedStatement replaceStmt = prepareStatement(
					"UPDATE c_user SET name=?, notes=?, password=?, roleID=? WHERE id=?"
				);
            	// writeUser fills the first four parameters and returns 5, the slot for the WHERE
            	// id.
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
        // Null entries and null values are skipped. Returns the rows inserted.
        UpdateTransaction tx = new UpdateTransaction("replaceUserFields") {
            protected int updateTransaction() throws Exception {
                if (update)
                	execUpdate("DELETE FROM c_userField WHERE userID=" + userID);
                int numRows = 0;
                if (fields != null) {
                    PreparedStatement insertfieldStmt = prepareInsertFieldStatment("c_userField", "userID");
                    for (SField userField : fields) {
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
		// The caller supplies group.ID. writeGroup adds name, notes, default permissions and the
		// ACL text.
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
		// Overwrites the group's four columns without a seq check.
		this.checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("replaceGroup") {
            protected int updateTransaction() throws Exception {
				PreparedStatement replaceStmt = prepareStatement(
						"UPDATE c_group SET name=?, notes=?, defaultPerms=?, acl=? WHERE id=?"
				);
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
        // Matches name and creation time; with id above 0 the catalog with that ID is matched too.
        // Returns an empty list when nothing matches.
        Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("findExistingCatalogs") {
            protected List<SCatalog> transaction() throws Exception {
				List<SCatalog> results = new ArrayList<SCatalog>();
				PreparedStatement chkStmt;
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
        // Writes the ID plus 16 catalog columns. The audit row records the catalog's clip count.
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
        // Optimistic update. If the stored seq differs from the caller's seqNo, the stored version
        // is returned unchanged. Otherwise the row is written with seq incremented, under WHERE id
        // and the old seq. Null means success. Example: caller and stored both at 7: the row is
        // written with seq 8 and null returned; another caller still at 7 then gets the seq-8 row
        // back.
        Transaction<SCatalog> tx = new Transaction<SCatalog>("replaceCatalog") {
            protected SCatalog transaction() throws Exception {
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
				PreparedStatement replaceStmt = prepareStatement(
					"UPDATE catalog SET seq=?,userID=?,groupID=?,name=?,whoCreated=?,whoSaved=?,owner=?,"
					+ quote("comment") + "=?,whenCreated=?,whenExtended=?,whenSaved=?,whenPublished=?,readOnly=?,readProtected=?,password=?,version=?"
					+ " WHERE id=? AND seq=?"
				);
				int pos = writeCatalog(replaceStmt, catalog, 1);
				// writeCatalog put seqNo in slot 1, which is replaced by seqNo+1. pos, already
				// past the 16 catalog values, is slot 17 for the id and then 18 for the old seq.
				replaceStmt.setInt(1, catalog.seqNo + 1);
				replaceStmt.setInt(pos++, catalog.ID);
				replaceStmt.setInt(pos++, catalog.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				// A count other than 1 means a concurrent writer changed seq after the first read.
				// The row is read again and returned if its seq moved; otherwise the failure has
				// no known cause and is thrown.
				if (success != 1) {
					rs = execQuery("SELECT * FROM catalog WHERE id=" + catalog.ID);
					if (!rs.next())	{
						rs.close();
						throw new SQLException("catalog not found!");
					}
					oldCatalog = readCatalog(rs);
					rs.close();
					// check for transactionality rules - we couldn't update because seqNo does not match existing row
					if (oldCatalog.seqNo != catalog.seqNo)
						return oldCatalog;
					// if we got here, really couldn't find reason for update failure!
					throw new SQLException("update failed");
				}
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
        // Null entries and null values are skipped; with update the old fields are deleted first.
        // Returns the rows inserted.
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
        // writeImportSource fills columns 2 to 5 and returns nothing.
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
        // The ID plus ten event columns from writeEvent.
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
        // Same seq check as replaceCatalog. A missing event returns the caller's own object, and a
        // lost race throws instead of reading the row again.
        Transaction<SEvent> tx = new Transaction<SEvent>("replaceEvent") {
            protected SEvent transaction() throws Exception {
				ResultSet rs = execQuery("SELECT * FROM event WHERE id=" + event.ID);
				if (!rs.next())	{
					rs.close();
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
				replaceStmt.setInt(1, event.seqNo + 1);
				replaceStmt.setInt(pos++, event.ID);
				replaceStmt.setInt(pos++, event.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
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
        // Clips are detached from the event before it is deleted, so none keep its ID.
        Transaction<Boolean> tx = new Transaction<Boolean>("deleteEvent") {
            protected Boolean transaction() throws Exception {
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
		// With checkAccess and permissions active, one SELECT CASE EXISTS asks whether any clip
		// that uses the media is in an accessible catalog; if not, a PermissionException is
		// thrown. Media that no clip uses therefore fail the check.
		Transaction<SSourceMedia> tx = new Transaction<SSourceMedia>("getSourceMedia") {
			protected SSourceMedia transaction() throws Exception {
				if (checkAccess) {
					String access = getAccessWhereClause(1, true);
					if (access != null) {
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
		// splitPath turns the path into the fileDir and fileName columns the same way
		// writeSourceMedia stores them, e.g. "/media/a.mov" becomes "/media/" and "a.mov". With
		// checkAccess, only media used by a clip in an accessible catalog are returned.
		Transaction<List<SSourceMedia>> tx = new Transaction<List<SSourceMedia>>("getSourceMediaByPath") {
			protected List<SSourceMedia> transaction() throws Exception {
				String[] dirFile = splitPath(filePath);
				String sql = "SELECT * FROM sourceMedia WHERE fileDir=? AND fileName=?";
				if (checkAccess) {
					String access = getAccessWhereClause(1, true);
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
		// Each row holds the field's columns followed by its definition's, read with one running
		// offset.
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
        // 24 columns: the ID, then 23 from writeSourceMedia.
        UpdateTransaction tx = new UpdateTransaction("insertSourceMedia") {
            protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = prepareStatement("INSERT INTO sourceMedia VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1, sm.ID);
				writeSourceMedia(insertStmt, sm, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
           		return numRows;
            }
        };
        return tx.execute();
	}

	// SourceMedia queries

	public synchronized SSourceMedia replaceSourceMedia(SSourceMedia media)
	{
		// Same seq protocol as replaceEvent: the caller's object comes back when the row is
		// missing, the stored row on a seq mismatch, and a lost race throws.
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
				PreparedStatement replaceStmt = prepareStatement("UPDATE sourceMedia SET seq=?,fileDir=?,fileName=?,mtime=?,fileSize=?,tape=?,tcFmt=?,startTime=?,endTime=?,video=?,audio=?,tracks=?,importer=?,still=?,dataRate=?,omfRef=?,movieStart=?,movieDuration=?,movieFrames=?,startFrame=?,qttc=?,aspectRatio=?,archiveStatus=? WHERE id=? AND seq=?");
				int pos = writeSourceMedia(replaceStmt, media, 1);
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

	/**
	 * Rewrites the directory prefix of every source media whose fileDir starts with fromDirectory.
	 * Example: from "/old/" to "/new/" turns "/old/proj/" into "/new/proj/". Returns the rows
	 * changed.
	 */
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
					// wasNull looks at the last column read, fileName, so rows with a NULL file
					// name are left unchanged.
					if (rs.wasNull())
						continue;
					// The prefix is cut off by length, keeping everything after it.
					String updatedDir = toDirectory + fileDir.substring(fromDirectory.length());
					if (DEBUG)
						System.out.println("[" + sourceMediaID + "] - '" + fileDir + fileName + "' -> '" + updatedDir + fileName + "'");
					updateStmt.setString(1, updatedDir);
					updateStmt.setInt(2, sourceMediaID);
					numRows += updateStmt.executeUpdate();
				}
				rs.close();
				updateStmt.close();
				return numRows;
			}
		};
		return tx.execute();
	}

	// Thumbnail queries

	public synchronized int insertThumbnail(final SThumbnail tb)
	{
		// The ID plus eight columns from writeThumbnail.
		UpdateTransaction tx = new UpdateTransaction("insertThumbnail") {
			protected int updateTransaction() throws Exception
			{
				if (DEBUG)
					System.out.println("insert " + tb);
				PreparedStatement insertStmt = prepareStatement(
					"INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1, tb.ID);
				writeThumbnail(insertStmt, tb, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Plain update without a seq check. Returns true when a row changed.
	 */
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
				return count > 0;
			}
		};
		return tx.execute().booleanValue();
	}

	/**
	 * Null or empty input does nothing and returns 0. Otherwise returns the thumbnails deleted.
	 */
	public synchronized int deleteThumbnails(final int[] thumbnailIDs)
	{
		Transaction<Integer> tx = new Transaction<Integer>("deleteThumbnails") {
			protected Integer transaction() throws Exception
			{
				if (thumbnailIDs == null || thumbnailIDs.length == 0)
					return Integer.valueOf(0);
				String thumbnailList = Util.join(thumbnailIDs, ",");
				// Clips lose their poster first, so none is left pointing at a deleted thumbnail.
				execUpdate("UPDATE clip SET posterID = NULL WHERE posterID IN (" + thumbnailList + ")");
				return Integer.valueOf(execUpdate("DELETE FROM thumbnail WHERE id IN (" + thumbnailList + ")"));
			}
		};
		return tx.execute().intValue();
	}

	/**
	 * Unknown IDs are simply missing from the result, and the result follows database order, not
	 * input order.
	 */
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

	/**
	 * Single thumbnail with its image bytes, or null.
	 */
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
		// Only the clip row, without fields, markers or usages; null if the clip does not exist.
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
		// Lookup by clipref through a bound parameter. The first match is returned.
		Transaction<SClip> tx = new Transaction<SClip>("getClipNoMetadata") {
			protected SClip transaction() throws Exception
			{
				SClip clip = null;
				PreparedStatement stmt = prepareStatement("SELECT * FROM clip WHERE clipref=?");
				writeString(stmt, 1, clipref);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
					clip = readClip(rs);
				stmt.close();
				return clip;
			}
		};
		return tx.execute();
	}

	public synchronized SField[] getClipFields(final int clipID)
	{
		// Each row is the clipField columns followed by the field definition's columns.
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
					// The offset is reset for each row, because every row starts with the same
					// column layout.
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
		// Not synchronized. Collects every clip ID into an array that grows by 65535 slots when
		// full and is trimmed at the end. Example: 70000 clips need one growth to 131070 slots,
		// then a copy down to 70000.
		Transaction<int[]> tx = new Transaction<int[]>("getClipMarkers") {
			protected int[] transaction() throws Exception
			{
				final int ALLOC_SIZE = 65535;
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
		// The LEFT JOINs give one row per marker field, or one row with NULL field columns for a
		// marker without fields. Fields are collected per marker while the marker ID stays the
		// same, so a marker's rows must come back adjacent.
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
					if (currentMarker == null || marker.ID != currentMarker.ID) {
						if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0) {
							currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);
						}
						// Switching to the new marker after flushing the previous one's fields.
						// The fields array is set only when at least one field exists, so markers
						// without fields keep their default.
						currentMarker = marker;
						currentMarkerFields = new ArrayList<SField>();
						markers.add(currentMarker);
					}
					if (field != null) {
						field.fieldDefinition = fieldDefinition;
						currentMarkerFields.add(field);
					}
				}
				// The last marker's fields are flushed after the loop, since no change of ID
				// follows it.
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
		// 12 columns in the order writeClipUsage binds them.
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
		// Removes every usage recorded for the sequence clip.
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
		// pos -1 appends the clip at the end of its catalog.
		UpdateTransaction tx = new UpdateTransaction("insertClip") {
			protected int updateTransaction() throws Exception
			{
				if (DEBUG)
					System.out.println("insert " + clip);
				int insertPosition = pos;
				if (insertPosition == -1) {
					ResultSet rs = execQuery("SELECT MAX(pos) FROM clip WHERE catalogID=" + clip.catalogID);
					rs.next();
					// MAX(pos) is NULL for an empty catalog and getInt reads it as 0, so the first
					// clip gets position 1; after a clip at 9 the next gets 10.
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
				insertStmt.setInt(1, clip.ID);
				writeClip(insertStmt, clip, 2, insertPosition);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized SClip replaceClip(final SClip clip, final ByRef<SClip> oldClip)
	{
		// Same seq protocol as replaceCatalog. oldClip receives the stored row whenever one was
		// read. The clip keeps its stored position, because writeClip is given the old pos.
		// Returns null on success, the caller's clip when the row is gone, and the stored clip on
		// a seq mismatch.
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
				// writeClip fills slots 1 to 40 and returns 41. Slot 1 is then overwritten with
				// seqNo+1, followed by the id and the old seq for the WHERE.
				int pos = writeClip(replaceStmt, clip, 1, oldClip.value.pos);
				replaceStmt.setInt(1, clip.seqNo + 1);
				replaceStmt.setInt(pos++, clip.ID);
				replaceStmt.setInt(pos++, clip.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				// A count other than 1 means the row was deleted or its seq moved after the first
				// read; each case is printed and reported back, and any other cause throws.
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
		// With update, the clip's old fields are deleted first. Returns the rows inserted.
		UpdateTransaction tx = new UpdateTransaction("replaceClipFields") {
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM clipField WHERE clipID=" + clipID);
				int numRows = 0;
				if (fields != null) {
					PreparedStatement insertfieldStmt = prepareInsertFieldStatment("clipField", "clipID");
					for (SField clipField : fields) {
						// Unlike the other field writers, empty strings are skipped as well as
						// nulls.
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
		// Returns the number of marker field rows written, not the number of markers.
		UpdateTransaction tx = new UpdateTransaction("replaceMarkers") {
			protected int updateTransaction() throws Exception
			{
				// Marker fields are deleted first, because they are found through the markers'
				// clipID.
				if (update) {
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
							// Every marker gets a fresh ID and the clip's ID, so IDs passed in (a new
							// clip's temporary one too) are overwritten before the insert.
							marker.ID = getNextID();
							marker.clipID = clipID;
							insertObject(insertMarkerStmt, marker);
							if (marker.fields != null) {
								for (SField markerField: marker.fields) {
									if (markerField != null && markerField.value != null) {
										writeMarkerField(insertMarkerFieldStmt, clipID, marker.ID, markerField);
										insertMarkerFieldStmt.executeUpdate();
										numRows++;
									}
								}
							}
						}
					}
					insertMarkerFieldStmt.close();
					insertMarkerStmt.close();
				}
				// Markers without fields add nothing to the count.
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized int replaceSourceMediaFields(final int sourceMediaID, final SField[] fields,
		final boolean update)
	{
		// Null values are skipped; with update the old rows are deleted first.
		UpdateTransaction tx = new UpdateTransaction("replaceSourceMediaFields") {
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM sourceMediaField WHERE sourceMediaID=" + sourceMediaID);
				int numRows = 0;
				if (fields != null) {
					PreparedStatement insertfieldStmt = prepareInsertFieldStatment("sourceMediaField", "sourceMediaID");
					for (SField sourceMediaField : fields) {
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
		// Unlike its siblings, this writer inserts fields whose value is null; only null entries
		// are skipped.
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
		// Sets each clip's pos to its index in the array, for clips of this catalog only, and
		// skips rows already at that position, so the result counts only changed rows. Example:
		// IDs [40, 12, 33] set 40 to 0, 12 to 1 and 33 to 2; clips of other catalogs are left
		// alone.
		Transaction<Integer> tx = new Transaction<Integer>("setClipPositions") {
			protected Integer transaction() throws Exception
			{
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

// insert metaclip member

	public synchronized int insertMetaclipMember(final SMetaclipMember member)
	{
		// Four columns in table order: metaclip, sub-clip, sequence, catalog. Example: sequence -1
		// is stored as 65535 and -2 as 65534.
		UpdateTransaction tx = new UpdateTransaction("insertMetaclipMember")
		{
			protected int updateTransaction() throws Exception
			{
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
		// Access control uses one of two filters. With access control lists, catalogs are joined
		// to the temp catalog-ID table that preparePermissions must have filled, except for the
		// system user. Otherwise the where clause from getAccessWhereClause is used.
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
				// Without useAccessControl every catalog is returned.
				if (useAccessControl)
				{
					if (useAccessControlLists)
					{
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
						if (where != null)
							query += " WHERE " + where;
					}
				}
// execute query
				List<SCatalog> sCatalogs = new ArrayList<SCatalog>();
				ResultSet rs = execQuery(query);
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				while (hasMore.value)
				{
					ByRef<Integer> offset = new ByRef<Integer>(0);
					// readCatalog consumes 17 columns, so the field columns start right after
					// them. readFieldsOptional folds consecutive rows of one catalog, relying on
					// them coming back adjacent.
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
		// Catalog row, optionally with counts and summaries; null if not found.
		Transaction<SCatalog> tx = new Transaction<SCatalog>("getCatalog")
		{
			protected SCatalog transaction () throws Exception
			{
				ResultSet rs = execQuery ("SELECT * FROM catalog WHERE id="+catalogID);
				SCatalog catalog = null;
				if (rs.next())
				{
					catalog = readCatalog(rs);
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
		// Each row is the catalogField columns followed by the field definition's, with the offset
		// reset per row.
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
		// The ID plus 17 columns from writeTapeInfo. The tape name is logged.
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
		// Reads the current row through getTapeInfo, which also computes clip details; a missing
		// tape throws. The rest follows replaceCatalog's seq protocol, except that a lost race
		// throws instead of returning the stored row.
		Transaction<STapeInfo> tx = new Transaction<STapeInfo>("replaceTapeInfo")
		{
			protected STapeInfo transaction () throws Exception
			{
				STapeInfo oldInfo = getTapeInfo (info.ID);
				if (oldInfo == null)
					throw new RuntimeException ("No such tape id="+info.ID);
				if (oldInfo.seqNo != info.seqNo)
					return oldInfo;
				PreparedStatement replaceStmt = prepareStatement
					("UPDATE tapeInfo " +
					 "SET seq=?,tapeName=?, groupID=?, description=?, notes=?, location=?, format=?, " +
					 "history=?, reelNumber=?, videographer=?, project=?, status=?, subject=?, media=?, " +
					 "whenCreated=?, whenLogged=?, whenModified=? " +
					 "WHERE id=? AND seq=?");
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
		// Lookup by name, with clip count and date range filled by extraTapeDetails.
		Transaction<STapeInfo> tx = new Transaction<STapeInfo>("getTapeInfoStr")
		{
			protected STapeInfo transaction () throws Exception
			{
				PreparedStatement stmt = prepareStatement("SELECT * FROM tapeInfo WHERE tapeName=?");
				writeString(stmt, 1, name);
				ResultSet rs = stmt.executeQuery();
				STapeInfo stapeInfo = null;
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
		// Lookup by ID, with clip count and date range.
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
		// All tapes, then one grouped query fills every tape's clip details.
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
		// Creates the temp ID table outside the transaction, which then clears and fills it.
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
				// A null list means unrestricted; an empty one means no groups, so the search
				// stops with an error.
				if (groups != null && groups.length() == 0)
					throw new RuntimeException ("You're not a member of any groups");
				
// build SQL query
				String sql;
				// The query covers events alone, or events with clips. When any-text search is
				// used without clip criteria, it is the UNION of both, so the text can match an
				// event or one of its clips. The SQL strings are printed to the console.
				if (joinOnClip)
					sql = buildEventQuery (query, true, groups);
				else if (anyText)
					sql = buildEventQuery (query, false, groups) + " UNION " +
						  buildEventQuery (query, true, groups);
				else
					sql = buildEventQuery (query, false, groups);
				clearTmpIDsTable();
				sql = "INSERT INTO " + tempIDsTable + " " + sql;
				System.out.println(sql);
				execUpdate (sql);
				// Event IDs may repeat in the temp table from the UNION. The subquery form removes
				// duplicates with DISTINCT, while the join form returns one row per stored ID.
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
		// Same flow as findEvents. Here a clip name or notes criterion also forces the clip join,
		// and the results get clip counts and dates.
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
		// Reads the name first, for the audit row, then deletes the tape. Clips that name the tape
		// are not changed.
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
		// Sets tapeInfo on every clip matching oldTape and/or oldTapeInfo; both are ANDed when
		// given, and both null throws. Returns the number of matching clips counted before the
		// update.
		Transaction<Integer> tx = new Transaction<Integer>("assignClipsToTape")
		{
			protected Integer transaction () throws Exception
			{
				if (oldTape == null && oldTapeInfo == null)
					throw new IllegalArgumentException();
				
				String where = null;
				if (oldTape != null)
					where = "tape=?";
				if (oldTapeInfo != null)
					where = (where == null ? "" : where + " AND ") + 
							"tapeInfo=?";
				// Example: only oldTape "A1" gives "WHERE tape=?". The update then binds
				// newTapeInfo to slot 1 and "A1" to slot 2.
				PreparedStatement countStmt = prepareStatement 
					("SELECT COUNT(*) FROM clip WHERE " + where);
				int pos = 1;
				if (oldTape != null)
					writeString (countStmt, pos++, oldTape);
				if (oldTapeInfo != null)
					writeString (countStmt, pos++, oldTapeInfo);
				ResultSet rs = countStmt.executeQuery ();
				// Counted before the update changes tapeInfo, since the condition may include the
				// old tapeInfo.
				int numClips = rs.next() ? rs.getInt(1) : 0;
				rs.close();
				countStmt.close();
				PreparedStatement updateStmt = prepareStatement 
					("UPDATE clip SET tapeInfo=? WHERE " + where);
				writeString (updateStmt, 1, newTapeInfo);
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
		// Entry point of a search. The four scratch tables are created outside the transaction,
		// then tempClipsTable is cleared and the dialect fills it with the clips matching a
		// catalog or clip query. Returns the number of clips found; the getQuery methods read the
		// table afterwards.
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
					clearTmpClipsTable();
					if (query.isCatalogQuery())
						prepareCatalogQuery (query);
					else
						prepareClipQuery (query);
					return execCountQuery("SELECT COUNT(*) from " + tempClipsTable + "");
				}
				catch (CatalogNotFoundException ex)
				{
					throw new RuntimeException ("Catalog not found or not accessible");
				}
			}
		};
		return tx.execute();
	}

	public synchronized List<String> getDistinctValues(final int attrID, final int fieldDefinitionID, final int catalogID, final int groupID)
	{
		// Scope precedence: catalogID above 0, then groupID 0 or more, then the user's access
		// clause. The column comes from buildColumnQuery, for a builtin attribute or a custom
		// field definition.
		Transaction<List<String>> tx = new Transaction<List<String>>("getDistinctValues")
		{
			protected List<String> transaction () throws Exception
			{
// compose the access control where-clause
				String accessClause;
				if (catalogID > 0)
					accessClause = "catalog.id=" + catalogID;
				else if (groupID >= 0)
					accessClause = "catalog.groupID=" + groupID;
				else
					accessClause = getAccessWhereClause(1, true);
// where clauses
				ArrayList<String> whereClauses = new ArrayList<String>();
				// Clips in catalog 0, the recycle bin, are excluded.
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

	public synchronized String deleteCatalog(final int catalogID, final Map<Integer, String[]> deletedClipInfo) {
		// Codes that pass the outcome of the first transaction to the code that runs after it.
		final int MARKED_FOR_DELETION = 1;
		final int MARKED_TRASH_FOR_DELETION = 2;
		final int MOVED_TO_TRASH = 3;
		
		final StringBuffer msg = new StringBuffer();
		final StringBuffer catalogName = new StringBuffer();
		
		final ByRef<Integer> refNumClips = new ByRef<Integer>(0);
		
		// Created outside the transaction, which fills it for the later deleteSelectedClips.
		createTmpClipsTable();
		
		Transaction<Integer> tx = new Transaction<Integer>("deleteCatalog - clips") {
			@Override
			protected Integer transaction() throws Exception {
				// Access bit 16 is required to delete; a catalog outside the allowed set counts as
				// not found.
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
					
					clearTmpClipsTable();					
					execUpdate("INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
	        					"SELECT id, sourceMediaID, importSourceID FROM clip WHERE catalogID = 0" );

					return MARKED_TRASH_FOR_DELETION;
				}
 
				// Records name, catalog name and full media path for each clip before anything
				// moves or is deleted; a missing path is stored as an empty string.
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
					deletedClipInfo.put(clipID, new String[]{clipName, clipCatalogName, (mediaPath!=null?mediaPath:"")});
				}
				// With the recycle bin on, clips, metaclip members and usages move to catalog 0
				// instead of being deleted.
				if (useRecycleBin) {
					// Move the clips to the recycle bin instead of deleting them
					refNumClips.value = execUpdate("UPDATE clip SET catalogID=0, modifyDate=" + System.currentTimeMillis() + " WHERE catalogID=" + catalogID);
					// The clip update was counted in refNumClips; these two counts only feed the
					// message.
					int metaclipMembers = execUpdate("UPDATE metaclip SET catalogID=0 WHERE catalogID=" + catalogID);
					int usages = execUpdate("UPDATE clipUsage SET catalogID=0 WHERE catalogID=" + catalogID);
					
					// Events only lose their link to the catalog; they are not deleted.
					execUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+catalogID);
					
					msg.append("Deleted " + catalogName + ", moved " + refNumClips.value + " clips, " + usages + " usages and " + metaclipMembers + " metaclip members to recycle bin");
					
					return MOVED_TO_TRASH;
				} else {
					// With the bin off, the catalog's clips are marked in tempClipsTable and
					// deleted after the transaction.
					clearTmpClipsTable();
					execUpdate("INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
							"SELECT id, sourceMediaID, importSourceID FROM clip WHERE catalogID = " + catalogID);
					
					execUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+catalogID);

					return MARKED_FOR_DELETION;
				}
			}
		};

		// Runs the marking or moving step and yields one of the three codes.
		int action = tx.execute();
		
		// deleteSelectedClips must run outside any transaction, so clip deletion comes after the
		// first transaction has finished. refNumClips receives the deleted clip count for the
		// audit row.
		if (action == MARKED_FOR_DELETION || action == MARKED_TRASH_FOR_DELETION) {
			final String result = deleteSelectedClips(true, false, refNumClips);
			if (action == MARKED_FOR_DELETION)
				msg.append("Deleted " + catalogName + ": " + result);
			else 
				msg.append("Empty recycle bin: " + result);
		} else 	if (action == MOVED_TO_TRASH) {
			maybeCleanRecycleBin();
		}

		// The recycle bin itself is only emptied, never deleted; every other catalog is then
		// deleted with its fields.
		if (action == MARKED_TRASH_FOR_DELETION) {
			logAction(	3, "Emptied recycle bin", null, 
					refNumClips.value, 5, catalogID);
		} else {
			UpdateTransaction tx2 = new UpdateTransaction("deleteCatalog") {
				@Override
				protected int updateTransaction() throws Exception {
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
	
	public synchronized int deleteClips(final int[] clipIDs, final boolean allowDeleteFromTrash, final Map<Integer, String[]> deletedClipInfo) {		
		// Created outside the transaction, which fills it when clips are to be deleted.
		createTmpClipsTable();

		final Transaction<int[]> tx = new Transaction<int[]>("deleteClips") {
			@Override
			protected int[] transaction() throws Exception {
				ArrayList<Integer> toDelete = new ArrayList<Integer>();
				ArrayList<Integer> toRecycle = new ArrayList<Integer>();
				int numFailed = 0;
				
				int numClipsFound = 0;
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
						// Clips already in the recycle bin need allowDeleteFromTrash; without it
						// they count as failures and are not recorded as deleted.
						if (useRecycleBin && catalogID == 0 && !allowDeleteFromTrash) {
							numFailed++;
						} else {
							if (useRecycleBin && catalogID != 0) {
								toRecycle.add(clipID);
							} else {
								toDelete.add(clipID);
							}
							deletedClipInfo.put(clipID, new String[]{clipName, catalogName, (mediaPath!=null?mediaPath:"")});
						}
					}
					
					// IDs that matched no clip also count as failures. Example: 5 IDs, 4 found,
					// one of them in the bin without permission: 1 + (5 - 4) = 2.
					numFailed += (clipIDs.length - numClipsFound);

					if (toRecycle.size() > 0) {
						String clipList = idList(toRecycle);
						// seq is incremented, so a client still holding the old version gets a
						// conflict on its next replaceClip.
						int numClips = execUpdate("UPDATE clip SET catalogID=0, seq=seq+1, modifyDate=" + System.currentTimeMillis() + " WHERE id IN (" + clipList + ")");
						int metaclipMembers = execUpdate("UPDATE metaclip SET catalogID=0 WHERE metaclipID IN (" + clipList + ")");
						int numClipUsages = execUpdate("UPDATE clipUsage SET catalogID=0 WHERE seqID IN (" + clipList + ")");

						System.out.println("deleteClips: moved " + numClips + " clips, " + numClipUsages + " usages and " + metaclipMembers + " metaclip members to recycle bin");
					}

					// Clips to delete outright (bin clips when allowed, or every clip with the bin
					// off) are marked for deletion after the transaction.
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
				
		// Clip deletion runs outside the transaction. Dependent media are not swept here, because
		// deleteMedia is false.
		if (numToDelete > 0) {
			String result = deleteSelectedClips(false, false, null);
			
			System.out.println("deleteClips: " + result);
		}
		return numFailed;
	}

	public synchronized int deleteMetaclipMembers(final int metaclipID) {
		// Removes every member row of one metaclip and returns the count.
		Transaction<Integer> tx = new Transaction<Integer>("deleteMetaclipMembers") {
			@Override
			protected Integer transaction() throws Exception {
				return execUpdate("DELETE FROM metaclip WHERE metaclipID=" + metaclipID);
			}
		};
		
		return tx.execute();
	}
	
	/**
	 * Marks two kinds of clips in tempClipsTable: clips in the recycle bin untouched for 14 days,
	 * and clips whose catalog no longer exists. It deletes them with full cleanup, which sweeps
	 * orphaned media, thumbnails and import sources across whole tables, then removes indexedText
	 * rows that no indexedClip refers to. Returns and logs a summary.
	 */
	public synchronized String performHousekeeping() {
		final long ONEDAY = 24 * 60 * 60 * 1000;
		
		System.out.println("Performing housekeeping...");

		// Remove everything that has been in the recycle bin for longer than two weeks, and clips of missing catalogs
		
		createTmpClipsTable();
		
		UpdateTransaction tx = new UpdateTransaction("performHousekeeping") {
			@Override
			protected int updateTransaction() throws Exception {
				clearTmpClipsTable();

				// Example: with 14 days at 86400000 ms each, the cutoff is now minus 1209600000
				// ms.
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
		// performCleanup true widens the media sweep beyond the clips marked here.
		String msg = deleteSelectedClips(true, true, numClips);

		UpdateTransaction tx2 = new UpdateTransaction("performHousekeeping") {
			@Override
			protected int updateTransaction() throws Exception {
				// Text entries whose last clip reference went with the deleted clips.
				return execUpdate("DELETE FROM indexedText WHERE id NOT IN (SELECT indexedTextID FROM indexedClip)");
			}
		};

		int numUnusedTextIndexes  = tx2.execute();

		msg += ", " + numUnusedTextIndexes + " unused text indexes";

		logAction(1, "Housekeeping", msg, numClips.value, -1, -1);

		return msg;
	}

	/**
	 * Deletes everything tied to the clips in tempClipsTable, dependents before the clips, each
	 * step in its own transaction. With deleteMedia or performCleanup it then removes import
	 * sources, thumbnails and source media that no clip still uses. Returns a summary.
	 */
	private String deleteSelectedClips(boolean deleteMedia, final boolean performCleanup, ByRef<Integer> refNumClips) {

		// Each deleteMatchingRows call opens and commits its own transaction, so none may be open
		// when this starts.
		assertNotInATransaction();
		
		final boolean verbose = deleteMedia || performCleanup;

		// Delete clip fields
		int numClipFields = deleteMatchingRows("clipField", "clipID", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numClipFields +  " clip fields");
		
		// Delete clip usages
		int numClipUsages = deleteMatchingRows("clipUsage", "seqID", tempClipsTable, "clipID");
		// Usages are removed both where the clip is the sequence and where it is the source.
		numClipUsages += deleteMatchingRows("clipUsage", "srcClipID", tempClipsTable, "clipID");
		if (verbose) System.out.println("Removed " + numClipUsages +  " clip usages");

		// Delete meta clip members
		int numMetaClipMembers = deleteMatchingRows("metaclip", "metaclipID", tempClipsTable, "clipID");
		// Metaclip rows go both where the clip is the metaclip and where it is a member.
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

		// The media sweep. Without performCleanup, only media, thumbnails and import sources of
		// the marked clips are candidates; with it, the whole tables are.
		if (deleteMedia || performCleanup) {
			int numThumbnails;
			int numSourceMedia;
			int numImportSources;
			// Set-based variant, chosen by the two system properties.
			if (useMySQLDeleteClips && !useInnoDBDelete) {

				// Collects every source media and import source still referenced by a clip,
				// including through the clip's poster thumbnail, into Java sets. It then deletes
				// unreferenced thumbnails, source media and import sources one at a time,
				// committing after every 1000 deletions.
				int nums[] = new Transaction<int[]>("deleteSelectedClips/useMySQLdelete") {
					@Override
					protected int[] transaction() throws Exception {
						ResultSet rs;
						int numThumbnails;
						Set<Integer> referencedSourceMedia = new HashSet<Integer>();
						Set<Integer> referencedImportSources = new HashSet<Integer>();

						// Scans every clip in the database, not only the marked ones, because any
						// clip can still reference the media.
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

						// Without performCleanup, only thumbnails of the marked clips' media are
						// candidates; with it, every thumbnail is.
						rs = execQuery("SELECT id, sourceMediaID FROM thumbnail" + (performCleanup ? ""
								: ("," + tempClipsTable + " WHERE thumbnail.sourceMediaID = " + tempClipsTable + ".sourceMediaID")));
						while (rs.next()) {
							int thumbnailID = readInt(rs, 1);
							Integer sourceMediaID = readInteger(rs, 2);
							if (!referencedSourceMedia.contains(sourceMediaID)) {
								deleteThumbnailStmt.setInt(1, thumbnailID);
								deleteThumbnailStmt.executeUpdate();
								numThumbnails++;
								// Intermediate commits inside the transaction; the final commit
								// follows the loop.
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
						// A source media row and its field rows are deleted together.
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
						// Field counts are returned too; only the thumbnail, source media and
						// import source counts feed the summary.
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
				// Only import sources of the marked clips, unless performCleanup widens it to
				// every import source.
				if (!performCleanup) {
					sql += "INNER JOIN  " + tempClipsTable + " ON (importSource.id = " + tempClipsTable + ".importSourceID)";
				}
				// An import source is kept while any clip still uses it.
				sql += "WHERE NOT EXISTS (SELECT 1 FROM clip WHERE importSource.id=clip.importSourceID)";
				// deleteMatchingRowsForQuery leaves the selected IDs in tempIDs2Table, and the
				// import source delete below reuses them, so it must come directly after this
				// call.
				int numImportSourceFields = deleteMatchingRowsForQuery("importSourceField", "importSourceID", sql);
				if (verbose) System.out.println("Removed " + numImportSourceFields +  " import source fields");

				// Delete import sources
				numImportSources = deleteMatchingRows("importSource", "id", tempIDs2Table, "ID");
				if (verbose) System.out.println("Removed " + numImportSources +  " import sources");

				// Candidate thumbnails, joined to the marked clips unless performCleanup is set.
				sql = "SELECT thumbnail.id FROM thumbnail ";
				if (!performCleanup) {
					sql += "INNER JOIN  " + tempClipsTable + " ON (thumbnail.sourceMediaID = " + tempClipsTable + ".sourceMediaID)";
				}
				// A thumbnail stays while any clip uses its media or shows it as poster, or any
				// clip usage uses its media.
				sql += " WHERE NOT EXISTS (SELECT 1 FROM clip WHERE thumbnail.sourceMediaID=clip.sourceMediaID)" +
						" AND NOT EXISTS (SELECT 1 FROM clip WHERE clip.posterID=thumbnail.id)" +
						" AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE thumbnail.sourceMediaID = clipUsage.srcMediaID) ";

				// This call refills tempIDs2Table, so the import source IDs from before are gone
				// from it by now.
				numThumbnails = deleteMatchingRowsForQuery("thumbnail", "id", sql);
				if (verbose) System.out.println("Removed " + numThumbnails +  " thumbnails");

				sql = "SELECT sourceMedia.id FROM sourceMedia ";
				if (!performCleanup) {
					sql += "INNER JOIN  " + tempClipsTable + " ON (sourceMedia.ID = " + tempClipsTable + ".sourceMediaID)";
				}

				// Source media stay while a clip uses them directly, through a poster thumbnail,
				// or through a clip usage.
				sql += " WHERE NOT EXISTS (SELECT 1 FROM clip WHERE sourceMedia.id=clip.sourceMediaID)" +
						" AND NOT EXISTS (SELECT 1 FROM clip,thumbnail WHERE sourceMedia.id=thumbnail.sourceMediaID AND clip.posterID=thumbnail.id)" +
						" AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE sourceMedia.id=clipUsage.srcMediaID) ";

				// Fields first; the source media delete that follows reuses the IDs this call left
				// in tempIDs2Table.
				int numSourceMediaFields = deleteMatchingRowsForQuery("sourceMediaField", "sourceMediaID", sql);
				System.out.println("Removed " + numSourceMediaFields +  " source media fields");

				// Now delete source media
				numSourceMedia = deleteMatchingRows("sourceMedia", "id", tempIDs2Table, "ID");
				if (verbose) System.out.println("Removed " + numSourceMedia +  " source media");
			}
			// Set only on the media path; callers passing deleteMedia false get no count back.
			if (refNumClips != null)
				refNumClips.value = numClips;
			
			// The summary is replaced by "Nothing to remove" when every counter is zero; marker
			// and index counts are not part of that test.
			if (numClips == 0 && numClipFields == 0 && numImportSources == 0 && numClipUsages == 0 && numSourceMedia == 0 && numThumbnails == 0 && numMetaClipMembers == 0)
				return "Nothing to remove";
			
			return "Removed "+numClips+" clips, "+numImportSources+" import sources, "+numSourceMedia+" media, "+
			numThumbnails+" thumbnails, "+numClipUsages+" usages, "+numMetaClipMembers+" metaclip members";
		} else {
			// Without the media sweep only the clip count decides whether anything was removed.
			if (numClips == 0) {
				return "Nothing to remove";
			}
			return "Removed "+numClips+" clips, "+numClipFields+" clip fields, "+numMetaClipMembers+" metaclip members, "+numClipUsages+" clip usages";
		}
	}

/**
 * Clears tempIDs2Table, fills it from selectQuery, whose single column must hold the IDs, then
 * deletes the rows of table whose foreignKey is among them. The IDs stay in the table afterwards
 * for the caller.
 */
private int deleteMatchingRowsForQuery(final String table, final String foreignKey, final String selectQuery)
{
	createTmpIDs2Table();
	// The transaction name carries the table name, so failures report which table was being
	// cleaned.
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

/**
 * Deletes the rows of table1 whose key appears in a column of inTable2, using one of three SQL
 * forms. Returns the rows deleted.
 */
private int deleteMatchingRows(final String table1, final String table1Key, final String inTable2, final String table2Key)
{
	Transaction<Integer> tx = new Transaction<Integer>("deleteSelectedRows." + table1) {
		protected Integer transaction() throws Exception
		{
			// Deletes one key at a time through a prepared statement, committing every 1000 keys.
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
					if (++i % 1000 == 0)
						SQLRepository.this.commit();
				}
				rs.close();
				deleteStmt.close();
				return numItems;
			}
	
			// MySQL multi-table DELETE that joins the two tables.
			if (useMySQLdelete)
			{
				return execUpdate(
					"DELETE " + table1 + " FROM " + table1 + "," + inTable2 + " WHERE " +
					table1 + "." + table1Key + " = " + inTable2 + "."+table2Key);
			}
	
			// Standard form with an IN subquery, used when neither flag is set.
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
		// Keeps one shared 'All Fields' field set (type 2), the one with ID 0. If it exists, the
		// other sets of that name are deleted. If not, the first one found is renumbered to 0 and
		// the rest deleted. Example: rows 17 and 23 without a 0: 17 becomes 0 and 23 is deleted.
		// Does nothing outside the enterprise editions; returns 0 in every case.
		if (!this.isEnterpriseServer)
			return 0;

		UpdateTransaction tx = new UpdateTransaction("validateSettings") {
			protected int updateTransaction() throws Exception
			{
				boolean hasPrimaryFieldSet = false;
				// Selecting NULL in the value column's position keeps readSettings' column layout
				// without loading the setting data.
				ResultSet rs = execQuery("SELECT id,seq,type,name,NULL,userID,groupID,modified FROM settings "+
					" WHERE type = 2 AND name = 'All Fields'");
				List<SSettings> fieldSets = new ArrayList<SSettings>();
				while (rs.next())
				{
					SSettings fieldSet = readSettings(rs);
					// The set with ID 0 is left alone and kept out of the cleanup list.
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
						// Renumbers the set's primary key in place; other rows that refer to the
						// old ID are not updated here.
						execUpdate("UPDATE settings SET id = 0 WHERE id ="+fieldSets.get(0).ID);
						fieldSets.remove(0);
					}
					
					for (SSettings fieldSet : fieldSets)
						execUpdate("DELETE FROM settings WHERE id ="+fieldSet.ID);
				}
				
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
		// Gives a role to every user without one (roleID NULL or negative). Each user's
		// c_permission rows become a signature in group order, e.g. rows (0,511) and (3,1) give
		// "0=511,3=1,". An existing role with the same signature is reused; otherwise a new role
		// is created with those rows. Returns the number of roles created.
		UpdateTransaction tx = new UpdateTransaction("validateRoles") {
			protected int updateTransaction() throws Exception
			{
				// Find users without roles
				ArrayList<Integer> usersWithoutRole = new ArrayList<Integer>();
				// If no user lacks a role, the method returns 0 without reading roles.
				ResultSet rs = execQuery("SELECT id FROM c_user WHERE roleID IS NULL OR roleID<0");
				while (rs.next())
				{
					int userID = rs.getInt(1);
					usersWithoutRole.add(new Integer(userID));
				}
				rs.close();
				
				if (usersWithoutRole.size() == 0)
					return 0;	// nothing to do!

				System.out.println("Synthesize roles...");
				
				// Retrieve existing roles
				Map<String,Integer> permsToRoles = new HashMap<String,Integer>();
				int newRoles = 0;
				// Existing roles are keyed by the same signature built from their c_roleperm rows.
				rs = execQuery("SELECT * FROM c_roleperm ORDER BY roleID, groupID");
				int lastRoleID = -1;
				StringBuffer buff = new StringBuffer();
				while (rs.next())
				{
					int roleID  = rs.getInt(1);
					int groupID = rs.getInt(2);
					int perms = rs.getInt(3);
					// Rows arrive ordered by role, then group, so a role's signature is complete
					// when the role ID changes. The last one is stored after the loop.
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
					// Users whose permissions match are given the same role, whether that role
					// already existed or was created earlier in this loop.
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
							// The group-admin bit decides the name prefix: SYSADMIN when it is set
							// on group 0, GROUPADMIN on any other group, OTHER otherwise.
							if ((perms & 0x100) == 0x100)	// group admin permission
							{
								isGroupAdmin = true;
								if (groupID == 0)
									isSysAdmin = true;
							}
							buff.append(groupID).append("=").append(perms).append(",");
						}
						rs.close();
						
						// A user without permission rows has an empty signature and is matched or
						// given a role with no rows.
						String permSignature = buff.toString();
						Integer roleID = permsToRoles.get(permSignature);
						if (roleID == null)
						{
							// (b) generate role
							roleID = new Integer(getNextID());
							// The name index starts at the number of known signatures and rises
							// until the name is free, e.g. "## OTHER-3 ##" then "## OTHER-4 ##".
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
							// The role's notes and settings start as NULL.
							execUpdate("INSERT INTO c_role VALUES(" + roleID + ",'" + sqlEscape(name, false) + "',NULL,NULL)");
							
							// generate role
							permsToRoles.put(permSignature, roleID);
							System.out.println("Generated: " + permSignature + " -> " + roleID + " '" + sqlEscape(name, false)+"'");
							String[] perms = Util.split(permSignature, ',');
							// The signature ends with a comma, and the loop parses every split
							// element except the last as a group=perms pair.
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
		// Trims the recycle bin only when it holds more than 5000 clips. It marks the oldest clips
		// untouched for at least two hours so the count falls to 4750. Deletion with media happens
		// after the marking transaction.
		final long ONEHOUR = 1000L * 60 * 60;
		if (!useRecycleBin)
			return;
			
		System.out.println("Maybe clean recycle bin...");
		createTmpClipsTable();
		
		Transaction<Boolean> tx = new Transaction<Boolean>("maybeCleanRecycleBin") {
			protected Boolean transaction() throws Exception
			{
				// The count includes clips of every age, while only clips older than the cutoff
				// are marked.
				int totalCount = execCountQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
				if (totalCount > 5000)
				{
					long cutoff = System.currentTimeMillis() - ONEHOUR*2;
					// Example: 5300 clips give 5300 - 5000 + 250 = 550 candidates.
					int toDelete = (totalCount - 5000 + 250);
					clearTmpClipsTable();	// first flush any existing items in this temp table (shouldn't be any)
					// The limit is written as TOP or as LIMIT depending on useTop, and the ORDER
					// BY picks the oldest clips.
					int numCandidates = execUpdate(
						"INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
						" SELECT " + (useTop? "TOP " + toDelete : "") + " id, sourceMediaID, importSourceID " +
						" FROM clip WHERE catalogID=0 AND modifyDate < " + cutoff + " ORDER BY modifyDate " +
						(useTop? "" : " LIMIT " + toDelete));
					return (numCandidates > 0);
				}
				else
					return false;
			}
		};
		// Deletion is skipped when no candidate was old enough.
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
		// Marks every recycle-bin clip untouched for 14 days and deletes it with its media. An
		// audit row is written in both cases: "Nothing to do" when no clip went, otherwise the
		// count.
		final long ONEDAY = 1000L * 60 * 60 * 24;
		if (!useRecycleBin)
			return;
			
		System.out.println("Clean recycle bin...");
		createTmpClipsTable();
		
		UpdateTransaction tx1 = new UpdateTransaction("cleanRecycleBin - mark") {
			protected int updateTransaction() throws Exception
			{
				clearTmpClipsTable();	// first flush any existing items in this temp table (shouldn't be any)
				// Clips moved less than 14 days ago stay in the bin.
				return execUpdate(
					"INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) " +
					" SELECT id, sourceMediaID, importSourceID FROM clip " +
					" WHERE catalogID=0 AND modifyDate < " + (System.currentTimeMillis() - ONEDAY*14)); 
			}
		};
		tx1.execute();

		ByRef<Integer> numClips = new ByRef<Integer>(0);
		String result = deleteSelectedClips(true/*deleteMedia*/, false/*performCleanup*/, numClips);
		// The count comes from deleteSelectedClips' media path, which sets it because deleteMedia
		// is true.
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
		// Fills tempClipsTable, including modifyDate, with the given clip IDs that exist, so the
		// getQuery methods work on a fixed set. Returns the rows inserted; an empty array returns
		// 0 and leaves the table cleared.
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
		// Members of one metaclip in sequence order.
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
		// Usages of one sequence ordered by destination in-point.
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
		// DISTINCT, so media used by several usages appear once.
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
	// Looks up by exact name, within one group when catalogGroup is 0 or more, or by ID when no
	// name is given. No access check is applied.
	Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("getCatalogs") {
		protected List<SCatalog> transaction() throws Exception
		{
			List<SCatalog> results = new ArrayList<SCatalog>();

			String q = "SELECT * FROM catalog WHERE ";
			if (query.catalogName != null)
			{
				// Names over 255 characters are rejected before any SQL runs.
				if (query.catalogName.length() > 255)
					throw new RuntimeException("Bad catalog name");
				q += "catalog.name='" + sqlEscape(query.catalogName, false) + "'";
				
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



	/**
	 * Groups every clip by tapeInfo in one query and copies the count and the lowest and highest
	 * gmtDate onto tapes whose name equals the group value. Tapes without clips keep their
	 * defaults.
	 */
	private int extraTapeDetails(final List<STapeInfo> tapes)
	{
		UpdateTransaction tx = new UpdateTransaction("extraTapeDetails") {
			protected int updateTransaction() throws Exception
			{
				Map<String, STapeInfo> infoByName = new HashMap<String,STapeInfo>(tapes.size());
				for (int i=0; i<tapes.size(); i++)
				{
					STapeInfo info = tapes.get(i);
					infoByName.put(info.tapeName, info);
				}
				// Scans all clips, not only those of the listed tapes; groups that match no tape
				// are ignored.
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

	/**
	 * Single-tape variant with a bound name. A null tape returns 0 without SQL.
	 */
	private int extraTapeDetails(final STapeInfo tapeInfo)
	{
		UpdateTransaction tx = new UpdateTransaction("extraTapeDetails1") {
			protected int updateTransaction() throws Exception
			{
				if (tapeInfo == null)
					return 0;

				PreparedStatement stmt = prepareStatement("SELECT COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM clip WHERE tapeInfo=?");
				writeString(stmt, 1, tapeInfo.tapeName);
				ResultSet rs = stmt.executeQuery();
				// The aggregate returns one row even when no clip matches, giving count 0; getLong
				// reads the NULL dates as 0.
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

	/**
	 * Fills numClips, date ranges, clip type codes, tapes and file dates on each catalog. With
	 * fewer than 20 catalogs the queries are limited by an IN list of their IDs. With 20 or more,
	 * and neither useTmpClips nor the extraDetails property set, only clip counts are computed
	 * before returning early. With useTmpClips only clips in tempClipsTable count.
	 */
	protected int extraCatalogDetails(final List<SCatalog> results, final boolean useTmpClips)
	{
		UpdateTransaction tx = new UpdateTransaction("extraCatalogDetails") {
			protected int updateTransaction() throws Exception 
			{
				ResultSet rs;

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

				// tables holds the FROM text plus any WHERE, and where holds the keyword the next
				// condition needs. Example: two catalogs without temp clips give "clip WHERE
				// clip.catalogID IN (4,9)" and where becomes " AND ".
				String tables = useTmpClips ? "clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID" : "clip";
				String where = useTmpClips ? " AND " : " WHERE ";

				// Special case if there's only a handful of catalogs - make the SQL where
				// clause list the catalogs.
 				if (results.size() < 20) {
					// The IN list keeps the queries to the listed catalogs' clips.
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
					// Concise path: one grouped count over all clips, with no dates or types.
					rs = execQuery("SELECT catalogID,COUNT(*) FROM clip GROUP BY clip.catalogID");
					while (rs.next()) {
						int catalogID = rs.getInt(1);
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

				// Catalogs without clips get no row and keep their defaults.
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
				// One row per distinct catalog, type and format; each row may add one type code to
				// the catalog.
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

					// The code comes first from the format: the first word if it is DV, MPEG, MP3,
					// AVI or QTVR. For Still formats the text inside the last parentheses decides,
					// e.g. "Still (PNG)" gives PNG and "(Photoshop)" gives PSD. A "QT Movie"
					// prefix gives MOV.
					if (format != null) {
						int p = format.indexOf(' ');
						String t = (p < 0) ? "" : format.substring(0,p);
						if (t.equals("DV") || t.equals("MPEG") || t.equals("MP3") || t.equals("AVI") || t.equals("QTVR")) {
							type = t;
						} else if (t.equals("Still")) {
							// Assumes the format ends with ')'; the last character is dropped
							// along with the opening parenthesis.
							p = format.lastIndexOf('(');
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

					// Otherwise the clip type name decides, e.g. "Source Clip" gives LOG. Types
					// that match nothing are left out.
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
						// Example: clipTypes "DV MOV" and type "LOG". At position 0, "DV MOV"
						// sorts before LOG, so the scan moves to 3. "MOV" sorts after it, so LOG
						// is inserted there, giving "DV LOG MOV". A type already present as a
						// whole word is not added again.
						int p = 0;
						int len = catalog.clipTypes.length();
						int l = type.length();
						boolean alreadyThere = false;

						while (p < len) {
							String remainder = catalog.clipTypes.substring(p);
							if (remainder.startsWith(type)) {
								if (remainder.length() == l || remainder.charAt(l) == ' ') {
									alreadyThere = true;
									break;
								}
							}

							// Stops at the first word that sorts at or after the new type; that
							// position is where it is inserted.
							if (remainder.compareTo(type) >= 0) {
								break;
							}

							// Moves past the next space. No space left gives 0, which is turned
							// into len so the type is appended.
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
				// Tapes are listed per catalog in tape order, joined with ", ".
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
				// File dates are the oldest and newest import source mtime among each catalog's
				// clips.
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
				if (DEBUG || ms > 200) {
					System.out.println("Extra details for " + results.size() + " catalogs took " + ms + "ms");
				}

				return 1;
			}
		};

		return tx.execute().intValue();
	}

	/**
	 * Import source row only, or null.
	 */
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

	/**
	 * Each row is the importSourceField columns followed by the definition's columns.
	 */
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
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SField importSourceField = readField(rs, offset);
					importSourceField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
					importSourceFields.add(importSourceField);
				}

				rs.close();

				return importSourceFields;
			}
		};

		return tx.execute();
	}

	/**
	 * Selects the poster thumbnail by ID, plus thumbnails of the media (or, when a tape is given,
	 * of any media on that tape), ordered by frame. Example: posterID 7, frames 10 and 20, media
	 * 3, no tape: "WHERE id=7 OR (mediaFrame >= 10 AND mediaFrame < 20 AND (sourceMediaID=3))".
	 */
	public synchronized List<SThumbnail> getAllThumbnails(final String tape, final int mediaID, final int inFrame, final int outFrame, final int posterID)
	{
		Transaction<List<SThumbnail>> tx = new Transaction<List<SThumbnail>>("getAllThumbnails") {
			protected List<SThumbnail> transaction() throws Exception 
			{
				ResultSet rs;

				List<SThumbnail> results = new ArrayList<SThumbnail>();
				String query = "SELECT * FROM thumbnail WHERE ";
				if (posterID != -1) {
					query += " id=" + posterID + " OR ";
				}

				query += "(";

				// The frame range is applied when either bound is not -1, so passing only one
				// bound leaves -1 as the other.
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
					SThumbnail thumbnail = readThumbnail(rs);
					results.add(thumbnail);
				}
				rs.close();

				return results;
			}
		};

		return tx.execute();
	}

	/**
	 * Full settings row, including its value bytes, or null.
	 */
	public synchronized SSettings getSettings(final int settingsID) 
	{
		Transaction<SSettings> tx = new Transaction<SSettings>("getSettings") {
			protected SSettings transaction() throws Exception
			{
				ResultSet rs;

				rs = execQuery("SELECT * FROM settings WHERE id=" + settingsID);
				SSettings settings = null;
				if(rs.next()) {
					settings = readSettings(rs);
				}

				rs.close();

				return settings;
			}
		};

		return tx.execute();
	}

	/**
	 * Optional filters: name when key is non-null, type and group when 0 or more. Sorted by name.
	 */
	public synchronized List<SSettings> findSettings(final short type, final String key, final int groupID)
	{
		Transaction<List<SSettings>> tx = new Transaction<List<SSettings>>("getSettings") {
			protected List<SSettings> transaction() throws Exception
			{
				ResultSet rs;

				ArrayList<SSettings> results = new ArrayList<SSettings>();
				String sql = "SELECT * FROM settings";

				List<String> whereClauseTerms = new ArrayList<String>();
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

	/**
	 * Every settings row without its value, or an empty list outside the enterprise editions.
	 */
	public synchronized List<SSettings> getSettingsBrief()
	{
		Transaction<List<SSettings>> tx = new Transaction<List<SSettings>>("getSettingsBrief") {
			protected List<SSettings> transaction() throws Exception
			{
				ResultSet rs;
				
				ArrayList<SSettings> results = new ArrayList<SSettings>();

				if (!isEnterpriseServer) {
					return results;
				}

				// NULL in the value column's position keeps the layout readSettings expects.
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

	/**
	 * One settings row without its value, or null.
	 */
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
					settings = readSettings(rs);
				}
				rs.close();

				return settings;
			}
		};

		return tx.execute();
	}

	/**
	 * The ID plus seven columns from writeSettings. The name, type and group are logged.
	 */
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
	
	/**
	 * Same seq protocol as replaceCatalog, with getSettings reading the stored row. Success logs
	 * an audit entry and returns null; a lost race throws.
	 */
	public synchronized SSettings replaceSettings(final SSettings settings)
	{
		checkEnterprise();

		Transaction<SSettings> tx = new Transaction<SSettings>("replaceSettings") {
			protected SSettings transaction() throws Exception 
			{
				if (DEBUG) {
					System.out.println("replace " + settings);
				}

				// A nested synchronized call on the same repository, running its own transaction
				// object.
				SSettings oldSettings = getSettings(settings.ID);
				if (oldSettings.seqNo != settings.seqNo) {
					return oldSettings;
				}

				PreparedStatement replaceStmt = prepareStatement("UPDATE settings"
																 + " SET seq=?, type=?, name=?, value=?, userID=?, groupID=?, modified=?"
																 + " WHERE id=? AND seq=?");

				int pos = writeSettings(replaceStmt,settings,1);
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

	/**
	 * Deletes one settings row and logs it.
	 */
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

	/**
	 * Increments seq on every setting of one type, so any client holding an older copy gets a
	 * conflict from replaceSettings. Returns the rows changed.
	 */
	public synchronized int touchSettings(final short type)
	{
		checkEnterprise();

		if (DEBUG) {
			System.out.println("touchSettings()");
		}
		
		UpdateTransaction tx = new UpdateTransaction("touchSettings") {

			protected int updateTransaction() throws Exception
			{
				String sql = "UPDATE settings SET seq = seq + 1 WHERE type = " + type;
				return execUpdate(sql);
			}
		};

		return tx.execute().intValue();
	}


	/**
	 * Clip lists of one catalog, or lists without a catalog when catalogID is 0 or less,
	 * optionally limited to some groups and one user. With getMembers, a second query under the
	 * same conditions, ordered by list and then position, fills each list's clipIDs.
	 */
	public synchronized SClipList[] getClipLists(final int userID, final int[] groupIDs, final int catalogID, final boolean getMembers)
	{
		checkEnterprise();
		
		Transaction<SClipList[]> tx = new Transaction<SClipList[]> ("getFolders") {
			protected SClipList[] transaction() throws Exception
			{
				ResultSet rs;
		
				List<SClipList> clipLists = new ArrayList<SClipList>();
				Map<Integer,SClipList> clipListLookup = getMembers ? new HashMap<Integer,SClipList>() : null;

				String sql = "SELECT clipList.*, c_group.name"
					+ " FROM clipList "
					+ " LEFT JOIN c_group ON (clipList.groupID "
					+ " > 0 AND clipList.groupID = c_group.id)"
					+ " ";

				List<String> whereClauses = new ArrayList<String>();
				// This condition is always added, so the WHERE clause is never empty.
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
					// The group name from the LEFT JOIN sits in the column right after the clip
					// list's own columns, found from the offset that readFromResultSet advanced.
					clipList.groupName = readString(rs, offset.value + 1);

					clipLists.add(clipList);
					if (getMembers) {
						clipListLookup.put(new Integer(clipList.ID),clipList);
					}
				}
				rs.close();
		
				if (getMembers) {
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

					// At the end of the rows the ID reads as -1, so the last list's members are
					// flushed through the same change-of-ID branch. Example: rows (5,101),
					// (5,102), (8,7) give list 5 [101, 102] and list 8 [7]. Lists without members
					// keep clipIDs unset.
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

	/**
	 * One clip list with its member IDs in position order, or null.
	 */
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

					// The member query replaces rs, and only the last result set is closed at the
					// end.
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

	/**
	 * Returns one row for the list plus one per member. Members get positions 0, 1, ... in array
	 * order.
	 */
	public synchronized int insertClipList(final SClipList clipList)
	{
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("insertClipList") {
			protected int updateTransaction() throws Exception
			{
				int numRows = insertObject(clipList);

				// Members are inserted one statement each, with the IDs written into the SQL.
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

    /**
     * Seq check like replaceCatalog. The update itself is done by updateObjectWithMatchingSeqNum,
     * and a count other than 1 throws.
     */
    public synchronized SClipList replaceClipList(final SClipList clipList) {
        DbConnection.Transaction<SClipList> tx = new DbConnection.Transaction<SClipList>("replaceClipList") {
            @Override
            protected SClipList transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM clipList WHERE id=" + clipList.ID);
                rs.next();
                SClipList oldClipList = readFromResultSet(rs, new SClipList());
                rs.close();
                if (oldClipList.seqNo != clipList.seqNo) {
                    return oldClipList; // conflict
                }

                int success = updateObjectWithMatchingSeqNum(clipList);
                if (success != 1) {
                    throw new SQLException("update failed");
                }

                // Members are rewritten only when clipIDs is non-null, so null leaves the existing
                // members in place.
                if (clipList.clipIDs != null) {
                    execUpdate("DELETE FROM clipListMember WHERE clipListID=" + clipList.ID);
                    for (int i = 0; i < clipList.clipIDs.length; i++) {
                        execUpdate("INSERT INTO clipListMember VALUES(" + clipList.ID + "," + clipList.clipIDs[i] + "," + i + ")");
                    }
                }
                logAction(3, "Update clipList", clipList.name, clipList.clipIDs == null ? -1 : clipList.clipIDs.length, 9, clipList.ID);
                return null;
            }
        };
        return tx.execute();
    }

    /**
     * Returns the number of member rows removed; the list row is deleted after them.
     */
    public synchronized int deleteClipList(final int clipListID) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteClipList") {
            @Override
            protected int updateTransaction() throws Exception {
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
        // Returns null outside the enterprise editions and an empty array when no one is logged
        // in.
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
                    // With accessibleOnly, a folder qualifies if it belongs to the user or is
                    // shared (no user) in one of the given groups. Example: user 8 with groups 2
                    // and 5 gives "userID=8 OR (userID IS NULL AND groupID IN (2,5))". Without a
                    // user or groups, only shared folders of group 0 qualify.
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
        // One smart folder, or null.
        checkEnterprise();
        DbConnection.Transaction<SSmartFolder> tx = new DbConnection.Transaction<SSmartFolder>("getSmartFolder") {
            @Override
            protected SSmartFolder transaction() throws Exception {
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
        // The ID plus seven columns from writeSmartFolder.
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertSmartFolder") {
            @Override
            protected int updateTransaction() throws Exception {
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

    /**
     * Seq protocol as in replaceCatalog. The folder must exist, since the first row is read
     * without a check. A lost race throws.
     */
    public synchronized SSmartFolder replaceSmartFolder(final SSmartFolder folder) {
        DbConnection.Transaction<SSmartFolder> tx = new DbConnection.Transaction<SSmartFolder>("replaceSmartFolder") {
            @Override
            protected SSmartFolder transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM smartFolder WHERE id=" + folder.ID);
                rs.next();
                SSmartFolder oldFolder = readSmartFolder(rs);
                rs.close();
                if (oldFolder.seqNo != folder.seqNo) {
                    return oldFolder;   // conflict
                }

                PreparedStatement replaceStmt = prepareStatement("UPDATE smartFolder SET seq=?,name=?,notes=?,userID=?,groupID=?,modified=?,query=? WHERE id=? AND seq=?");
                int pos = writeSmartFolder(replaceStmt, folder, 1);
                replaceStmt.setInt(1, folder.seqNo + 1);
                replaceStmt.setInt(pos++, folder.ID);
                // The WHERE uses the seq just read, which equals the caller's seqNo because of the
                // check above.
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

    /**
     * The ID plus name, notes and settings.
     */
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
     * Overwrites the role's three columns without a seq check.
     */
    public synchronized int replaceRole(final SRole role){
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceRole") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement replaceStmt = prepareStatement("UPDATE c_role SET "+
                        "name=?, notes=?, settings=? WHERE id=?");
                int pos = writeRole(replaceStmt, role, 1);
                replaceStmt.setInt(pos, role.ID);
                int numRows = replaceStmt.executeUpdate();
                replaceStmt.close();

                logAction(5, "Update role", role.name, 3, role.ID);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Group 0 cannot be deleted.
     */
    public synchronized int deleteGroup(final int groupID){
        checkEnterprise();

        if (groupID == 0) {
            throw new RuntimeException("Can't delete system group");
        }

        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteGroup"){
            @Override
            protected int updateTransaction() throws Exception {
                // Objects of the group lose their groupID instead of being deleted.
                int numRows = execUpdate("UPDATE tapeInfo SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE catalog SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE smartFolder SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE clipList SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE event SET groupID=NULL WHERE groupID=" + groupID);
                numRows += execUpdate("UPDATE tapeInfo SET groupID=NULL WHERE groupID=" + groupID);

                // Permissions and role permissions for the group are removed, so nothing still
                // grants access to it.
                numRows += execUpdate("DELETE FROM c_permission WHERE groupID=" + groupID);
                numRows += execUpdate("DELETE FROM c_roleperm WHERE groupID=" + groupID);
                // Settings of type 0, and of type 2 named '*', are deleted with the group. Other
                // settings of the group keep it.
                numRows += execUpdate("DELETE FROM settings WHERE ((type=0) OR (type=2 AND name='*')) AND groupID=" + groupID);
                numRows += execUpdate("DELETE FROM c_group WHERE id=" + groupID);

                logAction(5, "Delete group", null, 2, groupID);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Refuses while any user has the role; otherwise deletes its permission rows and the role.
     */
    public synchronized int deleteRole(final int roleID) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteRole"){
            @Override
            protected int updateTransaction() throws Exception {
                if (execCountQuery("SELECT COUNT(*) FROM c_user WHERE roleID=" + roleID) > 0) {
                    throw new RuntimeException("You can't delete role while users have that role");
                }
                int numRows = execUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID);
                numRows += execUpdate("DELETE FROM c_role WHERE id=" + roleID);

                logAction(5, "Delete role", null, 3, roleID);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * User 0 cannot be deleted. The user's catalogs lose their owner, and the permission rows and
     * the user are deleted.
     */
    public synchronized int deleteUser(final int userID){
        checkEnterprise();
        if (userID == 0) {
            throw new RuntimeException("Can't delete system adminsistrator");
        }

        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteUser"){
            @Override
            protected int updateTransaction() throws Exception {
                int numRows = execUpdate("UPDATE catalog SET userID=NULL WHERE userID=" + userID);
                numRows += execUpdate("DELETE FROM c_permission WHERE userID=" + userID);
                numRows += execUpdate("DELETE FROM c_user WHERE id=" + userID);

                logAction(5, "Delete userID", null, 1, userID);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * With groupID 0 or more, only roles that have a permission row for that group are returned.
     */
    public synchronized List<SRole> getRoles(final int groupID) {
        checkEnterprise();
        DbConnection.Transaction<List<SRole>> tx = new DbConnection.Transaction<List<SRole>>("getRoles") {
            @Override
            protected List<SRole> transaction() throws Exception {
                ArrayList<SRole> results = new ArrayList<SRole>();
                String sql = "SELECT r.* FROM c_role r";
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

    /**
     * One role, or null.
     */
    public synchronized SRole getRole(final int roleID) {
        checkEnterprise();
        DbConnection.Transaction<SRole> tx = new DbConnection.Transaction<SRole>("getRole") {
            @Override
            protected SRole transaction() throws Exception {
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

    /**
     * At least one of the two IDs must be 0 or more. With both, only that one row is deleted.
     */
    public synchronized int deleteRolePermission(final int roleID, final int groupID) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteRolePermission") {
            @Override
            protected int updateTransaction() throws Exception {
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

    /**
     * Replaces the role's row for the group. Unlike savePermission, no 0x40 bit is added.
     */
    public synchronized int saveRolePermission(final int roleID, final int groupID, final int permission) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("saveRolePermission") {
            @Override
            protected int updateTransaction() throws Exception {
                int oldPerm = 0;
                ResultSet rs = execQuery("SELECT perms FROM c_roleperm WHERE roleID=" + roleID + " AND groupID=" + groupID);
                if (rs.next()) {
                    oldPerm = rs.getInt(1);
                    rs.close();
                    // Identical bits return 0 without writing or logging.
                    if (oldPerm == permission) {
                        return 0; // nothing changed
                    }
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

    /**
     * Negative IDs mean no filter on that column.
     */
    public synchronized List<SRolePermission> getRolePermissions(final int roleID, final int groupID){
        checkEnterprise();
        DbConnection.Transaction<List<SRolePermission>> tx = new DbConnection.Transaction<List<SRolePermission>>("getRolePermissions") {
            @Override
            protected List<SRolePermission> transaction() throws Exception {
                ArrayList<SRolePermission> results = new ArrayList<SRolePermission>();
                String sql = "SELECT * FROM c_roleperm";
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

    /**
     * Every object class in ID order.
     */
    public synchronized List<SObjectClass> getAllObjectClasses() {
        DbConnection.Transaction<List<SObjectClass>> tx = new DbConnection.Transaction<List<SObjectClass>>("getAllObjectClasses") {
            @Override
            protected List<SObjectClass> transaction() throws Exception {
                List<SObjectClass> objectClasses = new ArrayList<SObjectClass>();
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

    /**
     * One object class through loadObject.
     */
    public synchronized SObjectClass getObjectClass(final int objectClassID) {
        DbConnection.Transaction<SObjectClass> tx = new DbConnection.Transaction<SObjectClass>("getObjectClass") {
            @Override
            protected SObjectClass transaction() throws Exception {
                return loadObject(new SObjectClass(), objectClassID);
            }
        };
        return tx.execute();
    }

    /**
     * Insert as given; the caller sets the ID.
     */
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

    /**
     * Deletes the class row only; its objects are not touched.
     */
    public synchronized int deleteObjectClass(final int objectClassId) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteObjectClass") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM objectClass WHERE id = " + objectClassId);
            }
        };
        return tx.execute();
    }

    /**
     * Custom objects with their field values, optionally of one class. The ORDER BY keeps each
     * object's field rows adjacent for readFields.
     */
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
                // readFields advances the cursor past each object's rows, so the loop never calls
                // next itself. An object without fields gets an empty array, because its NULL
                // field row is skipped.
                ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
                while (hasMore.value) {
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

    /**
     * The object through loadObject, then all its field rows, each given its definition from
     * fieldDefLookup.
     */
    public synchronized SCustomObject getCustomObject(final int customObjectID, final Map<Integer, SFieldDefinition> fieldDefLookup) {
        DbConnection.Transaction<SCustomObject> tx = new DbConnection.Transaction<SCustomObject>("getCustomObject") {
            @Override
            protected SCustomObject transaction() throws Exception {
                SCustomObject customObject = loadObject(new SCustomObject(), customObjectID);

                List<SField> customObjectFields = new ArrayList<SField>();
                ResultSet rs = execQuery("SELECT * FROM customObjectField WHERE customObjectID = " + customObjectID);
                while (rs.next()) {
                    SField field = readField(rs);
                    // A definition missing from the lookup leaves fieldDefinition null.
                    field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
                    customObjectFields.add(field);
                }
                customObject.fields = customObjectFields.toArray(new SField[customObjectFields.size()]);
                return customObject;
            }
        };
        return tx.execute();
    }

    /**
     * Object first, then its fields, in the same transaction.
     */
    public synchronized int insertCustomObject(final SCustomObject sCustomObject) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertCustomObject") {
            @Override
            protected int updateTransaction() throws Exception {
                int numRows = insertObject(sCustomObject);
                insertCustomObjectFields(sCustomObject.ID, sCustomObject.fields);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Fields are replaced as a whole: all are deleted, then the given ones inserted.
     */
    public synchronized int updateCustomObject(final SCustomObject sCustomObject) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateCustomObject") {
            @Override
            protected int updateTransaction() throws Exception {
                int numRows = updateObject(sCustomObject);
                execUpdate("DELETE FROM customObjectField WHERE customObjectID=" + sCustomObject.ID);
                insertCustomObjectFields(sCustomObject.ID, sCustomObject.fields);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Runs inside the caller's transaction. Null entries and null values are skipped.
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

    /**
     * Fields first, then the object. Returns the object rows deleted.
     */
    public synchronized int deleteCustomObject(final int customObjectId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteCustomObject") {
            @Override
            protected Integer transaction() throws Exception {
                execUpdate("DELETE FROM customObjectField WHERE customObjectID = " + customObjectId);
                return execUpdate("DELETE FROM customObject WHERE id = " + customObjectId);
            }
        };
        return tx.execute();
    }

    /**
     * Every cache set and its version.
     */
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

    /**
     * Upsert: bumps the version, and when the set has no row yet creates it at version 1.
     */
    public synchronized void incrementCacheSetVersion(final int cacheSetId) {
        UpdateTransaction tx = new UpdateTransaction("incrementCacheSetVersion") {
            @Override
            protected int updateTransaction() throws Exception {
                int rows = execUpdate("UPDATE cacheSet SET version = version + 1 WHERE id = " + cacheSetId);
                if (rows == 0) {
                    rows = execUpdate("INSERT INTO cacheSet (id, version) VALUES (" + cacheSetId + ",1)");
                }
                return rows;
            }
        };
        tx.execute();
    }

    /**
     * TRUNCATE empties both index tables; returns 1.
     */
    public synchronized int clearIndexTables() {
        Transaction<Integer> tx = new Transaction<Integer>("clearIndexTables") {
            @Override
            protected Integer transaction() throws Exception {
                execUpdate("TRUNCATE TABLE indexedClip");
                execUpdate("TRUNCATE TABLE indexedText");
                return 1;
            }
        };
        return tx.execute();
    }

    /**
     * Exact text match with an escaped literal, or null.
     */
    public synchronized SIndexedText getIndexedText(final String text) {
        Transaction<SIndexedText> tx = new Transaction<SIndexedText>("getIndexedText") {
            @Override
            protected SIndexedText transaction() throws Exception {
                SIndexedText indexedText = null;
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

    /**
     * When the insert throws, the ID of a stored row with the same text is returned instead of
     * insertObject's result.
     */
    public synchronized int insertIndexedText(final SIndexedText indexedText) {
        UpdateTransaction tx = new UpdateTransaction("insertIndexedText") {
            @Override
            protected int updateTransaction() throws Exception {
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

    /**
     * The clipID argument only drives the delete; each inserted row takes the clip ID inside its
     * entry.
     */
    public synchronized int replaceClipIndexEntries(final int clipID, final SIndexedClip[] indexEntries, final boolean update) {
        UpdateTransaction tx = new UpdateTransaction("insertIndexedClip") {
            @Override
            protected int updateTransaction() throws Exception {
                if (update) {
                    execUpdate("DELETE FROM indexedClip WHERE clipID = " + clipID);
                }
                int numRows = 0;
                PreparedStatement stmt = prepareStatement("INSERT INTO indexedClip (indexedTextID, indexedAttribute, clipID) VALUES (?,?,?)");
                for (SIndexedClip indexEntry : indexEntries) {
                    // A failing row is printed and skipped so the rest still go in; the count
                    // covers only rows that succeeded.
                    stmt.setInt(1, indexEntry.indexedTextID);
                    stmt.setInt(2, indexEntry.indexedAttribute);
                    stmt.setInt(3, indexEntry.clipID);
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
     * Stages every entry in the insert buffer, one statement each, then copies them into
     * indexedClip with one INSERT ... SELECT. Returns the rows copied.
     */
    public synchronized int bulkInsertIndexEntries(final SIndexedClip[] indexEntries) {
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
                // The buffer's generic columns id1, value and id2 carry text ID, attribute and
                // clip ID in that order.
                return execUpdate("INSERT INTO indexedClip (indexedTextID, indexedAttribute, clipID) (SELECT id1, value, id2 FROM " + tempInsertBuffer + ")");
            }
        };
        return tx.execute();
    }

    /**
     * Removes every index entry of one clip; returns the count.
     */
    public synchronized int deleteIndexEntriesForClip(final int clipID) {
        UpdateTransaction tx = new UpdateTransaction("deleteIndexEntriesForClip") {
            @Override
            protected int updateTransaction() throws Exception {
                return execUpdate("DELETE FROM indexedClip WHERE clipID = " + clipID);
            }
        };
        return tx.execute();
    }

    /**
     * Workspaces in their pos order.
     */
    public synchronized List<SWebWorkspace> getWebWorkspaces() {
        Transaction<List<SWebWorkspace>> tx = new Transaction<List<SWebWorkspace>>("getAllWebWorkspace") {
            @Override
            protected List<SWebWorkspace> transaction() throws Exception {
                List<SWebWorkspace> webWorkspace = new ArrayList<SWebWorkspace>();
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

    /**
     * One workspace through loadObject.
     */
    public synchronized SWebWorkspace getWebWorkspace(final Integer webWorkspaceID) {
        Transaction<SWebWorkspace> tx = new Transaction<SWebWorkspace>("getWebWorkspace") {
            @Override
            protected SWebWorkspace transaction() throws Exception {
                return loadObject(new SWebWorkspace(), webWorkspaceID);
            }
        };
        return tx.execute();
    }

    /**
     * Insert as given; the caller sets the ID.
     */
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

    /**
     * Deletes one workspace and returns the count.
     */
    public synchronized int deleteWebWorkspace(final int webWorkspaceID) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteWebWorkspace") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM webWorkspace WHERE id = " + webWorkspaceID);
            }
        };
        return tx.execute();
    }

    /**
     * Newest shared links first.
     */
    public synchronized List<SSharedLink> getSharedLinks() {
        Transaction<List<SSharedLink>> tx = new Transaction<List<SSharedLink>>("getSharedLinks") {
            @Override
            protected List<SSharedLink> transaction() throws Exception {
                List<SSharedLink> sharedLink = new ArrayList<SSharedLink>();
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

    /**
     * One shared link through loadObject.
     */
    public synchronized SSharedLink getSharedLink(final int sharedLinkID) {
        Transaction<SSharedLink> tx = new Transaction<SSharedLink>("getSharedLink") {
            @Override
            protected SSharedLink transaction() throws Exception {
                return loadObject(new SSharedLink(), sharedLinkID);
            }
        };
        return tx.execute();
    }

    /**
     * Lookup by uid through a bound parameter, or null.
     */
    public synchronized SSharedLink getSharedLinkByUID(final String uid) {
        Transaction<SSharedLink> tx = new Transaction<SSharedLink>("getSharedLink") {
            @Override
            protected SSharedLink transaction() throws Exception {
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

    /**
     * A new ID from getNextID is written into the caller's object before the insert.
     */
    public synchronized int insertSharedLink(final SSharedLink sSharedLink) {
        Transaction<Integer> tx = new Transaction<Integer>("insertSharedLink") {
            @Override
            protected Integer transaction() throws Exception {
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

    /**
     * Deletes through deleteObject and returns its result.
     */
    public synchronized int deleteSharedLink(final int sharedLinkID) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteSharedLink") {
            @Override
            protected Integer transaction() throws Exception {
                return deleteObject(SSharedLink.class, sharedLinkID);
            }
        };
        return tx.execute();
    }

    /**
     * Optional filters on type and UID as escaped literals. With neither, every service is
     * returned.
     */
    public synchronized List<SService> getServices(final String serviceType, final String serviceUID) {
        Transaction<List<SService>> tx = new Transaction<List<SService>>("getServices") {
            @Override
            protected List<SService> transaction() throws Exception {
                List<String> whereClauses = new ArrayList<String>();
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

    /**
     * One service through loadObject.
     */
    public synchronized SService getService(final int serviceID) {
        Transaction<SService> tx = new Transaction<SService>("getService") {
            @Override
            protected SService transaction() throws Exception {
                return loadObject(new SService(), serviceID);
            }
        };
        return tx.execute();
    }

    /**
     * Insert as given; the caller sets the ID.
     */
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

    /**
     * Every job, unfiltered and unsorted.
     */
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

    /**
     * Filters combine with AND. parentJobID equal to DbNull.Integer selects jobs without a parent.
     * newerThan is an age in milliseconds, so 3600000 keeps jobs modified in the last hour.
     */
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
                    whereClauses.add(" parentJobID" + ((parentJobID == DbNull.Integer) ? " IS NULL " : " = " + parentJobID + " "));
                }
                // Status filters are ORed among themselves, and a leading '!' means "not equal":
                // ["queued", "!failed"] gives status = 'queued' OR status <> 'failed'.
                if (statusFilters != null) {
                    List<String> statusClauses = new ArrayList<String>();
                    for (String status : statusFilters) {
                        if (status.startsWith("!")) {
                            statusClauses.add(" status <> '" + sqlEscape(status.substring(1), false) + "' ");
                        }
                        else {
                            statusClauses.add(" status = '" + sqlEscape(status, false) + "' ");
                        }
                    }
                    whereClauses.add(buildWhereClause(statusClauses, "OR", true));
                }
                // The cutoff is computed from the current time when the query is built.
                if (newerThan != null) {
                    whereClauses.add(" lastModifiedDate > " + (System.currentTimeMillis() - newerThan) + " ");
                }
                List<SJob> sJobs = new ArrayList<SJob>();
                String sql = "SELECT * FROM job " + buildWhereClause(whereClauses);
                sql += " ORDER BY ";
                // Sort fields must pass safeIdentifier, a missing direction defaults to ASC, and
                // with no sort fields the newest ID comes first.
                if (sortByFields != null) {
                    for (int i = 0; i < sortByFields.length; i++) {
                        if (i > 0) {
                            sql += ", ";
                        }
                        String sortBy = sortByFields[i];
                        String sortDir = (sortDirs == null || i >= sortDirs.length) ? "ASC" : sortDirs[i];
                        sql += (safeIdentifier(sortBy) + safeSortDir(sortDir));
                    }
                }
                else {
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

    /**
     * One job through loadObject.
     */
    public synchronized SJob getJob(final int jobID) {
        Transaction<SJob> tx = new Transaction<SJob>("getJob") {
            @Override
            protected SJob transaction() throws Exception {
                return loadObject(new SJob(), jobID);
            }
        };
        return tx.execute();
    }

    /**
     * Insert as given; the caller sets the ID.
     */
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

    /**
     * The job's results are deleted first. Returns both counts added together.
     */
    public synchronized int deleteJob(final int jobId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteJob") {
            @Override
            protected Integer transaction() throws Exception {
                int numRows = execUpdate("DELETE FROM jobResult WHERE jobID = " + jobId);
                numRows += execUpdate("DELETE FROM job WHERE id = " + jobId);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Every result of one job.
     */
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

    /**
     * Deletes only when the result belongs to the given job.
     */
    public synchronized int deleteJobResult(final int jobId, final int jobResultId) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteJobResult") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM jobResult WHERE id = " + jobResultId + " AND jobID = " + jobId);
            }
        };
        return tx.execute();
    }

    /**
     * Sequences 1 and 2 match VIEWSET_ORDER and VIEWDEF_ORDER and give the highest order value
     * plus 1; any other value throws.
     */
    public synchronized int getNextValue(final int sequence) {
        Transaction<Integer> tx = new Transaction<Integer>("getNextValue") {
            @Override
            protected Integer transaction() throws Exception {
                switch (sequence) {
                    case 1: // view set order
                        return execCountQuery("SELECT MAX(viewSetOrder) FROM viewSet") + 1;
                    case 2: // view definition order
                        return execCountQuery("SELECT MAX(viewDefOrder) FROM viewDefinition") + 1;
                    default:
                        throw new Exception("Unknown sequence");
                }
            }
        };
        return tx.execute();
    }

    /**
     * Splits a path into the directory with its trailing separator and the file name. A path
     * without a separator gives a null directory; null or empty gives two nulls.
     */
    protected String[] splitPath(String path) {
        if (path == null || path.length() == 0) {
            return new String[]{null, null};
        }
        // Backslash is the separator for UNC paths and drive paths such as "C:\x\y.mov", which
        // gives "C:\x\" and "y.mov"; slash is used otherwise. A drive path needs more than three
        // characters to be recognised.
        boolean isWindows = path.startsWith("\\\\") || ((path.length() > 3) && path.charAt(1) == ':' && path.charAt(2) == '\\');
        char separator = isWindows ? '\\' : '/';
        int p = path.lastIndexOf(separator);
        if (p < 0) {
            return new String[]{null, path};
        }
        String dir = path.substring(0, p + 1);
        String file = path.substring(p + 1);
        return new String[]{dir, file};
    }

    /**
     * Inverse of splitPath. A directory ending in a separator is concatenated directly, one
     * without gets '/', and a null or empty directory returns the file alone.
     */
    private String joinPath(String dir, String file) {
        if (dir == null || dir.length() == 0) {
            return file;
        }
        if (dir.endsWith("/") || dir.endsWith("\\")) {
            return dir + file;
        }
        return dir + "/" + file;
    }

	/**
	 * Binds 16 values starting at i and returns the next index. The order must match both the
	 * INSERT column order after the ID and the SET list in replaceCatalog. User or group IDs of -1
	 * become NULL through writeInt.
	 */
	private int writeCatalog(PreparedStatement s, SCatalog cat, int i) throws SQLException
	{
		s.setInt(i++, cat.seqNo);
		writeInt(s, i++, cat.userID);
		writeInt(s, i++, cat.groupID);
		writeString(s, i++, cat.name);
		writeString(s, i++, cat.whoCreated);
		writeString(s, i++, cat.whoSaved);
		writeString(s, i++, cat.owner);
		writeString(s, i++, cat.comment);
		s.setLong(i++, cat.whenCreated);
		s.setLong(i++, cat.whenExtended);
		s.setLong(i++, cat.whenSaved);
		s.setLong(i++, cat.whenPublished);
		s.setBoolean(i++, cat.readOnly);
		s.setBoolean(i++, cat.readProtected);
		s.setInt(i++, cat.password);
		writeString(s, i++, cat.version);
		return i;
	}
	
	/**
	 * Reads from column 1 on, for rows that start with the catalog's columns.
	 */
	protected SCatalog readCatalog(ResultSet rs) throws SQLException
	{
		return readCatalog(rs, new ByRef<Integer>(0));
	}

	/**
	 * Reads 17 columns from col+1 on, leaving col on the last one read, so callers can go on with
	 * joined columns. NULL user or group IDs come back as -1.
	 */
	protected SCatalog readCatalog(ResultSet rs, ByRef<Integer> col) throws SQLException
	{
		SCatalog cat = new SCatalog(0);
		cat.ID = rs.getInt(++col.value);
		cat.seqNo = rs.getInt(++col.value);
		cat.userID = readInt(rs, ++col.value);
		cat.groupID = readInt(rs, ++col.value);
		cat.name = readString(rs, ++col.value);
		cat.whoCreated = readString(rs, ++col.value);
		cat.whoSaved = readString(rs, ++col.value);
		cat.owner = readString(rs, ++col.value);
		cat.comment = readString(rs, ++col.value);
		cat.whenCreated = rs.getLong(++col.value);
		cat.whenExtended = rs.getLong(++col.value);
		cat.whenSaved = rs.getLong(++col.value);
		cat.whenPublished = rs.getLong(++col.value);
		cat.readOnly = rs.getBoolean(++col.value);
		cat.readProtected = rs.getBoolean(++col.value);
		cat.password = rs.getInt(++col.value);
		cat.version = readString(rs, ++col.value);
		return cat;
	}
	
	/**
	 * Reads the 41 clip columns from column 1 in table order, the reverse of writeClip.
	 */
	protected SClip readClip(ResultSet rs) throws SQLException
	{
		SClip clip = new SClip(0);
		int col = 1;
		
		clip.ID = rs.getInt(col++);
		clip.seqNo = rs.getInt(col++);
		clip.catalogID = rs.getInt(col++);
		clip.userID = readInt(rs, col++);
		clip.pos = rs.getInt(col++);
		clip.clipref = readString(rs, col++);
		clip.name = readString(rs, col++);
		clip.tape = readString(rs, col++);
		clip.tapeInfo = readString(rs, col++);
		clip.bin = readString(rs, col++);
		clip.inFrame = rs.getInt(col++);
		clip.outFrame = rs.getInt(col++);
		clip.in2Frame = rs.getInt(col++);
		clip.out2Frame = rs.getInt(col++);
		
		// The fps column holds a float, negative for drop-frame rates; times 100 and rounded, it
		// gives the tcFmt code. The cast truncates toward zero, so -29.97 gives -2996.5, which
		// becomes -2996, hence the paired cases. Examples: 29.97 gives 2997 (kept as is), 25.0
		// gives 2500 and then 25, -59.94 gives 6000.
		int tcFmtFPS = (int)((rs.getFloat(col++) * 100.0f) + 0.5f);
		switch (tcFmtFPS)
		{
			case -5993: case -5994:
				clip.tcFmt = (short)6000;
				break;
			case -2996: case -2997:
				clip.tcFmt = (short)3000;
				break;
			case 2997: case 2398: case 5994:
				clip.tcFmt = (short)tcFmtFPS;
				break;
			default:
				clip.tcFmt = (short)(tcFmtFPS / 100);
				break;
		}

		clip.importSourceID = readInt(rs, col++);
		clip.typeID = rs.getShort(col++);
		clip.type = getTypeName(clip.typeID);
		clip.seqNum = readString(rs, col++);
		clip.transition = readString(rs, col++);
		clip.modifyDate = rs.getLong(col++);
		clip.notes = readString(rs, col++);
		clip.recDate = rs.getLong(col++);
		clip.error = readString(rs, col++);
		clip.dvInfo = readString(rs, col++);
		clip.dvRecdate = rs.getLong(col++);
		clip.dvtc = rs.getInt(col++);
		clip.sourceMediaID = readInt(rs, col++);
		clip.posterID = readInt(rs, col++);
		clip.mark = rs.getBoolean(col++);
		clip.hidden = rs.getBoolean(col++);
		clip.orientation = rs.getShort(col++);

		// good is stored as a one-character string; NULL or empty reads as '\0'.
		String strGood = readString(rs, col++);
		clip.good = (strGood == null || strGood.length() == 0) ? '\0' : strGood.charAt(0);
		clip.clockAdjust = readString(rs, col++);
		clip.gmtDate = rs.getLong(col++);
		clip.format = readString(rs, col++);
		clip.status = readString(rs, col++);
		clip.history = readString(rs, col++);
		clip.bigNotes = readString(rs, col++);
		clip.eventID = readInt(rs, col++);
		clip.rating = rs.getShort(col++);
		clip.protection = rs.getInt(col++);
		
		return clip;
	}
	
	/**
	 * Four columns in table order, with the sequence read back as a short.
	 */
	public SMetaclipMember readMetaclipMember(ResultSet rs) throws SQLException
	{
		SMetaclipMember m = new SMetaclipMember();
		m.metaclipID = rs.getInt(1);
		m.subclipID = rs.getInt(2);
		m.sequence = rs.getShort(3);
		m.catalogID = rs.getInt(4);
		return m;
	}
	
	/**
	 * Binds file, modification time, size and import time starting at i.
	 */
	private void writeImportSource(PreparedStatement s, SImportSource imp, int i) throws SQLException
	{
		writeString(s, i++, imp.file);
		s.setLong(i++, imp.mtime);
		s.setLong(i++, imp.size);
		s.setLong(i++, imp.imported);
	}
	
	/**
	 * Reads the five importSource columns from column 1.
	 */
	protected SImportSource readImportSource(ResultSet rs) throws SQLException
	{
		SImportSource imp = new SImportSource(0);
		int col = 1;
		
		imp.ID = rs.getInt(col++);
		imp.file = readString(rs, col++);
		imp.mtime = rs.getLong(col++);
		imp.size = rs.getLong(col++);
		imp.imported = rs.getLong(col++);
		
		return imp;
	}
	
	/**
	 * Binds ten values starting at i and returns the next index. The three link IDs map -1 to
	 * NULL.
	 */
	private int writeEvent(PreparedStatement s, SEvent ev, int i) throws SQLException
	{
		s.setInt(i++, ev.seqNo);
		writeInt(s, i++, ev.groupID);
		writeInt(s, i++, ev.userID);
		writeInt(s, i++, ev.catalogID);
		s.setLong(i++, ev.startTime);
		s.setLong(i++, ev.endTime);
		writeString(s, i++, ev.name);
		writeString(s, i++, ev.notes);
		writeString(s, i++, ev.metadata);
		writeString(s, i++, ev.history);
		
		return i;
	}
	
	/**
	 * Reads the eleven event columns from column 1; NULL link IDs come back as -1.
	 */
	protected SEvent readEvent(ResultSet rs) throws SQLException
	{
		SEvent ev = new SEvent(0);
		int col = 1;
		
		ev.ID = rs.getInt(col++);
		ev.seqNo = rs.getInt(col++);
		ev.groupID = readInt(rs, col++);
		ev.userID = readInt(rs, col++);
		ev.catalogID = readInt(rs, col++);
		ev.startTime = rs.getLong(col++);
		ev.endTime = rs.getLong(col++);
		ev.name = readString(rs, col++);
		ev.notes = readString(rs, col++);
		ev.metadata = readString(rs, col++);
		ev.history = readString(rs, col++);
		
		return ev;
	}
	
	/**
	 * Binds 17 values. groupID is written as a plain int, so -1 is stored as -1, not NULL.
	 */
	private int writeTapeInfo(PreparedStatement s, STapeInfo tape, int i) throws SQLException
	{
		s.setInt(i++, tape.seqNo);
		writeString(s, i++, tape.tapeName);
		s.setInt(i++, tape.groupID);
		writeString(s, i++, tape.description);
		writeString(s, i++, tape.notes);
		writeString(s, i++, tape.location);
		writeString(s, i++, tape.format);
		writeString(s, i++, tape.history);
		writeString(s, i++, tape.reelNumber);
		writeString(s, i++, tape.videographer);
		writeString(s, i++, tape.project);
		writeString(s, i++, tape.status);
		writeString(s, i++, tape.subject);
		writeString(s, i++, tape.media);
		s.setLong(i++, tape.whenCreated);
		s.setLong(i++, tape.whenLogged);
		s.setLong(i++, tape.whenModified);
		return i;
	}
	
	/**
	 * Reads the 18 tapeInfo columns; groupID is read as a plain int as well.
	 */
	protected STapeInfo readTapeInfo(ResultSet rs) throws SQLException
	{
		STapeInfo tape = new STapeInfo(-1);
		int col = 1;
			
		tape.ID = rs.getInt(col++);
		tape.seqNo = rs.getInt(col++);
		tape.tapeName = readString(rs, col++);
		tape.groupID = rs.getInt(col++);
		tape.description = readString(rs, col++);
		tape.notes = readString(rs, col++);
		tape.location = readString(rs, col++);
		tape.format = readString(rs, col++);
		tape.history = readString(rs, col++);
		tape.reelNumber = readString(rs, col++);
		tape.videographer = readString(rs, col++);
		tape.project = readString(rs, col++);
		tape.status = readString(rs, col++);
		tape.subject = readString(rs, col++);
		tape.media = readString(rs, col++);
		tape.whenCreated = rs.getLong(col++);
		tape.whenLogged = rs.getLong(col++);
		tape.whenModified = rs.getLong(col++);
		return tape;
	}
	
	/**
	 * Binds 23 values starting at i and returns the next index.
	 */
	private int writeSourceMedia(PreparedStatement s, SSourceMedia sm, int i) throws SQLException
	{
		s.setInt(i++, sm.seqNo);
		// The single file path is stored split into directory and name columns, as
		// getSourceMediaByPath expects.
		String[] filepath = splitPath(sm.file);
		writeString(s, i++, filepath[0]);
		writeString(s, i++, filepath[1]);
		s.setLong(i++, sm.mtime);
		s.setLong(i++, sm.size);
		writeString(s, i++, sm.tape);
		s.setShort(i++, sm.tcFmt);
		s.setInt(i++, sm.start);
		s.setInt(i++, sm.end);
		writeString(s, i++, sm.video);
		writeString(s, i++, sm.audio);
		writeString(s, i++, trunc255(sm.tracks));
		writeString(s, i++, sm.importer);
		s.setBoolean(i++, sm.still);
		s.setInt(i++, sm.dataRate);
		writeString(s, i++, sm.omfRef);
		s.setInt(i++, sm.movieStart);
		s.setInt(i++, sm.movieDuration);
		s.setInt(i++, sm.movieFrames);
		s.setInt(i++, sm.startFrame);
		s.setInt(i++, sm.qttc);
		writeFloat(s, i++, sm.aspectRatio);
		writeString(s, i++, sm.archiveStatus);

		return i;
	}
	
	/**
	 * Rebuilds the path with joinPath, e.g. "/media/" and "a.mov" give "/media/a.mov".
	 */
	protected SSourceMedia readSourceMedia(ResultSet rs) throws SQLException
	{
		SSourceMedia sm = new SSourceMedia(0);
		int col = 1;

		sm.ID = rs.getInt(col++);
		sm.seqNo = rs.getInt(col++);
		
		String dirPart = readString(rs, col++);
		String filePart = readString(rs, col++);
		sm.file = joinPath(dirPart, filePart);
		
		sm.mtime = rs.getLong(col++);
		sm.size = rs.getLong(col++);
		sm.tape = readString(rs, col++);
		sm.tcFmt = rs.getShort(col++);
		sm.start = rs.getInt(col++);
		sm.end = rs.getInt(col++);
		sm.video = readString(rs, col++);
		sm.audio = readString(rs, col++);
		sm.tracks = readString(rs, col++);
		sm.importer = readString(rs, col++);
		sm.still = rs.getBoolean(col++);
		sm.dataRate = rs.getInt(col++);
		sm.omfRef = readString(rs, col++);
		sm.movieStart = rs.getInt(col++);
		sm.movieDuration = rs.getInt(col++);
		sm.movieFrames = rs.getInt(col++);
		sm.startFrame = rs.getInt(col++);
		sm.qttc = rs.getInt(col++);
		// A NULL aspect ratio reads as NaN, which writeFloat turns back into NULL.
		sm.aspectRatio = readFloat(rs, col++);
		sm.archiveStatus = readString(rs, col++);
		
		return sm;
	}
	
	/**
	 * Binds eight values starting at col, including the JPEG bytes, and returns the next index.
	 */
	protected int writeThumbnail(PreparedStatement stmt, SThumbnail tn, int col) throws SQLException
	{
		stmt.setInt(col++, tn.mediaID);
		stmt.setInt(col++, tn.mediaFrame);
		stmt.setShort(col++, tn.orientation);
		stmt.setBytes(col++, tn.jpegData);
		stmt.setLong(col++, tn.recDate);
		stmt.setInt(col++, tn.tcFrame);
		stmt.setShort(col++, tn.tcFmt);
		writeString(stmt, col++, trunc255(tn.dvInfo));
		return col;
	}
	
	/**
	 * Reads the nine thumbnail columns, including the image bytes.
	 */
	protected SThumbnail readThumbnail(ResultSet rs) throws SQLException
	{
		SThumbnail tn = new SThumbnail(0);
		int col = 1;
		
		tn.ID = rs.getInt(col++);
		tn.mediaID = rs.getInt(col++);
		tn.mediaFrame = rs.getInt(col++);
		tn.orientation = rs.getShort(col++);
		tn.jpegData = rs.getBytes(col++);
		tn.recDate = rs.getLong(col++);
		tn.tcFrame = rs.getInt(col++);
		tn.tcFmt = rs.getShort(col++);
		tn.dvInfo = readString(rs, col++);
		return tn;
	}
	
	/**
	 * Binds the 40 clip columns after the ID in table order, using pos instead of the clip's own
	 * position.
	 */
	private int writeClip(PreparedStatement s, SClip c, int col, int pos) throws SQLException
	{
		s.setInt(col++, c.seqNo);
		s.setInt(col++, c.catalogID);
		writeInt(s, col++, c.userID);
		writeInt(s, col++, pos);
		writeString(s, col++, c.clipref);
		writeString(s, col++, c.name);
		writeString(s, col++, c.tape);
		writeString(s, col++, c.tapeInfo);
		writeString(s, col++, c.bin);
		s.setInt(col++, c.inFrame);
		s.setInt(col++, c.outFrame);
		s.setInt(col++, c.in2Frame);
		s.setInt(col++, c.out2Frame);
		// Inverse of readClip's fps decoding: 3000 and 6000 become negative drop-frame rates,
		// codes above 100 are hundredths (2997 gives 29.97), and smaller codes are whole rates
		// (25).
		s.setFloat(col++, c.tcFmt == 3000 ? -29.97f : c.tcFmt == 6000 ? -59.94f : 
			 (c.tcFmt > 100 ? c.tcFmt / 100.0f : c.tcFmt));
		writeInt(s, col++, c.importSourceID);
		// A typeID above 0 is used directly. Otherwise the type name is converted through
		// getTypeID, which throws for unknown names.
		s.setShort(col++, (c.typeID > 0 ? c.typeID : getTypeID(c.type)));
		writeString(s, col++, c.seqNum);
		writeString(s, col++, c.transition);
		s.setLong(col++, c.modifyDate);
		writeString(s, col++, c.notes);
		s.setLong(col++, c.recDate);
		writeString(s, col++, c.error);
		writeString(s, col++, trunc255(c.dvInfo));
		s.setLong(col++, c.dvRecdate);
		s.setInt(col++, c.dvtc);
		writeInt(s, col++, c.sourceMediaID);
		// A posterID below -1 is reset to -1 on the caller's object and so stored as NULL.
		if (c.posterID < -1)
		{
			System.out.println("** Discarding bad poster id " + c.posterID + " for clip " + c.ID);
			c.posterID = -1;
		}
		writeInt(s, col++, c.posterID);
		s.setBoolean(col++, c.mark);
		s.setBoolean(col++, c.hidden);
		s.setShort(col++, c.orientation);

		// '\0' or a space is stored as NULL; anything else as a one-character string.
		String strGood = ((c.good == '\0' || c.good == ' ') ? null : new String(new char[] { c.good }));
		writeString(s, col++, strGood);
		writeString(s, col++, c.clockAdjust);
		s.setLong(col++, c.gmtDate);
		writeString(s, col++, c.format);
		writeString(s, col++, c.status);
		writeString(s, col++, c.history);
		writeString(s, col++, c.bigNotes);
		writeInt(s, col++, c.eventID);
		s.setShort(col++, c.rating);
		s.setInt(col++, c.protection);
		return col;
	}
	
	/**
	 * Four values after the ID, shared by insert and update; a password of -1 is written as NULL.
	 */
	private int writeUser(PreparedStatement stmt, SUser user, int col) throws SQLException
	{
		writeString(stmt, col++, user.name);
		writeString(stmt, col++, user.notes);
		writeInt(stmt, col++, user.password);
		writeInt(stmt, col++, user.roleID);
		return col;
	}
	
	/**
	 * Reads from column 1 on.
	 */
	private SUser readUserAndRoleName(ResultSet rs) throws SQLException
	{
		return readUserAndRoleName(rs, new ByRef<Integer>(0));
	}

	/**
	 * Reads the five c_user columns, then the role name, six in all, from col+1 on, advancing col.
	 */
	private SUser readUserAndRoleName(ResultSet rs, ByRef<Integer> col) throws SQLException
	{
		SUser user = new SUser(0);
		user.ID = rs.getInt(++col.value);
		user.name = readString(rs, ++col.value);
		user.notes = readString(rs, ++col.value);
		user.password = rs.getInt(++col.value);
		user.roleID = readInt(rs, ++col.value);
		user.roleName = readString(rs, ++col.value);
		return user;
	}
	
	/**
	 * Four values after the ID; a defaultPerms of -1 is written as NULL.
	 */
	private int writeGroup(PreparedStatement stmt, SGroup group, int col) throws SQLException
	{
		writeString(stmt, col++, group.name);
		writeString(stmt, col++, group.notes);
		writeInt(stmt, col++, group.defaultPerms);
		writeString(stmt, col++, group.acl);
		return col;
	}
	
	/**
	 * Reads the five c_group columns from column 1.
	 */
	private SGroup readGroup(ResultSet rs) throws SQLException
	{
		SGroup group = new SGroup(0);
		int col = 1;
		group.ID = rs.getInt(col++);
		group.name = readString(rs, col++);
		group.notes = readString(rs, col++);
		group.defaultPerms = rs.getInt(col++);
		group.acl = readString(rs, col++);
		return group;
	}
	
	/**
	 * Reads userID, groupID and bits from the first three columns, which both getPermissions
	 * queries provide.
	 */
	private SPermission readPermission(ResultSet rs) throws SQLException
	{
		SPermission perm = new SPermission();
		int col = 1;
		perm.userID = rs.getInt(col++);
		perm.groupID = rs.getInt(col++);
		perm.permissions = rs.getInt(col++);
		return perm;
	}
	
	/**
	 * The column order matches the 11 values logAction inserts.
	 */
	private SAuditLog readAuditLog(ResultSet rs) throws SQLException
	{
		SAuditLog log = new SAuditLog();
		int col = 1;
		log.timestamp = rs.getLong(col++);
		log.userID  = readInt(rs, col++);
		log.logUser = readString(rs, col++);
		log.logHost = readString(rs, col++);
		log.action = readString(rs, col++);
		log.details = readString(rs, col++);
		log.type = rs.getShort(col++);
		log.numClips = readInt(rs, col++);
		log.objectType = readInt(rs, col++);
		log.objectID = readInt(rs, col++);
		log.data = readString(rs, col++);
		return log;
	}
	
	/**
	 * Reads the 12 clipUsage columns; NULL source clip, media and track come back as -1.
	 */
	protected SClipUsage readClipUsage(ResultSet rs) throws SQLException
	{
		SClipUsage cu = new SClipUsage();
		int col = 1;
		cu.seqID = rs.getInt(col++);
		cu.catalogID = rs.getInt(col++);
		cu.name = readString(rs, col++);
		cu.srcTape = readString(rs, col++);
		cu.destInFrame = rs.getInt(col++);
		cu.destOutFrame = rs.getInt(col++);
		cu.srcClipID = readInt(rs, col++);
		cu.srcInFrame = rs.getInt(col++);
		cu.srcOutFrame = rs.getInt(col++);
		cu.srcTcFmt = rs.getShort(col++);
		cu.srcMediaID = readInt(rs, col++);
		cu.track = readInt(rs, col++);
		return cu;
	}

	/**
	 * Binds all 12 columns from slot 1, the same order readClipUsage reads.
	 */
	private int writeClipUsage(PreparedStatement stmt, SClipUsage usage) throws SQLException {
		int col = 1;
		stmt.setInt(col++, usage.seqID);
		stmt.setInt(col++, usage.catalogID);
		writeString(stmt, col++, usage.name);
		writeString(stmt, col++, usage.srcTape);
		stmt.setInt(col++, usage.destInFrame);
		stmt.setInt(col++, usage.destOutFrame);
		
		writeInt(stmt, col++, usage.srcClipID);
		stmt.setInt(col++, usage.srcInFrame);
		stmt.setInt(col++, usage.srcOutFrame);
		stmt.setShort(col++, usage.srcTcFmt);
		writeInt(stmt, col++, usage.srcMediaID);
		writeInt(stmt, col++, usage.track);
		
		return col;
	}

	
	
	/**
	 * Binds name, notes and settings and returns the next index.
	 */
	protected int writeRole(PreparedStatement stmt, SRole role, int col) throws SQLException {
		writeString(stmt, col++, role.name);
		writeString(stmt, col++, role.notes);
		writeString(stmt, col++, role.settings);
		return col;
	}

	/**
	 * Reads the four c_role columns.
	 */
	private SRole readRole(ResultSet rs) throws SQLException {
		SRole role = new SRole(0);
		int col = 1;
		role.ID = rs.getInt(col++);
		role.name = readString(rs, col++);
		role.notes = readString(rs, col++);
		role.settings = readString(rs, col++);
		return role;
	}

	/**
	 * Reads role, group and bits from the first three columns.
	 */
	private SRolePermission readRolePermission(ResultSet rs) throws SQLException {
		SRolePermission p = new SRolePermission();
		int col = 1;
		p.roleID = rs.getInt(col++);
		p.groupID = rs.getInt(col++);
		p.permissions = rs.getInt(col++);
		return p;
	}

	/**
	 * Reads the eight smartFolder columns; NULL user or group come back as -1.
	 */
	protected SSmartFolder readSmartFolder(ResultSet rs) throws SQLException {
		SSmartFolder f = new SSmartFolder(0);
		int col = 1;
		f.ID = rs.getInt(col++);
		f.seqNo = rs.getInt(col++);
		f.name = readString(rs, col++);
		f.notes = readString(rs, col++);
		f.userID = readInt(rs, col++);
		f.groupID = readInt(rs, col++);
		f.modified = rs.getLong(col++);
		f.query = readString(rs, col++);
		return f;
	}
	
	/**
	 * Binds seq and six columns and returns the next index.
	 */
	protected int writeSmartFolder(PreparedStatement stmt, SSmartFolder f, int col) throws SQLException {
		stmt.setInt(col++, f.seqNo);
		writeString(stmt, col++, f.name);
		writeString(stmt, col++, f.notes);
		writeInt(stmt, col++, f.userID);
		writeInt(stmt, col++, f.groupID);
		stmt.setLong(col++, f.modified);
		writeString(stmt, col++, f.query);
		return col;
	}

	/**
	 * userID is written as a plain int, while a groupID of -1 becomes NULL.
	 */
	protected int writeSettings(PreparedStatement stmt, SSettings s, int col) throws SQLException {
		stmt.setInt(col++, s.seqNo);
		stmt.setShort(col++, s.type);
		writeString(stmt, col++, trunc255(s.name));
		stmt.setBytes(col++, s.value);
		stmt.setInt(col++, s.userID);
		writeInt(stmt, col++, s.groupID);
		stmt.setLong(col++, s.modified);
		return col;
	}


	/**
	 * Reads the eight settings columns. The value is null when the query selected NULL in its
	 * place.
	 */
	protected SSettings readSettings(ResultSet rs) throws SQLException {
		SSettings s = new SSettings(0);
		int col = 1;
		s.ID = rs.getInt(col++);
		s.seqNo = rs.getInt(col++);
		s.type = rs.getShort(col++);
		s.name = readString(rs, col++);
		s.value = rs.getBytes(col++);
		s.userID = rs.getInt(col++);
		s.groupID = readInt(rs, col++);
		s.modified = rs.getLong(col++);
		return s;
	}
	
	
	// ------------------------ Fields -------------------------------------------------------------


	protected PreparedStatement prepareInsertFieldStatment(String fieldTable, String parentID) throws SQLException {
		// Example: fieldTable clipField, parentID clipID and no partial indexes give "INSERT INTO
		// clipField (clipID, fieldDefID, value,valueIdx) VALUES (?,?,?,?)". writeField binds the
		// same slots.
		String sql = "INSERT INTO " + fieldTable;
		sql += " (" + parentID + ", fieldDefID, value" +(hasPartialIndexes ? "" : ",valueIdx")+ ")"; 
		sql += " VALUES (?,?,?" + (hasPartialIndexes ? ")" : ",?)");
		return prepareStatement(sql);
	}
	
	
	/**
	 * Binds parent ID, definition ID and value, plus valueIdx when that column exists.
	 */
	protected void writeField(PreparedStatement stmt, int parentID, SField field) throws SQLException {
		int col = 1;
		stmt.setInt(col++, parentID);
		stmt.setInt(col++, field.fieldDefID);
		writeString(stmt, col++, field.value);
		if (!hasPartialIndexes) {
			// valueIdx gets the first 12 characters, e.g. "Interview with crew" stores "Interview
			// wi".
			String partialValue = field.value!=null && field.value.length()>12 ? field.value.substring(0, 12) : field.value;
			writeString(stmt, col++, partialValue);
		}
	}
	

	/**
	 * SField fields:
	 *  FieldDefID
	 *  value
	 */
	protected SField readField(ResultSet rs) throws SQLException {
		// Reads from column 1 on.
		return readField(rs, new ByRef<Integer>(0));
	}
	
	
	/**
	 * Consumes the parent ID (discarded), the definition ID, the value and, when present, the
	 * valueIdx column, advancing col by 3 or 4.
	 */
	protected SField readField(ResultSet rs, ByRef<Integer> col) throws SQLException {
		SField field = new SField();
		rs.getInt(++col.value); // parent ID
		field.fieldDefID = rs.getInt(++col.value);
		field.value = readString(rs, ++col.value);
		if (!hasPartialIndexes) {
			readString(rs, ++col.value); // partial value
		}
		return field;
	}
	
	
	/**
	 * Read fields from current row onwards as long as the parent ID remains constant.
	 */
	protected SField[] readFields(ResultSet rs,
			ByRef<Integer> col, 
			ByRef<Boolean> hasMore, 
			Map<Integer, SFieldDefinition> fieldDefLookup) throws SQLException {
		// Column 1 must hold the parent's ID for the grouping test, and the field columns start at
		// col+1. col itself is not advanced, so every row is read at the same positions.
		List<SField> fields = new ArrayList<>();
		int parentID = rs.getInt(1);	// 1st col always is parentID
		do {
			// skip rows whose field parent ID column is null,
			// they hold no field
			rs.getInt(col.value+1);
			if(!rs.wasNull()) {
				SField field = new SField();
				field.fieldDefID = rs.getInt(col.value+2);
				field.value = readString(rs, col.value+3);
				if(!hasPartialIndexes) {
					readString(rs, col.value+4);
				}
				
				field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
				fields.add(field);
			}
			// Moving the cursor here leaves it on the next parent's first row, with hasMore
			// telling whether that row exists.
			hasMore.value = rs.next();
		} while (hasMore.value && parentID==rs.getInt(1));
		
		return fields.toArray(new SField[fields.size()]);
	}


	/**
	 * Without metadata it still moves the cursor one row, keeping the caller's loop, which never
	 * calls next itself, in step.
	 */
	protected SField[] readFieldsOptional(boolean withMetadata,	ResultSet rs, 
			ByRef<Integer> col, 
			ByRef<Boolean> hasMore, 
			Map<Integer, SFieldDefinition> fieldDefLookup) throws SQLException {
		if (withMetadata) {
			return readFields(rs, col, hasMore, fieldDefLookup);
		} else {
			hasMore.value = rs.next();
			return null;
		}
	}
	

	


	/**
	 * Like prepareInsertFieldStatment, but with both clip and marker IDs in front of the field
	 * columns.
	 */
	protected PreparedStatement prepareInsertMarkerFieldStatment() throws SQLException {
		String sql = "INSERT INTO markerField";
		sql += " (clipID, markerID, fieldDefID, value" +(hasPartialIndexes ? "" : ",valueIdx")+ ")"; 
		sql += " VALUES (?,?,?,?" + (hasPartialIndexes ? ")" : ",?)");
		return prepareStatement(sql);
	}


	/**
	 * Binds clip, marker, definition and value, plus the 12-character valueIdx when that column
	 * exists.
	 */
	protected void writeMarkerField(PreparedStatement stmt, int clipID, int markerID, SField field) throws SQLException {
		int col = 1;
		stmt.setInt(col++, clipID);
		stmt.setInt(col++, markerID);
		stmt.setInt(col++, field.fieldDefID);
		writeString(stmt, col++, field.value);
		if (!hasPartialIndexes) {
			String partialValue = field.value!=null && field.value.length()>12 ? field.value.substring(0, 12) : field.value;
			writeString(stmt, col++, partialValue);
		}
	}
	
	
	/**
	 * Read marker field from current row onwards,
	 * will return null if marker is not present.
	 */
	protected SField readMarkerFieldOrNull(ResultSet rs, ByRef<Integer> col) throws SQLException {
		// Returns null when the first column is SQL NULL. In that case col has advanced by only
		// one column. Otherwise four columns are consumed (five with valueIdx) and the second is discarded.
		rs.getInt(++col.value);
		if(rs.wasNull()) {
			return null;
		}
		SField field = new SField();
		rs.getInt(++col.value);
		field.fieldDefID = rs.getInt(++col.value);
		field.value = readString(rs, ++col.value);
		if (!hasPartialIndexes) {
			readString(rs, ++col.value); // partial value
		}
		return field;
	}
	
	
	// ---------------------------------------------------------------------------------------------
	
	protected int readInt(ResultSet rs, int col) throws SQLException {
		// NULL reads as -1, the value writeInt turns back into NULL, so a real -1 in the database
		// cannot be told apart from NULL.
		int val = rs.getInt(col);
		return rs.wasNull() ? -1 : val;
	}
	
	protected void writeInt(PreparedStatement stmt, int col, int val) throws SQLException {
		// -1 is written as SQL NULL, everything else as the number.
		if (val == -1) {
			stmt.setNull(col, Types.INTEGER);
		} else {			
			stmt.setInt(col, val);
		}
	}

	protected float readFloat(ResultSet rs, int col) throws SQLException {
		// NULL reads as NaN, the value writeFloat turns back into NULL.
		float val = rs.getFloat(col);
		return rs.wasNull() ? Float.NaN : val;
	}
	
	protected void writeFloat(PreparedStatement stmt, int col, float val) throws SQLException {
		// NaN is written as SQL NULL.
		if (Float.isNaN(val)) {
			stmt.setNull(col, Types.FLOAT);
		} else {			
			stmt.setFloat(col, val);
		}
	}

	protected Integer readInteger(ResultSet rs, int col) throws SQLException {
		// Unlike readInt, NULL becomes null, and the result is boxed.
		int val = rs.getInt(col);
		return rs.wasNull() ? null : val;
	}
	
	protected void writeString(PreparedStatement stmt, int parameterIndex, String str) throws SQLException {
		// Plain setString. Dialects can override it, and the write methods above route string
		// columns through it.
		stmt.setString(parameterIndex, str);
	}

	protected String readString(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}
	

		


	
	/**
	 * The base version returns the name unchanged. Dialects can override it, e.g. for the comment
	 * column in replaceCatalog.
	 */
	protected String quote(String string) {
		return string;
	}

	/**
	 * Accepts a letter followed by letters, digits or underscores, e.g. "modifyDate" or "user_id";
	 * "id DESC" or "a.b" throw.
	 */
	protected String safeIdentifier(String identifier) {
		if (identifier.matches("^[A-Za-z][A-Za-z0-9_]*$"))
			return quote(identifier);
		throw new RuntimeException("Illegal identifier '"+identifier+"'");
	}

	/**
	 * Anything but DESC, in any letter case, gives ASC; so does null.
	 */
	protected String safeSortDir(String sortDir) {
		return sortDir != null && sortDir.equalsIgnoreCase("DESC") ? " DESC" : " ASC";
	}
	

	
	/**
	 * Returns the NULL keyword whatever string is passed.
	 */
	protected String sqlNull(String string){
		return " NULL ";
	}
	
	/**
	 * Dialect hook used in getFieldDefinition to wrap the identifier placeholder.
	 */
	protected abstract String sqlStringOperand(String operand, boolean ignoreCase);
	
	/**
	 * Dialect hook for a string literal, with an ignoreCase flag.
	 */
	protected abstract String sqlStringLiteral(String literal, boolean ignoreCase);
	
	
	/**
	 * Dialect hook for a LIKE literal built from prefix, string and suffix.
	 */
	protected abstract String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase);

	/**
	 * Dialect escaping of a value that is embedded in quotes. Callers pass true where the value
	 * goes into a LIKE pattern.
	 */
	@Override
	protected abstract String sqlEscape(String s, boolean match);

	/**
	 * Dialect hook combining two SQL expressions.
	 */
	protected abstract String sqlMax(String val1, String val2);

	/**
	 * Dialect concatenation of several SQL operands into one expression, used in
	 * preparePermissions and for full media paths.
	 */
	protected abstract String sqlConcat(String[] operands);

	/**
	 * Dialect CASE expression, used in getSourceMedia to turn EXISTS into 1 or 0.
	 */
	protected abstract String sqlCase(String condition, String trueVal, String falseVal);

	/**
	 * Lets through digits, signs, dots, commas, and a space only right after a comma. "1, 2.5,-3"
	 * passes, while "1 2" and "abc" throw; null passes.
	 */
	protected String assertNumeric(String s) {
		if (s!=null) {
			for(int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				if (!(c=='-' || c=='+' || (c>='0' && c<='9') || c=='.' || c==',' || (c==' ' && i>0 && s.charAt(i-1)==','))) {
					throw new RuntimeException("Expected a number but got '"+s+"'");
				}
			}
		}
		return s;
	}

	
	/**
	 * The base version returns the text unchanged; dialects can override it to fit 255-character
	 * columns.
	 */
	protected String trunc255(String s) {
		return s;
	}

	
	/**
	 * Turns a SQLException into a RuntimeException through reportError, with the SQL itself as the
	 * operation name.
	 */
	protected int safeExecUpdate(String sql) {
		try {
			return super.execUpdate(sql);
		} catch (SQLException ex) {
			throw reportError(ex, sql);
		}
	}
	
	
	/**
	 * Example: {3, 5, 8} gives "3,5,8"; null gives null and an empty array an empty string.
	 */
	protected static String idList(int[] ints) {
		if (ints==null) return null;
		StringBuffer buff = new StringBuffer();
		for(int i=0; i<ints.length; i++) {
			if(i>0) buff.append(",");
			buff.append(Integer.toString(ints[i]));
		}
		return buff.toString();
	}
	
	
	/**
	 * List version, used by deleteClips; the same outputs as the array form.
	 */
	public static String idList(List<Integer> ints) {
		if (ints==null) return null;
		StringBuffer buff = new StringBuffer();
		for (Integer i: ints) {
			if (buff.length()>0) buff.append(",");
			buff.append(i.toString());
		}
		return buff.toString();
	}

	/**
	 * Two-operand shorthand for the array form.
	 */
	protected String sqlConcat(String string1, String string2) {
		return sqlConcat(new String[]{string1, string2});
	}


	/**
	 * The base version returns the expression unchanged.
	 */
	protected String sqlCastToString(String string) {
		return string;
	}


	/**
	 * Fills tempClipsTable for a catalog query; prepareSearch calls it after clearing the table.
	 */
	protected abstract void prepareCatalogQuery(QueryDefinition query) throws Exception;
	
	/**
	 * Fills tempClipsTable for a clip query, likewise after the clear.
	 */
	protected abstract void prepareClipQuery(QueryDefinition query) throws SQLException;
	
	/**
	 * Builds a SELECT of one attribute or custom field column, with the given prefix and where
	 * clauses; getDistinctValues uses it.
	 */
	protected abstract String buildColumnQuery(String prefix, int attrID, int fieldDefinitionID, List<String> whereClauses, boolean joinCatalog, String extraJoin, String suffix, ByRef<Boolean> isString);

	/**
	 * Build tape query. 
	 */
	protected abstract String buildTapeQuery(TapeQuery query, boolean clipQuery, String myGroups);
	

	/**
	 * Build event query.
	 */
	protected abstract String buildEventQuery(EventQuery query, boolean clipQuery, String myGroups);
	
	/**
	 * Applied to the result of the last search preparation, with the cutoff time given.
	 */
	public abstract int applyQueryCutOff(long cutOff);

	
	/**
	 * These read the results left in the scratch tables by the last prepareSearch or
	 * prepareSearchById.
	 */
	public abstract List<SCatalog> getQueryCatalogs(long cutOff);
	public abstract int[] getQueryClipIDs();
	/**
	 * The boolean cutoff arguments select whether the cutoff from applyQueryCutOff is honoured.
	 */
	public abstract List<SClip> getQueryClipsNoMetadata(boolean cutoff);
	/**
	 * The maps key the fields by owning object ID, with definitions taken from the given lookup.
	 */
	public abstract Map<Integer, List<SField>> getQueryClipFields(Map<Integer, SFieldDefinition> fieldDefLookup, boolean cutoff);
	public abstract List<SClipUsage> getQueryClipUsages(boolean cutoff);
	public abstract Object[] getQueryColumn(int attrID, int fieldDefinitionID);
	public abstract List<SEvent> getQueryEvents(int catalogID, boolean cutoff);
	public abstract List<SImportSource> getQueryImportSources(boolean cutoff);
	public abstract Map<Integer, List<SField>> getQueryImportSourceFields(Map<Integer, SFieldDefinition> fieldDefMap);
	public abstract List<SMetaclipMember> getQueryMetaclipMembers(boolean cutoff);
	public abstract Map<Integer, List<SMarker>> getQueryMarkers(Map<Integer, SFieldDefinition> fieldDefMap, boolean cutoff);
	public abstract List<SClip> getQueryOmittedClips(long cutOff);
	/**
	 * The flag selects whether media reached only indirectly are included as well.
	 */
	public abstract List<SSourceMedia> getQuerySourceMedias(boolean includeIndirectlyReferencedSourceMedia, boolean cutoff);
	public abstract Map<Integer, List<SField>> getQuerySourceMediaFields(Map<Integer, SFieldDefinition> fieldDefMap);
	public abstract List<SCatalog> getQuerySummary();
	public abstract List<STapeInfo> getQueryTapeInfos(boolean cutoff);
	/**
	 * Flags choose all thumbnails or posters only, and whether image bytes are loaded.
	 */
	public abstract List<SThumbnail> getQueryThumbnails(boolean fetchAll, boolean fetchData, boolean cutoff);
	public abstract List<SCustomObject> queryCustomObjects(Integer objectClassID, QueryDefinition query, Map<Integer, SFieldDefinition> fieldDefMap);
	

	/**
	 * Each create method runs outside a transaction, before a transaction clears and fills the
	 * table.
	 */
	protected abstract void createTmpClipsTable();
	protected abstract void clearTmpClipsTable() throws SQLException;
	protected abstract void createTmpClips2Table();
	protected abstract void clearTmpClips2Table() throws SQLException;
	protected abstract void createTmpIDsTable();
	protected abstract void clearTmpIDsTable() throws SQLException;
	protected abstract void createTmpIDs2Table();
	protected abstract void clearTmpIDs2Table() throws SQLException;
	protected abstract void createTmpInsertBuffer();
	protected abstract void clearTmpInsertBuffer() throws SQLException;
	/**
	 * Catalog-ID table used by preparePermissions and joined by getCatalogs.
	 */
	protected abstract void createTmpCatalogIDTable();
	protected abstract void clearTmpCatalogIDTable() throws SQLException;
	
	/**
	 * Dialect hook for limiting a result to the top N rows, optionally distinct.
	 */
	protected abstract String limitClause(int topN, boolean distinct); 
}
