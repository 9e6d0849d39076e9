/*
 * Serves media files over HTTP and accepts file uploads into a server directory. GET requests are
 * routed by their first selector: "basket" streams a zip of the basket's media,
 * "**webclient-logo**" serves or redirects to a configured logo, a shared-link UID resolves to its
 * clip's media, and any other selector is read as a numeric source media ID. A resolved media path
 * is either answered with a redirect from MediaLocator or streamed from a located original or
 * proxy file, with single byte-range support and an optional cap on concurrent streams per session
 * and file. POST requests move an uploaded temporary file into the upload directory, write an XML
 * sidecar describing the upload, and may redirect to a forward URL. The last media lookup and the
 * table of open streams are static, so every request served by this class shares them.
 */
package telvabex.catdv.server.restapi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketItem;
import telvabex.catdv.server.restapi.logic.ClipBasketManager;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.FileUpload;
import telvabex.common.rest.RequestHandler;
import telvabex.common.rest.serialization.XMLWriter;
import telvabex.util.FileUtils;
import telvabex.util.StringUtils;
import telvabex.util.Util;

/**
 * Manages upload and download of media content.
 */

public class MediaHandler extends RequestHandler<CatDVRestRequestContext> {

	private static final String PARAM_DOWNLOAD = "download";
	private static final String PARAM_MEDIA_TYPE = "type";
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Result of the most recent getMediaPath lookup, kept as an ID and path pair that is only
	 * written together inside getMediaPath's synchronized block.
	 */
	private static Integer cachedMediaID = null;
	private static String cachedMediaPath = null;
	/**
	 * Size in bytes of the read buffer used by serveFile, taken from the web.bufferSize system
	 * property and defaulting to 1048576 (1024 * 1024).
	 */
	private static int bufferSize = Integer.getInteger("web.bufferSize", 1024 * 1024);
	/**
	 * When the web.maxConnections property is unset this is null, and serveFile then does no
	 * stream counting at all.
	 */
	private static Integer maxConnections = Integer.getInteger("web.maxConnections");
	/**
	 * When true, serveFile logs the running byte total after every chunk it writes.
	 */
	private static boolean debugWrites = Boolean.getBoolean("web.debugWrites");
	/**
	 * Maps "sessionId-filePath" to the output streams currently sending that file to that session;
	 * a key is removed once its list empties.
	 */
	private static Map<String, List<OutputStream>> openConnections = new HashMap<String, List<OutputStream>>();

	/**
	 * Identity is waived only for GET requests whose first selector starts with "**" or is a
	 * shared-link UID; a POST, or a GET with no selector, always requires it.
	 */
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context) {
		// NB: selectors starting with ** (e.g. **webclient-logo**) and shared links are served up as unauthenticated GET requests
		String firstSelector = context.getFirstSelector();
		return !"GET".equals(context.getRequest().getMethod()) || firstSelector == null
				|| (!firstSelector.startsWith("**") && !SharedLinkData.isSharedLinkUID(firstSelector));		
	}

	/**
	 * Returning false leaves responses from this handler open to caching.
	 */
	@Override
	public boolean nonCachable() {
		return false;
	}
	
	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception {
		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();

		// Request method code 2 goes to upload handling; every other code is handled as a GET.
		if (context.getRequestMethod() == 2)
			processPost(context, request, response);
		else
			processGet(context, request, response);
	}

	/**
	 * Resolves the selector to a media path, then either redirects, streams a file, or sets an
	 * error status; each early return leaves the response with just a status code.
	 */
	private void processGet(CatDVRestRequestContext context, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		String selector = context.getFirstSelector();
		String mediaPath = null;
		String redirectURL = null;
			
		// The query parameters type=orig and download=true choose the original file and an
		// attachment response; both default to false when absent.
		boolean downloadOriginal = Util.equals(request.getParameter(PARAM_MEDIA_TYPE), "orig");
		boolean isDownload = Util.equals(request.getParameter(PARAM_DOWNLOAD),"true");

		// These server-wide permission checks apply only to explicit downloads, so plain playback
		// requests skip them; shared links recheck the originals setting themselves below.
		if (isDownload) {
			if (downloadOriginal) {
				if (!ServerSettings.allowWebOriginalsDownloads())
					throw new PermissionException("Downloading originals is not allowed");
			}
			else {
				if (!ServerSettings.allowWebProxyDownloads())
					throw new PermissionException("Downloading proxies is not allowed");
			}
		}

		if (selector == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		else if (selector.equals("basket")) {
			serveZippedBasketFile(context);
			return;
		}
		else if (selector.equals("**webclient-logo**")) {
			// Get custom logo image	
			mediaPath = System.getProperty("webclient.logo");
			// The logo property is used only when UI customisation is allowed: an http(s) value is
			// redirected to, while any other value is treated as a local path and served through
			// the original-media branch below; otherwise the built-in logo image is redirected to
			// by relative URL.
			if (mediaPath!=null && ServerSettings.allowUICustomisation()) {
				if (mediaPath.startsWith("http://") || mediaPath.startsWith("https://")) {
					redirectURL = mediaPath;
					downloadOriginal = false;
				}
				else
					downloadOriginal = true; //serve the logo without redirecting
			}
			else
				redirectURL = "../../../images/CatDVLogo35.png";
		}
		else if (SharedLinkData.isSharedLinkUID(selector)) {
			SSharedLink sharedLink = SharedLinkData.getSharedLink(context, selector);
			if (sharedLink == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			SClip sClip = ClipData.getClip(context, sharedLink.clipID.intValue(), false);
			if (sClip == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// For shared links the media type stored on the link decides original versus proxy,
			// replacing whatever the type parameter said.
			downloadOriginal = sharedLink.mediaType != null && sharedLink.mediaType.equals("orig");
			if (downloadOriginal && !ServerSettings.allowWebOriginalsDownloads())
				throw new PermissionException("Downloading originals is not allowed");

			// Check time limit on link
			if (SharedLinkData.hasExpired(sharedLink)) {
				response.setStatus(HttpServletResponse.SC_GONE);
				return;
			}

			// The access check is skipped because shared links are fetched without identity; with
			// checkAccess false the cached lookup may also be reused.
			mediaPath = getMediaPath(context, sClip.sourceMediaID, false);
			if (mediaPath == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			redirectURL = MediaLocator.getRedirectURL(context, mediaPath);
		}
		else {
			// A non-numeric selector makes Integer.valueOf throw NumberFormatException, so it
			// never reaches the lookup.
			int mediaId = Integer.valueOf(selector);
			mediaPath = getMediaPath(context, mediaId, true);

			if (mediaPath == null) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			redirectURL = MediaLocator.getRedirectURL(context, mediaPath);

			// Passing a clipID parameter records a play of that clip against the resolved media
			// path.
			Integer clipID = context.getIntegerParameter("clipID");
			if(clipID!=null)
				ClipData.logClipPlay(context, clipID, mediaPath); // Log play of clip
		}

		// Originals are always streamed from disk even when a redirect URL exists; only
		// non-original requests are redirected.
		if (redirectURL != null && !downloadOriginal) {
			System.out.println("getMedia id=" + context.getFirstSelector() +  " " + mediaPath + " redirect to " + redirectURL);
			String encodedRedirectURL = response.encodeRedirectURL(redirectURL);
			if (!encodedRedirectURL.equals(redirectURL))
				System.out.println("encoded as "+encodedRedirectURL);
			response.sendRedirect(encodedRedirectURL);
			return;
		}
		
		// Stream the file (supporting ranges)

		File file = null;
		
		// An original request that cannot be located falls through to the proxy lookup, so it may
		// be answered with the proxy file.
		if(downloadOriginal)
			file = MediaLocator.locateOriginalMedia(context,mediaPath);
		
		if(file==null || !file.exists()){
			file = MediaLocator.locateProxyMedia(context,mediaPath);
			if(file==null || !file.exists()){
				System.out.println("getMedia " + mediaPath +  " not found");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}			
		}

		serveFile(context, file, isDownload);
	}

	/**
	 * Writes a zip straight into the response: first a Contents.txt manifest listing every basket
	 * item, then each distinct located media file. Headers are set before the output stream is
	 * opened because they cannot change once streaming starts.
	 */
	private void serveZippedBasketFile(CatDVRestRequestContext context) throws Exception {
		SQLRepository repository = context.getRepository();
		HttpServletResponse response = context.getResponse();
		
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"media.zip\"");
		
		OutputStream httpResponseStream = response.getOutputStream();
		ZipOutputStream zipStream = new ZipOutputStream(httpResponseStream);
		
		ClipBasketItem[] basketItems = ClipBasketManager.getBasketItems(context);
		StringBuilder manifest = new StringBuilder();
		List<File> foundFiles = new ArrayList<File>();
		
		for (int i = 0;i < basketItems.length;i++) {
			// Each item prefers its original media and falls back to the proxy; the flag records
			// which one went into the zip for the manifest.
			boolean original = true;
			SSourceMedia media = repository.getSourceMedia(repository.getClipNoMetadata(basketItems[i].clipID).sourceMediaID, true);
			
			File mediaFile = MediaLocator.locateOriginalMedia(context,media.file);
			if (mediaFile == null) {
				original = false;
				mediaFile = MediaLocator.locateProxyMedia(context,media.file);
			}
			if (mediaFile != null) {
				// Clips that share their media, such as subclips, put the file in the zip once
				if (!foundFiles.contains(mediaFile)) foundFiles.add(mediaFile);
				// A manifest line looks like "[1/42] - 'a.mov' - (Original) - 1000 bytes", giving
				// the item's position (from 1), its clip ID, file name, kind and size.
				manifest.append("[" + (i + 1) + "/" + basketItems[i].clipID + "] - '" + mediaFile.getName() + "' - (" + (original ? "Original" : "Proxy") + ") - " + mediaFile.length() + " bytes\n");
			}
			else
				manifest.append("[" + (i + 1) + "/" + basketItems[i].clipID + "] - '" + new File(media.file).getName() + "' - MEDIA NOT FOUND!\n");
		}

		// The manifest is encoded with the platform default charset and written first so it is the
		// zip's first entry.
		byte[] manifestBytes = manifest.toString().getBytes();
		ZipEntry manifestEntry= new ZipEntry("Contents.txt");
		manifestEntry.setMethod(ZipEntry.DEFLATED);
		manifestEntry.setSize(manifestBytes.length);
		zipStream.putNextEntry(manifestEntry);
		zipStream.write(manifestBytes, 0, manifestBytes.length);
		zipStream.closeEntry();

		// Entries are named by file name only, so the zip has no folder structure.
		for (File mediaFile : foundFiles) {
			ZipEntry entry = new ZipEntry(mediaFile.getName());
			entry.setMethod(ZipEntry.DEFLATED);
			entry.setSize(mediaFile.length());
			zipStream.putNextEntry(entry);
			
			FileInputStream is = new FileInputStream(mediaFile);
			try {
				byte[] buffer = new byte[64*1024];
				int len;
				while ((len = is.read(buffer)) > 0)
					zipStream.write(buffer, 0, len);
				// The entry is closed only after the whole file has been copied; the finally block
				// closes the file even if copying fails part way.
				zipStream.closeEntry();
			}
			finally {
				is.close();
			}
		}
		
		// Closing the zip stream writes the zip's central directory; without it the download is
		// not a readable archive.
		zipStream.close();
		httpResponseStream.close();
	}
	
	/**
	 * Streams a file, or a single byte range of it, to the response. Headers are all set before
	 * the body is written, and the optional connection cap is applied before any bytes are sent.
	 */
	private void serveFile(CatDVRestRequestContext context, File file, boolean isDownload) throws Exception {
		
		// Defaults cover the whole file with status 200; a Range header narrows start and length
		// below.
		long start = 0, length = file.length();
		int status = HttpServletResponse.SC_OK;
		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();

		if (isDownload) {
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		}
		else {
			// Set the Content-Type header from the file extension
			String ext = file.getName();
			int i = ext.lastIndexOf('.');
			// Only a dot after the first character counts, so a name like ".mov" gets an empty
			// extension and therefore the octet-stream type.
			ext = i > 0 ? ext.substring(i + 1).toLowerCase() : "";
			response.setContentType(getMimeType(ext));
		}

		// Compute a status code to send back to the client
		String range = request.getHeader("range");
		if (range != null) {
			range = range.trim();
			// Any range unit other than bytes gets a 501 response with no body.
			if (!range.startsWith("bytes=")) {
				System.out.println("getMedia '" + file.getAbsolutePath() + "' - range not implemented");
				response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
				return;
			}

			range = range.substring(6).trim();
			// should now be in the form d-d, or d-, where "d" is a number of bytes
			// Only the first of several ranges is served.
			int comma = range.indexOf(',');
			if (comma >= 0)
				range = range.substring(0, comma).trim();

			int dashIndex = range.indexOf('-');
			String rangeStart = dashIndex < 0 ? range : range.substring(0, dashIndex);
			String rangeEnd = dashIndex < 0 ? "" : range.substring(dashIndex + 1);
			long end;
			// A suffix range such as "-500" on a 2000-byte file yields start 1500 and end 2000,
			// taking the last 500 bytes.
			if (rangeStart.length() == 0) {
				start = Math.max(0, length - Long.parseLong(rangeEnd));
				end = length;
			}
			else {
				// The end is made exclusive and clipped to the file: "100-199" gives start 100,
				// end 200, and "100-" runs to the end of the file. A malformed number, or a bare
				// "-", makes parseLong throw NumberFormatException.
				start = Long.parseLong(rangeStart);
				end = rangeEnd.length() == 0 ? length : Math.min(length, Long.parseLong(rangeEnd) + 1);
			}

			// Rejects ranges that start at or beyond the end of the file, are empty or reversed,
			// or are negative, answering 416.
			if (start >= length || end <= start || start < 0) {
				System.out.println("getMedia '" + file.getAbsolutePath() + "' range not satisfiable");
				response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}

			// For "100-199" on a 2000-byte file this sends "bytes 100-199/2000", and the body
			// length becomes 100.
			response.setHeader("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + length);
			status = HttpServletResponse.SC_PARTIAL_CONTENT;
			length = end - start;
		}

		System.out.println("GET api/media/" + context.getFirstSelector() + " range=" + range + " (" + length + " bytes), file='" + file + "' (" + file.length() + " bytes)");
		response.setHeader("Content-Length", Long.toString(length));
		response.addDateHeader("Last-Modified", file.lastModified());
		
		response.setStatus(status);

		long totalBytes = 0;
		long startTime = System.currentTimeMillis();
		OutputStream os = response.getOutputStream();
		FileInputStream is = new FileInputStream(file);

		List<OutputStream> connections = null;
		String key = null;

		// With a cap of 2 and two streams already open for this session and file, a third request
		// takes the oldest from the list under the lock and closes it after the lock is released.
		if (maxConnections != null) {
			List<OutputStream> toClose = new ArrayList<OutputStream>();

			key = request.getSession().getId() + "-" + file;

			synchronized(openConnections) {
				connections = openConnections.get(key);
				if (connections == null) {
					connections = new ArrayList<OutputStream>();
					openConnections.put(key, connections);
				}
				while (connections.size() >= maxConnections) {
					OutputStream s = connections.remove(0);
					toClose.add(s);
				}
				connections.add(os);
				// The count logged includes the streams about to be closed.
				System.out.println("There are " + (connections.size() + toClose.size()) + " open connection(s)");
			}
				
			if (toClose.size() > 0) {
				System.out.println("**** Exceeded " + maxConnections + " connections... forcibly closing old streams! ****");
				for (OutputStream s : toClose){
					try {
						s.close();
					} 
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		try {
			if (start > 0) {
				// skip may move past fewer bytes than asked; the number actually skipped is only
				// logged.
				long skipped = is.skip(start);
				System.out.println("skipped " + skipped);
			}

			byte buffer[] = new byte[bufferSize];
			while (true) {
				int len = is.read(buffer);
				if (len <= 0)
					break;
				// Shortens the final chunk so no more than length bytes are sent, which ends a
				// range request before the end of the file.
				if (totalBytes + len > length)
					len = (int)(length - totalBytes);
				totalBytes += len;
				os.write(buffer, 0, len);
				// Each chunk is flushed at once, so the client receives data as it is read rather
				// than when the buffer fills.
				os.flush();
				if (debugWrites)
					System.out.println("Wrote " + totalBytes);
				if (totalBytes >= length)
					break;
			}
			os.flush();
			is.close();

			long endTime = System.currentTimeMillis();
			System.out.println("GET api/media/" + context.getFirstSelector() + (length == totalBytes ? " sent " + length : " sent " + totalBytes + " of " + length) + " in " + ((endTime - startTime) / 1000.0) + "s");
		}
		catch (ClientAbortException ex) {
			long endTime = System.currentTimeMillis();
			System.out.println("Aborted: api/media/" + context.getFirstSelector() + " path=" + file + ", sent " + totalBytes + " of " + length + "/"
					+ file.length() + " in " + ((endTime - startTime) / 1000.0) + "s");
			is.close();
		}
		catch (IOException ex) {
			long endTime = System.currentTimeMillis();
			System.out.println("FAILED getMedia id=" + context.getFirstSelector() + " path=" + file + ", after " + totalBytes + " of " + length + " and "
					+ ((endTime - startTime) / 1000.0) + "s: " + ex);
			is.close();
			throw ex;
		}
		finally {
			// Runs only when connection limiting is on: this stream is removed from its list, and
			// the key is dropped once no streams remain for it.
			if (connections != null) {
				try {
					synchronized(openConnections) {                        
						connections.remove(os);                        
						if (connections.size() == 0)                            
							openConnections.remove(key);                    
					}
					is.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps a lower-cased file extension to a Content-Type; any extension not listed, including an
	 * empty one, falls back to application/octet-stream.
	 */
	private String getMimeType(String ext) {

		if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe"))
			return "image/jpeg";
		if (ext.equals("tiff") || ext.equals("tif"))
			return "image/tiff";
		if (ext.equals("gif"))
			return "image/gif";
		if (ext.equals("png"))
			return "image/png";
		if (ext.equals("mov"))
			return "video/quicktime";
		if (ext.equals("mp4") || ext.equals("m4v"))
			return "video/mp4";
		if (ext.equals("mpg") || ext.equals("mpeg") || ext.equals("m2v"))
			return "video/mpeg";
		if (ext.equals("wmv"))
			return "video/x-ms-wmv";
		if (ext.equals("webm"))
			return "video/webm";
		if (ext.equals("ogv"))
			return "video/ogg";
		if (ext.equals("mkv"))
			return "video/x-matroska";
		if (ext.equals("dv"))
			return "video/x-dv";
		if (ext.equals("3gp"))
			return "video/3gpp";
		if (ext.equals("avi"))
			return "video/x-msvideo";
		if (ext.equals("mxf"))
			return "application/mxf";
		if (ext.equals("pdf"))
			return "application/pdf";
		if (ext.equals("psd"))
			return "image/x-photoshop";
		if (ext.equals("bmp"))
			return "image/x-bmp";
		if (ext.equals("aif") || ext.equals("aiff") || ext.equals("aifc"))
			return "audio/x-aiff";
		if (ext.equals("wav"))
			return "audio/x-wav";
		if (ext.equals("au") || ext.equals("snd"))
			return "audio/basic";
		if (ext.equals("mid") || ext.equals("midi"))
			return "audio/midi";
		if (ext.equals("mp3"))
			return "audio/mpeg";
		if (ext.equals("m4a") || ext.equals("m4p"))
			return "audio/mp4";

		return "application/octet-stream";
	}

	/**
	 * Parses the multipart body, moves the uploaded temporary file into the upload directory under
	 * the client's file name, and writes an XML sidecar beside it. Results are reported through
	 * sendResponse, which redirects when a forward URL was given.
	 */
	private void processPost(CatDVRestRequestContext context, HttpServletRequest request, HttpServletResponse response) throws Exception {

		InputStream is = request.getInputStream();
		FileUpload fileUpload = new FileUpload(is);

		Map <String, String> fileUploadProperties = fileUpload.processFormData();

		System.out.println("File Upload properties:");

		for (String key : fileUploadProperties.keySet())
			System.out.println("key: "+ key + ", value: " + fileUploadProperties.get(key));

		String clientFilename = fileUploadProperties.get("clientFilename");
		// A missing file name is answered with 400 directly, before the forward URL is read, so
		// this error is never redirected.
		if (clientFilename == null || clientFilename.length()==0) {
			System.out.println("clientFilename property not found in file upload data");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// See if there is a redirect URL to show results to user
		String forward = fileUploadProperties.get("fwd");

		String fwdUrl = null;
		if (forward != null && forward.length() > 0) {
			// Every "~" in the forward value is replaced with the server's root URL.
			fwdUrl = forward.replace("~", context.getRootURL());
		}

		String uploadDirectory = System.getProperty("web.uploadPath");
		if (StringUtils.isNullOrEmpty(uploadDirectory)) {
			sendResponse(response, fwdUrl, "Web Client Upload Path not set");
			return;
		}

		// The "filepath" property names the temporary file FileUpload saved the body to.
		File temporaryFile = new File(fileUploadProperties.get("filepath"));
		// Only the name part of the client file name is used, so uploads stay inside the upload directory
		File targetFile = new File(uploadDirectory, new File(clientFilename).getName());
		
		try {
			// A failed move is reported, noting when a file with the same name already exists in
			// the upload directory.
			if (!FileUtils.moveFile(temporaryFile, targetFile)) {
				sendResponse(response, fwdUrl, "Failed to move file into upload directory on server" + (targetFile.exists() ? " (target exists)" : ""));
				return;
			}

			String title = fileUploadProperties.get("title");
			String description = fileUploadProperties.get("description");

			StringBuffer sb = new StringBuffer();
			XMLWriter xmlWriter = new XMLWriter(sb);

			xmlWriter.writeStartDocument();
			xmlWriter.writeStartTag("upload");

			if (!StringUtils.isNullOrEmpty(title)) {
				xmlWriter.writeCompleteTag("title", title);
			}
			if (!StringUtils.isNullOrEmpty(description)) {
				xmlWriter.writeCompleteTag("description", description);
			}
			// The shared static formatter is cloned because SimpleDateFormat keeps mutable state
			// while formatting and is not thread-safe.
			xmlWriter.writeCompleteTag("upload-date", ((SimpleDateFormat) DATE_FORMAT.clone()).format(new Date()));
			xmlWriter.writeCompleteTag("upload-user", PermissionsData.getUserName(context, context.getCurrentUserID()));
			xmlWriter.writeCompleteTag("upload-host", request.getRemoteHost());

			xmlWriter.writeEndTag();

			// Now save sideCar XML file
			File sideCarFile = new File(uploadDirectory, FileUtils.getNameWithoutExtension(targetFile) + ".xml");
			// Where that name is taken (an uploaded .xml file, or an upload of the same base name), the whole file name is used
			if (sideCarFile.exists()) sideCarFile = new File(uploadDirectory, targetFile.getName() + ".xml");
			// The sidecar is written with the platform default charset, and the writer is closed
			// even if writing fails.
			BufferedWriter sideCarFileOut = new BufferedWriter(new FileWriter(sideCarFile));
			try
			{
				sideCarFileOut.write(sb.toString());
			}
			finally
			{
				sideCarFileOut.close();
			}

			// A null error message means success: the client is redirected to the forward URL if
			// one was given, and otherwise gets an empty response.
			sendResponse(response, fwdUrl, null);
		}
		catch(Exception ex) {
			// Any failure, including one after the file was already moved, is reported with the
			// exception's message.
			sendResponse(response, fwdUrl, "Error saving file on server: " + ex.getMessage());
		}
	}

	/**
	 * With an error and no forward URL the client gets 400; with a forward URL the error is
	 * attached as a query parameter and the client is redirected; with neither an error nor a URL
	 * nothing is written.
	 */
	private void sendResponse(HttpServletResponse response, String fwdUrl, String errorMessage) throws Exception {
		if (errorMessage != null) {
			if (fwdUrl == null) {
				System.out.println(errorMessage);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			// "/ui" becomes "/ui?error=..." while "/ui?x=1" becomes "/ui?x=1&error=...", with the
			// message URL-encoded.
			fwdUrl += (fwdUrl.contains("?") ? "&" : "?") + "error=" + Util.urlEncode(errorMessage);
		}

		if (fwdUrl != null) {
			System.out.println("Redirect to  '" + fwdUrl + "'");
			response.sendRedirect(fwdUrl);
		}
	}
	
	/**
	 * Looks up a source media file path, reusing the cached result only for unchecked lookups of
	 * the same ID. Every lookup that reaches the repository, checked or not, replaces the cache,
	 * including null results.
	 */
	private String getMediaPath(CatDVRestRequestContext context, int mediaId, boolean checkAccess) {
		String mediaPath = null;
		synchronized (this) {
			// For example, a checked request for media 7 fills the cache, and a later shared-link
			// request for media 7 returns that path without a repository call.
			if (!checkAccess && cachedMediaID != null && mediaId == cachedMediaID.intValue() )
				mediaPath = cachedMediaPath;
			else {
				SQLRepository repository = context.getRepository();
				SSourceMedia media = repository.getSourceMedia(mediaId, checkAccess);
				mediaPath = media == null ? null : media.file;

				cachedMediaID = mediaId;
				cachedMediaPath = mediaPath;
			}
		}
		return mediaPath;
	}
}
