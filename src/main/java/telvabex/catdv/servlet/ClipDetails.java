/*
 * Servlet that renders a plain HTML page describing one clip, chosen by the id request parameter.
 * It parses the id first. It then opens a request context only long enough to load the clip and,
 * if the clip has one, its source media, and disposes the context before any HTML is written. The
 * page lists each non-null field through the output helper, picks a preview (an embedded movie,
 * the poster thumbnail or a message) and links back to the clip's catalog.
 */
package telvabex.catdv.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

public class ClipDetails extends HttpServlet
{
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		response.setContentType("text/html");
		PrintWriter html = response.getWriter();

		int clipID;
		ServletRequestContext context;
		SClip clip;
		String title;
		SSourceMedia sourceMedia;

		try
		{
			// A missing or non-numeric id makes parseInt throw, so the usage message is printed
			// and the method stops. The assignments below give context and sourceMedia a definite
			// value before the later finally block and the conditional media lookup rely on them.
			clipID = Integer.parseInt(request.getParameter("id"));
			context = null;
			clip = null;
			title = null;
			sourceMedia = null;

		} catch (Exception e)
		{
			html.println("Missing parameter, need to specify clip id");
			return;
		}
		
		try
		{
			context = new ServletRequestContext(getServletContext(), request, response);

			clip = ClipData.getClip(context, clipID, true);

			title = "Clip Details: " + (clip.name == null ? null : ServletUtils.escapeHtml(clip.name));
			// Only clips with a positive source media ID get a media lookup; otherwise the media
			// rows further down are skipped.
			if (clip.sourceMediaID > 0)
			{
				sourceMedia = context.getRepository().getSourceMedia(clip.sourceMediaID,false);
			}

		} catch (Exception e)
		{
			html.println(e.toString());
			return;
		} finally {
			// The context is released before output starts, so everything printed below comes from
			// objects that are already loaded.
			if (context != null) context.dispose();
		}

		html.println("<html>");
		html.println("<head>");
		html.println("<title>"+title+"</title>");
		html.println("</head>");
		html.println("<body bgcolor=\"white\">");
		html.println("<h1>"+title+"</h1>");

		output(html, "Name", clip.name);
		output(html, "Tape", clip.tape);
		// An in or out frame of -1 means unset and suppresses the row. Duration is out minus in:
		// for example, in 100 and out 350 gives a 250-frame timecode in the clip's format.
		output(html, "In", clip.inFrame == -1 ? null : Timecode.newTimecode(clip.inFrame, clip.tcFmt));
		output(html, "Out", clip.outFrame == -1 ? null : Timecode.newTimecode(clip.outFrame, clip.tcFmt));
		output(html, "Duration", (clip.inFrame == -1 || clip.outFrame == -1) ? null : Timecode.newTimecode(clip.outFrame - clip.inFrame, clip.tcFmt));
		output(html, "Bin", clip.bin);
		output(html, "Notes", clip.notes);
		if (sourceMedia != null)
		{
			output(html, "Source Media", sourceMedia.file);
			output(html, "Audio", sourceMedia.audio);
			output(html, "Video", sourceMedia.video);
			output(html, "Importer", sourceMedia.importer);
			output(html, "QT Tracks", sourceMedia.tracks);
		}

		output(html, "Format", clip.format);
		if (clip.dvRecdate > 0)
		{
			output(html, "Rec Date", new Timestamp(clip.dvRecdate));
		}
		// The GMT date is shown only when it is positive and differs from the recording date,
		// which avoids printing the same date twice.
		if (clip.gmtDate != clip.dvRecdate && clip.gmtDate > 0)
		{
			output(html, "GMT Date", new Timestamp(clip.gmtDate));
		}
		output(html, "Clock Adjust", clip.clockAdjust);
		output(html, "Import Notes", clip.error);

		output(html, "DV Info", clip.dvInfo);

		if (clip.userFields != null)
		{
			for (int i = 0; i < clip.userFields.length; i++)
			{
				output(html, "User "+(i+1), clip.userFields[i]);
			}
		}

		// Display thumbnail image or QuickTime preview if available

		String tapeOrMedia = ServletUtils.getTapeOrMedia(clip.tape, sourceMedia);
		String f = ServletUtils.getPreviewURL(getServletContext(), tapeOrMedia, clip.inFrame, clip.outFrame, clip.tcFmt);

		// A preview URL takes precedence over the poster thumbnail, and the thumbnail is used only
		// when the poster ID is positive.
		if (f != null)
		{
			html.println("<embed src='"+f+"' width=320 height=256 controller=true autoplay=false>");
		} else
		if (clip.posterID > 0)
		{
			html.println("<IMG SRC='getThumbnail?id="+clip.posterID+"'>");
		} else {
			html.println("No preview or thumbnail available.");
		}

		html.println("<p><a href='listClips?catalog="+clip.catalogID+"'>Return to catalog</a><p>");

		html.println("<hr>");
		html.println("<a href='/catdv/index.html'>Live HTML Publisher</a>");
		html.println("</body>");
		html.println("</html>");
	}

	private static void output(PrintWriter html, String label, Object value)
	{
		// A null value prints nothing, so absent fields leave no label; values that are printed
		// are HTML-escaped first.
		if (value != null)
		{
			html.println(label + ": " + ServletUtils.escapeHtml(value.toString()) + "<BR>");
		}
	}
}
