package telvabex.catdv.server.restapi;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.logic.ServerSettings;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.Reply;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.common.rest.serialization.XMLSerializer;

public class InfoServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private InfoHandler infoHandler = new InfoHandler();

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PrintWriter out = null;

		response.setHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");

		CatDVRestRequestContext context = null;
		try
		{
			// #/info/:variable

			// load the settings file
			ServerSettings.load(getServletContext());

			// initialise the context
			context = new CatDVRestRequestContext(getServletContext(), 1, request, response, false);

			// build a fake set of path elements (necessary for lower level code to distinguish individual queries)
			String[] actualPathElements = context.getPathElements();
			String[] pathElements = new String[actualPathElements.length+1];
			pathElements[0] = "info";
			System.arraycopy(actualPathElements, 0, pathElements, 1, actualPathElements.length);

			// the first selector will be the variable (#/info/:variable) or null (#/info)
			String firstSelector = null;
			if (pathElements.length > 1) firstSelector = pathElements[1];
			
			// process the request directly through the info handler
			Reply reply = new Reply(infoHandler.processInfoRequest(context, firstSelector, pathElements));

			// get the requested output format
			String format = request.getParameter("fmt");

			// get the requested jsonp callback name, if any; names that are not plain identifiers are ignored
			String jsonp = context.getParameter("jsonp");
			if (jsonp != null && !jsonp.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) jsonp = null;

			// serialise the Reply result to the appropriate protocol in the output stream
			String text;
			if (format!=null && format.equals("xml"))
			{
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				text = XMLSerializer.serialise(reply);
			}
			else
			{
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				text = JSONSerializer.serialise(reply);
			}

			out = response.getWriter();
			out.write(jsonp!=null ? jsonp+"("+text+")" : text);
		}
		catch (NotFoundException ex)
		{
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		}
		finally
		{
			if (out != null) out.close();
			if (context != null) context.dispose();
		}
	}

}
