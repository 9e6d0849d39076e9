/*
 * Drives the setup wizard through its private fields. open lays out a new install and shows the
 * form at one tab. type and press set text and click buttons by field name, and answer closes
 * whatever message the wizard raises. tab, saved and stored read back the selected page,
 * catdv.properties and the settings as loaded from preferences. Most tests try a bad value and
 * check the message, and that the wizard stays on its page or resets the field, then check what
 * was stored. close detaches the form from the status monitor and disposes it.
 */
package telvabex.catdv.controlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telvabex.catdv.controlpanel.logic.StatusMonitor;

/**
 * Steps through the setup wizard's pages on a temporary install folder; needs a display (xvfb-run).
 * Nothing listens at the server URL, so no page offers to restart the server.
 */
public class SetupFormTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File install;
	private SetupForm form;

	private void open(final int tab) throws Exception
	{
		install = folder.newFolder("install");
		final ServerConfiguration config = TestInstall.configure(install, h2Url(new File(install, "db/catdv").getPath()), "rmi://localhost:1/CatDVServer");
		// Reads the server status for the new configuration before the form is built.
		StatusMonitor.getInstance().getServerStatus(true, false);
		SwingUtilities.invokeAndWait(() -> {
			form = new SetupForm(null, config, tab);
			form.setVisible(true);
		});
	}

	/**
	 * The URL the wizard's Database page makes for the built-in database.
	 */
	private static String h2Url(String path)
	{
		// This must match the wizard's text exactly, since the database test compares saved URLs
		// with it for equality.
		return "jdbc:h2:" + path + ";USER=catdv;PASSWORD=catdv;AUTO_SERVER=TRUE;MODE=MySQL;NON_KEYWORDS=VALUE";
	}

	@After
	public void close() throws Exception
	{
		// StatusMonitor is a shared singleton, so the form is removed as its observer before
		// disposal. Otherwise later updates would reach a disposed form.
		StatusMonitor.getInstance().deleteObserver(form);
		SwingUtilities.invokeAndWait(() -> form.dispose());
	}

	/**
	 * Only fields declared in the owner's own class are found, and a wrong name throws
	 * NoSuchFieldException. The cast is unchecked, so a wrong type surfaces as a
	 * ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/**
	 * page names a panel field of the form; name names a text field inside that panel.
	 */
	private JTextField text(String page, String name) throws Exception
	{
		return field(field(form, page), name);
	}

	private void type(String page, String name, final String value) throws Exception
	{
		final JTextField text = text(page, name);
		SwingUtilities.invokeAndWait(() -> text.setText(value));
	}

	/**
	 * Presses a page's button, or the wizard's when page is null, and waits while the event thread
	 * is busy (a message it shows stays open).
	 */
	private void press(String page, String button) throws Exception
	{
		final JButton b = field(page == null ? form : field(form, page), button);
		// invokeLater, because the click may open a modal message, and invokeAndWait would then
		// block until it was answered. The empty invokeAndWait returns once the events queued
		// ahead of it have run. A modal dialog keeps pumping events, so it returns even while the
		// message stays open.
		SwingUtilities.invokeLater(() -> b.doClick());
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Closes the message the wizard shows with the given answer, and returns its text.
	 */
	private static String answer(final int option) throws Exception
	{
		// Polls up to 100 times, 100 ms apart (about ten seconds), and takes the first showing
		// JDialog it finds.
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof JDialog && window.isShowing())
				{
					// This assumes the dialog's first content component is its JOptionPane, as in
					// the dialogs JOptionPane builds itself.
					final JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					// Setting the value hides the option pane's dialog and is what the showing
					// call returns as the user's choice.
					SwingUtilities.invokeAndWait(() -> pane.setValue(option));
					// and lets the code that showed it go on
					SwingUtilities.invokeAndWait(() -> {});
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No message shown");
	}

	private int tab() throws Exception
	{
		return ((JTabbedPane) field(form, "tabbedPane")).getSelectedIndex();
	}

	private Properties saved() throws Exception
	{
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(install, "catdv.properties")))
		{
			props.load(in);
		}
		return props;
	}

	/**
	 * The panel's settings as it reads them from the preferences when it starts.
	 */
	private static ServerConfiguration stored()
	{
		// All-null arguments rebuild the configuration from stored preferences rather than using
		// the in-memory one the form edits. Asserts on it therefore prove a value was persisted.
		return ServerConfiguration.createInstance(null, null, null);
	}

	@Test
	public void installPathMustHoldTheServer() throws Exception
	{
		open(SetupForm.TAB_INSTALLATION);
		type("installPathsPanel", "txtInstallPath", folder.getRoot().getPath());
		press(null, "btnNext");
		// The temporary root holds no launchServer, so Next is refused and the wizard stays on the
		// Installation page.
		assertEquals("Can't find launchServer", answer(JOptionPane.OK_OPTION));
		assertEquals(SetupForm.TAB_INSTALLATION, tab());

		// lay puts launchServer in this folder, so Next moves on to Licensing and the path is
		// stored.
		File other = TestInstall.lay(folder.newFolder("other"));
		type("installPathsPanel", "txtInstallPath", other.getPath());
		press(null, "btnNext");
		assertEquals(SetupForm.TAB_LICENSING, tab());
		assertEquals(other.getPath(), stored().getInstallPath());
	}

	@Test
	public void licenceIsSavedButAnInvalidCodeIsRefused() throws Exception
	{
		open(SetupForm.TAB_LICENSING);
		type("licensingPanel", "userField", "Test User");
		type("licensingPanel", "regcodeField", "1234-5678-9ABC-DEF0");
		press(null, "btnNext");
		// The code is refused and the wizard stays on Licensing, yet the user and code were
		// already written to catdv.properties.
		answer(JOptionPane.OK_OPTION);
		assertEquals(SetupForm.TAB_LICENSING, tab());
		assertEquals("Test User", saved().getProperty("reg.user"));
		assertEquals("1234-5678-9ABC-DEF0", saved().getProperty("reg.code"));
	}

	@Test
	public void databaseIsSavedAndAnEmptyOneMustBeInstalled() throws Exception
	{
		open(SetupForm.TAB_DATABASE);
		String path = new File(install, "db/other").getPath();
		type("databasePanel", "txtDatabase", path);
		press(null, "btnNext");
		// Cancelling the schema install keeps the Database page. The URL built from the path is
		// still saved, both to the file and to the preferences.
		assertEquals("Setup will now install the CatDV database schema.", answer(JOptionPane.CANCEL_OPTION));
		assertEquals(SetupForm.TAB_DATABASE, tab());

		assertEquals(h2Url(path), saved().getProperty("catdv.database"));
		assertEquals(h2Url(path), stored().getDatabaseURL());
	}

	@Test
	public void webServerPortIsCheckedAndSaved() throws Exception
	{
		open(SetupForm.TAB_WEBSERVER);
		type("webPanel", "txtBuiltInServerPort", "80a");
		press("webPanel", "btnApply");
		// A port with a letter gives a message naming the value, and the field goes back to 8080.
		assertTrue(answer(JOptionPane.OK_OPTION).contains("80a"));
		assertEquals("8080", text("webPanel", "txtBuiltInServerPort").getText());

		type("webPanel", "txtBuiltInServerPort", "8181");
		press("webPanel", "btnApply");
		assertEquals("8181", saved().getProperty("web.port"));
		assertEquals(8181, stored().getWebServerPort());
	}

	@Test
	public void serverSettingsAreCheckedAndSaved() throws Exception
	{
		open(SetupForm.TAB_CATDVSERVER);
		type("serverPanel", "txtRmiPort", "99999");
		press("serverPanel", "btnApply");
		// 99999 is above the largest TCP port, 65535, so Apply shows this message and the field
		// returns to 1099.
		assertEquals("Invalid RMI port: Port out of range: 99999", answer(JOptionPane.OK_OPTION));
		assertEquals("1099", text("serverPanel", "txtRmiPort").getText());

		type("serverPanel", "txtRmiPort", "1199");
		type("serverPanel", "txtServerUrl", "rmi://127.0.0.1:1/CatDVServer");
		press("serverPanel", "btnApply");
		assertEquals("1199", saved().getProperty("catdv.rmiport"));
		assertEquals("rmi://127.0.0.1:1/CatDVServer", stored().getServerURL());
	}
}
