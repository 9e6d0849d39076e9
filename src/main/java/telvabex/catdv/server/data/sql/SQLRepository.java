package telvabex.catdv.server.data.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.server.data.proxy.ProxyConnection;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnection;

public abstract class SQLRepository extends DbConnection implements IDGenerator
{
	public static final String SCHEMA = "4.23";

	protected static class CatalogNotFoundException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	public static SQLRepository newInstance(String dbUrl, String logUser, String logHost, boolean isClient, int serverEdition)
	{
		if (DEBUG)
		{
			System.out.println("SQLRepository url=" + dbUrl + " user=" + logUser);
		}
		SQLRepository repository;
		// The JDBC URL prefix picks the dialect subclass. Any prefix not matched here, including
		// an unrecognised one, falls through to the MySQL implementation.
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
			// With IFEXISTS=TRUE, H2 only opens a database that already exists. A mistyped path
			// fails instead of silently creating a new empty database.
			repository = new SQLRepository_H2(dbUrl + ";IFEXISTS=TRUE", logUser, logHost, isClient, serverEdition);
		}
		else
		{
			repository = new SQLRepository_MySql(dbUrl, logUser, logHost, isClient, serverEdition);
		}
		return repository;
	}

	/**
	 * H2 URLs and unrecognised URLs both map to '?'.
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

	/**
	 * These flags are read from system properties once, at class load. Changing a property later
	 * has no effect on them.
	 */
	protected static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");
	protected static boolean useInnoDBDelete = Boolean.getBoolean("catdv.useInnoDBDelete");
	protected static boolean useMySQLDeleteClips = Boolean.getBoolean("catdv.useMySQLDeleteClips");
	protected static boolean useRoles = Boolean.getBoolean("catdv.useRoles");
	protected static int instanceCount = 0;
	protected static final int INDEX_FIELD_LENGTH = 12;
	protected static final int RECYCLE_BIN_LOWER_THRESHOLD = 4750, RECYCLE_BIN_UPPER_THRESHOLD = 5000;
	protected boolean useSubSelects = false;
	protected boolean hasPartialIndexes = false;
	protected boolean useTrueFalse = false;
	protected boolean useMySQLdelete = false;
	protected boolean allowUnsafe = false;
	protected boolean useTop = false;
	protected boolean useRecycleBin = false;
	protected boolean useFulltextIndexes = ServerSettings.useFullTextIndexing();
	protected String tempClipsTable = "tmpClips";
	protected String tempClips2Table = "tmpClips2";
	protected String tempIDsTable = "tmpIDs";
	protected String tempIDs2Table = "tmpIDs2";
	protected String tempInsertBuffer = "tmpInsertBuffer";
	protected String tempCatalogIDTable = "tmpCatalogIDs";
	private long lastQueryTime;
	private QueryDefinition lastQuery;
	protected String logUser;
	protected String logHost;
	protected SUser currentUser;
	protected int clientUserID;
	protected int clientRoleID;
	protected int serverEdition;
	protected boolean isClient;
	protected boolean isEnterpriseServer;
	protected boolean useAccessControlLists;
	protected boolean usePermissions;
	protected volatile boolean queryMostRecentFirst;
	protected static short[] clipTypeIDs;
	protected static String[] clipTypeNames;
	public static final int VIEWSET_ORDER = 1;
	public static final int VIEWDEF_ORDER = 2;

	protected SQLRepository(String dbUrl)
	{
		super(dbUrl);
		++instanceCount;
	}

	/**
	 * Edition 3 enables permissions and takes access control lists from the server settings.
	 * Edition 2 enables permissions without access control lists. Any other value is treated as
	 * workgroup, with permissions off. Any failure, including loading clip types, becomes a
	 * RuntimeException carrying only the original exception's text.
	 */
	protected void init(String logUser, String logHost, boolean isClient, int serverEdition)
	{
		try
		{
			this.logUser = logUser;
			this.logHost = logHost;
			this.isClient = isClient;
			this.serverEdition = serverEdition;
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
			// Every new session starts logged out. The -1 IDs make the permission checks treat it
			// that way.
			currentUser = null;
			clientUserID = -1;
			clientRoleID = -1;
			useRecycleBin = ServerSettings.useRecyleBin(isClient);
			loadClipTypes();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * The exception is returned, not thrown, so callers write "throw reportError(...)".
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

	protected void checkEnterprise()
	{
		if (!isEnterpriseServer)
		{
			throw new RuntimeException("Not supported in 'Workgroup' edition");
		}
	}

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

	@Override
	protected Connection createDebugProxyConnection(Connection connection)
	{
		return new ProxyConnection(connection, logUser + "@" + logHost,
				Boolean.getBoolean("catdv.jdbcdebug"));
	}

	@Override
	public void finalize() throws Throwable
	{
		// The audit entry and close happen only if the connection is still valid. super.finalize
		// runs either way.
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

	private static IdAllocator _theIdAllocator = null;
	private final static int ID_ALLOC_NUM = 25;

	/**
	 * Hands out IDs in blocks of ID_ALLOC_NUM on its own connection. Its maxId update therefore
	 * does not join, or wait for, the caller's transaction.
	 */
	private static class IdAllocator extends DbConnection
	{
		protected IdAllocator(String databaseUrl) throws RuntimeException
		{
			super(databaseUrl);
		}

		private int nextID = 0;
		private int remainingIDs = 0;

		public synchronized int getNextID() throws SQLException
		{
			// The counter keeps going negative once the block is used up, which forces a fresh
			// reservation below. For example, if maxId reads 100, the UPDATE moves it to 125 only
			// if it still equals 100. That call returns 101, and the next 24 calls return 102 to
			// 125 without touching the database.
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
					int numRowsUpdated = stmt
							.executeUpdate("UPDATE maxId SET maxId=" + (nextID + ID_ALLOC_NUM) + " WHERE maxId=" + nextID);
					// Zero rows updated means another process moved maxId between the SELECT and
					// the UPDATE, so the read is repeated. The compare-and-set keeps blocks from
					// overlapping between servers.
					if (numRowsUpdated == 1)
					{
						remainingIDs = ID_ALLOC_NUM - 1;
						return ++nextID;
					}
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
				// Reached after 100 failed attempts, roughly 5 seconds of 50 ms sleeps.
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

		@Override
		protected RuntimeException reportError(Exception ex, String op)
		{
			return new RuntimeException(ex.toString());
		}
	};

	@Override
	public int getNextID()
	{
		// The lock is on the class, so all repository instances in this JVM share one allocator
		// and one ID sequence.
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
					// After a failure the allocator and its connection are discarded, and the next
					// pass builds a fresh one. After 100 failures the error is reported and
					// thrown.
					if (++retries < 100)
					{
						try
						{
							System.out.println(
									"IdAllocator failed from " + Thread.currentThread() + ", retrying (retries:" + retries + ")");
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
	 * This reads the stored reservation ceiling, not the last ID returned. It can be up to
	 * ID_ALLOC_NUM - 1 above any ID actually in use.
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
	 * Prints the entry even when there is no valid connection; in that case it returns false
	 * without writing. Action and details are cut to 255 characters.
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
				if (!SQLRepository.this.hasValidConnection())
				{
					return false;
				}
				// The parameter order must match the eleven columns of auditLog exactly, since no
				// column names are given.
				PreparedStatement logStmt = SQLRepository.this.prepareStatement("INSERT INTO auditLog VALUES(?,?,?,?,?,?,?,?,?,?,?)");
				logStmt.setLong(1, System.currentTimeMillis());
				writeInt(logStmt, 2, userID);
				writeString(logStmt, 3, logUser);
				writeString(logStmt, 4, logHost);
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
	 * This runs outside a Transaction, so it commits itself when auto-commit is off. Every failure
	 * is swallowed, so reporting an error can never throw a second one. Unlike logAction, details
	 * are not truncated.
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
	 * Returns -1 when permissions are not in use, and 0 when no permission row matches.
	 * isOwnClip[0] is set only when a row is found; otherwise the caller's value is left as is.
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

	public synchronized boolean hasPermission(final int mask, final int groupID)
	{
		if (!usePermissions)
		{
			return true; // Unsupported
		}
		// A logged-out session is refused any mask with bit 0x80 and any specific group. It is
		// allowed only for groupID <= 0.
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
				while (rs.next())
				{
					int gid = rs.getInt(1);
					int perms = rs.getInt(2);
					if ((perms & mask) == mask)
					{
						// A row with group 0 grants its bits for every group. Every bit of mask
						// must be present. A groupID <= 0 can be satisfied only by a group-0 row.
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
	 * Returns null for unrestricted access, either because permissions are off or because a
	 * group-0 row covers the mask. Returns "0=1" when nothing is allowed. Otherwise returns a
	 * condition on a joined "catalog" table. For example, groups 3 and 7 with ownerOK for user 42
	 * give "(catalog.groupID IN (3,7) OR catalog.userID=42 OR (catalog.userID IS NULL AND
	 * catalog.groupID IS NULL))".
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
		// With ownerOK the clause is never empty, so "0=1" is returned only when ownerOK is false.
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
		if (buff.length() == 0)
		{
			return "0=1"; // none
		}
		return buff.toString();
	}

	/**
	 * Lists every group with a permission row, whatever its bits. Returns null when permissions
	 * are off or a group-0 row exists, and an empty string when there are no rows.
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
					// The Transaction reports this, so an unknown user ID fails the call instead
					// of logging out.
					throw new Exception("User not found (id:" + userID);
				}
			}
		};
		SUser currentUser = tx.execute();
		return setCurrentUser(currentUser, isClientLogin);
	}

	/**
	 * A null user resets both IDs to -1, which means logged out. When isClientLogin is true, user
	 * must be non-null, because its name is written to the audit log.
	 */
	public SUser setCurrentUser(SUser user, boolean isClientLogin)
	{
		currentUser = user;
		clientUserID = currentUser != null ? currentUser.ID : -1;
		clientRoleID = currentUser != null ? currentUser.roleID : -1;
		if (isClientLogin)
		{
			logAction(6, "Log in", currentUser.name);
		}
		return currentUser;
	}
}
