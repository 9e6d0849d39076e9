/*
 * Runs a five-tab setup wizard window in which each tab is a SetupPage panel that loads from the
 * shared ServerPreferences and reports its own status. Next asks the current page's onNext to
 * finish its work and moves to the following tab only if the callback reports success. Finish does
 * the same and then checks page statuses before closing the window. The form observes
 * StatusMonitor: each notification refreshes the tab status icons and is passed on to every page.
 * The TAB_ constants must match both the order of the addTab calls and the order of the pages
 * array.
 */
package telvabex.catdv.controlpanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.MessageBox;

public class SetupForm extends JFrame implements Observer
{
	public static final int TAB_INSTALLATION = 0;
	public static final int TAB_LICENSING = 1;
	public static final int TAB_DATABASE = 2;
	public static final int TAB_WEBSERVER = 3;
	public static final int TAB_CATDVSERVER = 4;

	public interface Callback
	{
		public void complete(boolean success);
	}

	/**
	 * A wizard page: load fills it from the preferences, onNext finishes its step and must call
	 * the callback with the outcome, and getStatus returns a Status code used for the tab icon and
	 * for checkStatus.
	 */
	public interface SetupPage extends Observer
	{
		public void load(ServerPreferences prefs);
		public void onNext(Callback callback);
		public int getStatus();
	}

	private ControlFrame parent;
	private ServerPreferences prefs;
	private ServerConfiguration serverConfig;
	private SetupPage[] pages;
	private Integer initialTab;

	private static Icon unknownIcon = null;
	private static Icon okIcon = null;
	private static Icon warningIcon = null;
	private static Icon errorIcon = null;

	//
	// UI
	//

	private JTabbedPane tabbedPane;
	private JPanel headerPanel;
	private JLabel lblHeader;
	private JButton btnNext;
	private JButton btnPrev;
	private JButton btnCancel;
	private JButton btnFinish;
	private SetupForm_InstallPaths installPathsPanel;
	private SetupForm_Licensing licensingPanel;
	private SetupForm_Database databasePanel;
	private SetupForm_Server serverPanel;
	private SetupForm_WebServer webPanel;


	/**
	 * Create the frame.
	 */
	public SetupForm(ControlFrame controlFrame, ServerConfiguration serverConfig, Integer initialTab)
	{
		// Components are built first because updateTabs, called below, reads tabbedPane and the
		// panel fields.
		initComponents();
		
		StatusMonitor.getInstance().addObserver(this);

		parent = controlFrame;
		this.serverConfig = serverConfig;
		this.initialTab = initialTab;

		updateTabs();
	}

	/**
	 * Preferences are reloaded into every page each time the window is shown, not only on the
	 * first showing.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
			load();
	}

	private void initComponents()
	{
		setMaximumSize(new Dimension(800, 800));
		setSize(new Dimension(640, 640));
		setMinimumSize(new Dimension(640, 640));
		setIconImage(Toolkit.getDefaultToolkit().getImage(SetupForm.class.getResource("/telvabex/catdv/server/control/control_panel.png")));
		setTitle("CatDV Server Setup Wizard");

		BorderLayout borderLayout = (BorderLayout) getContentPane().getLayout();
		
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		// Adding the first tab fires this listener before the buttons exist, which is why
		// updateButtons checks them for null.
		tabbedPane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				updateButtons();
			}
		});
		tabbedPane.setFont(tabbedPane.getFont().deriveFont(13.0f));
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		
		installPathsPanel = new SetupForm_InstallPaths(this);	
		tabbedPane.addTab("Installation", null, installPathsPanel, null);
		
		licensingPanel = new SetupForm_Licensing(this);
		tabbedPane.addTab("Licensing", null, licensingPanel, null);
		
		databasePanel = new SetupForm_Database(this);	
		tabbedPane.addTab("Database", null, databasePanel, null);

		webPanel = new SetupForm_WebServer(this);	
		tabbedPane.addTab("Web Server", null, webPanel, null);

		serverPanel = new SetupForm_Server(this);
		tabbedPane.addTab("CatDV Server", null, serverPanel, null);
		
		JPanel buttonPanel = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) buttonPanel.getLayout();
		flowLayout_1.setAlignment(FlowLayout.RIGHT);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		buttonPanel.add(btnCancel);
		
		btnPrev = new JButton("< Prev");
		btnPrev.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Prev is disabled on the first tab, so the index never drops below 0.
				tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() - 1);
				updateButtons();
			}
		});
		buttonPanel.add(btnPrev);
		
		btnNext = new JButton("Next >");
		btnNext.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The tab is captured when Next is pressed, so the callback advances from that tab
				// even if it completes later.
				final int selectedTab = tabbedPane.getSelectedIndex();
				pages[selectedTab].onNext(new Callback()
				{
					public void complete(boolean success)
					{
						if (success)
						{
							tabbedPane.setSelectedIndex(selectedTab + 1);
							updateButtons();
						}
					}
				});
			}
		});
		buttonPanel.add(btnNext);
		
		btnFinish = new JButton("Finish");
		btnFinish.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int selectedTab = tabbedPane.getSelectedIndex();
				// Finish closes the window only when the current page succeeds and checkStatus
				// either finds no errors or the user confirms leaving.
				pages[selectedTab].onNext(new Callback()
				{
					public void complete(boolean success)
					{
						if (success && checkStatus())
						{
							dispose();
						}
					}
				});
			}
		});
		buttonPanel.add(btnFinish);
		
		Component leftMargin = Box.createHorizontalStrut(8);
		getContentPane().add(leftMargin, BorderLayout.WEST);
		
		Component rightMargin = Box.createHorizontalStrut(8);
		getContentPane().add(rightMargin, BorderLayout.EAST);
		
		headerPanel = new JPanel();
		getContentPane().add(headerPanel, BorderLayout.NORTH);
		headerPanel.setLayout(new BorderLayout(0, 0));
		
		lblHeader = new JLabel("<html><p>Use this form to perform one-off post-installation set up of the server. You shouldn't need to change these settings unless your environment changes.</p></html>");
		lblHeader.setPreferredSize(new Dimension(620, 40));
		lblHeader.setFont(lblHeader.getFont().deriveFont(Font.ITALIC | lblHeader.getFont().getStyle()));
		lblHeader.setForeground(Color.GRAY);
		lblHeader.setBorder(new EmptyBorder(8, 20, 8, 20));
		headerPanel.add(lblHeader);	}

	/**
	 * Called for StatusMonitor notifications; it refreshes the tabs first, then lets each page
	 * react to the same change.
	 */
	public void update(Observable o, Object arg)
	{
		updateTabs();

		for (int i = 0; i < pages.length; i++)
		{
			pages[i].update (o, arg);
		}
	}

	private void updateTabs()
	{
		// On the first call pages is null, so the array is built, the web tab is enabled and, if
		// preferences are already loaded, the web page is loaded from them.
		boolean webTabEnabled = pages != null && pages.length == 5 && tabbedPane.isEnabledAt(TAB_WEBSERVER);

		if (!webTabEnabled)
		{
			pages = new SetupPage[] { installPathsPanel, licensingPanel, databasePanel, webPanel, serverPanel };

			tabbedPane.setEnabledAt(TAB_WEBSERVER, true);
			updateButtons();
			if (prefs != null)
				pages[TAB_WEBSERVER].load(prefs);
		}

		for (int i = 0; i < pages.length; i++)
		{
			// Each tab's icon follows its page's status; e.g. a page reporting STATUS_WARNING
			// shows the warning icon.
			tabbedPane.setIconAt(i, getStatusIcon(pages[i].getStatus()));
		}
	}

	private void updateButtons()
	{
		if (btnPrev == null || btnNext == null || btnFinish == null)
			return;

		btnPrev.setEnabled(tabbedPane.getSelectedIndex() > 0);
		// Next is enabled only before the last tab (index below 4 with five pages); Finish is not
		// changed here.
		btnNext.setEnabled(tabbedPane.getSelectedIndex() < pages.length - 1);
	}

	private void load()
	{
		try
		{
			// Pages get the shared instance and edit it in place, so saveServerPreferences writes
			// whatever the pages changed.
			prefs = ServerPreferences.getInstance();

			for (int i = 0; i < pages.length; i++)
			{
				pages[i].load(prefs);
			}

			updateTabs();

			if (initialTab != null)
			{
				tabbedPane.setSelectedIndex(initialTab.intValue());
				// The requested tab is used once and then cleared, so later showings do not jump
				// back to it. Without one, a finished Installation page moves the wizard straight
				// to Licensing.
				initialTab = null;
			}
			else if (installPathsPanel.getStatus() == Status.STATUS_OK)
			{
				tabbedPane.setSelectedIndex(TAB_LICENSING);
			}

			updateButtons();
		}
		catch (Exception e)
		{
			MessageBox.reportError(this, "Load Preferences", e);
		}	
	}

	public ServerPreferences getServerPreferences()
	{
		return prefs;
	}

	public ServerConfiguration getServerConfiguration()
	{
		return serverConfig;
	}

	public void saveServerPreferences()
	{
		try
		{
			// A failed save is reported to the user; a failure to tell the server to re-read its
			// settings is ignored because that step is optional.
			prefs.save(this);
			try
			{
				// tell server to re-read settings from database (optional)
				DbManager dbMgr = DbManager.create(parent, serverConfig.getDatabaseURL());
				dbMgr.invalidateSettingsCache();
			}
			catch (Exception ex)
			{
			}
		}
		catch (Exception ex)
		{
			MessageBox.reportError(this, "Save Preferences", ex);
		}	
	}

	protected boolean checkStatus()
	{
		// pause to allow status monitor to register a change
		try
		{
			Thread.sleep(250);
		}
		catch (InterruptedException e)
		{
		}

		boolean ok = true;
		for (int i = 0; i < pages.length; i++)
		{
			// Only STATUS_ERROR counts against completion; warning and unknown statuses let the
			// window close without asking.
			ok &= pages[i].getStatus() != Status.STATUS_ERROR;
		}

		if (ok)
			return true;

		return MessageBox.askOKCancel(this, "Setup is not complete", "CatDV Server is not fully configured. Are you sure you want to leave setup?");
	}

	public void onStatusUpdated()
	{
		updateTabs();
	}

	// status: 0 unknown, 1 ok, 2 warning, anything else error
	private Icon getStatusIcon(int status)
	{
		// Each icon is loaded on first use and cached in a static field, so all forms share the
		// same instances.
		switch (status)
		{
			case Status.STATUS_OK:
				if (okIcon == null)
					okIcon = new ImageIcon(SetupForm.class.getResource("/telvabex/catdv/server/control/ok.png"));
				return okIcon;

			case Status.STATUS_WARNING:
				if (warningIcon == null)
					warningIcon = new ImageIcon(SetupForm.class.getResource("/telvabex/catdv/server/control/warning.png"));
				return warningIcon;

			case Status.STATUS_UNKNOWN:
				if (unknownIcon == null)
					unknownIcon = new ImageIcon(SetupForm.class.getResource("/telvabex/catdv/server/control/unknown.png"));
				return unknownIcon;

			default:
				if (errorIcon == null)
					errorIcon = new ImageIcon(SetupForm.class.getResource("/telvabex/catdv/server/control/error.png"));
				return errorIcon;
		}
	}
}
