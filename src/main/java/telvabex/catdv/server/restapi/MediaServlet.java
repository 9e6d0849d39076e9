/*
 * Streams one media file in answer to an HTTP GET, found either through an encrypted expiring link
 * or through a path under the configured media directory. doGet resolves the file through
 * getExpiringLinkFile or directly through getFile. getFile picks proxy media for the /preview
 * servlet path and original media for any other. doGet then sets a content type, honours the first
 * byte range of a Range header and copies the bytes in 1 MiB chunks. Exceptions become HTTP status
 * codes in one place, and the request context is disposed in the finally block.
 */
package telvabex.catdv.server.restapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.util.Encryption;
import telvabex.util.Util;

/**
 * Servlet to stream original, preview and expiring link media.
 *
 * Serves original and proxy media, according to the path given.
 *
 * Handles Range headers so that clients can stream the file. Only fetches the
 * required chunk from the file.
 *
 * Specify -Dmedia.allowPathAccess=false in the server startup to disable
 * access to media by path.
 */
public class MediaServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

    /** Whether media may be requested by path (rather than only via an expiring link). */
	private boolean allowPathAccess = true;
	
	/**
	 * The system property is read once, when the servlet is built. It defaults to true, and any
	 * value other than "true" in any letter case turns path access off for this instance.
	 */
	public MediaServlet()
	{
		allowPathAccess = Boolean.parseBoolean(System.getProperty("media.allowPathAccess", "true"));
	}

	/**
	 * The file is resolved first, then headers are set, then the body is written, since headers
	 * can no longer change once the flushed output is committed. The outer catch blocks map
	 * LinkExpiredException to 410, NotFoundException to 404 and SecurityException to 403. Anything
	 * else, including number parse errors from the link or Range header and rethrown I/O errors,
	 * becomes 500.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException
	{
		CatDVRestRequestContext context = null;
		try
		{
			ServerSettings.load(this.getServletContext());
			context = new CatDVRestRequestContext(this.getServletContext(), 1, request, response, false);
			File media = null;
			
			// Only a path info made entirely of at least 96 lowercase letters and digits is taken
			// as an encrypted link. Anything else, such as "/clips/a.mov", is treated as a path
			// relative to the media directory.
			if (request.getPathInfo().matches("/[0-9a-z]{96}[0-9a-z]*"))
			{
				media = getExpiringLinkFile(context);
			}
			else
			{
				if (!this.allowPathAccess)
				{
					throw new PermissionException("Path access is not allowed on this server");
				}
				String mediaPath = request.getPathInfo();
				if (mediaPath.startsWith("/"))
				{
					mediaPath = mediaPath.substring(1);
				}
				// After normalizing, "a/../../x" becomes "../x" and is rejected, while
				// "clips/a.mov" passes; absolute paths and paths with a root are rejected as well.
				Path relativePath = Paths.get(mediaPath).normalize();
				if (relativePath.isAbsolute() || relativePath.getRoot() != null || relativePath.startsWith(".."))
				{
					throw new PermissionException("Media path must lie within the media directory");
				}
				// Path access passes allowOriginals as true, so the servlet path alone decides
				// between proxy and original in getFile.
				media = getFile(context, new File(ServerSettings.getMediaDir(), mediaPath).getAbsolutePath(), true);
			}


            final boolean debug = false;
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

                String requestURI = URLDecoder.decode(request.getRequestURI().toString(), "UTF8");
                System.out.println("decoded = "+requestURI);
                String servletPath = request.getServletPath();
                if (requestURI.startsWith(servletPath)) requestURI = requestURI.substring(servletPath.length());
            }

            System.out.println("getMedia "+request.getPathInfo() + " -> " + media);
            if (media == null || !media.exists())
			{
                System.out.println("file not found");
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
				return;
			}

			// get the extension and determine a content-type
            String ext = media.getName();
			// Only a dot after the first character counts, so "clip.MOV" yields "mov", while
			// ".hidden" or "clip" yields an empty extension and falls to application/octet-stream.
			int index = ext.lastIndexOf('.');
			ext = index > 0 ? ext.substring(index + 1).toLowerCase() : ""; // drop the '.'

			// if download option is selected, set content-disposition with appropriate file name
			boolean download = Util.equals(request.getParameter("download"), "true") || request.getServletPath().equals("/download");
			// A download, asked for by download=true or by the /download servlet path, overrides
			// the extension: the bytes go out as application/octet-stream in an attachment
			// carrying the file's own name.
			if (download)
			{
				response.setContentType("application/octet-stream");
				response.setHeader("Content-Disposition", "attachment; filename=" + "\"" + media.getName() + "\"");
			}
			else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe"))
			{
				response.setContentType("image/jpeg");
			}
			else if (ext.equals("tiff") || ext.equals("tif"))
			{
				response.setContentType("image/tiff");
			}
			else if (ext.equals("gif"))
			{
				response.setContentType("image/gif");
			}
			else if (ext.equals("png"))
			{
				response.setContentType("image/png");
			}
			else if (ext.equals("mov"))
			{
				response.setContentType("video/quicktime");
			}
			else if (ext.equals("mp4") || ext.equals("m4v"))
			{
				response.setContentType("video/mp4");
			}
			else if (ext.equals("mpg") || ext.equals("mpeg") || ext.equals("m2v"))
			{
				response.setContentType("video/mpeg");
			}
			else if (ext.equals("wmv"))
			{
				response.setContentType("video/x-ms-wmv");
			}
			else if (ext.equals("webm"))
			{
				response.setContentType("video/webm");
			}
			else if (ext.equals("ogv"))
			{
				response.setContentType("video/ogg");
			}
			else if (ext.equals("mkv"))
			{
				response.setContentType("video/x-matroska");
			}
			else if (ext.equals("dv"))
			{
				response.setContentType("video/x-dv");
			}
			else if (ext.equals("3gp"))
			{
				response.setContentType("video/3gpp");
			}
			else if (ext.equals("avi"))
			{
				response.setContentType("video/x-msvideo");
			}
			else if (ext.equals("mxf"))
			{
				response.setContentType("application/mxf");
			}
			else if (ext.equals("pdf"))
			{
				response.setContentType("application/pdf");
			}
			else if (ext.equals("psd"))
			{
				response.setContentType("image/x-photoshop");
			}
			else if (ext.equals("bmp"))
			{
				response.setContentType("image/x-bmp");
			}
			else if (ext.equals("aif") || ext.equals("aiff") || ext.equals("aifc"))
			{
				response.setContentType("audio/x-aiff");
			}
			else if (ext.equals("wav"))
			{
				response.setContentType("audio/x-wav");
			}
			else if (ext.equals("au") || ext.equals("snd"))
			{
				response.setContentType("audio/basic");
			}
			else if (ext.equals("mid") || ext.equals("midi"))
			{
				response.setContentType("audio/midi");
			}
			else if (ext.equals("mp3"))
			{
				response.setContentType("audio/mpeg");
			}
			else if (ext.equals("m4a") || ext.equals("m4p"))
			{
				response.setContentType("audio/mp4");
			}
			else
			{
				response.setContentType("application/octet-stream");
			}

			// always set content-length and last-modified
			response.setHeader("Content-Length", Long.toString(media.length()));
			// For a range request these full-file values are replaced before the body is sent:
			// Content-Length is set again to the range length and Last-Modified is set again.
			response.addDateHeader("Last-Modified", media.lastModified());
			response.addHeader("X-Generated-By", "CatDV Server " + BuildVersion.getVersion());

			// assume the full file
			long start = 0;
			long length = media.length();
			int status = HttpServletResponse.SC_OK; // assume 200 for full response

			// if its a range request, then find the range
			// this is in the form bytes=start-end where end is optional and inclusive
			// thus bytes=0-99 asks for 100 bytes from the start of the file
			String range = request.getHeader("range");
			if (range != null)
			{
				range = range.trim();
				// Only byte units are understood; any other unit gets 501 with no body.
				if (!range.startsWith("bytes="))
				{
					System.out.println("getMedia "+media.getAbsolutePath() + " range not implemented");
					response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
					return;
				}
				
				range = range.substring(6).trim();
				// Only the first of several ranges is served.
				int comma = range.indexOf(',');
				if (comma >= 0)
				{
					range = range.substring(0, comma).trim();
				}
				// The range is split at its first dash; with no dash the whole text is the start
				// and the end stays open.
				index = range.indexOf('-');
				String rangeStart = (index < 0 ? range : range.substring(0, index)).trim();
				String rangeEnd = (index < 0 ? "" : range.substring(index + 1)).trim();
				long end;
				// From here on end is exclusive. On a 1000-byte file "-500" gives start 500 and
				// end 1000, and "-5000" is clamped to start 0.
				if (rangeStart.length() == 0)
				{
					// "bytes=-500" asks for the last 500 bytes of the file.
					start = Math.max(0L, length - Long.parseLong(rangeEnd));
					end = length;
				}
				else
				{
					// The end in the header is inclusive, hence the +1: "bytes=0-99" gives start 0
					// and end 100, and "bytes=500-" runs to the end of the file.
					start = Long.parseLong(rangeStart);
					end = rangeEnd.length() == 0 ? length : Long.parseLong(rangeEnd) + 1;
				}
				// An end past the file size is cut back to the file size.
				end = Math.min(end, length);
				// On a 1000-byte file, "bytes=1000-" (start past the data) and "bytes=50-10" (end
				// 11, not after start 50) both get 416.
				if (start >= length || end <= start || start < 0)
				{
					System.out.println("getMedia "+media.getAbsolutePath() + " range not satisfiable");
					response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					return;
				}

				// The header repeats the inclusive end and the full size, so "bytes=0-99" on a
				// 1000-byte file gives "bytes 0-99/1000", and length becomes the 100 bytes to
				// send.
				response.setHeader("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + length);
				status = HttpServletResponse.SC_PARTIAL_CONTENT; // 206 for a partial response
				length = end - start;
			}

			System.out.println("getMedia returning "+media+" length="+length+" start="+start+" range="+range);

			// send the binary
			response.setHeader("Content-Length", Long.toString(length));
			response.setDateHeader("Last-Modified", media.lastModified());
			response.setStatus(status);

			long total = 0L;
			long startAt = System.currentTimeMillis();
			// The stream is closed on each of the three exits from the copy below: normal
			// completion, client abort and other I/O errors.
			FileInputStream instream = new FileInputStream(media);

			try
			{
				OutputStream outstream = response.getOutputStream();
				if (start>0)
				{
					long skipped = instream.skip(start);
					System.out.println("skipped "+skipped);
				}

				// The final chunk is trimmed so that no more than length bytes go out. With length
				// 100 and a first read of 1048576 bytes, read becomes 100 and the loop stops; end
				// of file also stops it.
				byte[] buf = new byte[1024 * 1024];
				while (true)
				{
					int read = instream.read(buf);
					if (read <= 0)
					{
						break;
					}
					if (total + read > length)
					{
						read = (int) (length - total);
					}
					total += read;
					outstream.write(buf, 0, read);
					outstream.flush();
					if (total >= length)
					{
						break;
					}
				}
				outstream.flush();
			}
			catch (ClientAbortException ex)
			{
				// A client that closes the connection mid-stream is logged with the bytes sent so
				// far, and the request ends without an error response.
				long endAt = System.currentTimeMillis();
				System.out.println("Aborted: /media/" + context.getFirstSelector() + " path=" + media + ", read " + total + " of " + length + "/" + media.length() + " in " + (endAt - startAt) / 1000.0 + "s");
				instream.close();
				return;
			}
            catch (IOException ex)
            {
                // Other I/O errors are logged and rethrown, and the outer catch turns them into a
                // 500.
                long endAt = System.currentTimeMillis();
                System.out.println("FAILED /media/" + context.getFirstSelector() + " path=" + media + ", after " + total + " of " + length + " and " + (endAt - startAt) / 1000.0 + "s: "+ex);
                instream.close();
                throw ex;
            }
			instream.close();
			long endAt = System.currentTimeMillis();
			System.out.println("GET /media/" + context.getFirstSelector() + " path=" + media + ", read " + total + " of " + length + "/" + media.length() + " in " + (endAt - startAt) / 1000.0 + "s");
		}
		catch (LinkExpiredException ex)
		{
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_GONE, ex.getMessage());
			return;
		}
		catch (NotFoundException ex)
		{
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
			return;
		}
		catch (SecurityException ex)
		{
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			return;
		}
		finally
		{
			// The finally block also runs on the early returns; context is null only if
			// ServerSettings.load or the context constructor threw.
			if (context != null) context.dispose();
		}
	}
	
	/**
	 * The link text, the path info without its slash, is decrypted with the public key of the key
	 * pair packed in the server.keypair property. The result must read mediaID:expiry:flag. The
	 * expiry is compared with the current time in epoch milliseconds, and a flag of 0 restricts
	 * the link to /preview proxies. Fewer than three fields throws and gives 500.
	 */
	private File getExpiringLinkFile(CatDVRestRequestContext context) throws Exception
	{
		String link = context.getRequest().getPathInfo().substring(1);

		// decode link parameters
		String packedKeyPair = System.getProperty("server.keypair");
		if (packedKeyPair == null)
		{
			throw new Exception("server.keypair entry not configured");
		}
		Encryption.RSAKeyPair serverKeypair = new Encryption.RSAKeyPair(packedKeyPair);
		String decoded = Encryption.decrypt(link, serverKeypair.publicKey);
		String linkInfo[] = decoded.split(":");
		int mediaID = Integer.parseInt(linkInfo[0]);
		long expiryDate = Long.parseLong(linkInfo[1]);
		boolean allowOriginals = Integer.parseInt(linkInfo[2]) != 0;

		if (new Date().getTime() > expiryDate)
		{
			throw new LinkExpiredException("Link has expired");
		}

		// The link carries only an ID, so the file path comes from the repository record; a
		// missing record or one without a file gives 404.
		SSourceMedia media = context.getRepository().getSourceMedia(mediaID, false);
		String mediaPath = (media == null ? null : media.file);
		if (mediaPath == null)
		{
			throw new NotFoundException("Media item not found");
		}
		return this.getFile(context, mediaPath, allowOriginals);
	}

	/**
	 * Proxy lookup for /preview ignores allowOriginals; every other servlet path requires it. A
	 * null or missing result becomes NotFoundException, so a File returned here exists.
	 */
	private File getFile(CatDVRestRequestContext context, String mediaPath, boolean allowOriginals) throws Exception
	{
		File result = null;
		
		if (context.getRequest().getServletPath().equals("/preview"))
		{
			result = MediaLocator.locateProxyMedia(context, mediaPath);
		}
		else
		{
			// only allow fetch of original media if permitted
			if (!allowOriginals)
			{
				throw new PermissionException("Downloading of original media not allowed.");
			}
			result = MediaLocator.locateOriginalMedia(context, mediaPath);
		}
		
		if (result == null || !result.exists()) 
		{
			throw new NotFoundException("File not found");				
		}
		
		return result;
	}
}
