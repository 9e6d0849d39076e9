/*
 * Returns a thumbnail's JPEG bytes by numeric id, fetched through a per-request repository
 * context. A missing or non-numeric id gets a plain-text message, a lookup failure gets a 500 and
 * an absent image gets a 404.
 */
package telvabex.catdv.servlet;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.shared.SThumbnail;

public class GetThumbnail extends HttpServlet {
	
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
		
		int id;
		try {
			// A missing parameter makes parseInt throw, which lands in the same branch as a
			// non-numeric value.
			id = Integer.parseInt(request.getParameter("id"));
		} catch (Exception ex) {
			response.setContentType ("text/html");
			PrintWriter html = response.getWriter();
			html.println("Missing parameter, need to specify thumbnail");
			return;
		}
		
		SThumbnail thumbnail = null;

		ServletRequestContext context = null;
		try {
			context = new ServletRequestContext(getServletContext(), request, response);
			thumbnail = context.getRepository().getThumbnail(id);
		} catch (Exception ex) {
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {
			// The context can be disposed before writing, because the JPEG bytes are already held
			// by the thumbnail object.
			if (context != null)
				context.dispose();			
		}

		response.setContentType ("image/jpeg");
		OutputStream out = response.getOutputStream();
		if (thumbnail != null && thumbnail.jpegData != null)
			out.write(thumbnail.jpegData);
		else {
			System.err.println("Failed to getThumbnail id="+id);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

}
