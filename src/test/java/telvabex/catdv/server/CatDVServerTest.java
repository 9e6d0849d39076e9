/*
 * Starts a real server with ServerProcess in a temporary folder and talks to it over RMI and HTTP.
 * The first test checks the RMI status call and the public info endpoint. It also checks that an
 * anonymous properties update and an enterprise-only servlet are refused with no licence, and that
 * the process reports Stopped afterwards. The second test serves a JSP using the pageHeader tag
 * and checks the session line and context path it prints. Each test stops the server in finally,
 * even when an assert fails.
 */
package telvabex.catdv.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.shared.ServerAPI;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;

public class CatDVServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String get(String url) throws Exception
	{
		return read(new URL(url).openConnection());
	}

	private static String read(URLConnection connection) throws Exception
	{
		// The 30-second timeouts make a hung server fail the test instead of blocking it.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		InputStream in = connection.getInputStream();
		try
		{
			// The \A delimiter makes Scanner return the whole body as one token; an empty body
			// makes next throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		finally
		{
			in.close();
		}
	}

	@Test
	public void serverRunsServesAndStops() throws Exception
	{
		ServerProcess server = new ServerProcess();
		server.start(folder.getRoot());
		try
		{
			// The registry is the one on the RMI port the started process reports, and the API is
			// looked up under the server's own binding name.
			ServerAPI api = (ServerAPI) LocateRegistry.getRegistry("localhost", server.rmiPort).lookup(CatDVServer.RMI_NAME);
			assertTrue(api.checkStatus(), api.checkStatus().startsWith("Running ("));

			String web = "http://localhost:" + server.webPort;
			JSONObject info = (JSONObject) new JSONDeserializer(get(web + "/api/info")).deserialise();
			assertEquals("OK", info.get("status"));
			// No licence was set up, so the edition reads "unregistered".
			assertEquals("unregistered", info.getJSONObject("data").getString("edition"));

			// Server properties can't be changed without a login; here, with no registration, the
			// licence check refuses the anonymous request.
			HttpURLConnection put = (HttpURLConnection) new URL(web + "/api/7/info/properties").openConnection();
			put.setRequestMethod("PUT");
			put.setDoOutput(true);
			put.setRequestProperty("Content-Type", "application/json");
			// With doOutput set, the JSON body is sent when the request is made; read(put) then
			// returns the server's JSON reply.
			put.getOutputStream().write("{\"publish.serverUrl\":\"http://elsewhere\"}".getBytes("UTF-8"));
			assertEquals("Licensing Error: No web licence", ((JSONObject) new JSONDeserializer(read(put)).deserialise()).get("errorMessage"));

			// The Live HTML Publisher's servlets need an enterprise licence.
			assertEquals("java.lang.RuntimeException: Not supported in 'Workgroup' edition", get(web + "/listClips?catalog=0").trim());
		}
		finally
		{
			server.stop();
		}
		// The status is read after stop returns, so it must already show the stopped state.
		assertTrue(server.status(), server.status().startsWith("Stopped"));
	}

	@Test
	public void pageHeaderOnAPageWritesSession() throws Exception
	{
		// A page in the catdv web app, with the tag library of the root web app.
		File webApp = new File(folder.getRoot(), "catdv");
		new File(webApp, "WEB-INF").mkdirs();
		Files.copy(Paths.get("src/main/install/www/WEB-INF/catdv-web.tld"), new File(webApp, "WEB-INF/catdv-web.tld").toPath());
		// The page imports the tag library by its URI, then prints ${ROOT} after the header. The
		// response therefore shows both what the tag writes and the root value the page sees.
		Files.write(new File(webApp, "header.jsp").toPath(), "<%@ taglib prefix=\"web\" uri=\"/catdv-web-tags\" %><web:pageHeader/>ROOT=${ROOT}".getBytes("UTF-8"));
		ServerProcess server = new ServerProcess();
		server.start(folder.getRoot());
		try
		{
			String page = get("http://localhost:" + server.webPort + "/catdv/header.jsp");
			// (?s) lets .* cross line breaks. The session must be 32 upper-case hex digits, and
			// the page must end with ROOT set to the /catdv context path.
			assertTrue(page, page.matches("(?s).*catdv.session = '[0-9A-F]{32}';.*ROOT=/catdv"));
		}
		finally
		{
			server.stop();
		}
	}
}
