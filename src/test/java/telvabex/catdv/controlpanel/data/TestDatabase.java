package telvabex.catdv.controlpanel.data;

import java.io.File;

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
		File script = new File(System.getProperty("catdv.sqlscripts", "src/main/install"), "create_catdv.sql");
		File converted = new File(dir, "create_catdv_h2.sql");
		manager.convertScript(script, converted, DbConnectionInfo.SERVERTYPE_EMBEDDED);
		DbManager.executeScript(url, manager.loadFile(converted), null);
		return url;
	}
}
