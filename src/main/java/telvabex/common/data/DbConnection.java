package telvabex.common.data;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ByRef;

/**
 * One JDBC connection with SQL helpers, transactions and the reflective mapping of data objects
 * (see DataObjectReflector). Outside a Transaction the connection is in auto-commit mode.
 */
public abstract class DbConnection {

	/**
	 * With either property set, the connection is wrapped by createDebugProxyConnection.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");

	private final String databaseUrl;
	private Connection connection;
	private String lastError;
	private int transactionDepth = 0;
	/** The failure the innermost failed Transaction has already reported. */
	private RuntimeException reportedFailure;

	public DbConnection(String databaseUrl) throws RuntimeException {
		this.databaseUrl = databaseUrl;
		try {
			open();
		} catch (SQLException e) {
			throw new RuntimeException("Can't connect to database (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * (Re)opens the connection and clears the last error.
	 */
	public void open() throws SQLException {
		lastError = null;
		transactionDepth = 0;
		try {
			Connection conn = DriverManager.getConnection(databaseUrl);
			conn.setAutoCommit(true);
			connection = DEBUG ? createDebugProxyConnection(conn) : conn;
		} catch (SQLException e) {
			lastError = e.getMessage();
			throw e;
		}
	}

	public void close() throws SQLException {
		if (connection != null) {
			try {
				connection.close();
			} finally {
				connection = null;
				onConnectionClosed();
			}
		}
	}

	/**
	 * Called after the connection has been closed.
	 */
	protected void onConnectionClosed() {
	}

	/**
	 * Wraps the connection for debugging when catdv.debug or catdv.jdbcdebug is set.
	 */
	protected Connection createDebugProxyConnection(Connection connection) {
		return connection;
	}

	/**
	 * Returns the exception the failed operation should throw, after reporting it as needed.
	 */
	protected abstract RuntimeException reportError(Exception ex, String op);

	public Connection getConnection() {
		return connection;
	}

	public boolean hasValidConnection() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public String getDatabaseUrl() {
		return databaseUrl;
	}

	/**
	 * The message of the last failure since the connection was opened, or null.
	 */
	public String getLastError() {
		return lastError;
	}

	/**
	 * Commits the work so far inside a Transaction; outside one auto-commit has done it already.
	 */
	public void commit() throws SQLException {
		if (connection != null && !connection.getAutoCommit())
			connection.commit();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	public void assertNotInATransaction() {
		if (transactionDepth > 0)
			throw new IllegalStateException("Must not be called inside a transaction");
	}

	/**
	 * MySQL (the dialect for every URL that is not Oracle, SQL Server or H2) indexes a prefix of a
	 * text column; the others need the separate valueIdx column.
	 */
	public boolean supportsPartialIndexes() {
		return !(databaseUrl.startsWith("jdbc:oracle") || databaseUrl.startsWith("jdbc:sqlserver")
			|| databaseUrl.startsWith("jdbc:jtds:sqlserver") || databaseUrl.startsWith("jdbc:h2"));
	}

	// ------------------------------------------------------------------ SQL helpers

	public int execUpdate(String sql) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			return stmt.executeUpdate(sql);
		} finally {
			stmt.close();
		}
	}

	/**
	 * Returns the first column of the first row, 0 when there is no row or it is NULL.
	 */
	public int execCountQuery(String sql) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			return rs.next() ? rs.getInt(1) : 0;
		} finally {
			stmt.close();
		}
	}

	/**
	 * One JSONObject per row, keyed by column label.
	 */
	public DataSet execDataSetQuery(String sql) throws SQLException {
		DataSet dataSet = new DataSet();
		Statement stmt = connection.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				JSONObject row = new JSONObject();
				for (int i = 1; i <= metaData.getColumnCount(); i++)
					row.put(metaData.getColumnLabel(i), rs.getObject(i));
				dataSet.add(row);
			}
		} finally {
			stmt.close();
		}
		return dataSet;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	/**
	 * Gives "" for no terms, else " WHERE a AND b".
	 */
	public String buildWhereClause(List<String> terms) {
		return buildWhereClause(terms, "AND", false);
	}

	/**
	 * Joins the terms with op: nested gives "(a OR b)", otherwise " WHERE a OR b"; no terms give "".
	 */
	public String buildWhereClause(List<String> terms, String op, boolean nested) {
		if (terms == null || terms.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder(nested ? "(" : " WHERE ");
		for (int i = 0; i < terms.size(); i++) {
			if (i > 0)
				sb.append(' ').append(op).append(' ');
			sb.append(terms.get(i));
		}
		return nested ? sb.append(')').toString() : sb.toString();
	}

	/**
	 * Escapes a value for a quoted SQL literal by doubling quotes; with match, LIKE's wildcards and
	 * backslash get a backslash.
	 */
	protected String sqlEscape(String s, boolean match) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'')
				sb.append('\'');
			else if (match && (c == '%' || c == '_' || c == '\\'))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ object mapping

	public <T> T readFromResultSet(ResultSet rs, T object) throws SQLException {
		return readFromResultSet(rs, object, new ByRef<Integer>(0));
	}

	/**
	 * Reads the mapped columns by position, starting after offset, and moves offset past them.
	 */
	public <T> T readFromResultSet(ResultSet rs, T object, ByRef<Integer> offset) throws SQLException {
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(object.getClass(), null);
		int start = offset.value;
		try {
			for (int i = 0; i < columns.length; i++)
				columns[i].field.set(object, readValue(rs, start + i + 1, columns[i].field.getType()));
		} catch (IllegalAccessException e) {
			throw new SQLException("Can't set field of " + object.getClass().getName(), e);
		}
		offset.value = start + columns.length;
		return object;
	}

	/**
	 * As readFromResultSet, but gives null (still moving offset) when the id column is NULL, as
	 * for the missing side of an outer join.
	 */
	public <T> T readFromResultSetOrNull(ResultSet rs, T object, ByRef<Integer> offset) throws SQLException {
		ByRef<DbTableColumn> idColumn = new ByRef<DbTableColumn>();
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(object.getClass(), idColumn);
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] == idColumn.value && rs.getObject(offset.value + i + 1) == null) {
				offset.value += columns.length;
				return null;
			}
		}
		return readFromResultSet(rs, object, offset);
	}

	/**
	 * Fills the object from the row with this id; null when there is none.
	 */
	public <T> T loadObject(T object, int id) throws SQLException {
		Class<?> type = object.getClass();
		PreparedStatement stmt = connection.prepareStatement("SELECT " + DataObjectReflector.getColumnNameList(type, true)
			+ " FROM " + DataObjectReflector.getTableName(type) + " WHERE " + idColumn(type).columnName + "=?");
		try {
			stmt.setInt(1, id);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? readFromResultSet(rs, object) : null;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Inserts all mapped columns; the caller has set the id.
	 */
	public <T> int insertObject(T object) throws SQLException {
		PreparedStatement stmt = prepareInsertObject(object.getClass());
		try {
			return insertObject(stmt, object);
		} finally {
			stmt.close();
		}
	}

	public PreparedStatement prepareInsertObject(Class<?> type) throws SQLException {
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(type, null);
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < columns.length; i++)
			values.append(i > 0 ? ",?" : "?");
		return connection.prepareStatement("INSERT INTO " + DataObjectReflector.getTableName(type) + " ("
			+ DataObjectReflector.getColumnNameList(type, true) + ") VALUES (" + values + ")");
	}

	public <T> int insertObject(PreparedStatement stmt, T object) throws SQLException {
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(object.getClass(), null);
		for (int i = 0; i < columns.length; i++)
			writeValue(stmt, i + 1, columns[i], object);
		return stmt.executeUpdate();
	}

	/**
	 * Writes all mapped columns of the row with the object's id; a sequence number column is
	 * incremented. Returns the number of rows updated.
	 */
	public <T> int updateObject(T object) throws SQLException {
		return update(object, false);
	}

	/**
	 * As updateObject, but only while the stored sequence number still equals the object's, which
	 * it then moves on by one. Returns 0 when it no longer does.
	 */
	public <T> int updateObjectWithMatchingSeqNum(T object) throws SQLException {
		return update(object, true);
	}

	private <T> int update(T object, boolean matchSeqNo) throws SQLException {
		Class<?> type = object.getClass();
		ByRef<DbTableColumn> idColumn = new ByRef<DbTableColumn>();
		DbTableColumn[] columns = DataObjectReflector.getNonIDColumns(type, idColumn);
		DbTableColumn seqColumn = null;
		StringBuilder sql = new StringBuilder("UPDATE " + DataObjectReflector.getTableName(type) + " SET ");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				sql.append(", ");
			if (columns[i].isSeqNo) {
				seqColumn = columns[i];
				sql.append(seqColumn.columnName).append(matchSeqNo ? "=?" : "=" + seqColumn.columnName + "+1");
			} else
				sql.append(columns[i].columnName).append("=?");
		}
		sql.append(" WHERE ").append(idColumn(type).columnName).append("=?");
		if (matchSeqNo) {
			if (seqColumn == null)
				throw new SQLException(type.getName() + " has no sequence number column");
			sql.append(" AND ").append(seqColumn.columnName).append("=?");
		}

		PreparedStatement stmt = connection.prepareStatement(sql.toString());
		try {
			int pos = 1;
			for (DbTableColumn column : columns) {
				if (!column.isSeqNo)
					writeValue(stmt, pos++, column, object);
				else if (matchSeqNo)
					stmt.setInt(pos++, ((Number) get(column, object)).intValue() + 1);
			}
			writeValue(stmt, pos++, idColumn.value, object);
			if (matchSeqNo)
				writeValue(stmt, pos++, seqColumn, object);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	public int deleteObject(Class<?> type, int id) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement("DELETE FROM " + DataObjectReflector.getTableName(type)
			+ " WHERE " + idColumn(type).columnName + "=?");
		try {
			stmt.setInt(1, id);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	private static DbTableColumn idColumn(Class<?> type) throws SQLException {
		DbTableColumn idColumn = DataObjectReflector.getIDColumn(type);
		if (idColumn == null)
			throw new SQLException(type.getName() + " has no id column");
		return idColumn;
	}

	private static Object get(DbTableColumn column, Object object) throws SQLException {
		try {
			return column.field.get(object);
		} catch (IllegalAccessException e) {
			throw new SQLException("Can't read field of " + object.getClass().getName(), e);
		}
	}

	/**
	 * A NULL column gives null for object fields and 0 or false for primitive ones.
	 */
	private static Object readValue(ResultSet rs, int col, Class<?> type) throws SQLException {
		Object value;
		if (type == int.class || type == Integer.class)
			value = rs.getInt(col);
		else if (type == long.class || type == Long.class)
			value = rs.getLong(col);
		else if (type == short.class || type == Short.class)
			value = rs.getShort(col);
		else if (type == double.class || type == Double.class)
			value = rs.getDouble(col);
		else if (type == float.class || type == Float.class)
			value = rs.getFloat(col);
		else if (type == boolean.class || type == Boolean.class)
			value = rs.getBoolean(col);
		else if (type == byte[].class)
			value = rs.getBytes(col);
		else
			value = rs.getString(col);
		return rs.wasNull() && !type.isPrimitive() ? null : value;
	}

	private static void writeValue(PreparedStatement stmt, int pos, DbTableColumn column, Object object) throws SQLException {
		Object value = get(column, object);
		Class<?> type = column.field.getType();
		if (value == null)
			stmt.setNull(pos, type == byte[].class ? Types.VARBINARY : type == String.class ? Types.VARCHAR
				: type == Long.class ? Types.BIGINT : type == Short.class ? Types.SMALLINT
				: type == Double.class || type == Float.class ? Types.DOUBLE : type == Boolean.class ? Types.BOOLEAN : Types.INTEGER);
		else if (value instanceof byte[])
			stmt.setBytes(pos, (byte[]) value);
		else if (value instanceof String)
			stmt.setString(pos, (String) value);
		else
			stmt.setObject(pos, value);
	}

	// ------------------------------------------------------------------ transactions

	/**
	 * Runs transaction() as one unit: the outermost Transaction on this connection commits, and a
	 * failure at any depth rolls everything back before it is reported through reportError.
	 */
	public abstract class Transaction<T> {
		private final String name;
		private final List<Statement> statements = new ArrayList<Statement>();

		public Transaction(String name) {
			this.name = name;
		}

		protected abstract T transaction() throws Exception;

		/**
		 * The statement stays open, with its result set, until the transaction ends.
		 */
		protected ResultSet execQuery(String sql) throws SQLException {
			Statement stmt = connection.createStatement();
			statements.add(stmt);
			return stmt.executeQuery(sql);
		}

		public T execute() {
			boolean outermost = transactionDepth == 0;
			try {
				if (outermost)
					connection.setAutoCommit(false);
				transactionDepth++;
				T result;
				try {
					result = transaction();
				} finally {
					transactionDepth--;
					closeStatements();
				}
				if (outermost) {
					connection.commit();
					connection.setAutoCommit(true);
				}
				return result;
			} catch (Exception e) {
				rollback(outermost);
				// A failure that a nested Transaction has reported already is passed on as it is.
				if (e != reportedFailure) {
					lastError = e.getMessage() != null ? e.getMessage() : e.toString();
					reportedFailure = reportError(e, name);
				}
				throw reportedFailure;
			}
		}

		private void rollback(boolean outermost) {
			try {
				if (connection != null && !connection.getAutoCommit()) {
					connection.rollback();
					if (outermost)
						connection.setAutoCommit(true);
				}
			} catch (SQLException e) {
				System.out.println("** Rollback failed (" + name + "): " + e);
			}
		}

		private void closeStatements() {
			for (Statement stmt : statements) {
				try {
					stmt.close();
				} catch (SQLException e) {
					// closing is best effort
				}
			}
			statements.clear();
		}
	}

	public abstract class UpdateTransaction extends Transaction<Integer> {
		public UpdateTransaction(String name) {
			super(name);
		}

		protected abstract int updateTransaction() throws Exception;

		@Override
		protected Integer transaction() throws Exception {
			return updateTransaction();
		}
	}
}
