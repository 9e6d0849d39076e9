/*
 * A plain servlet that returns server information as JSON, or as XML when the fmt parameter is
 * "xml", without going through the REST handler classes. Each GET initialises the global context,
 * builds a request context, wraps the server info in a Reply and writes the serialised text.
 */
package telvabex.catdv.restapi;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.restapi.logic.GlobalContext;
import telvabex.catdv.restapi.logic.ServerInfoManager;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.Reply;
import telvabex.common.rest.RequestContext;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.common.rest.serialization.XMLSerializer;

public class InfoServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		PrintWriter out = null;

		response.setHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");

		try {
			
			GlobalContext.initialise(this.getServletContext());
	
			RequestContext context = new RequestContext(this.getServletContext(), 1, request, response);		
				
			Reply reply = new Reply(ServerInfoManager.getServerInfo(context, context.getBooleanParameter("details", false)));
	
			String responseText = null;
			String fmt = request.getParameter("fmt");
			if (fmt != null && fmt.equals("xml")) {
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				responseText = XMLSerializer.serialise(reply);
			} else {			
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				responseText = JSONSerializer.serialise(reply);
			}
			
			// The writer is fetched only after serialisation succeeds, so any failure before this
			// point can still be reported through sendError.
			out = response.getWriter();
			out.write(responseText);		
					
		} catch (NotFoundException x) {
			// NotFoundException maps to 404 and any other exception to 500, each carrying the
			// exception's text.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, x.toString());
    		return;
		} catch (Exception x) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, x.toString());
    		return;
		} finally {			
			if (out != null) 
				out.close();	
		}
		
	}
	
	private String[] getPathElements(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		// Drops the leading slash and splits on '/', so "/a/b" gives ["a","b"]; with no path info
		// it returns null.
		return pathInfo != null ? pathInfo.substring(1).split("/") : null;
	}
}
