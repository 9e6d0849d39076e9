/*
 * Receives file uploads in two steps kept in the user's session state. A POST with filename,
 * fileSize and optional metadata creates an upload session backed by an empty temporary file and
 * returns it. Each PUT to /<ticket> appends its body to that file and adds to the byte count. When
 * the count equals the declared size, the file is moved into the folder named by the
 * web.uploadPath system property and an XML sidecar with date, user, host and metadata is written
 * beside it. Each PUT replies with the session, marked in-progress or complete.
 */
package telvabex.catdv.server.restapi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.restapi.dto.misc.FileUploadSession;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.common.rest.PostData;
import telvabex.common.rest.Reply;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.XMLWriter;
import telvabex.util.FileUtils;
import telvabex.util.StringUtils;
import telvabex.util.Util;

public class UploadHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	//
	// Constants
	//
	
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside the
     * synchronized block in processUploadedFile.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	//
	// Overrides
	//

	/**
	 * PUT requests carry the uploaded file content and are handled here, everything else goes to the base class
	 */
	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception
	{
		int requestMethod = context.getRequestMethod();
		
		// Method code 3 is handled here so the raw request body is streamed to disk rather than
		// passed to the base class.
		if(requestMethod == 3)
		{
			handlePut(context);
		}
		else
		{
			super.processRequest(context);
		}	
	}
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * This is called when a new upload operation is started. Here we create an upload session and return that back to the client
	 */
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		JSONObject jsonUploadDetails = postData.getJSONObject();
		
		String clientFilename = jsonUploadDetails.getString("filename");
		
		// filename is required; fileSize defaults to -1, which marks it as missing, so an explicit
		// -1 is rejected too.
		if(clientFilename == null) throw new IllegalArgumentException("Missing 'filename' parameter");

		long clientFileSize = jsonUploadDetails.getLong("fileSize", -1L);
		if(clientFileSize == -1L) throw new IllegalArgumentException("Missing 'fileSize' parameter");

		System.out.println("Uploading " + clientFilename + " " + clientFileSize);
		
		// Metadata is optional and is kept on the session until the upload completes.
		JSONObject metadata = (JSONObject)jsonUploadDetails.get("metadata");
		
        FileUploadSession uploadSession = context.getSessionState().createUploadSession(clientFilename, clientFileSize, metadata);

        //
        // Note: the temporary file keeps the extension of the client's file name
        //
        
        int extensionIndex = clientFilename.lastIndexOf(".");
        // "clip.mov" gives ".mov", "archive.tar.gz" gives ".gz", and a name without a dot gives
        // ".bin".
        String extension = (extensionIndex != -1) ? clientFilename.substring(extensionIndex) : ".bin";
		
		// The empty file is created in the JVM's temporary folder with the prefix "catdv".
		File tempFile = File.createTempFile("catdv", extension);
        
        System.out.println("Using " + tempFile);
        				
        uploadSession.uploadFile = tempFile;
        
        return uploadSession;
	}

	/**
	 * The is where we receive some (or all) of the uploaded file content
	 */
	private void handlePut(CatDVRestRequestContext context) throws Exception
	{
		// The ticket in the path selects the session created by an earlier POST.
		String ticket = context.getFirstSelector();
		
        FileUploadSession uploadSession = context.getSessionState().getUploadSession(ticket);		
		
		HttpServletRequest request = context.getRequest();
		
        //
		// Append incoming data to provided temporary file
        //
        
        InputStream is = null;
		OutputStream fileStream = null;
		
		try
		{
			is = request.getInputStream();
			// Append mode lets successive PUTs build the file in the order the client sends its
			// chunks.
			fileStream = new FileOutputStream(uploadSession.uploadFile, true);
			
			byte[] buffer = new byte[BUFFER_SIZE];
	        
	        int numBytes;
	        
	        // bytesUploaded carries over between PUTs, so it counts the whole file so far, not
	        // just this request.
	        while((numBytes = is.read(buffer)) > 0) 
	        {
	        	fileStream.write(buffer, 0, numBytes);
	        	uploadSession.bytesUploaded += numBytes;
	        }
		}
		finally
		{
			// Both streams are closed even when copying fails.
			if(fileStream != null) fileStream.close();
			if(is != null) is.close();
		}
        
		// The check is exact equality: with fileSize 1000, PUTs of 600 and then 400 complete the
		// upload, while a count that passes the size never completes.
		if(uploadSession.bytesUploaded == uploadSession.fileSize)
		{
			uploadSession.status = "complete";

			processUploadedFile(context, uploadSession);
		}
		else
		{
			uploadSession.status = "in-progress";
		}
		
		super.sendReply(context, new Reply(uploadSession));
	}
	
	/**
	 * Move the temporary file into the server side upload directory
	 */
	private void processUploadedFile(CatDVRestRequestContext context, FileUploadSession uploadSession) throws Exception
	{
		HttpServletRequest request = context.getRequest();
		
		// Without this property the upload fails and the temporary file stays where it is.
		String uploadDirectory = System.getProperty("web.uploadPath");

		if(StringUtils.isNullOrEmpty(uploadDirectory))
		{
			throw new RuntimeException("Web Client Upload Path not set");
		}
		
		File temporaryFile = uploadSession.uploadFile;
		// Only the client's base file name is used so the file stays inside the upload directory
		File targetFile = new File(uploadDirectory, new File(uploadSession.filename).getName());
		
		// moveFile returning false raises an error whose message notes whether the target already
		// exists.
		if(!FileUtils.moveFile(temporaryFile, targetFile))
		{
			throw new RuntimeException("Failed to move file into upload directory on server" + (targetFile.exists() ? " (target exists)" : ""));
		}
		else
		{
			//
			// Write out metadata sidecar
			//
			
			StringBuffer sb = new StringBuffer();
			// The sidecar XML is built in memory first and written out only after it is complete.
			XMLWriter xmlWriter = new XMLWriter(sb);
			xmlWriter.writeStartDocument();
			
			xmlWriter.writeStartTag("upload");
			
			String uploadDate;
			synchronized(DATE_FORMAT)
			{
				uploadDate = DATE_FORMAT.format(new Date());
			}
			xmlWriter.writeCompleteTag("upload-date", uploadDate);
			// The user recorded is the name of the current user ID.
			xmlWriter.writeCompleteTag("upload-user", PermissionsData.getUserName(context, context.getCurrentUserID()));
			xmlWriter.writeCompleteTag("upload-host", request.getRemoteHost());
			
			if(uploadSession.metadata != null)
			{
				// Only metadata given in the POST is written; nested maps are flattened into the
				// same element.
				writeMetada(context, uploadSession.metadata, xmlWriter);
			}
			
			xmlWriter.writeEndTag();
			
			// For a target "clip.mov" the sidecar is normally "clip.xml".
			File sideCarFile = new File(uploadDirectory, FileUtils.getNameWithoutExtension(targetFile) + ".xml");
			// Where that name is taken (an uploaded .xml file, or an upload of the same base name), the whole file name is used
			if (sideCarFile.exists()) sideCarFile = new File(uploadDirectory, targetFile.getName() + ".xml");

			// FileWriter uses the platform's default character encoding.
			BufferedWriter sideCarFileOut = new BufferedWriter(new FileWriter(sideCarFile));
			try
			{
				sideCarFileOut.write(sb.toString());
			}
			finally
			{
				sideCarFileOut.close();
			}
			
			System.out.println("Successfully uploaded " + targetFile);
		}
	}
	
	private void writeMetada(CatDVRestRequestContext context, Map<String, Object> metadata, XMLWriter xmlWriter) throws Exception
	{
		// Entries with null values are skipped, and nested Map values are written recursively at
		// the same level with no wrapper element.
		Iterator<String> i = metadata.keySet().iterator();
		
		while(i.hasNext())
		{
			String key = i.next();
			Object value = metadata.get(key);
			
			if(value != null)
			{
				if(value instanceof Map)
				{
					writeMetada(context, (Map)value, xmlWriter);
				}
				else
				{
					SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, 2, key);
					
					// A key matching a field definition becomes USER<n> with n = userFieldIndex +
					// 1, so index 0 gives USER1, with the field's name as an attribute.
					if(fieldDefinition != null)
					{
						xmlWriter.writeStartTag("USER" + (fieldDefinition.userFieldIndex + 1));
						xmlWriter.writeAttribute("name", fieldDefinition.name);
						xmlWriter.write(value.toString());
						xmlWriter.writeEndTag();
					}
					else
					{
						// Any other key becomes an element named by its XML-encoded key, holding
						// the value's string form.
						xmlWriter.writeCompleteTag(Util.xmlEncode(key, true), value.toString());
					}
				}
			}
		}
	}
}
