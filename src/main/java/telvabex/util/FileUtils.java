package telvabex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils
{
	/**
	 * Moves a file, across file systems too. Returns false if the move failed, as it does when a
	 * file is already at the target.
	 */
	public static boolean moveFile(File from, File to)
	{
		try {
			Files.move(from.toPath(), to.toPath());
			return true;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static String getNameWithoutExtension(File file)
	{
		String name = file.getName();
		int p = name.lastIndexOf('.');
		return (p > 0 ? name.substring(0, p) : name);
	}
}
