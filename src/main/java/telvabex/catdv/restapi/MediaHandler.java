/*
 * Serves media for GET requests and takes file uploads for POST requests. A GET selector is one of
 * three kinds: the web-client logo selector, an encrypted time-limited link, or a plain numeric
 * media ID. It resolves to a media path through the repository. The response is then either a
 * redirect to a URL from the media locator, or the original or proxy file streamed back with a
 * content type chosen by extension and support for one byte range. A POST moves the uploaded file
 * into the configured upload directory and writes an XML sidecar with title, description, date,
 * user and host. It then redirects to an optional forward URL or reports an error. Two pieces of
 * static state are shared by all instances: the media locator, fetched on the first request, and a
 * one-entry cache of the last media ID and its path.
 */
package telvabex.catdv.restapi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.GlobalContext;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.FileUpload;
import telvabex.common.rest.RequestHandler;
import telvabex.common.rest.serialization.XMLWriter;
import telvabex.util.Encryption;
import telvabex.util.FileUtils;
import telvabex.util.StringUtils;
import telvabex.util.Util;

public class MediaHandler extends RequestHandler<CatDVRequestContext> {
	
	/**
	 * Query parameter; only the exact value "true" makes the response an attachment download with
	 * octet-stream type.
	 */
	private static final String PARAM_DOWNLOAD = "download";
	/**
	 * Query parameter; only "orig" asks for the original file instead of the proxy. For encrypted
	 * links the link's own flag replaces this value.
	 */
	private static final String PARAM_MEDIA_TYPE = "type";

	/**
	 * Shared by every request, so each format call is made while holding a lock on this object
	 * (see processPost).
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Set once, on the first request that finds it null, under the class lock in processRequest.
	 */
	private static MediaLocator mediaLocator = null;
	
	/**
	 * One-entry cache written together with cachedMediaPath inside getMediaPath; a null path for
	 * an unknown ID is cached as well.
	 */
	private static Integer cachedMediaID = null;
	private static String cachedMediaPath = null;

	/**
	 * Identity is waived only for a GET with a selector that either starts with "**" or is 96
	 * lowercase letters or digits followed by optional letters, digits or dots. Every POST and
	 * every plain-ID GET needs a user.
	 */
	@Override
	public boolean requiresIdentity(CatDVRequestContext context) {
		// GET of a special ("**") selector or an encrypted link can be done anonymously.
		return !"GET".equals(context.getRequest().getMethod()) || context.getFirstSelector() == null ||
			(
					!context.getFirstSelector().startsWith("**") &&
					!context.getFirstSelector().matches("[0-9a-z]{96}[0-9a-z.]*")
			);
	}

	@Override
	public void processRequest(CatDVRequestContext context) throws Exception {
		
		final HttpServletRequest request = context.getRequest();
		final HttpServletResponse response = context.getResponse();

		// The class lock makes concurrent first requests fetch the locator once, since the field
		// is static and shared by all handler instances.
		synchronized(MediaHandler.class) {
			if (mediaLocator == null)
				mediaLocator = GlobalContext.getMediaLocator();
		}
		
		// 2 is the POST request method
		if (context.getRequestMethod() == 2)
			processPost(context, request, response);
		else
			processGet(context, request, response);
	}
	
	/**
	 * Resolves the selector to a media path and a possible redirect URL, then either redirects or
	 * streams a file. Each failure ends in a bare status code with no body.
	 */
	private void processGet(CatDVRequestContext context, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The selector is either an integer media ID or a long encrypted string encoding id + expiry + download type

		String selector = context.getFirstSelector();
		// Default taken from the query; the logo and link branches below may override it.
		boolean downloadOriginal = Util.equals(request.getParameter(PARAM_MEDIA_TYPE), "orig");
		
		String mediaPath = null;
		String redirectURL = null;
		
		if (selector == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// Special selector for the web client logo
		if (selector.equals("**webclient-logo**")) {

			// Either use the specific logo path from properties
			mediaPath = System.getProperty("webclient.logo");
			
			// The configured logo is used only when the property is set and UI customisation is
			// allowed; otherwise the built-in image is reached by a relative redirect.
			if (mediaPath != null && GlobalContext.allowUICustomisaztion()) {
				if (mediaPath.startsWith("http://") || mediaPath.startsWith("https://")) {
					// Cleared so that a ?type=orig query cannot stop the redirect to an external
					// logo.
					redirectURL = mediaPath;
					downloadOriginal = false;
				}
				else {
					// Set so that the local logo path skips the redirect step and is looked up as
					// an original file, with the proxy lookup as fallback.
					downloadOriginal = true;
				}
			}
			else {
				// Use this path relative to the Rest API path
				redirectURL = "../../../images/CatDVLogo35.png";
			}
			
		}
		else if (selector.matches("[0-9a-z]{96}[0-9a-z.]*")) {
			
			String packedKeyPair = System.getProperty("server.keypair");
			if (packedKeyPair == null)
				throw new Exception("server.keypair entry not configured");
			Encryption.RSAKeyPair serverKeypair = new Encryption.RSAKeyPair(packedKeyPair);
			// The decrypted text is split on ':'. Field 1 is the media ID, field 2 the expiry in
			// epoch milliseconds and field 3 the download flag; field 0 is not read. A malformed
			// link throws and the exception propagates to the caller.
			String[] linkInfo = Encryption.decrypt(selector, serverKeypair.publicKey).split(":");
			int mediaId = Integer.parseInt(linkInfo[1]);
			long expiryDate = Long.parseLong(linkInfo[2]);
			downloadOriginal = Integer.parseInt(linkInfo[3]) == 1;
			
			// Example: expiry 1000 and a current time of 1001 gives 410 Gone.
			if (new Date().getTime() > expiryDate) {
				response.setStatus(HttpServletResponse.SC_GONE);
				return;
			}
			else {
				// checkAccess is false, so the holder of a valid link is not access-checked and
				// the path may come from the one-entry cache.
				mediaPath = getMediaPath(context, mediaId, false);
				if (mediaPath == null) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				else {
					redirectURL = mediaLocator.getRedirectURL(mediaPath);
				}
			}
		}
		else {

			// Just a media ID
			int mediaId = Integer.valueOf(selector);
		
			// checkAccess is true, so the repository applies its access check; the cache is still
			// refreshed with the result.
			mediaPath = getMediaPath(context, mediaId, true);
			if (mediaPath == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			else {
				redirectURL = mediaLocator.getRedirectURL(mediaPath);
			}
		}
		
		// A redirect is sent only when a URL exists and the original was not asked for. For
		// example, ?type=orig on an ID request skips the locator's redirect and streams the file.
		if ( redirectURL != null && !downloadOriginal) {

			// Redirect

			System.out.println("getMedia id=" + context.getFirstSelector() + " " + mediaPath + " redirect to " + redirectURL);
			// The container may add a session ID to the URL; the encoded form is logged only when
			// it differs.
			String encodedRedirectURL = response.encodeRedirectURL(redirectURL);
			if (!encodedRedirectURL.equals(redirectURL))
				System.out.println("encoded as " + encodedRedirectURL);
			response.sendRedirect(encodedRedirectURL);
			
			return;
		}
		
		// First try to locate a high-res (original) media file

		File file = null;
		// The original is looked up only when asked for; otherwise, or when it is missing, the
		// proxy is used.
		if (downloadOriginal)
			file = mediaLocator.locateOriginalMedia(mediaPath);

		// Original was not found, or we didn't ask for it - send proxy
		if (file == null || !file.exists()) {
 
			file = mediaLocator.locateProxyMedia(mediaPath);
			
			if (file == null || !file.exists()) {
				System.out.println("getMedia " + mediaPath + " not found");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		
		boolean isDownload = Util.equals(request.getParameter(PARAM_DOWNLOAD), "true");

		// Set the content type based on the extension

		String ext = file.getName();
		// index > 0 treats a leading-dot name like ".mov" as having no extension. Example:
		// "Clip.MOV" gives "mov".
		int index = ext.lastIndexOf('.');
		ext = index > 0 ? ext.substring(index + 1).toLowerCase() : "";

		// A download forces octet-stream whatever the extension.
		if (isDownload) {
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		}
		else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe"))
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
		else if (ext.equals("webm"))
			response.setContentType("video/webm");
		else if (ext.equals("ogv"))
			response.setContentType("video/ogg");
		else if (ext.equals("mkv"))
			response.setContentType("video/x-matroska");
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

		// Look for a range request

		long start = 0, length = file.length();
		int status = HttpServletResponse.SC_OK;

		// Only a single "bytes=" range is parsed. start is inclusive and end is exclusive until
		// the Content-Range header, which is inclusive.
		String range = request.getHeader("range");
		if (range != null) {
			
			range = range.trim();
			// Any other range unit gets 501.
			if (!range.startsWith("bytes=")) {
				System.out.println("getMedia " + mediaPath + " range not implemented");
				response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
				return;
			}

			range = range.substring(6).trim();
			String _start, _end;
			index = range.indexOf('-');
			// With no dash, the whole value is taken as the start and the range runs to the end of
			// the file.
			if (index < 0) {
				_start = range;
				_end = "";
			}
			else {
				_start = range.substring(0, index);
				_end = range.substring(index + 1);
			}

			// Incoming range (inclusive end-range)
			long end;
			// Suffix form. Example: "bytes=-300" on a 1000-byte file gives start 700 and end 1000.
			if (_start.length() == 0) {
				// Suffix range: the last N bytes
				start = Math.max(0, length - Long.parseLong(_end));
				end = length;
			}
			else {
				start = Long.parseLong(_start);
				// +1 turns the inclusive end into an exclusive one. Example: "bytes=100-199" gives
				// start 100, end 200 and length 100.
				end = _end.length() == 0 ? length : Long.parseLong(_end) + 1;
			}
			// An end past the file is clamped. Example: "bytes=900-5000" on 1000 bytes becomes 900
			// to 1000.
			end = Math.min(end, length);
			
			// A start at or past the end, a negative start, or an empty range gets 416.
			if (start >= length || end <= start || start < 0) {
				System.out.println("getMedia " + mediaPath + " range not satisfiable");
				response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}

			// Need a (inclusive end-range)
			response.setHeader("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + length);
			status = HttpServletResponse.SC_PARTIAL_CONTENT;

			// Set the length we're expecting to return
			length = end - start;
		}
		
		System.out.println("getMedia returning " + file + " length=" + length + " start=" + start + " range=" + range);
		
		// Allocate a buffer and return the file contents
		response.setHeader("Content-Length", Long.toString(length));
		response.addDateHeader("Last-Modified", file.lastModified());
		response.setStatus(status);
		
		long totalBytes = 0;
		final long t0 = System.currentTimeMillis();
		// Opened before the try, so each exit path below closes it itself.
		FileInputStream is = new FileInputStream(file);
		OutputStream os = response.getOutputStream();
		try {
			
			// Partial read - skip over what we don't want
			
			if (start > 0) {
				// skip may skip fewer bytes than asked; the count is only logged.
				long skipped = is.skip(start);
				System.out.println("skipped " + skipped);
			}

			// Read in blocks of up to length
			final byte[] buffer = new byte[65536];
			while (true) {
				
				int len = is.read(buffer);
				if (len <= 0)
					break;
				
				// Partial read - edit down to what we need

				if (totalBytes + len > length)
					len = (int)(length - totalBytes);

				totalBytes += len;
				os.write(buffer, 0, len);

				if (totalBytes >= length)
					break;
			}
		}
		catch (ClientAbortException ex) {
			final long t1 = System.currentTimeMillis();
			System.out.println("Aborted: api/media/" + context.getFirstSelector() + " path=" + file + ", read " + totalBytes + " of " + length + "/" + file.length() + " in " + ((t1 - t0) / 1000.0) + "s");
			is.close();
			return;
		}
		catch (IOException ex) {
			final long t1 = System.currentTimeMillis();
			System.out.println("FAILED getMedia id=" + context.getFirstSelector() + " path=" + file + ", after " + totalBytes + " of " + length + " and " + ((t1 - t0) / 1000.0) + "s: " + ex);
			is.close();
			throw ex;
		}
		try {
			os.flush();
		}
		finally {
			is.close();
		}
		
		final long t1 = System.currentTimeMillis();
		System.out.println("GET api/media/" + context.getFirstSelector() + " path=" + file + ", read " + totalBytes + " of " + length + "/" + file.length() + " in " + ((t1 - t0) / 1000.0) + "s");
	}
	
	/**
	 * Reads the multipart form, validates the name and destination, moves the file and writes the
	 * sidecar. Every outcome after the clientFilename check goes through sendResponse.
	 */
	private void processPost(CatDVRequestContext context, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		InputStream is = request.getInputStream();
		FileUpload fileUpload = new FileUpload(is);
		
		// Receive the incoming form data
		Map<String, String> fileUploadProperties = fileUpload.processFormData();
		
		// Show properties (for diag purposes)
		System.out.println("File Upload properties:");
		for (String key : fileUploadProperties.keySet()) {
			System.out.println("key: "+key+", value: "+fileUploadProperties.get(key));
		}
		
		// Validate file
		String clientFilename = fileUploadProperties.get("clientFilename");
		// This check runs before the forward URL is read, so a missing name always gets a plain
		// 400.
		if (clientFilename == null || clientFilename.length() == 0) {
			System.out.println("clientFilename property not found in file upload data");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// Deal with forwarding
		String fwdUrl = null;
		String forward = fileUploadProperties.get("fwd");
		if ( forward != null && forward.length() > 0 ) {
			// Every '~' is replaced by the root URL. Example: "~/done?x=1" becomes root +
			// "/done?x=1".
			fwdUrl = forward.replace("~", context.getRootURL());
		}

		// Validate the destination

		String uploadDirectory = System.getProperty("web.uploadPath");
		if (StringUtils.isNullOrEmpty(uploadDirectory)) {
			sendResponse(response, fwdUrl, "Web Client Upload Path not set");
			return;
		}
		
		// Save the file somewhere safe
		File temporaryFile = new File(fileUploadProperties.get("filepath"));
		File targetFile = new File(uploadDirectory, clientFilename);
		
		try {
			// Rejects names that normalise outside the upload directory, such as "../x", or that
			// name the directory itself.
			if (!isWithinDirectory(new File(uploadDirectory), targetFile)) {
				sendResponse(response, fwdUrl, "Invalid file name");
				return;
			}

			if (!FileUtils.moveFile( temporaryFile, targetFile)) {
				sendResponse(response, fwdUrl, "Failed to move file into upload directory on server" + (targetFile.exists() ? " (target exists)" : ""));
				return;
			}
			
			// Write associated data into an XML sidecar file

			String title = fileUploadProperties.get("title");
			String description = fileUploadProperties.get("description");

			StringBuffer sb = new StringBuffer();
			XMLWriter xmlWriter = new XMLWriter(sb);
			xmlWriter.writeStartDocument();
			
			// Local setup and system information
			xmlWriter.writeStartTag("upload");
			if (!StringUtils.isNullOrEmpty(title))
				xmlWriter.writeCompleteTag("title", title);
			if (!StringUtils.isNullOrEmpty(description))
				xmlWriter.writeCompleteTag("description", description);
			String uploadDate;
			// Locked because DATE_FORMAT is a shared static instance.
			synchronized (DATE_FORMAT) {
				uploadDate = DATE_FORMAT.format(new Date());
			}
			xmlWriter.writeCompleteTag("upload-date", uploadDate);
			xmlWriter.writeCompleteTag("upload-user", context.getRepository().getUserName(context.getLoggedInUserId()));
			xmlWriter.writeCompleteTag("upload-host", request.getRemoteHost());

			xmlWriter.writeEndTag(); // upload
			
			// Example: "clip.mov" gives "clip.xml", or "clip.mov.xml" when that name is taken.
			File sideCarFile = new File(uploadDirectory, FileUtils.getNameWithoutExtension(targetFile) + ".xml");
			// Where that name is taken (an uploaded .xml file, or an upload of the same base name), the whole file name is used
			if (sideCarFile.exists()) sideCarFile = new File(uploadDirectory, targetFile.getName() + ".xml");
			
			// FileWriter truncates any existing file of the chosen name.
			BufferedWriter sideCarFileOut = new BufferedWriter(new FileWriter(sideCarFile));
			try
			{
				sideCarFileOut.write(sb.toString());
			}
			finally
			{
				sideCarFileOut.close();
			}
			
			// On success with no forward URL nothing is written, so the container's default 200
			// with an empty body is sent.
			sendResponse(response, fwdUrl, null);
		}
		catch (Exception ex) {
			sendResponse(response, fwdUrl, "Error saving file on server: " + ex.getMessage());
		}
	}

	/**
	 * normalize() removes "." and ".." by name only, without resolving symbolic links.
	 * Path.startsWith compares whole name elements, so "/up2/x" is not within "/up". Example:
	 * "/up/../etc/x" normalises to "/etc/x" and is rejected.
	 */
	private static boolean isWithinDirectory(File directory, File file) {
		Path base = directory.getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		return !target.equals(base) && target.startsWith(base);
	}

	/**
	 * With no forward URL, an error gives a logged 400 and success gives no output. With a forward
	 * URL, the client is always redirected, carrying the error when there is one.
	 */
	private void sendResponse(HttpServletResponse response, String fwdUrl, String errorMessage) throws Exception {
		
		if (errorMessage != null) {
			if (fwdUrl == null) {
				System.out.println(errorMessage);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			// Add error message as a query param
			fwdUrl = fwdUrl + (fwdUrl.contains("?")?"&":"?") + "error=" + Util.urlEncode(errorMessage);
		}
		
		if (fwdUrl != null) {
			// Send a redirect
			System.out.println("Redirect to  '" + fwdUrl + "'");
			response.sendRedirect(fwdUrl);
		}
	}

	/**
	 * The cache is read only when checkAccess is false, and every repository lookup, with either
	 * flag, overwrites it. A lookup exception is printed and gives null without touching the
	 * cache.
	 */
	private String getMediaPath(CatDVRequestContext context, int mediaId, boolean checkAccess) {
		String mediaPath = null;
		// Locks this instance while the cache fields it guards are static.
		synchronized(this) {
			if (!checkAccess && cachedMediaID != null && mediaId == cachedMediaID) {
				mediaPath = cachedMediaPath;
			}
			else {
				try {
					SQLRepository repository = context.getRepository();
					final SSourceMedia media = repository.getSourceMedia(mediaId, checkAccess);
					mediaPath = media == null ? null : media.file;
					cachedMediaID = mediaId;
					cachedMediaPath = mediaPath;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					mediaPath = null;
				}
			}
		}
		return mediaPath;
	}
}
