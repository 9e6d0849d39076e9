/*
 * Starts the plugin framework once for the whole class as the server does: system properties name
 * a plugin jar and a plugin class, ServerSettings loads them, and getSharedInstance builds the
 * framework. Setup then publishes one clip on a file-backed media into a new H2 database, adds a
 * media store that maps the originals' folder to a proxy folder, and starts an embedded Tomcat
 * serving the media servlet and websamples. Each test looks up a command by name for its own
 * session string and performs it on that clip, then checks the result in the database or over
 * HTTP. All state is static and shared, and each test uses its own session.
 */
package telvabex.catdv.server.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.controlpanel.data.TestDatabase;
import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.MediaStoreData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.MediaServlet;
import telvabex.catdv.shared.AttributeID;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.ServerCommand;
import telvabex.util.RSAKeyPairGenerator;

/**
 * The plugin framework as the server starts it: the publish plugin from a jar in catdv.plugins and
 * the bulk update plugin named by catdv.pluginclass, run on a clip of a new H2 database by a web
 * session (a new-metadata-model client) below the licence checks.
 */
public class PluginFrameworkTest
{
	/**
	 * One folder for the whole class, since the database, plugins and Tomcat all live there across
	 * tests.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String url;
	private static PluginFramework framework;
	private static ServerDataContext context;
	private static int clipID;
	private static Tomcat tomcat;
	private static String web;

	@BeforeClass
	public static void startFramework() throws Exception
	{
		url = TestDatabase.create(folder.newFolder("db"));
		File plugins = folder.newFolder("plugins");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("CatDV-Plugin", "telvabex.catdv.plugin.internal.publish.PublishLinkPlugin");
		// The jar holds only a manifest naming the plugin, so the class itself has to be found on
		// the test class path.
		new JarOutputStream(new FileOutputStream(new File(plugins, "publish.jar")), manifest).close();
		// Every property is set before ServerSettings.load() runs below, and dispose clears each
		// of them.
		System.setProperty("catdv.plugins", plugins.getPath());
		System.setProperty("catdv.pluginclass", "telvabex.catdv.plugin.internal.bulkupdate.BulkUpdatePlugin");
		System.setProperty("bulkupdate.fields", "Title:U1");
		System.setProperty("publish.periods", "3 hours, 1 day");
		System.setProperty("server.keypair", RSAKeyPairGenerator.generateKeys().toString());
		// A path in the temporary folder where no file is written.
		System.setProperty("catdv.properties", new File(folder.getRoot(), "none.properties").getPath());
		System.setProperty("catdv.database", url);
		ServerSettings.load();
		framework = PluginFramework.getSharedInstance();

		context = new ServerDataContext(url, "test", "localhost", true, ServerSettings.getServerEdition());
		context.getRepository().setCurrentUser(0, false);
		SCatalog catalog = new SCatalog(-1);
		catalog.name = "Plugins";
		CatalogData.saveCatalog(context, catalog);
		File mediaFile = folder.newFile("a.mov");
		Files.write(mediaFile.toPath(), "movie".getBytes());
		// -100 is a temporary ID that the clip refers to through sourceMediaID.
		SSourceMedia media = new SSourceMedia(-100);
		media.file = mediaFile.getPath();
		SClip clip = new SClip(-1);
		clip.name = "clip";
		clip.type = "Movie";
		clip.catalogID = catalog.ID;
		clip.sourceMediaID = -100;
		SChangeSet changes = new SChangeSet();
		changes.changedClips = new SClip[] { clip };
		changes.changedMedias = new SSourceMedia[] { media };
		CatalogData.publishChanges(context, changes, 0);
		// After publishing, clip.ID holds the stored ID the tests use.
		clipID = clip.ID;

		// The proxy of a.mov: a media store maps the folder of originals to the proxy folder.
		Files.write(new File(folder.newFolder("proxies"), "a.mov").toPath(), "proxy".getBytes());
		SMediaStore store = new SMediaStore(-1);
		store.name = "Proxies";
		MediaStoreData.saveMediaStore(context, store);
		for (String type : new String[] { "hires", "proxy" }) {
			SMediaStorePath path = new SMediaStorePath();
			path.mediaStoreID = store.ID;
			path.mediaType = type;
			// Originals live in the folder root (a.mov with "movie") and proxies in proxies (a.mov
			// with "proxy"), so the two media types tell the files apart.
			path.path = type.equals("hires") ? folder.getRoot().getPath() : new File(folder.getRoot(), "proxies").getPath();
			MediaStoreData.insertMediaStorePath(context, path);
		}

		// The media servlet and the websamples web app, as EmbeddedWebServer publishes them.
		tomcat = new Tomcat();
		tomcat.setBaseDir(folder.newFolder("tomcat").getPath());
		// Port 0 lets the system pick a free port, read back after start.
		tomcat.setPort(0);
		Context root = tomcat.addContext("", folder.getRoot().getPath());
		Tomcat.addServlet(root, "media", new MediaServlet());
		root.addServletMapping("/media/*", "media");
		// /media and /preview both go to the same servlet instance.
		root.addServletMapping("/preview/*", "media");
		tomcat.addWebapp("/websamples", new File("src/main/install/websamples").getAbsolutePath());
		tomcat.start();
		web = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void dispose() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
		context.dispose();
		// Clearing these keeps the settings out of any later test class in the same JVM.
		for (String key : new String[] { "catdv.plugins", "catdv.pluginclass", "bulkupdate.fields", "publish.periods", "server.keypair", "catdv.properties", "catdv.database" }) {
			System.clearProperty(key);
		}
	}

	private static ServerCommand command(Object session, String name)
	{
		for (ServerCommand command : framework.getCommands(context, session, 0xFFF)) {
			if (command.name.equals(name)) {
				return command;
			}
		}
		// Failing here names the missing command instead of leaving a null to fail later.
		throw new AssertionError(name + " not loaded");
	}

	private static CommandResults perform(Object session, ServerCommand command, SClip clip, String... arguments) throws Exception
	{
		CommandParams params = new CommandParams();
		params.clips = new SClip[] { clip };
		params.arguments = arguments;
		return framework.perform(context, session, command, params);
	}

	@Test
	public void bulkUpdateSavesUserFieldOfClipAfterOneWarning() throws Exception
	{
		QueryDefinition query = new QueryDefinition(true);
		query.terms = new QueryTerm[] { new QueryTerm(AttributeID.CLIPID, QueryTerm.OP_INT_MATCHES, Integer.toString(clipID), false, false, false) };
		SResultSet loaded = ClipData.performQuery(context, query, false, true, 0L);
		// The bulk update plugin is not given a suppressed licence warning for this session,
		// unlike the other tests.
		ServerCommand bulkUpdate = command("web session", "Update Selected Clips");

		// An uncertified plugin warns once per session; the next call runs the command.
		assertEquals(CommandResults.RESULT_WARNING, perform("web session", bulkUpdate, loaded.clips[0], null, "Interview").resultMode);
		assertEquals(CommandResults.RESULT_SAVE_CHANGES, perform("web session", bulkUpdate, loaded.clips[0], null, "Interview").resultMode);

		Connection conn = DriverManager.getConnection(url);
		try {
			// The value is read straight from the clipField table, not through the data layer.
			PreparedStatement select = conn.prepareStatement("SELECT value FROM clipField WHERE clipID=?");
			select.setInt(1, clipID);
			ResultSet rs = select.executeQuery();
			assertTrue(rs.next());
			assertEquals("Interview", rs.getString(1));
		}
		finally {
			conn.close();
		}
	}

	@Test
	public void downloadLinkIsServedByMediaServletAndItsMessageRunsOnce() throws Exception
	{
		String session = "download session";
		// Suppressing the warning for this session lets the first perform run the command itself.
		framework.supressLicenceWarning(session);
		ServerCommand createLink = command(session, "Create Download URL");
		try {
			// With no arguments the period is missing, and perform throws
			// IllegalArgumentException.
			perform(session, createLink, new SClip(clipID));
			fail("the period argument is missing");
		}
		catch (IllegalArgumentException ex) {
		}
		// The second of the periods the command offers as options.
		CommandResults results = perform(session, createLink, new SClip(clipID), createLink.arguments[0].options[1]);
		String link = results.chainedCommand.arguments[1].initialValue;
		// The token is the text between "/media/" (seven characters) and '?': in ".../media/abc?x"
		// it is "abc".
		String token = link.substring(link.indexOf("/media/") + 7, link.indexOf('?'));

		// The chained message shows once: id -1 is gone after it runs.
		assertEquals(CommandResults.RESULT_MESSAGE, perform(session, results.chainedCommand, new SClip(clipID), null, "", null).resultMode);
		try {
			perform(session, results.chainedCommand, new SClip(clipID), null, "", null);
			fail("chained command ran twice");
		}
		catch (RuntimeException ex) {
			assertEquals("command not found", ex.getMessage());
		}

		InputStream in = new URL(web + "/media/" + token + "?download=true").openStream();
		// The download serves the original a.mov ("movie"), not the proxy.
		assertEquals("movie", read(in));
	}

	@Test
	public void publishLinkOpensViewerPageThatPlaysTheProxy() throws Exception
	{
		String session = "publish session";
		framework.supressLicenceWarning(session);
		ServerCommand publish = command(session, "Publish Temporary URL");
		CommandResults results = perform(session, publish, new SClip(clipID), publish.arguments[0].options[1]);
		String link = results.chainedCommand.arguments[1].initialValue;

		String page = read(new URL(web + link.substring(link.indexOf("/websamples/"))).openStream());
		// The viewer page links the clip by a /preview/ path, and fetching that path returns the
		// proxy file's content.
		Matcher preview = Pattern.compile("src=\"(/preview/[0-9a-z]+)\"").matcher(page);
		assertTrue(page, preview.find());
		assertEquals("proxy", read(new URL(web + preview.group(1)).openStream()));
	}

	private static String read(InputStream in) throws Exception
	{
		try {
			// The \A delimiter makes the whole stream one token; an empty stream would throw
			// NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		finally {
			in.close();
		}
	}
}
