/*
 * Lets the user edit the server's RMI host and port and the control panel's server URL, and shows
 * the server's live status with a start-up progress bar. load fills the fields and starts a
 * background status check. apply, reached from the Apply button or from onNext, validates the
 * values, saves them and then checks the status again. Each status that arrives goes through
 * setStatus, which updates the labels, the start button's caption and the progress bar, and then
 * tells the parent form. While the server is starting, a 500 ms timer keeps calling
 * showStartupProgress until start-up ends, and then the status is read once more.
 */
package telvabex.catdv.controlpanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import telvabex.catdv.controlpanel.SetupForm.Callback;
import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.InlineWorker;
import telvabex.util.MessageBox;
import telvabex.util.StringUtils;
import telvabex.util.Task;

/**
 * Setup page for the CatDV Server itself: the RMI host name and port the server publishes itself
 * on (saved to the server's properties file), the server URL the control panel connects to (saved
 * to the control panel's configuration), the server status and its start-up progress.
 */
public class SetupForm_Server extends JPanel implements SetupForm.SetupPage
{
	// Control panel objects
	private SetupForm parent;
	/**
	 * Singleton that holds the server URL: load reads it and apply writes it, while the RMI host
	 * and port live in the parent's ServerPreferences instead.
	 */
	private ServerConfiguration serverConfig;
	/**
	 * Last status passed to setStatus; getStatus and onNext read its status code rather than
	 * asking the server again.
	 */
	private Status serverStatus;
	// Refreshes the start-up progress bar while the server is starting
	private Timer progressTimer;

	// UI components
	private JLabel lblStatus;
	/**
	 * Holds the status details, which setStatus wraps in HTML so that multi-line details break;
	 * the start task also writes its progress messages here.
	 */
	private JLabel lblDetails;
	/**
	 * Range 0 to 100, matching the percentage that showStartupProgress reads from
	 * StatusMonitor.getServerStartupProgress.
	 */
	private JProgressBar progressBar;
	/**
	 * apply trims the text of these fields before comparing or saving it, so surrounding spaces
	 * are not stored.
	 */
	private JTextField txtRmiHost;
	private JTextField txtRmiPort;
	private JTextField txtServerUrl;
	private JButton btnSetDefaults;
	private JButton btnApply;
	/**
	 * setStatus switches the caption between Start Server and Restart Server depending on whether
	 * the status is STATUS_ERROR; both captions run the same startServer.
	 */
	private JButton btnStartServer;


	public SetupForm_Server()
	{
		// Components are built first, so the fields exist before anything loads into them; with
		// this constructor alone, parent stays null.
		initialiseComponent();
		serverConfig = ServerConfiguration.getInstance();
		// Placeholder until the first status check completes.
		serverStatus = new Status(Status.STATUS_UNKNOWN, "Waiting...", "");
		// The timer is created stopped and only showStartupProgress starts it; each tick calls
		// showStartupProgress again, so polling continues while start-up is reported and stops at
		// the first tick that finds it over.
		progressTimer = new Timer(500, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showStartupProgress();
			}
		});
	}

	/**
	 * parent must be set before load, apply, onNext or setStatus run.
	 */
	public SetupForm_Server(SetupForm parent)
	{
		// Delegates so that component setup, the configuration lookup and the timer are shared by
		// both constructors.
		this();
		this.parent = parent;
	}

	private void initialiseComponent()
	{
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[] {0, 0};
		gbl_contentPanel.rowHeights = new int[] {0, 0, 0};
		// One column; row 1, the settings panel, has weight 1.0, so extra height goes below the
		// status panel and the NORTH anchor keeps the settings at the top of their cell.
		gbl_contentPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		setLayout(gbl_contentPanel);

		/*
		 * Status Panel
		 */
		{
			JPanel statusPanel = new JPanel();
			GridBagConstraints gbc_statusPanel = new GridBagConstraints();
			gbc_statusPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_statusPanel.insets = new Insets(4, 4, 8, 4);
			gbc_statusPanel.gridx = 0;
			gbc_statusPanel.gridy = 0;
			add(statusPanel, gbc_statusPanel);
			statusPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Status", TitledBorder.LEFT, TitledBorder.TOP, statusPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
			GridBagLayout gbl_statusPanel = new GridBagLayout();
			gbl_statusPanel.columnWidths = new int[] {0, 0};
			// The details row is at least 26 pixels high.
			gbl_statusPanel.rowHeights = new int[] {0, 26, 0, 0};
			gbl_statusPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			gbl_statusPanel.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
			statusPanel.setLayout(gbl_statusPanel);

			lblStatus = new JLabel("Not Connected");
			lblStatus.setFont(lblStatus.getFont().deriveFont(lblStatus.getFont().getStyle() | Font.BOLD));
			GridBagConstraints gbc_lblStatus = new GridBagConstraints();
			gbc_lblStatus.fill = GridBagConstraints.HORIZONTAL;
			gbc_lblStatus.insets = new Insets(8, 8, 2, 0);
			gbc_lblStatus.gridx = 0;
			gbc_lblStatus.gridy = 0;
			statusPanel.add(lblStatus, gbc_lblStatus);

			lblDetails = new JLabel("");
			// The minimum height keeps the details row from collapsing when its text is empty.
			lblDetails.setMinimumSize(new Dimension(10, 32));
			GridBagConstraints gbc_lblDetails = new GridBagConstraints();
			gbc_lblDetails.insets = new Insets(2, 8, 2, 0);
			gbc_lblDetails.anchor = GridBagConstraints.WEST;
			gbc_lblDetails.gridx = 0;
			gbc_lblDetails.gridy = 1;
			statusPanel.add(lblDetails, gbc_lblDetails);

			// Shown only while the server is starting
			progressBar = new JProgressBar(0, 100);
			// Hidden at first; showStartupProgress shows it only while the monitor reports
			// start-up with progress below 100.
			progressBar.setVisible(false);
			GridBagConstraints gbc_progressBar = new GridBagConstraints();
			gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
			gbc_progressBar.insets = new Insets(2, 8, 8, 8);
			gbc_progressBar.gridx = 0;
			gbc_progressBar.gridy = 2;
			statusPanel.add(progressBar, gbc_progressBar);
		}

		/*
		 * Server Settings Panel
		 */
		{
			JPanel settingsPanel = new JPanel();
			settingsPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "CatDV Server", TitledBorder.LEADING, TitledBorder.TOP, settingsPanel.getFont().deriveFont(settingsPanel.getFont().getStyle() | Font.BOLD), null));
			GridBagConstraints gbc_settingsPanel = new GridBagConstraints();
			gbc_settingsPanel.anchor = GridBagConstraints.NORTH;
			gbc_settingsPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_settingsPanel.insets = new Insets(2, 4, 0, 4);
			gbc_settingsPanel.gridx = 0;
			gbc_settingsPanel.gridy = 1;
			add(settingsPanel, gbc_settingsPanel);
			GridBagLayout gbl_settingsPanel = new GridBagLayout();
			// The label column is at least 110 pixels wide so that the labels line up; column 1
			// has weight 1 and takes the rest of the width.
			gbl_settingsPanel.columnWidths = new int[] {110, 0, 0};
			gbl_settingsPanel.rowHeights = new int[] {0, 0, 0, 0, 0, 0};
			gbl_settingsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gbl_settingsPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			settingsPanel.setLayout(gbl_settingsPanel);

			JLabel lblInfo = new JLabel("<html><p>Desktop clients connect to CatDV Server over RMI. Set the host name only if clients must reach the server under another name or address than its own. The Server URL is the address this Control Panel uses to check and manage the server.</p></html>");
			// The small preferred width keeps the long HTML text from widening the panel; fill
			// HORIZONTAL then gives it the panel's width to wrap in.
			lblInfo.setPreferredSize(new Dimension(100, 50));
			lblInfo.setFont(lblInfo.getFont().deriveFont(lblInfo.getFont().getStyle() | Font.ITALIC));
			GridBagConstraints gbc_lblInfo = new GridBagConstraints();
			gbc_lblInfo.fill = GridBagConstraints.HORIZONTAL;
			gbc_lblInfo.gridwidth = 2;
			gbc_lblInfo.insets = new Insets(0, 8, 8, 0);
			gbc_lblInfo.gridx = 0;
			gbc_lblInfo.gridy = 0;
			settingsPanel.add(lblInfo, gbc_lblInfo);

			txtRmiHost = new JTextField(20);
			txtRmiHost.setToolTipText("Host name or address the server gives to clients (java.rmi.server.hostname); leave blank for the default");
			addRow(settingsPanel, 1, "RMI host name:", txtRmiHost, true);

			txtRmiPort = new JTextField(10);
			txtRmiPort.setToolTipText("Port the server's RMI registry listens on (catdv.rmiport)");
			// fill is false only for the port, so the port field keeps its 10-column width, while
			// the host and URL fields stretch across the column.
			addRow(settingsPanel, 2, "RMI port:", txtRmiPort, false);

			txtServerUrl = new JTextField(20);
			txtServerUrl.setToolTipText("URL the Control Panel uses to connect to the server, e.g. rmi://host:1099/CatDVServer");
			addRow(settingsPanel, 3, "Server URL:", txtServerUrl, true);

			JPanel actionBtnsPanel = new JPanel();
			FlowLayout flowLayout = (FlowLayout) actionBtnsPanel.getLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			GridBagConstraints gbc_actionBtnsPanel = new GridBagConstraints();
			gbc_actionBtnsPanel.anchor = GridBagConstraints.EAST;
			gbc_actionBtnsPanel.gridx = 1;
			// The buttons sit in column 1 of row 4, right-aligned under the fields.
			gbc_actionBtnsPanel.gridy = 4;
			settingsPanel.add(actionBtnsPanel, gbc_actionBtnsPanel);

			btnSetDefaults = new JButton("Set Defaults");
			btnSetDefaults.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setDefaults();
				}
			});
			actionBtnsPanel.add(btnSetDefaults);

			btnStartServer = new JButton("Start Server");
			btnStartServer.setToolTipText("Request that the CatDV Server (re)starts");
			btnStartServer.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					startServer();
				}
			});
			actionBtnsPanel.add(btnStartServer);

			btnApply = new JButton("  Apply  ");
			btnApply.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// No callback and messages on; the return value is ignored because apply
					// reports invalid values itself.
					apply(null, false);
				}
			});
			actionBtnsPanel.add(btnApply);
		}
	}

	/**
	 * Puts a right-aligned label in column 0 and the field in column 1 of the given row; with fill
	 * true the field stretches across its column, and otherwise it keeps its preferred width and
	 * is aligned left.
	 */
	private static void addRow(JPanel panel, int row, String label, Component field, boolean fill)
	{
		JLabel lbl = new JLabel(label);
		GridBagConstraints gbc_lbl = new GridBagConstraints();
		gbc_lbl.anchor = GridBagConstraints.EAST;
		gbc_lbl.insets = new Insets(4, 0, 4, 8);
		gbc_lbl.gridx = 0;
		gbc_lbl.gridy = row;
		panel.add(lbl, gbc_lbl);

		GridBagConstraints gbc_field = new GridBagConstraints();
		gbc_field.anchor = GridBagConstraints.WEST;
		if (fill)
			gbc_field.fill = GridBagConstraints.HORIZONTAL;
		gbc_field.insets = new Insets(4, 0, 4, 4);
		gbc_field.gridx = 1;
		gbc_field.gridy = row;
		panel.add(field, gbc_field);
	}

	@Override
	public void load(ServerPreferences prefs)
	{
		// The RMI fields come from the prefs passed in and the URL from ServerConfiguration.
		txtRmiHost.setText(prefs.rmiHost);
		txtRmiPort.setText(prefs.rmiPort);
		txtServerUrl.setText(serverConfig.getServerURL());

		// No callback, because nothing waits on the result of this check.
		updateStatus(null);
	}

	/**
	 * Only fills the fields. Nothing is stored until Apply or Next.
	 */
	private void setDefaults()
	{
		// A blank host is what the host field's tooltip describes as the default; 1099 is also the
		// port CatDVServer uses when catdv.rmiport is unset.
		txtRmiHost.setText("");
		txtRmiPort.setText("1099");
		txtServerUrl.setText(serverConfig.getDefaultPublicServerUrl());
	}

	/**
	 * Called when the StatusMonitor is updated
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		// The notification's arg is ignored: the monitor is asked for its current status with both
		// flags false, whereas updateStatus passes true as the first flag.
		setStatus(StatusMonitor.getInstance().getServerStatus(false, false));
	}

	/**
	 * Applies the settings. If the server isn't running, offers to start it; the page then
	 * completes either way, so that on Finish the form's own check decides whether setup is
	 * complete.
	 */
	@Override
	public void onNext(final Callback successCallback)
	{
		// When a value is invalid, the callback is not called and the page does not complete.
		if (!apply(null, false))
			return;

		// Offers a start only when the last known status is STATUS_ERROR and no start is already
		// under way; if the user declines, the page still completes.
		if (serverStatus.status == Status.STATUS_ERROR && !StatusMonitor.getInstance().getServerIsStarting()
				&& MessageBox.askYesNo(parent, "CatDV Server Not Running", "CatDV Server is not running. Start it now?"))
		{
			startServer();
		}
		// Completes with true even when the server was not started or is still starting.
		successCallback.complete(true);
	}

	/**
	 * Saves the RMI settings to the server preferences (offering a restart if they changed while
	 * the server runs) and the server URL to the configuration. Returns false if a value is
	 * invalid.
	 */
	protected boolean apply(Callback callback, boolean suppressMessages)
	{
		ServerPreferences prefs = parent.getServerPreferences();

		String rmiHost = txtRmiHost.getText().trim();
		String rmiPort = txtRmiPort.getText().trim();
		String serverUrl = txtServerUrl.getText().trim();
		try
		{
			// For example, "1099" passes; "0", "-1" and "70000" are thrown as out of range; "abc"
			// fails inside parseInt; all of them land in the same catch.
			int port = Integer.parseInt(rmiPort);
			if (port <= 0 || port > 65535)
				throw new NumberFormatException("Port out of range: " + port);
		}
		catch (NumberFormatException ex)
		{
			MessageBox.showMessage(parent, "Error", "Invalid RMI port: " + ex.getMessage());
			// Puts the field back to the saved port so that the rejected value does not stay on
			// screen.
			txtRmiPort.setText(prefs.rmiPort);
			return false;
		}
		if (StringUtils.isNullOrEmpty(serverUrl))
		{
			MessageBox.showMessage(parent, "Error", "Please enter the Server URL");
			return false;
		}

		// The URL is saved before the RMI comparison and whether or not the RMI values changed.
		serverConfig.setServerURL(serverUrl);

		// Have settings changed?
		if (!rmiHost.equals(prefs.rmiHost) || !rmiPort.equals(prefs.rmiPort))
		{
			// Reached only when the trimmed text differs from the stored values; for example, with
			// "1099" stored, typing " 1099 " saves nothing and offers no restart.
			prefs.rmiHost = rmiHost;
			prefs.rmiPort = rmiPort;
			parent.saveServerPreferences();

			// Restart Server to apply Settings
			if (StatusMonitor.getInstance().getServerStatus(false, false).status != Status.STATUS_ERROR && !suppressMessages)
			{
				if (MessageBox.askYesNo(parent, "Restart Required", "Changes will not take effect until CatDV Server is restarted. Restart Now?"))
				{
					ProcessUtils.restartCatDVServer(parent);
				}
			}
		}
		// Every successful apply re-checks the status and passes the caller's callback on, so the
		// callback learns the result of that check.
		updateStatus(callback);
		return true;
	}

	private void startServer()
	{
		// The Starting status is set first so the page reacts at once: the caption turns to
		// Restart Server, because the status is not STATUS_ERROR, and the parent is told before
		// the request runs in a background task.
		setStatus(new Status(Status.STATUS_WARNING, "Starting...", "Waiting for CatDV Server to start"));
		new StartServerTask().performInThread(parent);
	}

	private class StartServerTask extends Task
	{
		public StartServerTask()
		{
			super("Starting CatDV Server", "Requesting CatDV Server start...", false);
		}

		@Override
		public String perform() throws Exception
		{
			// Once the request has been made, the page's own progress bar follows the start-up.
			boolean ok = ProcessUtils.startCatDVServer(parent, new ProgressListener()
			{
				public void updateProgress(int statusCode, String progressMessage)
				{
					// A null message leaves the last text in place.
					if (progressMessage != null)
						lblDetails.setText(progressMessage);
				}
			});
			// On success, start-up is followed by the progress bar and timer; on failure the
			// status is read again, so the Starting placeholder is replaced.
			if (ok)
				showStartupProgress();
			else
				updateStatus(null);
			return null;
		}

		/**
		 * Empty, so no completion message is shown: the status panel shows the result.
		 */
		@Override
		protected void showMessage(Frame parent, String message)
		{
		}
	}

	public void updateStatus(final Callback callback)
	{
		InlineWorker<Status> worker = new InlineWorker<Status>()
		{
			@Override
			protected Status doInBackground() throws Exception
			{
				// Runs in the worker's doInBackground, passing true as the first flag, unlike
				// update.
				return StatusMonitor.getInstance().getServerStatus(true, false);
			}

			@Override
			protected void taskComplete(boolean success, Status updatedStatus, Exception error)
			{
				// A null status leaves serverStatus as it was, and the callback then gets false.
				if (updatedStatus != null)
					setStatus(updatedStatus);
				// The callback receives true only when a status arrived and it is not
				// STATUS_ERROR, so WARNING and UNKNOWN count as success.
				if (callback != null)
					callback.complete(updatedStatus != null && updatedStatus.status != Status.STATUS_ERROR);
			}
		};
		worker.execute();

		// Texts shown for the pending check; setStatus replaces them when a status arrives.
		lblStatus.setText("Connecting...");
		lblDetails.setText("Trying to connect to CatDV Server.");
	}

	/**
	 * Shows the start-up progress while the server is starting, up to the start time-out. When
	 * the progress display ends, the server status is read again.
	 */
	private void showStartupProgress()
	{
		StatusMonitor monitor = StatusMonitor.getInstance();
		int progress = monitor.getServerStartupProgress();
		// A server still reported as starting but at 100 counts as finished: at 40 the bar shows
		// 40 and polling continues, at 100 the bar is hidden.
		boolean starting = monitor.getServerIsStarting() && progress < 100;
		progressBar.setVisible(starting);
		if (starting)
		{
			progressBar.setValue(progress);
			progressTimer.start();
		}
		else if (progressTimer.isRunning())
		{
			progressTimer.stop();
			updateStatus(null);
		}
	}

	@Override
	public int getStatus()
	{
		// Returns the stored code and does not check the server.
		return serverStatus.status;
	}

	/**
	 * The status is stored before parent is notified, so getStatus returns the new value during
	 * onStatusUpdated.
	 */
	private void setStatus(Status status)
	{
		serverStatus = status;
		lblStatus.setText(status.message);
		// As on the database tab: a JLabel breaks lines only in HTML.
		lblDetails.setText("<html>" + status.details.replace("\n", "<br/>") + "</html>");
		btnStartServer.setText(status.status == Status.STATUS_ERROR ? "Start Server" : "Restart Server");
		// Runs on every status change so that the bar and timer follow the new status; a start
		// reported by the monitor begins polling here.
		showStartupProgress();

		parent.onStatusUpdated();
	}
}
