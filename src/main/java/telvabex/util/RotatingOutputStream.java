/*
 * Writes log output into a rolling series of files in one directory. Each switch goes through
 * startNextFile, which sets the next rollover time, prunes older files sharing the base name,
 * picks an unused name and links the old and new files with marker lines. The write methods pass
 * bytes through and count them; size and time checks run from flush, so a file can pass the limit
 * by whatever was written since the last flush.
 */
package telvabex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class RotatingOutputStream extends OutputStream
{
	private static int _numInstances;
	
	
	/**
	 * True once any constructor has run, since only the constructor changes the counter.
	 */
	public static boolean isInUse()
	{
		return _numInstances>0;
	}

	public RotatingOutputStream(File dir, String baseName, long fileSizeLimit, boolean onePerDay, boolean firstSpecial, int numToKeep, PrintStream errorStream) throws IOException
	{
		_numInstances++;
		
		_dir = dir;
		_baseName = baseName;
		_fileSizeLimit = fileSizeLimit;
		_onePerDay = onePerDay;
		_firstSpecial = firstSpecial;
		_numToKeep = numToKeep;
		_errorStream = errorStream;

		startNextFile("init");
	}
	
	private void startNextFile(String reason) throws IOException
	{
		if (_onePerDay) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.getTimeInMillis();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long lastMidnight = cal.getTimeInMillis();
			
			// Rollover is the next midnight, pushed a further day when that is under ten minutes
			// away: at 23:55 the file started now runs until the midnight after next.
			_rolloverTime = lastMidnight+ONE_DAY;
			if (_rolloverTime<System.currentTimeMillis()+TEN_MINUTES) {
				_rolloverTime+=ONE_DAY;
			}
		}
		else {
			// Zero disables the time check in maybeSwitchFile.
			_rolloverTime = 0;
		}

		boolean firstTime = (_currentOutputStream==null);	
		if (firstTime && _firstSpecial) {
			// The first file of a run with _firstSpecial set rolls over ten minutes after opening
			// and gets X appended to its name.
			_rolloverTime = System.currentTimeMillis() + TEN_MINUTES;
		}

		String[] files = _dir.list();
		if (files==null) {
			throw new IOException("Can't read "+_dir);
		}

		Arrays.sort(files);

		int firstIndex = -1;

		boolean seenStar = false;	
		for (int i=files.length-1; i>=0; i--) {
			if (files[i].startsWith(_baseName)) {				
				if (firstIndex<0) {
					firstIndex = i;
				}

				boolean isStarred = files[i].endsWith("X.log");

				int numKeep =  (!firstTime && _numToKeep>0) ? _numToKeep : 1;
				// Keeps the newest name ending in X.log and any entry within _numToKeep positions
				// of the newest match, counted over the whole sorted listing: with _numToKeep 3
				// and that match at index 10, indices 8 to 10 stay.
				boolean keep = (isStarred && !seenStar) || (i>firstIndex-_numToKeep);
				
				if (isStarred) {
					seenStar = true;
				}
				
				if (!keep) {
					File f = new File(_dir, files[i]);
					// Files modified within the last ten minutes survive even when not kept.
					if (f.lastModified()<=System.currentTimeMillis()-TEN_MINUTES) {
						f.delete();
					}
				}
			}
		}
		
		String name = _baseName+Timestamp.now().toYMDHMSString().substring(0,13);
		if (firstTime && _firstSpecial) {
			name+="X";
		}

		File file = new File(_dir, name+".log");
		int count = 0;
		// A name already taken gets -1, -2 and so on until an unused one is found.
		while (file.exists()) {
			file = new File(_dir, name+"-"+(++count)+".log");
		}

		if (_errorStream!=null) {
			_errorStream.println("Opening log file "+file);
		}
		
		try {
			// The new file opens before the old one closes, and on a switch the fields change only
			// after both marker lines are written; if that fails the new stream is closed and the
			// exception rethrown.
			FileOutputStream newOutputStream = new FileOutputStream(file);

			if (_currentOutputStream!=null) {
				try {
				String msg = "{Next File: "+file+"}\n";
				_currentOutputStream.write(msg.getBytes("UTF-8"));
				_currentOutputStream.close();
				msg = "{Previous File: "+_currentFilename+"}\n";
				newOutputStream.write(msg.getBytes("UTF-8"));
				}
				catch (IOException e) {
					newOutputStream.close();
					throw e;
				}
			}

			_currentOutputStream = newOutputStream;
			_currentFilename = file.getPath();
			_bytesWritten = 0;
		}
		catch (IOException ex) {
			if (_errorStream!=null) {
				ex.printStackTrace(_errorStream);
			}
			throw ex;
		}
	}

	private void maybeSwitchFile() throws IOException
	{
		if (_fileSizeLimit>0 && _bytesWritten>=_fileSizeLimit) {
			startNextFile("size");
		}
		else if (_rolloverTime>0 && System.currentTimeMillis()>_rolloverTime) {
			startNextFile("time");
		}
	}
	
	@Override
	public synchronized void flush() throws IOException
	{
		_currentOutputStream.flush();
		
		// Nothing written since the last two flushes: start a fresh file
		if (_bytesFlushed==_bytesWritten && _bytesWritten>0 && _previousFlushed==_bytesFlushed) {
			startNextFile("flush");
		}
		else {
			maybeSwitchFile();
		}
		
		// After 100 bytes, three flushes with no writes between them leave previous, flushed and
		// written all at 100 on the third, which starts a new file and resets the written count.
		_previousFlushed = _bytesFlushed;
		_bytesFlushed = _bytesWritten;
	}

	@Override
	public synchronized void close() throws IOException
	{
		_currentOutputStream.close();
	}

	@Override
	public synchronized void write(int b) throws IOException
	{
		_currentOutputStream.write(b);
		_bytesWritten++;
	}

	@Override
	public synchronized void write(byte[] b) throws IOException
	{
		_currentOutputStream.write(b);
		_bytesWritten+=b.length;
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		_currentOutputStream.write(b, off, len);
		_bytesWritten+=len;
	}

	private File _dir;
	private String _baseName;
	private long _fileSizeLimit;
	private boolean _onePerDay;
	private boolean _firstSpecial;
	private int _numToKeep;
	private PrintStream _errorStream;
	
	private String _currentFilename;
	private OutputStream _currentOutputStream;
	private long _bytesWritten;
	private long _rolloverTime;
	private long _bytesFlushed;
	private long _previousFlushed;

	private final static long ONE_DAY = 1000*60*60*24;
	private final static long TEN_MINUTES = 1000*60*10;	
}
