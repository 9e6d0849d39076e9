package telvabex.catdv.server.restapi.dto.misc;

import java.io.File;
import java.util.Map;

import telvabex.common.rest.serialization.DoNotSerialize;

/**
 * A file being uploaded in parts under a ticket. Its status goes "new", "in-progress",
 * "complete".
 */
public class FileUploadSession
{
	public String							ticket;
	public String							filename;
	public long								fileSize;
	public long								bytesUploaded;
	public String							status;
	public Map<String, Object>				metadata;
	/** The server's temporary file, which clients are not told of. */
	@DoNotSerialize
	public File								uploadFile;

	public FileUploadSession(String ticket)
	{
		this.ticket = ticket;
	}
}
