/*
 * Wraps a JDBC Connection and passes calls through to it, printing a line tagged with the who
 * string to standard output when the wrapper opens and on commit, rollback and close. Every
 * createStatement, prepareStatement and prepareCall variant goes through logged. With logSql
 * false, the driver's statement is returned as is; otherwise a dynamic proxy of the requested
 * interface times each execute call and logs its SQL with the elapsed milliseconds. Apart from
 * unwrap and isWrapperFor, which check the wrapper first, the other Connection methods delegate
 * straight through.
 */
package telvabex.catdv.server.data.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A debugging wrapper around a JDBC connection. It logs, with the connection's user, when the
 * connection commits, rolls back and closes; with logSql it also logs each statement it runs
 * and how long that took.
 */
public class ProxyConnection implements Connection {
	/**
	 * The wrapped driver connection; close on this wrapper closes it too.
	 */
	private final Connection conn;
	private final String who;
	private final boolean logSql;

	public ProxyConnection(Connection conn, String who, boolean logSql) {
		this.conn = conn;
		this.who = who;
		this.logSql = logSql;
		// Logged at construction, so "open" marks when the wrapper is made, not when the driver
		// connection was opened.
		log("open");
	}

	private void log(String msg) {
		System.out.println("[jdbc " + who + "] " + msg);
	}

	/**
	 * With logSql, the statement is wrapped so that each execute call logs its SQL (the SQL
	 * given to execute, or the one the statement was prepared with).
	 */
	private <S extends Statement> S logged(final S stmt, Class<S> type, final String preparedSql) {
		// Without logSql the driver's statement is returned unchanged, with no proxy in between.
		if (!logSql)
			return stmt;
		// The proxy implements only the requested interface, so callers cannot cast it to the
		// driver's own statement class; every method call goes through invoke, but only execute
		// calls are logged.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// The name prefix catches execute, executeQuery, executeUpdate, executeBatch and
				// every other method starting with execute.
				boolean isExecute = method.getName().startsWith("execute");
				long start = System.currentTimeMillis();
				try {
					return method.invoke(stmt, args);
				} catch (InvocationTargetException e) {
					// Unwrapped so the caller receives the driver's own exception, such as an
					// SQLException, rather than the reflection wrapper.
					throw e.getCause();
				} finally {
					// In finally, so a failing statement is logged with its time as well. For
					// example, executeQuery("SELECT 1") logs "SELECT 1 (3 ms)"; a
					// PreparedStatement's executeUpdate() has no arguments and logs the prepared
					// SQL; a plain Statement's executeBatch() logs "null (n ms)".
					if (isExecute)
						log((args != null && args.length > 0 && args[0] instanceof String ? args[0] : preparedSql)
							+ " (" + (System.currentTimeMillis() - start) + " ms)");
				}
			}
		}));
	}

	/**
	 * Plain statements have no SQL up front, so only execute calls with a String first argument
	 * show SQL in the log.
	 */
	public Statement createStatement() throws SQLException { return logged(conn.createStatement(), Statement.class, null); }
	public Statement createStatement(int a, int b) throws SQLException { return logged(conn.createStatement(a, b), Statement.class, null); }
	public Statement createStatement(int a, int b, int c) throws SQLException { return logged(conn.createStatement(a, b, c), Statement.class, null); }
	/**
	 * The SQL is kept for logging because execute calls on a PreparedStatement usually carry no
	 * SQL argument.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException { return logged(conn.prepareStatement(sql), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, int a) throws SQLException { return logged(conn.prepareStatement(sql, a), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, int[] a) throws SQLException { return logged(conn.prepareStatement(sql, a), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, String[] a) throws SQLException { return logged(conn.prepareStatement(sql, a), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, int a, int b) throws SQLException { return logged(conn.prepareStatement(sql, a, b), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, int a, int b, int c) throws SQLException { return logged(conn.prepareStatement(sql, a, b, c), PreparedStatement.class, sql); }
	/**
	 * Callable statements are proxied as CallableStatement, so their extra methods stay available
	 * to callers.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException { return logged(conn.prepareCall(sql), CallableStatement.class, sql); }
	public CallableStatement prepareCall(String sql, int a, int b) throws SQLException { return logged(conn.prepareCall(sql, a, b), CallableStatement.class, sql); }
	public CallableStatement prepareCall(String sql, int a, int b, int c) throws SQLException { return logged(conn.prepareCall(sql, a, b, c), CallableStatement.class, sql); }

	/**
	 * Each line is logged before delegating, so it appears even if the driver then throws.
	 */
	public void commit() throws SQLException { log("commit"); conn.commit(); }
	public void rollback() throws SQLException { log("rollback"); conn.rollback(); }
	public void rollback(Savepoint s) throws SQLException { log("rollback to savepoint"); conn.rollback(s); }
	public void close() throws SQLException { log("close"); conn.close(); }

	/**
	 * From here on, calls delegate without logging.
	 */
	public String nativeSQL(String sql) throws SQLException { return conn.nativeSQL(sql); }
	public void setAutoCommit(boolean b) throws SQLException { conn.setAutoCommit(b); }
	public boolean getAutoCommit() throws SQLException { return conn.getAutoCommit(); }
	public boolean isClosed() throws SQLException { return conn.isClosed(); }
	public DatabaseMetaData getMetaData() throws SQLException { return conn.getMetaData(); }
	public void setReadOnly(boolean b) throws SQLException { conn.setReadOnly(b); }
	public boolean isReadOnly() throws SQLException { return conn.isReadOnly(); }
	public void setCatalog(String s) throws SQLException { conn.setCatalog(s); }
	public String getCatalog() throws SQLException { return conn.getCatalog(); }
	public void setTransactionIsolation(int i) throws SQLException { conn.setTransactionIsolation(i); }
	public int getTransactionIsolation() throws SQLException { return conn.getTransactionIsolation(); }
	public SQLWarning getWarnings() throws SQLException { return conn.getWarnings(); }
	public void clearWarnings() throws SQLException { conn.clearWarnings(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { return conn.getTypeMap(); }
	public void setTypeMap(Map<String, Class<?>> m) throws SQLException { conn.setTypeMap(m); }
	public void setHoldability(int i) throws SQLException { conn.setHoldability(i); }
	public int getHoldability() throws SQLException { return conn.getHoldability(); }
	public Savepoint setSavepoint() throws SQLException { return conn.setSavepoint(); }
	public Savepoint setSavepoint(String s) throws SQLException { return conn.setSavepoint(s); }
	public void releaseSavepoint(Savepoint s) throws SQLException { conn.releaseSavepoint(s); }
	public Clob createClob() throws SQLException { return conn.createClob(); }
	public Blob createBlob() throws SQLException { return conn.createBlob(); }
	public NClob createNClob() throws SQLException { return conn.createNClob(); }
	public SQLXML createSQLXML() throws SQLException { return conn.createSQLXML(); }
	public boolean isValid(int t) throws SQLException { return conn.isValid(t); }
	public void setClientInfo(String k, String v) throws SQLClientInfoException { conn.setClientInfo(k, v); }
	public void setClientInfo(Properties p) throws SQLClientInfoException { conn.setClientInfo(p); }
	public String getClientInfo(String k) throws SQLException { return conn.getClientInfo(k); }
	public Properties getClientInfo() throws SQLException { return conn.getClientInfo(); }
	public Array createArrayOf(String t, Object[] e) throws SQLException { return conn.createArrayOf(t, e); }
	public Struct createStruct(String t, Object[] a) throws SQLException { return conn.createStruct(t, a); }
	public void setSchema(String s) throws SQLException { conn.setSchema(s); }
	public String getSchema() throws SQLException { return conn.getSchema(); }
	public void abort(Executor e) throws SQLException { conn.abort(e); }
	public void setNetworkTimeout(Executor e, int t) throws SQLException { conn.setNetworkTimeout(e, t); }
	public int getNetworkTimeout() throws SQLException { return conn.getNetworkTimeout(); }
	/**
	 * Asking for Connection or ProxyConnection returns this wrapper; any other type, such as a
	 * driver class, is looked up on the wrapped connection.
	 */
	public <T> T unwrap(Class<T> c) throws SQLException { return c.isInstance(this) ? c.cast(this) : conn.unwrap(c); }
	/**
	 * Follows the same rule as unwrap: true for types this wrapper implements, otherwise the
	 * wrapped connection decides.
	 */
	public boolean isWrapperFor(Class<?> c) throws SQLException { return c.isInstance(this) || conn.isWrapperFor(c); }
}
