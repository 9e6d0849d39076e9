/*
 * Exercises the RMI server interface through a stub of a CatDVServer built on a test database,
 * with one client connection added to the connection manager by hand. DATABASE_XML and catalogZip
 * make up an importable catalog archive. One test imports it, then lists it, queries it and
 * fetches a thumbnail. The other saves a view set and a view definition, then reads the
 * definition's fields back through callRESTAPI. Every call presents the ClientID that matches the
 * registered connection, and the server is unexported after each test.
 */
package telvabex.catdv.server.rmiapi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.controlpanel.data.TestDatabase;
import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SConnection;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;

public class RmiServiceTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One tape, one media file, one thumbnail of that media and two clips on the tape; only the
	 * first clip names the thumbnail as its poster. The thumbnail's SRC is the name of the zip
	 * entry that holds its image bytes.
	 */
	private static final String DATABASE_XML = "<CATDV><DBINFO CREATED='1700000000000' SAVED='1700000001000' SAVEDBY='ed' COMMENT='rushes'/>"
			+ "<TAPE id='t1' NAME='Tape 1'/>"
			+ "<MEDIA id='m1' FILE='/media/a.mov' TAPE='t1' TCFMT='25' START='00:00:00:00' END='00:01:00:00'/>"
			+ "<THUMBNAIL id='th1' MEDIA='m1' FRAME='0' TC='00:00:10:00' SRC='th1.jpg'/>"
			+ "<CLIP id='1' TYPE='Movie' NAME='Interview' TAPE='t1' TCFMT='25' IN='00:00:10:00' OUT='00:00:20:00' MEDIA='m1' POSTER='th1'/>"
			+ "<CLIP id='2' TYPE='Movie' NAME='Cutaway' TAPE='t1' TCFMT='25' IN='00:00:30:00' OUT='00:00:40:00' MEDIA='m1'/>"
			+ "</CATDV>";

	/**
	 * Builds the zip in memory; closing the stream finishes the archive before its bytes are
	 * taken.
	 */
	private static byte[] catalogZip() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("database.xml"));
		zip.write(DATABASE_XML.getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("th1.jpg"));
		// Four bytes of image data; the import test expects the poster thumbnail to come back with
		// exactly this length.
		zip.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		zip.close();
		return bytes.toByteArray();
	}

	private CatDVServer server;
	private ClientID id;
	private ServerAPI api;

	@Before
	public void connect() throws Exception
	{
		String url = TestDatabase.create(folder.getRoot());
		server = new CatDVServer(0, new ServerDataContext(url, "test", "localhost", true, -1), null, null);
		// What a successful connect() registers, past its licence check.
		ClientConnection connection = new ClientConnection();
		connection.connectionID = 42;
		connection.details = new SConnection("editor", "desk", null, 0L);
		connection.details.actualHost = "desk";
		connection.regCode = "test";
		// The connection's request context uses the same database URL as the server.
		connection.context = new RmiRequestContext(connection, url, true, -1);
		server.getConnectionManager().getConnections().add(connection);
		// User, host and the ID 42 must match the connection registered above, because every API
		// call below presents this ClientID.
		id = new ClientID("editor", "desk", 42);
		// Calls go through the stub, not directly to the server object.
		api = (ServerAPI) RemoteObject.toStub(server);
	}

	@After
	public void disconnect() throws Exception
	{
		// Passing true unexports the server even if calls are still in progress.
		UnicastRemoteObject.unexportObject(server, true);
	}

	@Test
	public void importedCatalogIsListedAndQueried() throws Exception
	{
		SCatalog imported = api.importCatalog(id, "Rushes", catalogZip());

		SCatalog[] catalogs = api.getCatalogs(id);
		assertEquals(2, catalogs.length); // with the Recycle Bin
		assertEquals("Rushes", catalogs[1].name);
		// Both clips in the archive were imported into the new catalog.
		assertEquals(2, catalogs[1].numClips);

		// Queries the imported catalog by its ID.
		SResultSet result = api.performQuery(id, new QueryDefinition(imported.ID, null, -1));
		assertEquals(2, result.clips.length);
		// The test does not rely on the order of the query results, so it picks the clip by name.
		SClip interview = result.clips[0].name.equals("Interview") ? result.clips[0] : result.clips[1];
		assertEquals("Tape 1", interview.tape);
		// IN of 00:00:10:00 at TCFMT 25 gives 10 × 25 = 250 frames.
		assertEquals(250, interview.inFrame);
		// The poster ID resolves to th1, whose image bytes came from the zip entry.
		SThumbnail[] poster = api.getThumbnails(id, new int[] { interview.posterID });
		assertEquals(4, poster[0].jpegData.length);
		api.disconnect(id);
	}

	@Test
	public void newViewDefinitionReadsBackWithItsFields() throws Exception
	{
		// Built with -1 as its ID; saveViewDefinition returns the ID the server assigns.
		SViewDefinition view = new SViewDefinition(-1);
		// The view set is saved first so that its returned ID can be put on the view.
		view.viewSetID = api.saveViewSet(id, new SViewSet(-1, SViewDefinition.VIEW_DEF, "Views"));
		view.viewDefType = SViewDefinition.VIEW_DEF;
		view.name = "List";
		view.fields = new ArrayList<SViewField>();
		// Three fields in a fixed order; the REST reply is checked against this order.
		for (String attribute : new String[] { "NAME", "TAPE", "NOTES" })
		{
			SViewField field = new SViewField(-1);
			field.attributeID = attribute;
			view.fields.add(field);
		}
		int viewID = api.saveViewDefinition(id, view);

		// A desktop client reads a definition's fields through the in-process REST API.
		JSONObject reply = (JSONObject) new JSONDeserializer(api.callRESTAPI(id, "GET", "/views/" + viewID + "/fields", null)).deserialise();
		JSONArray fields = (JSONArray) reply.get("data");
		assertEquals(3, fields.size());
		// The third field is NOTES, so the fields come back in the order they were saved.
		assertEquals("NOTES", fields.getJsonObject(2).getString("fieldDefID"));
	}
}
