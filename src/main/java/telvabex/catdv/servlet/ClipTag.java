/*
 * JSP tag that loads one clip together with its source media, thumbnails and catalog, wraps them
 * in a WebObject and exposes it as the page attribute clip for the tag body. When the clip cannot
 * be found by id or by the ref request parameter, the tag writes a not-found heading and skips the
 * body.
 */
package telvabex.catdv.servlet;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;

/**
 * A JSP tag that displays details of a clip
 */

public class ClipTag extends TagSupport
{
	private int clipID;

	public void setId(String id)
	{
		// A missing id fails here with a clearer message than parseInt would give.
		if (id == null) throw new RuntimeException("Missing clip id");
		this.clipID = Integer.parseInt(id);
	}

	public int doStartTag() throws JspException
	{
		try
		{
			pageContext.getOut().write("<!-- <catdv:clip id='"+clipID+"'> -->");

			WebObject result = getClip(clipID);
			// Null comes back only when both the id lookup and the ref lookup fail.
			if (result == null)
			{
				pageContext.getOut().write("<h1>Clip not found</h1>");
				return TagSupport.SKIP_BODY;
			}
			pageContext.setAttribute("clip", result, PageContext.PAGE_SCOPE);

			return TagSupport.EVAL_BODY_INCLUDE;

		} catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException(e.toString());
		}
	}

	public int doEndTag() throws JspException
	{
		return TagSupport.EVAL_PAGE;
	}

	private WebObject getClip(int clipID) throws Exception
	{
		SClip clip = null;
		SSourceMedia sourceMedia = null;
		SCatalog catalog = null;
		List<SThumbnail> thumbnails = null;

		long t0 = System.currentTimeMillis();

		ServletRequestContext context = null;
		try
		{
			context = new ServletRequestContext(pageContext);

			clip = ClipData.getClip(context, clipID,true);
			// If the id finds nothing, the ref request parameter is tried; a null from that second
			// lookup ends the search.
			if (clip == null)
			{
				// Fall back to lookup by "ref" request parameter
				ServletRequest request = pageContext.getRequest();
				String clipref = request.getParameter("ref");
				clip = ClipData.getClip(context,clipref);
				if (clip == null) return null;
			}

			SQLRepository repository = context.getRepository();

			if (clip.sourceMediaID > 0)
			{
				sourceMedia = repository.getSourceMedia(clip.sourceMediaID, false);
				// When ServerSettings.ignoreTape() is true, the tape is passed as null to the
				// thumbnail lookup.
				thumbnails = repository.getAllThumbnails(ServerSettings.ignoreTape() ? null : clip.tape,clip.sourceMediaID,clip.inFrame,clip.outFrame, clip.posterID);
			}

			if (clip.catalogID > 0)
			{
				catalog = CatalogData.getCatalog(context,clip.catalogID, false);
			}
		} finally
		{
			// The context is disposed before the WebObject is built, so the WebObject is made only
			// from objects already loaded here.
			if (context != null) context.dispose();
		}

		long t1 = System.currentTimeMillis();
		System.out.println("getAllThumbnails took "+(t1-t0)+"ms");

		return new WebObject(pageContext.getServletContext(), clip, sourceMedia, catalog, thumbnails);
	}
}
