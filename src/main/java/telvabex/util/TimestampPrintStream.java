/*
 * Stamps each line written through the PrintStream with the current local date and time. Bytes
 * pass through LineStamper, which writes the stamp just before the first byte of each line.
 */
package telvabex.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A PrintStream that starts every line with the date and time, for log files.
 */
public class TimestampPrintStream extends PrintStream
{
	public TimestampPrintStream(OutputStream out, boolean autoFlush)
	{
		super(new LineStamper(out), autoFlush);
	}

	private static class LineStamper extends FilterOutputStream
	{
		private boolean atLineStart = true;

		LineStamper(OutputStream out)
		{
			super(out);
		}

		@Override
		public void write(int b) throws IOException
		{
			if (atLineStart) {
				// FilterOutputStream's array writes call write(int) once per byte, so every byte
				// passes here. The stamp goes out before a line's first byte, not right after the
				// newline, so it shows when the line began and the last line gets no trailing
				// stamp.
				out.write(new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ").format(new Date()).getBytes());
			}
			out.write(b);
			// Only '\n' starts a new line, so the '\r' of "\r\n" stays at the end of the old line.
			atLineStart = (b == '\n');
		}
	}
}
