/*
 * Serves files straight from a configured preview or media directory, named by the request path,
 * with no range support. getFile picks the root from the servlet path, decodes the request URI as
 * UTF-8, strips any session-ID suffix and confines the result to that root. It falls back to the
 * container's path info when only that file exists. doGet streams the resolved file with a type
 * chosen by extension, or as an attachment. getLastModified resolves the same file so the
 * container can answer conditional requests.
 */
package telvabex.catdv.restapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.servlet.ServletUtils;
import telvabex.util.Util;

/**
 * A servlet to serve up media (images and previews) directly.
 * 
 */
public class MediaServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	

	/**
	 * Get the media
	 */

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		// Better do this, just in case
		
		ServletUtils.init( request.getSession().getServletContext() );
		
		// Calculate file
		
		File file = getFile( request );
		
		// For debugging
		
		boolean debug = false;
		// Flip to true to log request details; the block does not change which file is served.
		if (debug)
		{
			System.out.println("getRequestURL "+request.getRequestURL());
			System.out.println("getPathInfo "+request.getPathInfo());
			System.out.println("getContextPath "+request.getContextPath());
			System.out.println("getLocalAddr "+request.getLocalAddr());
			System.out.println("getLocalName "+request.getLocalName());
			System.out.println("getLocalPort "+request.getLocalPort());
			System.out.println("getPathTranslated "+request.getPathTranslated());
			System.out.println("getQueryString "+request.getQueryString());
			System.out.println("getRequestURI "+request.getRequestURI());
			System.out.println("getRemoteAddr "+request.getRemoteAddr());
			System.out.println("getRemoteHost "+request.getRemoteHost());
			System.out.println("getRemotePort "+request.getRemotePort());
			System.out.println("getRemoteUser "+request.getRemoteUser());
			System.out.println("getMethod "+request.getMethod());
			System.out.println("getProtocol "+request.getProtocol());
			System.out.println("getScheme "+request.getScheme());
			System.out.println("getServerName "+request.getServerName());
			System.out.println("getServletPath "+request.getServletPath());
			System.out.println("getAuthType "+request.getAuthType());
			System.out.println("getRequestedSessionId "+request.getRequestedSessionId());

			String uri = URLDecoder.decode( request.getRequestURI().toString(), "UTF8" );
			System.out.println("decoded = "+uri);
			
			String servletPath = request.getServletPath();
			if (uri.startsWith(servletPath))
				uri = uri.substring(servletPath.length());
		}
		
		// file is null here when no root is configured or the path leaves the root.
		System.out.println("getMedia "+request.getPathInfo()+" -> "+file);
		
		if (file != null && file.exists())
		{
			// Send the requested file
			
			// Set the content type appropriately
			
			String ext = file.getName();
			
			int index = ext.lastIndexOf('.');
			
			// Example: "Clip.MOV" gives "mov"; a name like ".mov" gives "" and so octet-stream.
			ext = index > 0 ? ext.substring(index + 1).toLowerCase(): "";
		
			// Download?
			
			boolean download = Util.equals(request.getParameter("download"), "true") || request.getServletPath().equals("/download");
			
			if (download)
			{
				response.setContentType( "application/octet-stream" );
				
				response.setHeader( "Content-Disposition", "attachment; filename=\"" + file.getName() + "\"" );
			}
			else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe"))
				response.setContentType( "image/jpeg" );
			else if (ext.equals("tiff") || ext.equals("tif"))
				response.setContentType( "image/tiff" );
			else if (ext.equals("gif"))
				response.setContentType( "image/gif" );
			else if (ext.equals("png"))
				response.setContentType( "image/png" );
			else if (ext.equals("mov"))
				response.setContentType( "video/quicktime" );
			else if (ext.equals("mp4") || ext.equals("m4v"))
				response.setContentType( "video/mp4" );
			else if (ext.equals("mpg") || ext.equals("mpeg") || ext.equals("m2v"))
				response.setContentType( "video/mpeg" );
			else if (ext.equals("wmv"))
				response.setContentType( "video/x-ms-wmv" );
			else if (ext.equals("dv"))
				response.setContentType( "video/x-dv" );
			else if (ext.equals("3gp"))
				response.setContentType( "video/3gpp" );
			else if (ext.equals("avi"))
				response.setContentType( "video/x-msvideo" );
			else if (ext.equals("mxf"))
				response.setContentType( "application/mxf" );
			else if (ext.equals("pdf"))
				response.setContentType( "application/pdf" );
			else if (ext.equals("psd"))
				response.setContentType( "image/x-photoshop" );
			else if (ext.equals("bmp"))
				response.setContentType( "image/x-bmp" );
			else if (ext.equals("aif") || ext.equals("aiff") || ext.equals("aifc"))
				response.setContentType( "audio/x-aiff" );
			else if (ext.equals("wav"))
				response.setContentType( "audio/x-wav" );
			else if (ext.equals("au") || ext.equals("snd"))
				response.setContentType( "audio/basic" );
			else if (ext.equals("mid") || ext.equals("midi"))
				response.setContentType( "audio/midi" );
			else if (ext.equals("mp3"))
				response.setContentType( "audio/mpeg" );
			else if (ext.equals("m4a") || ext.equals("m4p"))
				response.setContentType( "audio/mp4" );
			else
				response.setContentType( "application/octet-stream" );

			// Allocate a buffer and return the file contents
			
			response.setHeader( "Content-Length", String.valueOf( file.length() ) );
			
			// Matches getLastModified, which the container compares against If-Modified-Since.
			response.addDateHeader( "Last-Modified", file.lastModified() );
			response.addHeader( "X-Generated-By", "CatDV Web Client " + ServletUtils.getVersion() );

			// NOTE: range requests are not handled here
			
			FileInputStream is = new FileInputStream( file );
			// The whole file is copied in 64 KB blocks, and the input stream is closed in the
			// finally block even when writing fails.
			try
			{
			OutputStream os = response.getOutputStream();
			byte[] buffer = new byte[ 65536 ];
			
			while (true)
			{
				int len = is.read( buffer );
				
				if (len <= 0)
					break;
				
				os.write( buffer, 0, len );
			}
			
			os.flush();
			}
			finally
			{
			is.close();
			}
		}
		else
		{
			System.out.println("file not found");
			response.sendError( HttpServletResponse.SC_NOT_FOUND, "File not found" );
		}
	}
	
	/**
	 * Returns the file under the selected root, or null when no root is set or the path would
	 * leave it.
	 */
	private File getFile(HttpServletRequest req)
	{
		String servlet = req.getServletPath();
		
		// "/preview" maps to the preview directory; any other servlet path maps to MEDIAEQUIV when
		// set, otherwise to MEDIADIR.
		final String prefix = 
			servlet.equals( "/preview" ) ? ServletUtils.PREVIEWDIR : (ServletUtils.MEDIAEQUIV != null ? ServletUtils.MEDIAEQUIV : ServletUtils.MEDIADIR);
		
		if (prefix == null)
			return null;
		
		String path;
		try
		{
			// Decodes the full URI; URLDecoder also turns '+' into a space. Example:
			// "/media/a%20b.mov" with servlet "/media" becomes "/a b.mov".
			path = URLDecoder.decode( req.getRequestURI().toString(), "UTF8" );
			
			if (path.startsWith(servlet))
				path = path.substring(servlet.length());
			
			// Strip any ";jsessionid=" suffix
			
			int index = path.lastIndexOf(";jsessionid=");
			// index > 0 leaves a path that starts with the suffix unchanged.
			if (index > 0)
				path = path.substring( 0, index );

			// Compare the UTF8-decoded path with the container's path info
			
			if (!path.equals(req.getPathInfo()))
			{
				System.out.println("Recalculated path from "+req.getPathInfo()+" to "+path);
	
				// Try to use this file instead if it exists
				
				File f = new File( prefix + path );
				
				// The raw path info is returned only if the decoded file is missing, the raw file
				// exists and it lies inside the root. Otherwise the decoded path is kept.
				if (!f.exists())
				{
					// Check the previous one (just in case we're not talking UTF8 for some reason)
					
					f = new File( prefix + req.getPathInfo() );
					if (f.exists() && isWithinDirectory( new File( prefix ), f ))
					{
						System.out.println("Aargh! Not UTF8 after all?! "+f);
						return f;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// If decoding fails, the container's path info is used instead.
			path = req.getPathInfo();
		}
		
		File file = new File( prefix + path );
		
		return isWithinDirectory( new File( prefix ), file ) ? file : null;
	}
	
	/**
	 * Same rule as in the handler, but any exception, such as an invalid path string, counts as
	 * outside.
	 */
	private static boolean isWithinDirectory(File directory, File file)
	{
		try
		{
			Path base = directory.getAbsoluteFile().toPath().normalize();
			Path target = file.getAbsoluteFile().toPath().normalize();
			return !target.equals(base) && target.startsWith(base);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Use this to determine if we need to send a full (200) or not modified (304) response
	 */
	
	@Override
	public long getLastModified(HttpServletRequest req)
	{
		// -1 tells the container the time is unknown, so a full response is sent.
		// File.lastModified gives 0 for a file that does not exist.
		File f = getFile( req );
		
		return f == null ? -1 : f.lastModified();
	}
}
