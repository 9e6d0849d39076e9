/*
 * Provides the setup page where the user chooses a built-in web server, an external Tomcat server,
 * or neither, together with that mode's port and paths. load fills the fields from
 * ServerPreferences and the shared ServerConfiguration, then calls apply with messages suppressed.
 * apply writes the chosen mode back to ServerConfiguration, saves ServerPreferences only when a
 * value changed, and always ends by calling updateStatus. updateStatus checks the web server on a
 * background InlineWorker, and setStatus stores the result, shows it in the status labels and
 * tells the parent form. onNext reuses apply and, if the check fails, offers to install or update
 * the web client or to start Tomcat before the wizard moves on.
 */
package telvabex.catdv.controlpanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Observable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import telvabex.catdv.controlpanel.SetupForm.Callback;
import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.catdv.controlpanel.logic.StatusMonitor.WebServerStatus;
import telvabex.util.InlineWorker;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.StringUtils;
import telvabex.util.Task;

public class SetupForm_WebServer extends JPanel 
	implements SetupForm.SetupPage {

	// Configuration constants
	private static final String ROOT_WAR = "ROOT";
	/**
	 * Folder name placed under the default data directory to give the working directory shown when
	 * the preferences hold none.
	 */
	private static final String WWW_WORKING_DIR = "wwwtemp";
	/**
	 * Number of refused connections StartTomcatTask tolerates, one second apart, before it gives
	 * up on Tomcat.
	 */
	static private final int MAX_CONNECTION_RETRIES = 4;

	// Control panel objects
	private SetupForm parent;
	/**
	 * Shared configuration from ServerConfiguration.getInstance(); the radio buttons are loaded
	 * from it and apply writes the server type, port and Tomcat settings back to it.
	 */
	private ServerConfiguration serverConfig;
	/**
	 * Result of the latest status check; onNext reads its webAppStatus to choose which fix to
	 * offer, and apply reads its status to decide whether Tomcat is running.
	 */
	private WebServerStatus webServerStatus;
	// Checks the web server connection in the background
	private InlineWorker<Void> testConnectionWorker = null;
	

	// UI components
	private JTextField txtDocumentRoot;
	private JTextField txtBuiltInServerPort;
	private JButton btnApply;

	private JTextField txtWebServerWorkingDir;
	private JRadioButton rdoWebInternal;
	private JRadioButton rdoWebTomcat;
	private JRadioButton rdoWebDisabled;

	private JTextField txtInstallPath;
	private JTextField txtServiceName;
	private JButton btnInstallOrUpdateWebClient;
	private JButton btnStartTomcat;

	private JLabel lblStatus;
	private JLabel lblDetails;

	/**
	 * Grouping the three radio buttons means selecting one deselects the others, so updateForm and
	 * apply always find at most one of them selected.
	 */
	private final ButtonGroup serverTypeButtonGroup = new ButtonGroup();
	private JPanel embeddedWebServerDetailsPanel;
	private JPanel tomcatSettingsPanel;
	private JTextField txtTomcatPort;
	private JLabel lblPort_1;
	
	
	/////////////////////////////////////////////////////////////////////////////
	//
	// Page I/F
	//
	/////////////////////////////////////////////////////////////////////////////
	
	public SetupForm_WebServer() {
		// Components are built before any field is loaded, so load and apply can assume every text
		// field and radio button exists.
		initialiseComponent();
		serverConfig = ServerConfiguration.getInstance();
		// Starts as STATUS_UNKNOWN so getStatus and onNext have a value to read before the first
		// background check finishes.
		webServerStatus = new WebServerStatus(Status.STATUS_UNKNOWN, "Waiting...", "");
	}

	/**
	 * The parent form supplies the ServerPreferences that apply edits and saves, and it is the
	 * owner for every dialog this page opens.
	 */
	public SetupForm_WebServer(SetupForm parent) {
		this();
		this.parent = parent;
	}
	
	private void initialiseComponent() {
		// Row 0 holds the status box at its natural height; row 1 has weight 1.0, so any extra
		// height goes to the web server box.
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[] {0, 0};
		gbl_contentPanel.rowHeights = new int[] {0, 0, 0};
		gbl_contentPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		setLayout(gbl_contentPanel);
		
		/*
		 * Status Panel
		 */
		JPanel statusPanel = new JPanel();
		{
			GridBagConstraints gbc_statusPanel = new GridBagConstraints();
			gbc_statusPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_statusPanel.insets = new Insets(4, 4, 8, 4);
			gbc_statusPanel.gridx = 0;
			gbc_statusPanel.gridy = 0;
			add(statusPanel, gbc_statusPanel);
			statusPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Status", TitledBorder.LEFT, TitledBorder.TOP, statusPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
			GridBagLayout gbl_statusPanel = new GridBagLayout();
			gbl_statusPanel.columnWidths = new int[] {0, 0};
			gbl_statusPanel.rowHeights = new int[] {0, 26, 0};
			gbl_statusPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			gbl_statusPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			statusPanel.setLayout(gbl_statusPanel);
			
			lblStatus = new JLabel("Not Connected");
			GridBagConstraints gbc_lblStatustext = new GridBagConstraints();
			gbc_lblStatustext.fill = GridBagConstraints.HORIZONTAL;
			gbc_lblStatustext.insets = new Insets(8, 8, 2, 0);
			gbc_lblStatustext.gridx = 0;
			gbc_lblStatustext.gridy = 0;
			statusPanel.add(lblStatus, gbc_lblStatustext);
			lblStatus.setFont(lblStatus.getFont().deriveFont(lblStatus.getFont().getStyle() | Font.BOLD));
			
			lblDetails = new JLabel("");
			// The minimum size keeps 32 pixels of height for the details line even when its text
			// is empty, so the layout does not jump when a status arrives.
			lblDetails.setMinimumSize(new Dimension(10, 32));
			GridBagConstraints gbc_lblDetailedmessage = new GridBagConstraints();
			gbc_lblDetailedmessage.insets = new Insets(2, 8, 2, 0);
			gbc_lblDetailedmessage.fill = GridBagConstraints.VERTICAL;
			gbc_lblDetailedmessage.anchor = GridBagConstraints.WEST;
			gbc_lblDetailedmessage.gridx = 0;
			gbc_lblDetailedmessage.gridy = 1;
			statusPanel.add(lblDetails, gbc_lblDetailedmessage);
		}

		{
			JPanel webServerSelectionPanel = new JPanel();
			webServerSelectionPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Web Server", TitledBorder.LEADING, TitledBorder.TOP, webServerSelectionPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
			GridBagConstraints gbc_webServerSelectionPanel = new GridBagConstraints();
			gbc_webServerSelectionPanel.anchor = GridBagConstraints.NORTH;
			gbc_webServerSelectionPanel.insets = new Insets(2, 4, 0, 4);
			gbc_webServerSelectionPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_webServerSelectionPanel.gridx = 0;
			gbc_webServerSelectionPanel.gridy = 1;
			add(webServerSelectionPanel, gbc_webServerSelectionPanel);
			GridBagLayout gbl_webServerSelectionPanel = new GridBagLayout();
			gbl_webServerSelectionPanel.columnWidths = new int[] {110, 0, 0};
			gbl_webServerSelectionPanel.rowHeights = new int[] {0, 23, 0, 0, 0, 0};
			gbl_webServerSelectionPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gbl_webServerSelectionPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			webServerSelectionPanel.setLayout(gbl_webServerSelectionPanel);
			
			JLabel lblInfo = new JLabel("<html><p>The Web Server is used by the Web Client, iPad apps, the Adobe Premiere Plug-In Panel, and by other Web Services. You need to restart the CatDV Server for any changes to take effect.</p></html>");
			GridBagConstraints gbc_lblInfo = new GridBagConstraints();
			gbc_lblInfo.fill = GridBagConstraints.HORIZONTAL;
			gbc_lblInfo.gridwidth = 2;
			gbc_lblInfo.anchor = GridBagConstraints.NORTH;
			gbc_lblInfo.insets = new Insets(0, 8, 8, 0);
			gbc_lblInfo.gridx = 0;
			gbc_lblInfo.gridy = 0;
			webServerSelectionPanel.add(lblInfo, gbc_lblInfo);
			lblInfo.setPreferredSize(new Dimension(100, 35));
			lblInfo.setMaximumSize(new Dimension(400, 100));
			lblInfo.setFont(lblInfo.getFont().deriveFont(lblInfo.getFont().getStyle() | Font.ITALIC));

			JLabel lblServer = new JLabel("Server:");
			GridBagConstraints gbc_lblServer = new GridBagConstraints();
			gbc_lblServer.anchor = GridBagConstraints.EAST;
			gbc_lblServer.insets = new Insets(2, 0, 8, 8);
			gbc_lblServer.gridx = 0;
			gbc_lblServer.gridy = 1;
			webServerSelectionPanel.add(lblServer, gbc_lblServer);

			JPanel panel = new JPanel();
			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.insets = new Insets(0, 0, 8, 0);
			gbc_panel.anchor = GridBagConstraints.WEST;
			gbc_panel.fill = GridBagConstraints.VERTICAL;
			gbc_panel.gridx = 1;
			gbc_panel.gridy = 1;
			webServerSelectionPanel.add(panel, gbc_panel);

			// Each radio button's listener calls updateForm, so the matching settings panel
			// appears as soon as a mode is picked, before apply runs.
			rdoWebInternal = new JRadioButton("Built-in Web Server  ");
			rdoWebInternal.setToolTipText("Use the instance of Tomcat built into CatDV Server");
			serverTypeButtonGroup.add(rdoWebInternal);
			panel.add(rdoWebInternal);
			rdoWebInternal.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateForm();
				}
			});

			rdoWebTomcat = new JRadioButton("External Tomcat Server  ");
			rdoWebTomcat.setToolTipText("Use a separately installed instance of Tomcat");
			serverTypeButtonGroup.add(rdoWebTomcat);
			panel.add(rdoWebTomcat);
			rdoWebTomcat.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateForm();
				}
			});

			rdoWebDisabled = new JRadioButton("None/Other");
			rdoWebDisabled.setToolTipText("Don't manage web server from Control Panel (no Web Server, running Tomcat on another machine, etc.)");
			serverTypeButtonGroup.add(rdoWebDisabled);
			panel.add(rdoWebDisabled);
			rdoWebDisabled.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateForm();
				}
			});
			
			// Built-in server settings (port, document root, working directory); updateForm shows
			// this panel only in built-in mode.
			embeddedWebServerDetailsPanel = new JPanel();
			GridBagConstraints gbc_embeddedWebServerDetailsPanel = new GridBagConstraints();
			gbc_embeddedWebServerDetailsPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_embeddedWebServerDetailsPanel.gridwidth = 2;
			gbc_embeddedWebServerDetailsPanel.insets = new Insets(0, 0, 8, 0);
			gbc_embeddedWebServerDetailsPanel.gridx = 0;
			gbc_embeddedWebServerDetailsPanel.gridy = 2;
			webServerSelectionPanel.add(embeddedWebServerDetailsPanel, gbc_embeddedWebServerDetailsPanel);
			embeddedWebServerDetailsPanel.setBorder(null);
			GridBagLayout gbl_embeddedWebServerDetailsPanel = new GridBagLayout();
			gbl_embeddedWebServerDetailsPanel.columnWidths = new int[] {110, 0, 0};
			gbl_embeddedWebServerDetailsPanel.rowHeights = new int[] {0, 0, 0, 0};
			gbl_embeddedWebServerDetailsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gbl_embeddedWebServerDetailsPanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
			embeddedWebServerDetailsPanel.setLayout(gbl_embeddedWebServerDetailsPanel);
			
			{
				JLabel lblPort = new JLabel("Port:");
				GridBagConstraints gbc_lblPort = new GridBagConstraints();
				gbc_lblPort.anchor = GridBagConstraints.EAST;
				gbc_lblPort.insets = new Insets(4,0,4,8);
				gbc_lblPort.gridx = 0;
				gbc_lblPort.gridy = 0;
				embeddedWebServerDetailsPanel.add(lblPort, gbc_lblPort);
	
				txtBuiltInServerPort = new JTextField();
				GridBagConstraints gbc_txtBuiltInServerPort = new GridBagConstraints();
				gbc_txtBuiltInServerPort.anchor = GridBagConstraints.WEST;
				gbc_txtBuiltInServerPort.insets = new Insets(4, 0, 4, 0);
				gbc_txtBuiltInServerPort.gridx = 1;
				gbc_txtBuiltInServerPort.gridy = 0;
				embeddedWebServerDetailsPanel.add(txtBuiltInServerPort, gbc_txtBuiltInServerPort);
				// The tooltip describes this field as the port used to monitor the web server as
				// well; pingTomcat reads its port from this field even in Tomcat mode.
				txtBuiltInServerPort.setToolTipText("Port built-in web server will use. Also port Control Panel will monitor web server on (if using Tomcat)");
				txtBuiltInServerPort.setMinimumSize(new Dimension(100, 20));
				txtBuiltInServerPort.setColumns(10);
			}
	
			{
				JLabel lblDocumentRoot = new JLabel("Document Root:");
				GridBagConstraints gbc_lblDocumentRoot = new GridBagConstraints();
				gbc_lblDocumentRoot.anchor = GridBagConstraints.EAST;
				gbc_lblDocumentRoot.insets = new Insets(4,0,4,8);
				gbc_lblDocumentRoot.gridx = 0;
				gbc_lblDocumentRoot.gridy = 1;
				embeddedWebServerDetailsPanel.add(lblDocumentRoot, gbc_lblDocumentRoot);

				txtDocumentRoot = new JTextField();
				txtDocumentRoot.setToolTipText("Path to root of web site documents");
				GridBagConstraints gbc_txtDocumentRoot = new GridBagConstraints();
				gbc_txtDocumentRoot.fill = GridBagConstraints.HORIZONTAL;
				gbc_txtDocumentRoot.insets = new Insets(4,0,4,4);
				gbc_txtDocumentRoot.gridx = 1;
				gbc_txtDocumentRoot.gridy = 1;
				embeddedWebServerDetailsPanel.add(txtDocumentRoot, gbc_txtDocumentRoot);
				txtDocumentRoot.setColumns(24);
			}
			
			{
				JLabel lblWorkingDirectory = new JLabel("Working directory:");
				GridBagConstraints gbc_lblWorkingDirectory = new GridBagConstraints();
				gbc_lblWorkingDirectory.insets = new Insets(4,0,4,8);
				gbc_lblWorkingDirectory.anchor = GridBagConstraints.EAST;
				gbc_lblWorkingDirectory.gridx = 0;
				gbc_lblWorkingDirectory.gridy = 2;
				embeddedWebServerDetailsPanel.add(lblWorkingDirectory, gbc_lblWorkingDirectory);
	
				txtWebServerWorkingDir = new JTextField();
				txtWebServerWorkingDir.setToolTipText("Directory where web server will store working files such as logs and cached pages.");
				GridBagConstraints gbc_txtWebServerWorkingDir = new GridBagConstraints();
				gbc_txtWebServerWorkingDir.insets = new Insets(4,0,4,4);
				gbc_txtWebServerWorkingDir.fill = GridBagConstraints.HORIZONTAL;
				gbc_txtWebServerWorkingDir.gridx = 1;
				gbc_txtWebServerWorkingDir.gridy = 2;
				embeddedWebServerDetailsPanel.add(txtWebServerWorkingDir, gbc_txtWebServerWorkingDir);
				txtWebServerWorkingDir.setColumns(10);
			}
			
			// Tomcat Settings
			tomcatSettingsPanel = new JPanel();
			GridBagConstraints gbc_tomcatSettingsPanel = new GridBagConstraints();
			gbc_tomcatSettingsPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_tomcatSettingsPanel.gridwidth = 2;
			gbc_tomcatSettingsPanel.insets = new Insets(0, 0, 8, 0);
			gbc_tomcatSettingsPanel.gridx = 0;
			gbc_tomcatSettingsPanel.gridy = 3;
			webServerSelectionPanel.add(tomcatSettingsPanel, gbc_tomcatSettingsPanel);
			tomcatSettingsPanel.setBorder(null);
			GridBagLayout gbl_tomcatSettingsPanel = new GridBagLayout();
			gbl_tomcatSettingsPanel.columnWidths = new int[] {110, 0, 0};
			gbl_tomcatSettingsPanel.rowHeights = new int[] {0, 0, 0, 0, 0};
			gbl_tomcatSettingsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gbl_tomcatSettingsPanel.rowWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
			tomcatSettingsPanel.setLayout(gbl_tomcatSettingsPanel);
			
			lblPort_1 = new JLabel("Port:");
			GridBagConstraints gbc_lblPort_1 = new GridBagConstraints();
			gbc_lblPort_1.insets = new Insets(4,0,4,8);
			gbc_lblPort_1.anchor = GridBagConstraints.EAST;
			gbc_lblPort_1.gridx = 0;
			gbc_lblPort_1.gridy = 0;
			tomcatSettingsPanel.add(lblPort_1, gbc_lblPort_1);
			
			txtTomcatPort = new JTextField();
			GridBagConstraints gbc_txtTomcatPort = new GridBagConstraints();
			gbc_txtTomcatPort.anchor = GridBagConstraints.WEST;
			gbc_txtTomcatPort.insets = new Insets(4, 0, 4, 0);
			gbc_txtTomcatPort.gridx = 1;
			gbc_txtTomcatPort.gridy = 0;
			tomcatSettingsPanel.add(txtTomcatPort, gbc_txtTomcatPort);
			txtTomcatPort.setColumns(10);
			
			JLabel lblDocumentRoot = new JLabel("Install Path:");
			GridBagConstraints gbc_lblInstallPath = new GridBagConstraints();
			gbc_lblInstallPath.anchor = GridBagConstraints.EAST;
			gbc_lblInstallPath.insets = new Insets(4,0,4,8);
			gbc_lblInstallPath.gridx = 0;
			gbc_lblInstallPath.gridy = 1;
			tomcatSettingsPanel.add(lblDocumentRoot, gbc_lblInstallPath);

			txtInstallPath = new JTextField();
			GridBagConstraints gbc_txtInstallPath = new GridBagConstraints();
			gbc_txtInstallPath.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtInstallPath.insets = new Insets(4,0,4,4);
			gbc_txtInstallPath.gridx = 1;
			gbc_txtInstallPath.gridy = 1;
			tomcatSettingsPanel.add(txtInstallPath, gbc_txtInstallPath);
			txtInstallPath.setColumns(20);

			// Created on every platform but added to the panel only on Windows, so load and apply
			// can still set and read its text elsewhere.
			txtServiceName = new JTextField(12);
			txtServiceName.setToolTipText("The Windows service name of the Tomcat service");

			if (Platform.isWindows()) { 
				JLabel lblServiceName = new JLabel("Service Name:");
				GridBagConstraints gbc_lblServiceName = new GridBagConstraints();
				gbc_lblServiceName.insets = new Insets(4, 0, 4, 8);
				gbc_lblServiceName.gridx = 0;
				gbc_lblServiceName.gridy = 2;
				gbc_lblServiceName.anchor = GridBagConstraints.EAST;
				tomcatSettingsPanel.add(lblServiceName, gbc_lblServiceName);
	
				GridBagConstraints gbc_txtServiceName = new GridBagConstraints();
				gbc_txtServiceName.insets = new Insets(4, 0, 4, 0);
				gbc_txtServiceName.gridx = 1;
				gbc_txtServiceName.gridy = 2;
				gbc_txtServiceName.anchor = GridBagConstraints.WEST;
				tomcatSettingsPanel.add(txtServiceName, gbc_txtServiceName);
			}

			JPanel tomcatActioBtnsPanel = new JPanel();
			FlowLayout flowLayout_actioBtnsPanel = (FlowLayout) tomcatActioBtnsPanel.getLayout();
			flowLayout_actioBtnsPanel.setAlignment(FlowLayout.RIGHT);
			GridBagConstraints gbc_tomcatActioBtnsPanel = new GridBagConstraints();
			gbc_tomcatActioBtnsPanel.anchor = GridBagConstraints.EAST;
			gbc_tomcatActioBtnsPanel.gridy = 3;
			gbc_tomcatActioBtnsPanel.gridx = 1;
			tomcatSettingsPanel.add(tomcatActioBtnsPanel, gbc_tomcatActioBtnsPanel);

			btnInstallOrUpdateWebClient = new JButton("Install/Update Web Client");
			tomcatActioBtnsPanel.add(btnInstallOrUpdateWebClient);
			btnInstallOrUpdateWebClient.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A null callback means nothing runs after the install or update finishes.
					ProcessUtils.installOrUpdateWebApps(parent, SetupForm_WebServer.this, null);
				}
			});

			// Start Tomcat button
			btnStartTomcat = new JButton("Start Tomcat");
			tomcatActioBtnsPanel.add(btnStartTomcat);
			btnStartTomcat.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The task is handed to performInThread and updateStatus is requested straight
					// after, so the status check is started without waiting here for Tomcat to
					// answer.
					StartTomcatTask startTomcatTask = new StartTomcatTask();
					startTomcatTask.performInThread(parent);
					updateStatus(null);
				}
			});
			
			JPanel embeddedWebServerBtnsPanel = new JPanel();
			GridBagConstraints gbc_embeddedWebServerBtnsPanel = new GridBagConstraints();
			gbc_embeddedWebServerBtnsPanel.anchor = GridBagConstraints.EAST;
			gbc_embeddedWebServerBtnsPanel.gridx = 1;
			gbc_embeddedWebServerBtnsPanel.gridy = 4;
			webServerSelectionPanel.add(embeddedWebServerBtnsPanel, gbc_embeddedWebServerBtnsPanel);
			FlowLayout flowLayout = (FlowLayout) embeddedWebServerBtnsPanel.getLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			
			btnApply = new JButton("  Apply  ");
			btnApply.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Passes false so that applying from the button may stop Tomcat, show notices
					// and offer a restart of CatDV Server.
					apply(null, false);
				}
			});
			embeddedWebServerBtnsPanel.add(btnApply);
		}
	}
	
	/**
	 * Built-in and Tomcat modes both enable the built-in port field; None/Other disables it and
	 * hides both settings panels, so none of the port, path or service fields are shown.
	 */
	protected void updateForm() {
		if (rdoWebInternal.isSelected()) {
			txtBuiltInServerPort.setEnabled(true);
			embeddedWebServerDetailsPanel.setVisible(true);
			tomcatSettingsPanel.setVisible(false);
		} else if (rdoWebTomcat.isSelected()) {
			txtBuiltInServerPort.setEnabled(true);
			tomcatSettingsPanel.setVisible(true);
			embeddedWebServerDetailsPanel.setVisible(false);
		} else {
			txtBuiltInServerPort.setEnabled(false);
			embeddedWebServerDetailsPanel.setVisible(false);
			tomcatSettingsPanel.setVisible(false);
		}
	}

	/**
	 * Defaults are filled in for missing values before apply runs; a substituted document root or
	 * working directory differs from the stored preference, so that apply call saves the default.
	 */
	@Override
	public void load(ServerPreferences prefs) {
		final int webServerPort = prefs.webServerPort;
		String webDocumentRoot  = prefs.webDocumentRoot;
		final String webServerWorkingDir = prefs.webServerWorkingDir; 
		final String installPath = ServerConfiguration.getDefaultInstallPath();
		final String defaultDataDirectory = ServerConfiguration.getDefaultDataDirectory();

		// Load configuration (1 = built-in web server, 2 = external Tomcat)
		int webServer = serverConfig.getWebServerType();
		// Any type other than WEB_BUILT_IN or WEB_TOMCAT, including WEB_NONE, selects None/Other.
		switch (webServer) {
		case ServerConfiguration.WEB_BUILT_IN:
			rdoWebInternal.setSelected(true);
			break;
		case ServerConfiguration.WEB_TOMCAT:
			rdoWebTomcat.setSelected(true);
			break;
		default: {
			rdoWebDisabled.setSelected(true);
			break;
		}
		}

		// A single stored port is shown in both port fields, so switching modes starts from the
		// same number.
		txtBuiltInServerPort.setText( Integer.toString(webServerPort));
		txtTomcatPort.setText( Integer.toString(webServerPort));

		// An empty root, or one ending in "websamples", is replaced by the ROOT folder under the
		// default install path; for example a stored ".../websamples" becomes "<install
		// path>/ROOT".
		if (StringUtils.isNullOrEmpty(webDocumentRoot) || (webDocumentRoot.endsWith("websamples"))) {
			webDocumentRoot = new File(installPath, ROOT_WAR).getAbsolutePath();
		}
		txtDocumentRoot.setText(webDocumentRoot);

		// The same rule applies to the working directory: an empty value becomes the wwwtemp
		// folder under the default data directory.
		txtWebServerWorkingDir.setText(!StringUtils.isNullOrEmpty(webServerWorkingDir) ? webServerWorkingDir : new File(defaultDataDirectory, WWW_WORKING_DIR).getAbsolutePath());
		txtInstallPath.setText(serverConfig.getTomcatInstallPath());
		txtServiceName.setText(serverConfig.getTomcatServiceName());
		
		// The panels have to match the loaded selection before apply, because apply reads the
		// fields of the selected mode.
		updateForm();
		
		// Apply loaded values
		apply(null, true);
	}
	
	/** 
	 * Called when the StatusMonitor is updated
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Runs when the StatusMonitor reports a change; it passes false to
		// getWebServerConfigStatus, unlike updateStatus, which passes true.
		setStatus(StatusMonitor.getInstance().getWebServerConfigStatus(false));
	}

	// Move to next state after applying changes
	@Override
	public void onNext(final Callback successCallback) {
		// Messages are not suppressed here, so a change can still lead to a restart prompt before
		// the status callback runs.
		apply(new Callback() {
			// If successful proceed to next page, otherwise offer to install, update or start the web server
			public void complete(boolean success) {
				if (!success) {
					// In the install and update branches successCallback is reached only through
					// updateStatus after installOrUpdateWebApps completes, whatever its result;
					// cancelling the dialog leaves successCallback uncalled.
					if (webServerStatus.webAppStatus == WebServerStatus.REQUIRES_INSTALL) {
						if (MessageBox.askOKCancel(parent, "Install Web Client", "Setup will now install the CatDV Web Client.")) {
							ProcessUtils.installOrUpdateWebApps(parent, SetupForm_WebServer.this, new Callback(){ 
								public void complete(boolean successs) { updateStatus(successCallback);	}
							});
						}
					} else if (webServerStatus.webAppStatus == WebServerStatus.REQUIRES_UPDATE) { 
						if (MessageBox.askOKCancel(parent, "Update Web Client", "Setup will now update the CatDV Web Client.")) {
							ProcessUtils.installOrUpdateWebApps(parent, SetupForm_WebServer.this, new Callback(){
								public void complete(boolean successs) { 
									updateStatus(successCallback);
								}
							});
						}
					} else if (webServerStatus.webAppStatus == WebServerStatus.REQUIRES_RESTART) { 
						if (MessageBox.askOKCancel(parent, "Web Server Not Running", "OK to start Web Server?")) {
							StartTomcatTask startTomcatTask = new StartTomcatTask();
							startTomcatTask.performInThread(parent);
							// As with the Start Tomcat button, the status check starts right after
							// the task is handed over; the callback then receives true unless that
							// check returns STATUS_ERROR.
							updateStatus(successCallback); // Include callback to enable next button
						}
					} else {
						// With no details, the message is shown under an "Error" title; otherwise
						// the message becomes the title and the details the body.
						if (StringUtils.isNullOrEmpty(webServerStatus.details))
							MessageBox.showMessage(parent, "Error", webServerStatus.message);
						else
							MessageBox.showMessage(parent, webServerStatus.message, webServerStatus.details);
					} 
				} else {
					// Only a check that did not end in STATUS_ERROR reaches this point.
					successCallback.complete(true);
				}
			}
		}, false);
	}
	
	/*
	 * Apply changes
	 */
	protected void apply(Callback callback, boolean suppressMessages) {
		// The preference values here serve as the baseline: if parsing a port fails, the stored
		// port is kept and written back into both fields.
		ServerPreferences prefs = parent.getServerPreferences(); 
		
		// After the try block, this is true only for the built-in server and false for both other
		// modes.
		boolean webServerEnabled = prefs.webServerEnabled;
		int s_WebServerPort = prefs.webServerPort;

		try {
			if (rdoWebInternal.isSelected()) {
				// Tomcat is stopped only when it was the configured server, the last check
				// reported STATUS_OK, and messages are allowed; during load it is never stopped.
				if (serverConfig.getWebServerType() == ServerConfiguration.WEB_TOMCAT && webServerStatus.status == Status.STATUS_OK && !suppressMessages) {
					ProcessUtils.stopTomcat(parent, null);
					MessageBox.showMessage(parent, "Shutdown Tomcat", "Please remember to uninstall or disable Tomcat when using the built-in web server!\nYou must restart CatDV Server for changes to take effect.");
				}
				// webServerEnabled is set before the port is parsed, so a bad built-in port still
				// leaves it true while the port stays at the stored value and the server type is
				// not changed.
				webServerEnabled = true; 
				s_WebServerPort = Integer.parseInt(txtBuiltInServerPort.getText());
				serverConfig.setWebServerType(ServerConfiguration.WEB_BUILT_IN);
				serverConfig.setWebServerPort(s_WebServerPort);
			} else if (rdoWebTomcat.isSelected()) {
				webServerEnabled = false;
				// Tomcat mode keeps the embedded server disabled in the preferences and stores the
				// Tomcat port in ServerConfiguration.
				s_WebServerPort = Integer.parseInt(txtTomcatPort.getText());
				serverConfig.setWebServerType(ServerConfiguration.WEB_TOMCAT);
				serverConfig.setWebServerPort(s_WebServerPort);
				serverConfig.setTomcatInstallPath(txtInstallPath.getText());
				serverConfig.setTomcatServiceName(txtServiceName.getText());
			} else {
				// None/Other leaves the port and Tomcat settings in ServerConfiguration as they
				// were and changes only the type.
				webServerEnabled = false;
				serverConfig.setWebServerType(ServerConfiguration.WEB_NONE);
			}
		} catch (NumberFormatException ex) {
			// The exception text is shown, and then both port fields are reset; for example "80a"
			// in the port field is replaced by the stored port, such as "8080".
			MessageBox.showMessage(parent, "Error", ex.toString());
			// Reset to previous values
			txtBuiltInServerPort.setText(Integer.toString(s_WebServerPort));
			txtTomcatPort.setText(Integer.toString(s_WebServerPort));
		}

		// Document root and working directory are compared and saved in every mode, even when
		// their panel is hidden.
		String s_DocRoot = txtDocumentRoot.getText();
		String s_WorkingDir = txtWebServerWorkingDir.getText();
		
		// Have settings changed?
		if (webServerEnabled != prefs.webServerEnabled || 
				s_WebServerPort != prefs.webServerPort || 
				!s_DocRoot.equals(prefs.webDocumentRoot) || 
				!s_WorkingDir.equals(prefs.webServerWorkingDir)) {
			
			// Preferences are written and saved only when at least one of the four values differs
			// from the stored one, so applying the same values twice saves once.
			prefs.webServerEnabled = webServerEnabled;
			prefs.webServerPort = s_WebServerPort;
			prefs.webDocumentRoot = s_DocRoot;
			prefs.webServerWorkingDir = s_WorkingDir;
			parent.saveServerPreferences();

			// Restart Server to apply Settings
			if (StatusMonitor.getInstance().getServerStatus(false, false).status != Status.STATUS_ERROR && ! suppressMessages) {
				if (MessageBox.askYesNo(parent, "Restart Required", "Changes will not take effect until CatDV Server is restarted. Restart Now?")) {
					ProcessUtils.restartCatDVServer(parent);
				}
			}
		}
		// Runs in every case, with or without a change, so the callback from onNext always gets an
		// answer from a fresh check.
		updateStatus(callback);
}

	/**
	 * Starts Tomcat and waits until its port accepts a connection; its own showMessage override is
	 * empty.
	 */
	private class StartTomcatTask extends Task {
		/**
		 * Set by perform once pingTomcat succeeds; it also ends the retry loop.
		 */
		public boolean connected = false;
		
		public StartTomcatTask() {
			super("Starting Tomcat", "Waiting for Tomcat to start...", false);
		}
	
		/**
		 * Only a ConnectException counts as a failed attempt and waits one second; with
		 * MAX_CONNECTION_RETRIES of 4 the task fails after four refusals, about four seconds. For
		 * example, three refusals then a success leave connected true after about three seconds.
		 * Any other exception from pingTomcat ends perform at once.
		 */
		@Override
		public String perform() throws Exception {
			ProcessUtils.startTomcat(parent, null);
	
			int failedConnectionAttempts = 0;
			while (!connected && failedConnectionAttempts < MAX_CONNECTION_RETRIES) {
				try {
					connected = pingTomcat();
				} catch (ConnectException e) {
					failedConnectionAttempts++;
					Thread.sleep(1000);
				}
			}
			if (!connected)
				throw new Exception("Failed to start Tomcat");
			
			return null;
		}

		/**
		 * Left empty, so messages from Task are not shown by this task.
		 */
		@Override
		protected void showMessage(Frame parent, String message) {
		}
	
	}

	/**
	 * A null host name makes Socket connect to the loopback address, so this only checks that
	 * something on this machine accepts connections on the port in the built-in port field. A
	 * non-numeric port becomes an Exception that StartTomcatTask does not retry; a refused
	 * connection surfaces as ConnectException.
	 */
	private boolean pingTomcat() throws Exception {
		try {
			int tomcatPort = Integer.parseInt(txtBuiltInServerPort.getText());
			Socket tomcatSocket = new Socket((String) null, tomcatPort);
			tomcatSocket.close();
			return true;
		} catch (NumberFormatException e) {
			throw new Exception("Tomcat port not set");
		}	
	}
		
	/**
	 * Each call builds a new worker and stores it in testConnectionWorker, replacing the previous
	 * reference; the labels show "Connecting..." until that worker's result replaces them through
	 * setStatus.
	 */
	public void updateStatus(final Callback callback) {
		testConnectionWorker = new InlineWorker<Void>() {
			WebServerStatus updatedStatus;
			 
			// Tomcat mode asks StatusMonitor for the web server status, and every other mode for
			// the configuration status; the type comes from ServerConfiguration, so it follows
			// what apply last stored there, not the current radio selection.
			@Override
			protected Void doInBackground() throws Exception {
				if (ServerConfiguration.getInstance().getWebServerType() == ServerConfiguration.WEB_TOMCAT)
					updatedStatus = StatusMonitor.getInstance().getWebServerStatus(true);
				else
					updatedStatus = StatusMonitor.getInstance().getWebServerConfigStatus(true);
					
				return null;
			}

			// Resets the cursor, publishes the result, and then reports success to the callback
			// whenever the status is not STATUS_ERROR, so STATUS_UNKNOWN also counts as success.
			@Override
			protected void taskComplete(boolean success, Void result, Exception error) {
		        setCursor(Cursor.getDefaultCursor());
		        setStatus(updatedStatus);
				
		        if (callback != null) {
		        	// Enable next button unless the web server is stopped
					callback.complete(updatedStatus.status != Status.STATUS_ERROR);						
				}
			}};

			testConnectionWorker.execute();

			lblStatus.setText("Connecting...");
			lblDetails.setText("Trying to connect to web server.");
	}
	
	/**
	 * Returns the status of the last completed check, or STATUS_UNKNOWN before the first one
	 * finishes.
	 */
	@Override
	public int getStatus() {
		return webServerStatus.status;
	}

	/**
	 * The status is stored before parent.onStatusUpdated runs, so the parent sees the new value if
	 * it calls getStatus.
	 */
	private void setStatus(WebServerStatus status) {
		webServerStatus = status;
		lblStatus.setText(status.message);
		lblDetails.setText(status.details);

		parent.onStatusUpdated();
	}
}
