/*
 * Drives the REST API in process through CatDVRestService.callInProcess, against a fresh test
 * database in a temporary folder, with user 0 as the current user. Each test creates, reads,
 * updates and deletes one kind of object (catalogs, clips, users, groups or smart folders) and
 * checks the listings before and after. The call helper parses every reply as JSON, fails the test
 * unless its status is OK, and returns the data member. The get and names helpers build on call.
 * The context is built before each test and disposed after it, so no state carries from one test
 * to the next.
 */
package telvabex.catdv.server.restapi;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.controlpanel.data.TestDatabase;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;

/**
 * The REST API as the server's in-process callers use it (plugins' callRESTAPI, RMI's callRESTAPI):
 * a server data context logged in as the system user, behind the session and licence checks.
 */
public class CatDVRestServiceTest
{
	/**
	 * The rule gives each test its own empty folder, so the test database is created from scratch
	 * for every test method.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by every helper; logOnAsSystemUser replaces it before each test and dispose releases
	 * it after.
	 */
	private ServerDataContext context;

	@Before
	public void logOnAsSystemUser() throws Exception
	{
		context = new ServerDataContext(TestDatabase.create(folder.getRoot()), "test", "localhost", true, 2);
		// Makes user 0 current before any call; the users test lists this user as Administrator
		// and fetches and updates it at /users/0.
		context.getRepository().setCurrentUser(0, false);
	}

	@After
	public void dispose()
	{
		context.dispose();
	}

	private Object call(String method, String path, String json) throws Exception
	{
		// Passing the raw reply as the assertion message means a failed status shows the whole
		// server reply.
		String reply = CatDVRestService.callInProcess(context, method, path, json);
		JSONObject object = (JSONObject) new JSONDeserializer(reply).deserialise();
		assertEquals(reply, "OK", object.get("status"));
		// The type of data depends on the endpoint: an ID from POST /catalogs, an object from POST
		// /clips or a single GET, a list, or a count.
		return object.get("data");
	}

	private JSONObject get(String path) throws Exception
	{
		return (JSONObject) call("GET", path, null);
	}

	private String names(String path) throws Exception
	{
		Object data = call("GET", path, null);
		// Listings come back either as a bare array or as an object holding an items array, so one
		// helper serves every endpoint. The names are joined with commas, for example
		// "News,Recycle Bin", and an empty listing gives "".
		JSONArray items = data instanceof JSONArray ? (JSONArray) data : ((JSONObject) data).getJSONArray("items");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < items.size(); i++)
			names.append(i > 0 ? "," : "").append(items.getJsonObject(i).getString("name"));
		return names.toString();
	}

	@Test
	public void catalogs() throws Exception
	{
		Object id = call("POST", "/catalogs", "{\"name\":\"News\",\"groupID\":0,\"notes\":\"first\"}");
		// A Recycle Bin catalog is listed next to the new one, which is why it is still listed
		// after the delete.
		assertEquals("News,Recycle Bin", names("/catalogs"));

		call("PUT", "/catalogs/" + id, "{\"name\":\"Sport\"}");
		JSONObject catalog = get("/catalogs/" + id);
		assertEquals("Sport", catalog.getString("name"));
		// The PUT sent only a name, so the notes from the POST are kept.
		assertEquals("first", catalog.getString("notes"));

		call("DELETE", "/catalogs/" + id, null);
		assertEquals("Recycle Bin", names("/catalogs"));
	}

	@Test
	public void clips() throws Exception
	{
		Object catalogId = call("POST", "/catalogs", "{\"name\":\"News\",\"groupID\":0}");
		// In and out are 10 and 20 seconds with a format of 25.
		JSONObject clip = (JSONObject) call("POST", "/clips", "{\"catalogID\":" + catalogId + ",\"name\":\"Interview\",\"tape\":\"T1\","
				+ "\"in\":{\"secs\":10,\"fmt\":25},\"out\":{\"secs\":20,\"fmt\":25}}");
		// The query is URL-encoded because it goes into the path; "has" matches "view" inside
		// "Interview".
		String query = "?query=" + URLEncoder.encode("((clip.name)has(view))", "UTF-8");
		assertEquals("Interview", names("/clips" + query));

		int id = clip.getInteger("ID");
		call("PUT", "/clips/" + id, "{\"name\":\"Interview 2\",\"notes\":\"wide\"}");
		clip = get("/clips/" + id);
		assertEquals("Interview 2", clip.getString("name"));
		// The duration is 20 − 10 = 10 seconds at format 25, which gives 10 × 25 = 250 frames.
		assertEquals(250, clip.getJSONObject("duration").getInt("frm", 0));

		call("DELETE", "/clips/" + id, null);
		// The count comes back as a Long, so the expected value must be 0L: an Integer 0 would not
		// equal it.
		assertEquals(0L, call("GET", "/clips/count" + query, null));
	}

	@Test
	public void users() throws Exception
	{
		Object id = call("POST", "/users", "{\"name\":\"alice\",\"notes\":\"editor\"}");
		// The system user is listed first, then the new user.
		assertEquals("Administrator,alice", names("/users"));

		// Without an enterprise licence the server has only its system user to fetch and update.
		call("PUT", "/users/0", "{\"notes\":\"the boss\"}");
		assertEquals("the boss", get("/users/0").getString("notes"));

		call("DELETE", "/users/" + id, null);
		assertEquals("Administrator", names("/users"));
	}

	@Test
	public void groupKeepsItsAccessListWhenRenamed() throws Exception
	{
		Object id = call("POST", "/groups", "{\"name\":\"Editors\"}");
		// Sets an access list with a user selector, no permissions and a catalog target selector.
		call("PUT", "/groups/" + id, "{\"acl\":[{\"userSelector\":{\"field\":\"user.name\",\"values\":[\"ann\"]},"
				+ "\"permissions\":[],\"targetSelectors\":[{\"field\":\"catalog.name\",\"values\":[\"News\"]}]}]}");
		// This PUT carries only a name; the assertions below check that it keeps the access list
		// set just before.
		call("PUT", "/groups/" + id, "{\"name\":\"Eds\"}");

		JSONObject group = get("/groups/" + id);
		assertEquals("Eds", group.getString("name"));
		assertEquals("ann", group.getJSONArray("acl").getJsonObject(0).getJSONObject("userSelector").getJSONArray("values").get(0));
	}

	@Test
	public void smartFolders() throws Exception
	{
		// The smart folder's query is sent as a list of field, operator and parameter terms.
		JSONObject folder = (JSONObject) call("POST", "/smartfolders", "{\"name\":\"Interviews\",\"groupID\":0,"
				+ "\"query\":{\"terms\":[{\"field\":\"clip.name\",\"op\":\"has\",\"params\":\"view\"}]}}");
		int id = folder.getInteger("ID");
		assertEquals("Interviews", names("/smartfolders"));

		call("PUT", "/smartfolders/" + id, "{\"name\":\"Talks\"}");
		folder = get("/smartfolders/" + id);
		assertEquals("Talks", folder.getString("name"));
		// The rename kept the query's term parameters.
		assertEquals("view", folder.getJSONObject("query").getJSONArray("terms").getJsonObject(0).getString("params"));

		call("DELETE", "/smartfolders/" + id, null);
		// With the only folder deleted, the listing is empty and names returns an empty string.
		assertEquals("", names("/smartfolders"));
	}
}
