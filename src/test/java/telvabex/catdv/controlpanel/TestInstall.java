package telvabex.catdv.controlpanel;

import java.io.File;
import java.nio.file.Files;

/**
 * An install folder as the build lays it out (launchServer, lib/server.jar, sample.properties), and the
 * control panel's configuration pointed at it and at a database and server URL. The panel keeps its
 * settings in Java preferences: for tests these live in the build folder, not in the user's own.
 */
public class TestInstall
{
	private static final File PREFS;

	static
	{
		try
		{
			PREFS = new File(new File(TestInstall.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "prefs");
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(ex);
		}
		// Java uses the system root only where its .systemPrefs folder exists.
		new File(PREFS, ".systemPrefs").mkdirs();
		System.setProperty("java.util.prefs.userRoot", PREFS.getPath());
		System.setProperty("java.util.prefs.systemRoot", PREFS.getPath());
	}

	public static File lay(File dir) throws Exception
	{
		new File(dir, "lib").mkdirs();
		new File(dir, "lib/server.jar").createNewFile();
		for (String name : new String[] { "launchServer", "sample.properties" })
			Files.copy(new File("src/main/install", name).toPath(), new File(dir, name).toPath());
		return dir;
	}

	public static ServerConfiguration configure(File dir, String dbUrl, String serverUrl) throws Exception
	{
		lay(dir);
		ServerConfiguration config = ServerConfiguration.createInstance(dir.getPath(), null, dbUrl);
		config.setServerURL(serverUrl);
		ServerPreferences.getInstance().load();
		return config;
	}
}
