/*
 * Checks StatusMonitor against a real database and server process. The database status is read for
 * an empty H2 file, a freshly installed schema, and one whose recorded version was set back. The
 * server status is read for a ServerProcess started in a temporary folder, then stopped the way
 * the panel's Stop button does it. Every reading first points the configuration at its target with
 * TestInstall.configure. The After method stops any server a failed test left running.
 */
package telvabex.catdv.controlpanel.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.controlpanel.ProcessUtils;
import telvabex.catdv.controlpanel.TestInstall;
import telvabex.catdv.controlpanel.data.TestDatabase;
import telvabex.catdv.server.ServerProcess;

public class StatusMonitorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServerProcess server;

	@After
	public void stopServer() throws Exception
	{
		if (server != null && server.isAlive())
			server.stop();
	}

	private StatusMonitor.DbServerStatus databaseStatus(String url) throws Exception
	{
		TestInstall.configure(folder.newFolder(), url, "rmi://localhost:1/CatDVServer");
		// Each call lays out a new install folder, so the reading reflects only the URL given.
		return StatusMonitor.getInstance().getDbServerStatus(true, false);
	}

	@Test
	public void databaseStatusFollowsTheVersionTable() throws Exception
	{
		// Opening an H2 URL whose file doesn't exist yet gives an empty database, so the monitor
		// asks for an install.
		StatusMonitor.DbServerStatus status = databaseStatus("jdbc:h2:" + new File(folder.newFolder(), "catdv").getPath() + ";MODE=MySQL");
		assertEquals("Database not installed", status.message);
		assertTrue(status.requiresInstall);

		String url = TestDatabase.create(folder.newFolder());
		status = databaseStatus(url);
		assertEquals(Status.STATUS_OK, status.status);
		assertEquals("4.23", status.installedSchema);

		try (Connection conn = DriverManager.getConnection(url))
		{
			// Setting the recorded schema below the 4.23 a new install writes makes the monitor
			// report an error that needs an update.
			conn.createStatement().executeUpdate("UPDATE version SET version='4.20' WHERE type='DB Schema'");
		}
		status = databaseStatus(url);
		assertEquals(Status.STATUS_ERROR, status.status);
		assertTrue(status.requiresUpdate);
	}

	@Test
	public void runningServerIsReportedAndStopsFromThePanel() throws Exception
	{
		server = new ServerProcess();
		server.start(folder.newFolder());
		// The install folder is the server's own, so the stop file the panel writes lands where
		// the server watches. No database URL is needed for this check.
		TestInstall.configure(server.dir, null, "rmi://localhost:" + server.rmiPort + "/CatDVServer");
		Status status = StatusMonitor.getInstance().getServerStatus(true, false);
		assertEquals(status.details, "CatDV Server OK", status.message);

		// As the panel's Stop button does: terminate_catdv in the install folder, which the server watches.
		ProcessUtils.stopCatDVServer(null, null);
		// Waits up to 300 × 200 ms, about a minute, for the process to exit.
		for (int i = 0; i < 300 && server.isAlive(); i++)
			Thread.sleep(200);
		assertFalse(server.isAlive());
		status = StatusMonitor.getInstance().getServerStatus(true, false);
		assertEquals(Status.STATUS_ERROR, status.status);
		assertTrue(status.message, status.message.startsWith("Stopped at "));
	}
}
