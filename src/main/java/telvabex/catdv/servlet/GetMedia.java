/*
 * Serves a media or preview file from disk for the request's path info. doGet loads server
 * settings, resolves the file through getFile and answers 404 when nothing is found. It then picks
 * the response headers and streams the bytes. getFile chooses a directory prefix by servlet path
 * and, when a prefix is set, rejects paths whose canonical form falls outside that directory.
 * getLastModified reuses getFile, so conditional requests resolve the file the same way.
 */
package telvabex.catdv.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.logic.ServerSettings;
import telvabex.util.Util;

public class GetMedia extends HttpServlet {
	
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {
		
		// Load settings from web application context
		ServerSettings.load(getServletContext());
		
		// Get source media file
		File file = getFile(request);
		System.out.println("getMedia " + request.getPathInfo() + " -> " + file);
		// A null file means getFile rejected or could not resolve the path; that case gets the
		// same 404 as a missing file.
		if (file == null || !file.exists()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
			return;
		}		
				
		// Guess mime type based on extension
		String ext = file.getName();
		int dot = ext.lastIndexOf('.');
		// The extension is the text after the last dot, lowercased: "Clip.MOV" gives dot 4 and
		// "mov". dot > 0 excludes a name whose only dot is first, so ".mov" yields "" and falls
		// through to octet-stream.
		ext = dot > 0 ? ext.substring(dot+1).toLowerCase() : "";
		
		// Download mode is chosen either by the parameter download=true or by a request mapped to
		// /download, and it overrides the extension lookup below.
		boolean download = Util.equals(request.getParameter("download"), "true") || request.getServletPath().equals("/download");
		if (download) {
			// Send as an octet-stream - this should cause the browser to download it
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename=\""+file.getName()+"\"");
		}
		else {
			// Try to send "correct" content type for the sake of the browser
			if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe"))
				response.setContentType("image/jpeg");
			else if (ext.equals("tiff") || ext.equals("tif"))
				response.setContentType("image/tiff");
			else if (ext.equals("gif"))
				response.setContentType("image/gif");
			else if (ext.equals("png"))
				response.setContentType("image/png");
			else if (ext.equals("mov"))
				response.setContentType("video/quicktime");
			else if (ext.equals("mp4") || ext.equals("m4v"))
				response.setContentType("video/mp4");
			else if (ext.equals("mpg") || ext.equals("mpeg") || ext.equals("m2v"))
				response.setContentType("video/mpeg");
			else if (ext.equals("wmv"))
				response.setContentType("video/x-ms-wmv");
			else if (ext.equals("dv"))
				response.setContentType("video/x-dv");
			else if (ext.equals("3gp"))
				response.setContentType("video/3gpp");
			else if (ext.equals("avi"))
				response.setContentType("video/x-msvideo");
			else if (ext.equals("mxf"))
				response.setContentType("application/mxf");
			else if (ext.equals("pdf"))
				response.setContentType("application/pdf");
			else if (ext.equals("psd"))
				response.setContentType("image/x-photoshop");
			else if (ext.equals("bmp"))
				response.setContentType("image/x-bmp");
			else if (ext.equals("aif") || ext.equals("aiff") || ext.equals("aifc"))
				response.setContentType("audio/x-aiff");
			else if (ext.equals("wav"))
				response.setContentType("audio/x-wav");
			else if (ext.equals("au") || ext.equals("snd"))
				response.setContentType("audio/basic");
			else if (ext.equals("mid") || ext.equals("midi"))
				response.setContentType("audio/midi");
			else if (ext.equals("mp3"))
				response.setContentType("audio/mpeg");
			else if (ext.equals("m4a") || ext.equals("m4p"))
				response.setContentType("audio/mp4");
			else
				response.setContentType("application/octet-stream");
		}

		// Set content length
		response.setHeader("Content-Length", Long.toString(file.length()));
		
		// Set last modified date
		response.addDateHeader("Last-Modified", file.lastModified());
		
		// Generator header
		response.addHeader("X-Generated-By", "CatDV Live HTML Publisher " + ServletUtils.getVersion());
			
		// Now send the file
		FileInputStream is = new FileInputStream(file);
		// Only the input stream is closed in finally; the response output stream stays with the
		// container.
		try {
			OutputStream os = response.getOutputStream();
			int bufLen = 65536;
			byte[] buf = new byte[bufLen];
			int len;
			// read returns -1 at end of file, which ends the loop, and the 64 KB buffer bounds
			// memory whatever the file size.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			os.flush();
		} finally {
			is.close();
		}
	}
	
	private File getFile (HttpServletRequest req) {
		String servlet = req.getServletPath();
		String prefix;
		// Get file path prefix from server settings
		if (servlet.equals("/preview"))
			prefix = ServerSettings.getPreviewDir();
		else
			prefix = ServerSettings.getMediaEquiv() != null ? ServerSettings.getMediaEquiv() : ServerSettings.getMediaDir();
		// An unset directory falls back to an empty prefix, so the path info alone forms the path.
		if (prefix == null)
			prefix = "";
		// Append file path (the path info after the servlet path)
		String path = req.getPathInfo();
		File file = new File(prefix+path);
		if (prefix.length() == 0)
			return file;
		// The resolved file must stay within the prefix directory
		try {
			// Both sides are canonicalised, so ".." segments and symbolic links are resolved
			// before the comparison.
			String base = new File(prefix).getCanonicalPath();
			String target = file.getCanonicalPath();
			// A trailing separator is added so that a sibling such as "/media2" does not pass as
			// inside "/media": only the base itself or paths starting with "/media/" qualify.
			String baseDir = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.equals(base) && !target.startsWith(baseDir))
				return null;
		} catch (IOException ex) {
			// A path that cannot be canonicalised is treated as not found.
			return null;
		}
		return file;
	}

	public long getLastModified (HttpServletRequest req) {
		File f = getFile(req);
		// -1 tells HttpServlet the time is unknown; a file that does not exist yields 0 from
		// lastModified.
		return f == null ? -1 : f.lastModified();
	}
}
