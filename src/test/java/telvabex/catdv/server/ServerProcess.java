package telvabex.catdv.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import telvabex.catdv.controlpanel.data.TestDatabase;

/**
 * Runs the server as its users do: a separate JVM running CatDVServer in an install folder that holds
 * catdv.properties (a new H2 database, free RMI and web ports, the web root from src/main/install/www).
 */
public class ServerProcess
{
	// The JDK opens Tomcat 7 needs on Java 17, as in the pom's surefire argLine.
	private static final String[] OPENS = { "java.base/java.lang", "java.base/java.io", "java.base/java.util", "java.base/java.util.concurrent", "java.rmi/sun.rmi.transport" };

	public int rmiPort;
	public int webPort;
	public File dir;
	private Process process;

	/**
	 * Returns once status.txt says "Running (" and the web port answers.
	 */
	public void start(File dir) throws Exception
	{
		this.dir = dir;
		// The web apps the web server publishes by default, empty as in a new install.
		for (String app : new String[] { "catdv", "catdv2", "websamples" })
			new File(dir, app).mkdir();
		rmiPort = freePort();
		webPort = freePort();
		String properties = "catdv.database=" + TestDatabase.create(dir) + "\ncatdv.rmiport=" + rmiPort
				+ "\nweb.enabled=true\nweb.port=" + webPort + "\nweb.documentroot=" + new File("src/main/install/www").getAbsolutePath()
				+ "\nweb.workingdir=" + new File(dir, "work").getAbsolutePath() + "\n";
		FileWriter writer = new FileWriter(new File(dir, "catdv.properties"));
		writer.write(properties.replace("\\", "\\\\"));
		writer.close();

		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String open : OPENS)
			builder.command().add("--add-opens=" + open + "=ALL-UNNAMED");
		builder.command().add("-cp");
		builder.command().add(System.getProperty("java.class.path"));
		builder.command().add(CatDVServer.class.getName());
		process = builder.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();

		long deadline = System.currentTimeMillis() + 120000;
		while (!status().startsWith("Running (") || !listening(webPort))
		{
			if (!process.isAlive() || System.currentTimeMillis() > deadline)
			{
				process.destroy();
				throw new IllegalStateException("Server did not start: " + status() + " (see " + new File(dir, "server.log") + ")");
			}
			Thread.sleep(200);
		}
	}

	/**
	 * Asks the server to stop the way the control panel does, and waits for the process to end.
	 */
	public void stop() throws Exception
	{
		new File(dir, "terminate_catdv").createNewFile();
		if (!process.waitFor(60, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			throw new IllegalStateException("Server did not stop: " + status());
		}
	}

	public boolean isAlive()
	{
		return process.isAlive();
	}

	/**
	 * The first line of status.txt, or "" while there is none.
	 */
	public String status() throws IOException
	{
		File file = new File(dir, "status.txt");
		if (!file.exists())
			return "";
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try
		{
			String line = reader.readLine();
			return line != null ? line : "";
		}
		finally
		{
			reader.close();
		}
	}

	private static int freePort() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		try
		{
			return socket.getLocalPort();
		}
		finally
		{
			socket.close();
		}
	}

	private static boolean listening(int port)
	{
		try
		{
			new Socket("localhost", port).close();
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}
}
