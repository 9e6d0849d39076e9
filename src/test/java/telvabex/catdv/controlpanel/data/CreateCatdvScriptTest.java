/*
 * Builds a new H2 database from create_catdv.sql through TestDatabase and checks it from both
 * sides. The control panel must read schema version 4.23 from it, and the server's start-up checks
 * must run on it and record the start.
 */
package telvabex.catdv.controlpanel.data;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.SystemData;

public class CreateCatdvScriptTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String installNewDatabase() throws Exception
	{
		return TestDatabase.create(folder.getRoot());
	}

	@Test
	public void newDatabaseHasSchema423() throws Exception
	{
		// The query the control panel's status check and the server's start-up check also use.
		assertEquals("4.23", DbManager.getCurrentSchemaVersion(installNewDatabase()));
	}

	@Test
	public void serverStartsOnNewDatabase() throws Exception
	{
		String url = installNewDatabase();
		ServerDataContext context = new ServerDataContext(url, "test", "localhost", true, 2);
		try
		{
			SystemData.startupChecks(context);
		}
		finally
		{
			// The context is disposed in finally, so it is closed even when the checks throw. The
			// database is then opened afresh to see what start-up wrote.
			context.dispose();
		}

		// The start-up wrote its audit entry and the running flag.
		Connection conn = DriverManager.getConnection(url);
		try
		{
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM auditLog WHERE action='Starting server'");
			rs.next();
			assertEquals(1, rs.getInt(1));
			// The Running row holds the host name that was passed to ServerDataContext, here
			// "localhost".
			rs = conn.createStatement().executeQuery("SELECT version FROM version WHERE type='Running'");
			rs.next();
			assertEquals("localhost", rs.getString(1));
		}
		finally
		{
			conn.close();
		}
	}
}
