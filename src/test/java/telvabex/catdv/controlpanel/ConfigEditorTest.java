/*
 * Checks that pressing OK in the server settings dialog rewrites catdv.properties but keeps the
 * catdv.fields value already there. It lays out a temporary install, writes that value to the file
 * and reloads the preferences. Then it builds the editor on the Swing event thread, clicks its
 * private OK button through reflection and reads the file back.
 */
package telvabex.catdv.controlpanel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server settings dialog on a temporary install folder; needs a display (xvfb-run).
 */
public class ConfigEditorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savingKeepsTheStoredFieldDefinitionSet() throws Exception
	{
		File install = folder.newFolder("install");
		TestInstall.configure(install, "jdbc:h2:" + new File(install, "db/catdv").getPath(), "rmi://localhost:1/CatDVServer");
		File props = new File(install, "catdv.properties");
		try (FileOutputStream out = new FileOutputStream(props))
		{
			out.write("catdv.fields=Sports\n".getBytes("UTF-8"));
		}
		// The reload comes after the file is written, so the preferences include catdv.fields
		// before the editor reads the configuration.
		ServerPreferences.getInstance().load();

		// invokeAndWait returns only after the click has been handled. An exception thrown inside
		// is wrapped and comes back as an InvocationTargetException, which fails the test.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				ConfigEditor editor = new ConfigEditor(null, ServerConfiguration.getInstance());
				Field ok = ConfigEditor.class.getDeclaredField("okBtn");
				ok.setAccessible(true);
				((JButton) ok.get(editor)).doClick();
			}
			catch (Exception ex)
			{
				throw new IllegalStateException(ex);
			}
		});

		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(props))
		{
			saved.load(in);
		}
		assertEquals("Sports", saved.getProperty("catdv.fields"));
	}
}
