/*
 * Generates Oracle-flavoured SQL for the schema scripts built by the DbManager base class. It
 * turns generic column types, default-value expressions, renames and reserved column names into
 * Oracle syntax. mapColumnType and isReserved feed getColumnDefinition and quote. The constructor
 * switches off server start/stop and backup/restore, and those methods throw if called.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.Frame;
import java.io.PrintStream;

import telvabex.catdv.controlpanel.ProgressListener;

public class DbManager_Oracle extends DbManager {
	protected DbManager_Oracle(java.awt.Frame parent, DbConnectionInfo dbConnInfo) { 
		super(parent, dbConnInfo);
		// These inherited flags are cleared so this manager reports no backup, restore, start or
		// stop support, matching the four methods below that throw.
		supportsBackupRestore = false;
		supportsStartStop = false;
	}
	
	public static void loadDriver() {
		try {
			// Loading the class registers the Oracle JDBC driver with DriverManager; if the class
			// is missing, the error is only printed to standard output and the method returns
			// normally.
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch(Exception ex) { 
			System.out.println(ex); 
		} 
	}

	@Override
	protected void createMaxIdSequence(PrintStream out) {
		out.println("CREATE SEQUENCE maxId;");
	}

	@Override
	protected String convertColumnValue(String columnValue) {
		// Hex literals become decimal text, e.g. "0x1F" gives "31"; parseInt throws
		// NumberFormatException for bad digits or for values above Integer.MAX_VALUE such as
		// "0x80000000".
		if(columnValue.startsWith("0x"))
			return Integer.toString(Integer.parseInt(columnValue.substring(2), 16));
		else if(columnValue.equals("USER()"))
			return "sys_context('userenv', 'os_user')";
		else if(columnValue.startsWith("UNIX_TIMESTAMP")) {
			// Days since 1970-01-01 times 86,400 gives seconds, e.g. 1.5 days gives
			// 129,600.
			return "(CURRENT_DATE - TO_DATE('1970-01-01 00:00:00', 'YYYY-MM-DD HH24:mi:ss'))  * 24 * 60 * 60";
		} else
			return columnValue;
	}

	@Override
	protected String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String alteration) {
		//e.g. ALTER COLUMN columnname VARCHAR(255) NOT NULL
		String columnDef = alteration + quote(columnName) + " ";
		// alteration is prepended with no separator, so it must be empty or end in a space, e.g.
		// "MODIFY " with size, INT and nullable false gives MODIFY "size" NUMBER(10) NOT NULL.
		columnDef += mapColumnType(tableName, columnName, columnType);
		if(!nullable) columnDef += " NOT NULL";		
		return columnDef;
	}

	@Override
	protected String getRenameTable(String oldName, String newName) {
		// Table names are not passed through quote, unlike the column names in getRenameColumn.
		return "ALTER TABLE " + oldName + " RENAME TO " + newName + ";";
	}

	@Override
	protected String getRenameColumn(String oldName, String newName) {
		return "RENAME COLUMN " + quote(oldName) + " TO " + quote(newName);
	}

	private String mapColumnType(String tableName, String columnName, String columnType) {
		// Matches are exact and case-sensitive, so "int" or "INT(11)" fall through to UNKNOWN;
		// prefix tests keep size arguments, e.g. DECIMAL(10,2) becomes NUMBER(10,2) and
		// VARCHAR(255) becomes VARCHAR2(255).
		if(columnType.equals("INT") || columnType.equals("INT4") || columnType.equals("INT UNSIGNED")) {
			return "NUMBER(10)";
		} else if (columnType.equals("BIGINT")) {
			return "NUMBER(19)";
		} else if (columnType.equals("INT2")) {
			return "NUMBER(5)";
		} else if (columnType.equals("FLOAT")) {
			return "FLOAT";
		} else if (columnType.startsWith("DECIMAL")) {
			return columnType.replace("DECIMAL", "NUMBER");
		} else if (columnType.equals("BOOL")) {
			return "NUMBER(1)";
		} else if (columnType.startsWith("VARCHAR")) {
			return columnType.replace("VARCHAR", "VARCHAR2");
		} else if (columnType.startsWith("CHAR")) {
			return columnType;
		} else if (columnType.equals("TEXT") || columnType.equals("LONGTEXT")) {
			return "NCLOB";
		} else if (columnType.equals("BLOB") || columnType.equals("MEDIUMBLOB")) {
			return "BLOB";
		} else {
			// Any unmatched type yields the literal word UNKNOWN in the generated SQL.
			return "UNKNOWN";
		}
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
		// The leading space lets this be appended directly after a constraint clause.
		return " DEFERRABLE";
	}

	@Override
	protected String quote(String columnName) {
		// Reserved names get double quotes; the check is exact and case-sensitive, so only the
		// lowercase spellings in isReserved are quoted.
		return isReserved(columnName) ? "\"" + columnName + "\"" : columnName;
	}

	@Override
	protected DbConnectionInfo getConnectionInfoForScripts() {
		return dbConnInfo;
	}
	
	private boolean isReserved(String columnName) {
		if(columnName.equals("user")) return true;
		if(columnName.equals("file")) return true;
		if(columnName.equals("size")) return true;
		if(columnName.equals("start")) return true;
		if(columnName.equals("end")) return true;
		if(columnName.equals("comment")) return true;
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
