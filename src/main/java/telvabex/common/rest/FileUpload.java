package telvabex.common.rest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tomcat.util.http.fileupload.MultipartStream;

/**
 * Reads a multipart/form-data body. The boundary is taken from the body's first line, so the
 * stream is all that is needed. Form fields are returned by name; the uploaded file is saved to
 * a temporary file whose path is returned as "filepath", and its name on the client as
 * "clientFilename" unless a form field of that name is sent.
 */
public class FileUpload
{
	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private InputStream inputStream;

	public FileUpload(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public Map<String, String> processFormData() throws IOException
	{
		BufferedInputStream in = new BufferedInputStream(inputStream);
		in.mark(1024);
		ByteArrayOutputStream firstLine = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			firstLine.write(b);
		in.reset();
		String delimiter = firstLine.toString("ISO-8859-1").trim();
		if (!delimiter.startsWith("--"))
			throw new IOException("Not multipart form data");

		MultipartStream multipart = new MultipartStream(in, delimiter.substring(2).getBytes("ISO-8859-1"), 8192, null);
		multipart.setHeaderEncoding("UTF-8");
		Map<String, String> properties = new HashMap<String, String>();
		boolean nextPart = multipart.skipPreamble();
		while (nextPart)
		{
			String headers = multipart.readHeaders();
			Matcher filename = FILENAME.matcher(headers);
			if (filename.find())
			{
				File file = File.createTempFile("upload", ".tmp");
				OutputStream out = new FileOutputStream(file);
				try
				{
					multipart.readBodyData(out);
				}
				finally
				{
					out.close();
				}
				properties.put("filepath", file.getPath());
				if (!properties.containsKey("clientFilename"))
					properties.put("clientFilename", filename.group(1));
			}
			else
			{
				Matcher name = NAME.matcher(headers);
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				multipart.readBodyData(value);
				if (name.find())
					properties.put(name.group(1), value.toString("UTF-8"));
			}
			nextPart = multipart.readBoundary();
		}
		return properties;
	}
}
