/*
 * Generates Microsoft SQL Server syntax for the DbManager base class's schema scripts, loading the
 * jTDS JDBC driver. mapColumnType, getColumnDefinition and quote rewrite column types, default
 * expressions and column clauses. The id counter is a one-row table, because this manager creates
 * no sequence. The constructor disables start/stop and backup/restore, and those methods throw if
 * called.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.Frame;
import java.io.PrintStream;

import telvabex.catdv.controlpanel.ProgressListener;

public class DbManager_SqlServer extends DbManager {
	protected DbManager_SqlServer(java.awt.Frame parent, DbConnectionInfo dbConnInfo) {
		super(parent, dbConnInfo);
		supportsBackupRestore = false;
		supportsStartStop = false;
	}
	
	public static void loadDriver() {
		try {
			// A failure to load the jTDS driver class is printed to standard output and not
			// rethrown.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch(Exception ex) { 
			System.out.println(ex); 
		} 
	}

	@Override
	protected void createMaxIdSequence(PrintStream out) {
		// The counter lives in a single-row table whose value starts at 1.
		out.println("CREATE TABLE maxId ( maxId INT NOT NULL );");
		out.println("INSERT INTO maxId VALUES ( 1 );");
	}

	@Override
	protected String convertColumnValue(String columnValue) {
		// There is no hex branch here, so "0x..." values pass through unchanged; the {d '...'}
		// form is a JDBC escape date literal, and DATEDIFF counts the seconds from it to now.
		if(columnValue.equals("USER()"))
			return "(SELECT SYSTEM_USER)";
		else if(columnValue.startsWith("UNIX_TIMESTAMP")) {
			return "DATEDIFF(SECOND,{d '1970-01-01'}, GETDATE())";
		} else
			return columnValue;
	}

	@Override
	protected String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String alteration) {
		//e.g. ALTER COLUMN columnname VARCHAR(255) NOT NULL
		String columnDef = "";
		// Chooses the prefix: any CHANGE alteration becomes ALTER COLUMN; ADD is kept as given, so
		// it must end in a space; other non-empty verbs get " COLUMN ", e.g. DROP gives DROP
		// COLUMN; empty adds nothing. Example: "ADD ", "user", "TEXT", nullable false gives ADD
		// [user] NVARCHAR(MAX) NOT NULL.
		if(alteration.startsWith("CHANGE"))
			columnDef = "ALTER COLUMN ";
		else if(alteration.length()>0) {
			columnDef = alteration;
			if(!alteration.startsWith("ADD"))	columnDef += " COLUMN "; 
		}
		columnDef += quote(columnName) + " " + mapColumnType(tableName, columnName, columnType);
		if(!nullable) columnDef += " NOT NULL";		
		return columnDef;
	}

	@Override
	protected String getRenameTable(String oldName, String newName) {
		// sp_rename is a stored procedure call rather than an ALTER statement, and the names are
		// not bracketed.
		return "sp_rename " + oldName + ", " + newName + ";";
	}

	@Override
	protected String getRenameColumn(String oldName, String newName) {
		return "RENAME COLUMN " + quote(oldName) + " TO " + quote(newName);
	}

	@Override
	protected String getTableType(String tableEngine) {
		return "";
	}

	@Override 
	protected String getTableOptions(String tableEngine) {
		return "";
	}

	@Override
	protected String getConstraintOptions() {
		return "";
	}

	private String mapColumnType(String tableName, String columnName, String columnType) {
		// DECIMAL, BIGINT, FLOAT, CHAR and any other unmatched type reach the final branch and are
		// returned as given; VARCHAR(255) becomes NVARCHAR(255).
		if(columnType.equals("INT") || columnType.equals("INT4") || columnType.equals("INT UNSIGNED")) {
			return "INT";
		} else if (columnType.equals("INT2")) {
			return "SMALLINT";
		} else if (columnType.equals("BOOL") || columnType.equals("TINYINT")) {
			return "BIT";
		} else if (columnType.startsWith("VARCHAR")) {
			return columnType.replace("VARCHAR", "NVARCHAR");
		} else if (columnType.equals("TEXT") || columnType.equals("MEDIUMTEXT") || columnType.equals("LONGTEXT")) {
			return "NVARCHAR(MAX)";
		} else if (columnType.equals("BLOB") || columnType.equals("MEDIUMBLOB")) {
			return "VARBINARY(MAX)";
		} else {
			// other types pass through unchanged
			return columnType;
		}
	}

	@Override
	protected String quote(String columnName) {
		// Square brackets delimit reserved names; only user, file and size are matched, exactly
		// and case-sensitively, so start, end and comment stay bare here.
		return isReserved(columnName) ? "[" + columnName + "]" : columnName;
	}

	@Override
	protected DbConnectionInfo getConnectionInfoForScripts() {
		return dbConnInfo;
	}

	private boolean isReserved(String columnName) {
		if(columnName.equals("user")) return true;
		if(columnName.equals("file")) return true;
		if(columnName.equals("size")) return true;
		return false;
	}

	@Override
	public void startDatabaseServer(ProgressListener statusListener) {
		throw new RuntimeException("Not Implemented");
	}
	
	@Override
	public void stopDatabaseServer(ProgressListener statusListener) {
		throw new RuntimeException("Not Implemented");
	}
	
	@Override
	public void backupDatabase() {
		throw new RuntimeException("Not Implemented");		
	}
	
	@Override
	public void restoreDatabase() {
		throw new RuntimeException("Not Implemented");		
	}

}
