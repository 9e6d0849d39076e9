package telvabex.jbrowse.generic;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Base of the browser's windows. It counts the open windows, and the application exits when the
 * last one is closed. A host application that opens a browser window inside its own process sets
 * a high count first, so that closing the window never ends the process.
 */
public class ApplicationFrame extends JFrame
{
	private static int openFrameCount = 0;

	public static synchronized void setOpenFrameCount(int count)
	{
		openFrameCount = count;
	}

	public ApplicationFrame(String title)
	{
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		synchronized (ApplicationFrame.class)
		{
			openFrameCount++;
		}
		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				frameClosed();
				synchronized (ApplicationFrame.class)
				{
					if (--openFrameCount <= 0)
						System.exit(0);
				}
			}
		});
	}

	/**
	 * Called once the window has been closed, to release what it holds.
	 */
	protected void frameClosed()
	{
	}
}
