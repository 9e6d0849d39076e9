package telvabex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Serialises RMI results into byte arrays: zip compresses the Java serialisation with GZIP, pack
 * leaves it uncompressed.
 */
public class ObjectZipper
{
	public static byte[] zip(Object obj) throws IOException
	{
		return serialise(obj, true);
	}

	public static byte[] pack(Object obj) throws IOException
	{
		return serialise(obj, false);
	}

	private static byte[] serialise(Object obj, boolean compress) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = (compress ? new GZIPOutputStream(bytes) : bytes);
		ObjectOutputStream objOut = new ObjectOutputStream(out);
		objOut.writeObject(obj);
		objOut.close();
		return bytes.toByteArray();
	}
}
