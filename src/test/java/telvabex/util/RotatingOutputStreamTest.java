/*
 * Checks RotatingOutputStream in a temporary folder. It rolls over to a new file at a size limit,
 * with each file naming the other. It starts a fresh file after repeated flushes with no new
 * output. On opening, it deletes older log files with the same prefix beyond the number to keep.
 */
package telvabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RotatingOutputStreamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void movesToANewFileAtTheSizeLimitAndLinksBothFiles() throws Exception
	{
		File dir = tmp.getRoot();
		RotatingOutputStream out = new RotatingOutputStream(dir, "server", 10, false, false, 5, null);
		// Exactly ten bytes reaches the limit of 10.
		out.write("0123456789".getBytes());
		out.flush();
		// After the flush, further output goes to a second file.
		out.write("more".getBytes());
		out.close();

		File[] files = dir.listFiles();
		assertEquals(2, files.length);
		// listFiles gives no fixed order, so the first file is found by its content.
		File first = read(files[0]).startsWith("0123456789") ? files[0] : files[1];
		File second = (first == files[0] ? files[1] : files[0]);
		// The first file ends with a line naming the next file, and the second starts with a line
		// naming the previous one.
		assertEquals("0123456789{Next File: " + second.getPath() + "}\n", read(first));
		assertEquals("{Previous File: " + first.getPath() + "}\nmore", read(second));
	}

	@Test
	public void startsAFreshFileOnTheThirdFlushWithoutOutput() throws Exception
	{
		File dir = tmp.getRoot();
		RotatingOutputStream out = new RotatingOutputStream(dir, "server", 0, false, false, 5, null);
		out.write("hello".getBytes());
		// This flush carries "hello"; the two after it carry no new output.
		out.flush();
		out.flush();
		assertEquals(1, dir.list().length);
		// The third flush opens a second file.
		out.flush();
		assertEquals(2, dir.list().length);
		// The fresh file has had no output, so idle flushes keep it.
		out.flush();
		out.flush();
		out.flush();
		out.close();
		assertEquals(2, dir.list().length);
	}

	@Test
	public void deletesOldFilesBeyondTheNumberToKeep() throws Exception
	{
		File dir = tmp.getRoot();
		// The backdated files are an hour old, while server20200103-0000.log keeps its current
		// time.
		long hourAgo = System.currentTimeMillis() - 60 * 60 * 1000;
		for (String name : new String[] { "server20200101-0000X.log", "server20200102-0000.log", "server20200104-0000.log", "server20200105-0000.log", "other.log" }) {
			tmp.newFile(name).setLastModified(hourAgo);
		}
		tmp.newFile("server20200103-0000.log");

		// Opening the stream creates its own file, which is the sixth file counted below.
		new RotatingOutputStream(dir, "server", 0, false, false, 2, null).close();

		Set<String> left = new HashSet<String>(Arrays.asList(dir.list()));
		assertEquals(6, left.size());
		// Of the five other files, only server20200102-0000.log was deleted.
		assertTrue(left.containsAll(Arrays.asList("server20200101-0000X.log", "server20200103-0000.log", "server20200104-0000.log", "server20200105-0000.log", "other.log")));
	}
}
