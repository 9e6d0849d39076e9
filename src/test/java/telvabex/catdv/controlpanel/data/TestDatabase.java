package telvabex.catdv.controlpanel.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;

/**
 * Makes a new H2 database in a folder the way the control panel's "Install Database" does:
 * create_catdv.sql is converted for H2 and run statement by statement. Returns its JDBC URL.
 */
public class TestDatabase
{
	public static String create(File dir) throws Exception
	{
		String url = "jdbc:h2:" + new File(dir, "catdv").getAbsolutePath() + ";MODE=MySQL;NON_KEYWORDS=VALUE";
		DbManager manager = DbManager.create(null, url);
		File converted = new File(dir, "create_catdv_h2.sql");
		manager.convertScript(script(), converted, DbConnectionInfo.SERVERTYPE_EMBEDDED);
		DbManager.executeScript(url, manager.loadFile(converted), null);
		return url;
	}

	/**
	 * Empties the MySQL/MariaDB database at CATDV_TEST_MYSQL_URL (by default the catdv database and
	 * user that create_catdv.sql makes when root runs it, as .ci/run does) and makes its tables from
	 * create_catdv.sql as the control panel does for MySQL, less the opening block that makes the
	 * database and user. It wipes that database, so it runs only when CATDV_TEST_MYSQL is set, and
	 * then fails if the database can't be reached; otherwise the caller's test is skipped.
	 */
	public static String createMySql(File dir) throws Exception
	{
		Assume.assumeTrue("CATDV_TEST_MYSQL is not set", System.getenv("CATDV_TEST_MYSQL") != null);
		String url = System.getenv("CATDV_TEST_MYSQL_URL");
		if (url == null) url = "jdbc:mysql://localhost:3306/catdv?user=catdv&password=catdv";
		List<String> tables = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(url))
		{
			ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "%", new String[] { "TABLE" });
			while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
			for (String table : tables) conn.createStatement().execute("DROP TABLE " + table);
		}
		DbManager manager = DbManager.create(null, url);
		File converted = new File(dir, "create_catdv_mysql.sql");
		manager.convertScript(script(), converted, DbConnectionInfo.SERVERTYPE_MYSQL);
		String text = manager.loadFile(converted);
		DbManager.executeScript(url, text.substring(text.indexOf("CREATE TABLE")), null);
		return url;
	}

	private static File script()
	{
		return new File(System.getProperty("catdv.sqlscripts", "src/main/install"), "create_catdv.sql");
	}
}
