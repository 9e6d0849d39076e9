/*
 * Starts LogViewer through its main method on the Swing event thread for a three-line temporary
 * log, finds the visible viewer frame, and reads its text area or types into its text field. Every
 * Swing access goes through invokeAndWait. shownText polls because appended lines and filter
 * changes can show up only after a delay. Each test disposes the frame afterwards.
 */
package telvabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the log viewer as its main method starts it; needs a display (xvfb-run).
 */
public class LogViewerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File log;
	private LogViewer viewer;

	@Before
	public void openViewer() throws Exception
	{
		// The first test expects the window title to equal this file name.
		log = tmp.newFile("server.log");
		Files.write(log.toPath(), "Starting server\nERROR: disk full\nServer started\n".getBytes(StandardCharsets.UTF_8));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				LogViewer.main(new String[] { log.getPath() });
			}
		});
		// Picks the open frame that is a visible LogViewer; if there are several, the last one
		// wins.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof LogViewer && frame.isVisible()) {
				viewer = (LogViewer) frame;
			}
		}
	}

	@After
	public void closeViewer() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				viewer.dispose();
			}
		});
	}

	/**
	 * Searches depth first in component order and returns the first match, or null when there is
	 * none.
	 */
	private static <T extends Component> T find(Container container, Class<T> type)
	{
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The text shown once it satisfies the check, or the last text after ten seconds.
	 */
	private String shownText(String expected, boolean contains) throws Exception
	{
		String text = null;
		// 100 tries with 100 ms between them gives the ten-second limit.
		for (int i = 0; i < 100; i++) {
			FutureTask<String> read = new FutureTask<String>(new Callable<String>() {
				public String call()
				{
					// The text area is read on the event thread.
					return find(viewer.getContentPane(), JTextArea.class).getText();
				}
			});
			SwingUtilities.invokeAndWait(read);
			text = read.get();
			// With contains true it waits for the text to appear; with false it waits for it to
			// disappear.
			if (text.contains(expected) == contains) {
				break;
			}
			Thread.sleep(100);
		}
		return text;
	}

	@Test
	public void showsTheLinesOfTheFileGiven() throws Exception
	{
		assertEquals("server.log", viewer.getTitle());
		assertEquals("Starting server\nERROR: disk full\nServer started\n", shownText("Server started", true));
	}

	@Test
	public void followsLinesAppendedToTheFile() throws Exception
	{
		// Opened in append mode so the new line follows the existing ones.
		FileWriter out = new FileWriter(log, true);
		out.write("Client connected\n");
		out.close();
		assertTrue(shownText("Client connected", true).endsWith("Server started\nClient connected\n"));
	}

	@Test
	public void filterShowsOnlyMatchingLinesIgnoringCase() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run()
			{
				// Types the filter in lower case while the file has "ERROR".
				find(viewer.getContentPane(), JTextField.class).setText("error");
			}
		});
		// Waits until "Starting" is gone; only the line matching without regard to case should
		// remain.
		assertEquals("ERROR: disk full\n", shownText("Starting", false));
	}
}
