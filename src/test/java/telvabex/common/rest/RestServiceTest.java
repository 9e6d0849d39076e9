package telvabex.common.rest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.servlet.GenericServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;

public class RestServiceTest
{
	static class Ctx extends RestRequestContext
	{
		Ctx(GenericServlet servlet, int method, HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			super(servlet.getServletContext(), method, request, response, true);
		}
	}

	static class Handler extends SerializedRequestHandler<Ctx>
	{
		@Override
		protected Object processGet(Ctx context) throws Exception
		{
			// Every GET is reported as not found.
			throw new NotFoundException(context);
		}

		@Override
		protected Object processDelete(Ctx context, PostData postData)
		{
			// Replies with the number of elements in the JSON array body; [3,4] gives 2.
			return postData.getJSONArray().size();
		}
	}

	public static class Service extends RestService<Ctx>
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected RequestHandler<Ctx> getRequestHandler(Ctx context)
		{
			return new Handler();
		}

		@Override
		protected Ctx createRequestContext(GenericServlet servlet, int method, HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			return new Ctx(servlet, method, request, response);
		}
	}

	@Test
	public void errorsComeBackAsJsonStatusAndDeleteGetsItsBody() throws Exception
	{
		// Tomcat needs a base directory for its work files.
		File baseDir = Files.createTempDirectory("h6tomcat").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.getPath());
		// Port 0 lets the system choose a free port; it is read back through getLocalPort.
		tomcat.setPort(0);
		Context context = tomcat.addContext("", baseDir.getPath());
		Tomcat.addServlet(context, "api", new Service());
		context.addServletMapping("/api/*", "api");
		tomcat.start();
		try
		{
			// The error message below reports the path as /things/5, without the /7 segment that
			// follows /api.
			String base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/7/things/";

			JSONObject reply = call("GET", base + "5", null);
			assertEquals("NOTFOUND", reply.getString("status"));
			assertEquals("Not found: /things/5", reply.getString("errorMessage"));

			reply = call("DELETE", base + "5/items", "[3,4]");
			assertEquals("OK", reply.getString("status"));
			// The handler counted the two elements of the DELETE body.
			assertEquals(2, (int) reply.getInteger("data"));
		}
		finally
		{
			// Stopping in finally releases the port and threads even when an assertion fails.
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/**
	 * Sends the body only when one is given, as UTF-8 JSON, and requires HTTP 200 even for errors,
	 * because errors are reported in the JSON status.
	 */
	private static JSONObject call(String method, String url, String body) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (body != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		// The \A delimiter makes the whole stream one token, so next returns the entire reply.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return (JSONObject) new JSONDeserializer(text).deserialise();
	}
}
