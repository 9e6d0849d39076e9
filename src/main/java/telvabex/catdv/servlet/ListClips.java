/*
 * Renders an HTML table of the clips in one catalog, chosen by the catalog request parameter.
 * doGet runs a catalog query through a request context and copies out the clips, catalogs and
 * source media. It disposes the context, then writes one row per clip, finding each clip's source
 * media with lookup. Text taken from the data passes through escape before it reaches the page.
 */
package telvabex.catdv.servlet;

import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.ServerObject;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

public class ListClips extends HttpServlet {
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
		
		response.setContentType ("text/html");
		PrintWriter html = response.getWriter();

		int catalogID;
		try {
			// A missing or non-numeric catalog value throws here and produces a one-line message
			// instead of a page.
			catalogID = Integer.parseInt(request.getParameter("catalog"));
		} catch (Exception ex) {
			html.println("Missing parameter, need to specify catalog");
			return;
		}
		
		SClip[] clips = null;
		SCatalog[] catalogs = null;
		SSourceMedia[] sourceMedias = null;
		String title = "Query Results";

		ServletRequestContext context = null;
		try {
			context = new ServletRequestContext(getServletContext(), request, response);
			QueryDefinition query = new QueryDefinition(catalogID, null, -1);
			SResultSet queryResults = ClipData.performQuery(context, query, false, true, -1L);
			clips = queryResults.clips;
			catalogs = queryResults.catalogs;
			sourceMedias = queryResults.sourceMedias;
			// The title is taken from the first catalog only for a catalog query that returned at
			// least one catalog; otherwise it stays "Query Results".
			if (query.isCatalogQuery() && catalogs.length > 0)
				title = "Catalog Details: "+escape(catalogs[0].name);
		} catch (Exception ex) {
			html.println(ex.toString());
			return;
		} finally {
			if (context != null)
				context.dispose();
		}
		
		html.println ("<html>");
		html.println ("<head>");
		html.println ("<title>"+title+"</title>");
		html.println ("</head>");
		html.println ("<body bgcolor=\"white\">");
		html.println ("<h1>"+title+"</h1>");
		// The comment and info paragraphs appear only when the result holds exactly one catalog.
		if (catalogs.length == 1) {
			if (catalogs[0].comment != null)
				html.println ("<p>"+escape(catalogs[0].comment)+"</p>");
			if (catalogs[0].info != null)
				html.println ("<p>"+escape(catalogs[0].info)+"</p>");
		}
		html.println ("<table border=1 cols=8>");
		html.println ("<tr><th>Poster</th><th>Name</th><th>Tape</th><th>In</th><th>Out</th><th>Source Media</th><th>Video</th><th>Date</th></tr>");
        for (int i=0; i<clips.length; i++) {
			SClip clip = clips[i];
			SSourceMedia media = (SSourceMedia) lookup(sourceMedias, clip.sourceMediaID);
			// A frame of -1 marks a missing point and gives a null timecode rather than one built
			// from -1.
			Timecode in = (clip.inFrame == -1) ? null : Timecode.newTimecode(clip.inFrame, clip.tcFmt);
			Timecode out = (clip.outFrame == -1) ? null : Timecode.newTimecode(clip.outFrame, clip.tcFmt);
			String name = escape(clip.name);
			String tape = escape(clip.tape);
			String mediaFile = (media == null) ? null : escape(media.file);
			String mediaVideo = (media == null) ? null : escape(media.video);
			// Null fields become &nbsp; so that every cell has content.
			if (name == null)
				name = "&nbsp;";
			if (tape == null)
				tape = "&nbsp;";
			if (mediaFile == null)
				mediaFile = "&nbsp;";
			if (mediaVideo == null)
				mediaVideo = "&nbsp;";
			int thumbnailID = clip.posterID;
			String link = "<a href='clipDetails?id="+clip.ID+"'>";
			html.println ("<tr valign=top><td>");
			// The linked poster image appears only for a positive poster id; 0 or a negative id
			// leaves the cell empty.
			if (thumbnailID > 0)
				html.println (link+"<img src='getThumbnail?id="+thumbnailID+"' width=64 height=48 border=0></a>");
			html.println ("</td><td>");
			html.println (link+name+"</a>");
			html.println ("</td><td>");
			html.println (tape);
			html.println ("</td><td>");
			html.println (in);
			html.println ("</td><td>");
			// The out point is printed only when it differs from the in point, so a clip whose
			// points match shows a single timecode.
			if (out != null && !out.equals(in))
				html.println (out);
			html.println ("</td><td>");
			html.println (mediaFile);
			html.println ("</td><td>");
			html.println (mediaVideo);
			html.println ("</td><td nowrap>");
			html.println (new Timestamp(clip.gmtDate).toString());
			html.println ("</td></tr>");
		}

		html.println("</table>");
		html.println("<hr>");
		html.println("<a href='/catdv/index.html'>Live HTML Publisher</a>");
		html.println("</body>");
		html.println("</html>");
	}
	
	private static String escape(String s) {
		if (s == null)
			return null;
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again: "a<b & c" becomes "a&lt;b &amp; c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static ServerObject lookup(ServerObject[] list, int id) {
		// Linear search by ID that returns the first match, or null when no element has the id; in
		// ListClips a null leaves both media cells as &nbsp;.
		for (int i=0; i<list.length; i++) {
			if (list[i].ID == id)
				return list[i];
		}
		return null;
	}
}
