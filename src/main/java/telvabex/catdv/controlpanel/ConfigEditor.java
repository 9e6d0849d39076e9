/*
 * A modal dialog for editing the server's preferences across tabs for server options, web client
 * settings, an optional LDAP tab and client licences. The constructor builds every widget first,
 * then loadPropsFile copies values from the shared ServerPreferences instance into them and sets
 * which fields are enabled. Save copies the widget values back into that same instance, persists
 * it and then asks the database to drop the settings cache web clients use. Cancel simply disposes
 * the dialog, leaving the preferences as loaded.
 */
package telvabex.catdv.controlpanel;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.logic.LicenceManager;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.catdv.server.model.UserMessageException;
import telvabex.common.laf.CatDVLookAndFeel;
import telvabex.util.ButtonPanel;
import telvabex.util.GridBagHelper;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.Timestamp;

/**
 * The fields below are the widgets the dialog reads and writes; each is created once in
 * buildPanel, before any preference value is applied.
 */
public class ConfigEditor extends JDialog
{
	/**
	 * Used only after a save, to get the database URL for clearing the web clients' settings
	 * cache.
	 */
	private ServerConfiguration serverConfig;
	/**
	 * Set in loadPropsFile and written to in savePropsFile; preference fields with no widget here
	 * keep the values that were loaded.
	 */
	private ServerPreferences prefs;

	
	private JTabbedPane tabPane;

	private JTextArea otherArea;
	private JButton okBtn;
	private JButton cancelBtn;
	private JCheckBox anonymousChk;
	private JCheckBox recycleChk;
	private JCheckBox extraDetailsChk;
	private JCheckBox housekeepingChk;
	private JCheckBox rolesChk;
	
	private JTextField htmlFieldDefsField;
	private JCheckBox webDownloadProxiesChk;
	private JCheckBox webDownloadOriginalsChk;
	private JCheckBox webUploadsChk;
	private JCheckBox webCatalogsChk;
	private JCheckBox webSmartFoldersChk;
	/**
	 * Its selected index, not its text, becomes the low part of the stored timestamp format.
	 */
	private JComboBox timestampCombo;
	private JRadioButton timestamp12Radio;
	private JRadioButton timestamp24Radio;

	/**
	 * Null when StatusMonitor reports edition 1; both load and save then skip every LDAP setting.
	 */
	private LDAPConfigPanel ldapPanel;

	private JRadioButton webUIFromGroupRadio;
	private JRadioButton webUIFixedFieldSetRadio;
	private JTextField webTitleField;
	private JTextField webLogoField;
	private JTextField webMaxRowsField;
	private JTextField webUploadPathField;
	private JButton chooseWebIconBtn;
	
	private JTextField clientUserField;
	private JTextField clientRegField;
	private JTextField clientDetailsField;

	/**
	 * Passed to DbManager.create when the settings cache is invalidated after saving.
	 */
	private Frame parent;

	/**
	 * The combo labels in index order; reordering them would change which stored format each label
	 * maps to.
	 */
	private String[] dateFormats;

	public ConfigEditor(Frame parent, ServerConfiguration serverConfig)
	{
		// Modal, so showing the dialog blocks the caller until Save or Cancel disposes it.
		super(parent, "Edit Server Config", true);

		dateFormats = new String[5];
		dateFormats[0] = "Day/Month/Year";
		dateFormats[1] = "Month/Day/Year";
		dateFormats[2] = "Year/Month/Day";
		dateFormats[3] = "Month Day, Year";
		dateFormats[4] = "YYYY-MM-DD";

		this.parent = parent;
		// This is a static call on Timestamp, so the format applies beyond this dialog.
		Timestamp.setFormat(19);
		
		this.serverConfig = serverConfig;
		// Widgets must exist before loadPropsFile fills them, so these two calls cannot swap.
		buildPanel();
		loadPropsFile();

		setMinimumSize(new Dimension(620, 512));
	}
	
	/**
	 * Creates every widget with default state and listeners, then lays them out on the tabs with
	 * Save and Cancel beneath; it reads no preference values.
	 */
	private void buildPanel()
	{
		otherArea = new JTextArea(2, 35);

		anonymousChk = new JCheckBox("Allow anonymous access (requires 'Anonymous' user)");
		anonymousChk.setToolTipText("Enable auto-login as 'Anonymous' user (You must create a user called 'Anonymous' and set appropriate permissions on that user)");

		housekeepingChk = new JCheckBox("Perform housekeeping");
		housekeepingChk.setToolTipText("Automatically perform housekeeping when server starts up");
		
		recycleChk = new JCheckBox("Use recycle bin");
		// These defaults remain only if loading fails before it sets the box; otherwise the loaded
		// value replaces them.
		recycleChk.setSelected(true);
		recycleChk.setToolTipText("Automatically move deleted clips and catalogs to a special 'recycle bin' catalog");
		
		extraDetailsChk = new JCheckBox("Extra catalog details");
		extraDetailsChk.setSelected(false);
		extraDetailsChk.setToolTipText("Show date range and type of clips when listing catalogs (but at cost of reduced performance)");

		rolesChk = new JCheckBox("Use roles");
		rolesChk.setToolTipText("Use new role-based permissions (requires CatDV 9 client)");
		rolesChk.setSelected(true);
		
		htmlFieldDefsField = new JTextField(12);
		htmlFieldDefsField.setToolTipText("Name of field definition set to use, for user field names and picklist values");
		
		webDownloadProxiesChk = new JCheckBox("Allow Proxy Downloads");
		webDownloadProxiesChk.setToolTipText("Allow web clients to download proxies files");
		
		webDownloadOriginalsChk = new JCheckBox("Allow Original Downloads");
		webDownloadOriginalsChk.setToolTipText("Allow web clients to download original media files if available");
		
		webUploadsChk = new JCheckBox("Allow Uploads");
		webUploadsChk.setToolTipText("Allow web clients to upload media files to server");
		// Keeps the upload folder editable only while uploads are allowed; enableFields applies
		// the same rule after loading.
		webUploadsChk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				webUploadPathField.setEnabled(webUploadsChk.isSelected());
			}});

		webUploadPathField = new JTextField(35);
		webUploadPathField.setToolTipText("Folder where files from the WebClient will be uploaded");

		webCatalogsChk = new JCheckBox("Show catalogs");
		webCatalogsChk.setToolTipText("Should the web client list catalogs in the navigation tree");
		
		webSmartFoldersChk = new JCheckBox("Show smart folders");
		webSmartFoldersChk.setToolTipText("Should the web client list smart folders in the navigation tree");
		
		webMaxRowsField = new JTextField(4);
		webMaxRowsField.setToolTipText("Size of result set (maximum number of clips) to show on the web client");
		
		webUIFromGroupRadio = new JRadioButton("Use production group settings ");
		webUIFromGroupRadio.setToolTipText("Dynamically set tabs and fields in the web client to match the CatDV client layouts");
		// Both radios call enableFields, so the field set name is editable only while the fixed
		// field set option is chosen.
		webUIFromGroupRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				enableFields();
			}});

		webUIFixedFieldSetRadio = new JRadioButton("Use field set:");
		webUIFixedFieldSetRadio.setToolTipText("Set user-defined field names based on a specific field definition set");
		webUIFixedFieldSetRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				enableFields();
			}});
		
		// Grouping makes the two choices exclusive; only whether the group option is selected is
		// saved.
		ButtonGroup grp = new ButtonGroup();
		grp.add(webUIFromGroupRadio);
		grp.add(webUIFixedFieldSetRadio);
		
		webTitleField = new JTextField(22);
		webTitleField.setToolTipText("Label that is shown in Web Client (leave blank for default \"CatDV Generic Web Client\")");
		
		webLogoField = new JTextField(30);
		webLogoField.setToolTipText("Path to a JPEG, PNG or GIF icon shown in the Web Client (leave blank for default CatDV logo)");
		
		chooseWebIconBtn = new JButton("Choose");
		chooseWebIconBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// The false argument asks for a file rather than a folder; a cancelled choice
				// returns null and leaves the field unchanged.
				File path = chooseFile("Please choose an icon file (JPEG, PNG or GIF; 50x35px or smaller)", webLogoField.getText(), false);
				if (path != null)
					webLogoField.setText(path.getPath());
			}});
		
		clientUserField = new JTextField(28);
		clientUserField.setToolTipText("User name for client license, if using server as a license server");
		
		clientRegField = new JTextField(28);
		clientRegField.setToolTipText("CatDV Pro client registration code, if using server as a license server");
		
		clientDetailsField = new JTextField(36);
		// Read-only: it only ever shows LicenceManager's description of the user and code, on load
		// and after a paste.
		clientDetailsField.setEditable(false);

		timestampCombo = new JComboBox(dateFormats);
		timestamp12Radio = new JRadioButton("12 hour");
		timestamp24Radio = new JRadioButton("24 hour");
		// A new group, so the clock radios exclude each other but not the web UI radios.
		grp = new ButtonGroup();
		grp.add(timestamp12Radio);
		grp.add(timestamp24Radio);
		
		okBtn = new JButton("Save");
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				okPressed();
			}});
		cancelBtn = new JButton("Cancel");
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Cancel disposes without touching prefs, so edits made in the widgets are
				// discarded.
				dispose();
			}});
		// Pressing Enter in the dialog triggers Save.
		getRootPane().setDefaultButton(okBtn);

		tabPane = new JTabbedPane();
		
		/*** "CatDV Server" tab ***/

		JPanel advancedPanel = new JPanel();
		tabPane.add("CatDV Server", advancedPanel);
		
		GridBagHelper gbh = new GridBagHelper(advancedPanel);
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.constraints.anchor = GridBagConstraints.NORTHWEST;
		
		gbh.add("Options:");
		gbh.constraints.weightx = 1.0;
		gbh.flowLeft();
			gbh.addFlowed(anonymousChk);
			gbh.addFlowed(recycleChk);
			gbh.addFlowed(extraDetailsChk);
		gbh.nextRow();
		gbh.nextColumn();
		// Removes the top gap so the second line of options sits close to the first; it is put
		// back to 4 once that row is done.
		gbh.constraints.insets.top = 0;
		gbh.flowLeft();
			gbh.addFlowed(housekeepingChk);
			gbh.addFlowed(rolesChk);
		gbh.nextRow();
		gbh.constraints.insets.top = 4;
		
		gbh.constraints.weightx = 0;
		gbh.add("Other:");
		JScrollPane sp = new JScrollPane(otherArea);
		// The scroll bar is always shown, so the area's width does not shift as text grows.
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		gbh.constraints.fill = GridBagConstraints.BOTH;
		gbh.constraints.weightx = 1;
		gbh.constraints.weighty = 1;
		gbh.addRow(sp);
		gbh.constraints.weightx = 0;
		gbh.constraints.weighty = 0;
		
		/*** "Web Interfaces" tab ***/
		
		JPanel webAppPanel = new JPanel();
		tabPane.add("Web Interfaces", webAppPanel);

		gbh = new GridBagHelper(webAppPanel);
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.constraints.anchor = GridBagConstraints.NORTHWEST;

		// Timestamp format
		gbh.add("Date format:");
		gbh.constraints.weightx = 1.0;
		gbh.flowLeft();
			gbh.addFlowed(timestampCombo);
			gbh.addFlowed(timestamp12Radio);
			gbh.addFlowed(timestamp24Radio);
		gbh.nextRow();
		
		// Navigation tree
		gbh.constraints.weightx = 0.0;
		gbh.add("Tree Options:");
		gbh.flowLeft();
			gbh.addFlowed(webCatalogsChk);
			gbh.addFlowed(webSmartFoldersChk);
		gbh.nextRow();
		
		// Downloads and Uploads
		gbh.add("Media Options:");
		gbh.flowLeft();
			gbh.addFlowed(webDownloadProxiesChk);
			gbh.addFlowed(webDownloadOriginalsChk);
			gbh.addFlowed(webUploadsChk);
		gbh.nextRow();
		gbh.add("Upload Folder:");
		gbh.constraints.weightx = 1.0;
		gbh.add(webUploadPathField);
		gbh.nextRow();
		
		// Custom web UI
		gbh.constraints.weightx = 0.0;
		gbh.add("Custom web UI:");
		gbh.flowLeft();
			gbh.addFlowed(webUIFromGroupRadio);
			gbh.addFlowed(webUIFixedFieldSetRadio);
			gbh.addFlowed(htmlFieldDefsField);
		gbh.nextRow();

		// Query size
		gbh.add("Max Query Rows:");
		gbh.flowLeft();
			gbh.addFlowed(webMaxRowsField);
		gbh.nextRow();
		
		// Branding
		gbh.add("Web Client Title:");
		gbh.flowLeft();
			gbh.addFlowed(webTitleField);
		gbh.nextRow();
		gbh.add("Web Client Logo:");
		gbh.constraints.weightx = 1.0;
		gbh.add(webLogoField);
		gbh.constraints.weightx = 0.0;
		gbh.add(chooseWebIconBtn);
		// Giving an empty trailing label all the spare height keeps the rows above pinned to the
		// top of the tab.
		gbh.constraints.weighty = 1.0;
		gbh.add("");
		
		// The LDAP tab is built only when the edition is not 1; otherwise ldapPanel stays null.
		if (StatusMonitor.getInstance().getServerEdition() != 1) {
			/*** LDAP tab ***/
			ldapPanel = new LDAPConfigPanel(this);
			tabPane.add("LDAP", ldapPanel);
		}

		/*** "License Server" tab ***/
		
		JButton pasteBtn = new JButton("Paste");
		pasteBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				pasteClientLicense();
			}});

		JPanel licensePanel = new JPanel();
		tabPane.add("License Server", licensePanel);
		
		gbh = new GridBagHelper(licensePanel);
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.constraints.anchor = GridBagConstraints.NORTHWEST;
		
		// HTML lets this label break across two lines.
		gbh.addRow(new JLabel("<html>This panel is for when you want to use the CatDV Server as a client license server<br>(use the Setup Wizard to enter the main CatDV Server and Web Client license)</html>"));
		gbh.add("CatDV Pro user name:");
		gbh.add(clientUserField);
		gbh.nextRow();
		gbh.add("CatDV Pro registration:");
		gbh.constraints.weightx = 1.0;
		gbh.add(clientRegField);
		gbh.constraints.weightx = 0.0;
		gbh.add(pasteBtn);
		gbh.nextRow();
		gbh.add("License details:");
		gbh.add(clientDetailsField, 2, 1);
		gbh.constraints.weighty = 1.0;
		gbh.add("");

		// Main gui
		
		ButtonPanel btnPanel = new ButtonPanel();
		btnPanel.add(okBtn);
		btnPanel.add(cancelBtn);
		// The separator is added after both buttons.
		btnPanel.addSeparator();
		
		JPanel contentPane = new JPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		gbh = new GridBagHelper(contentPane);
		gbh.constraints.weightx = 1.0;
		gbh.constraints.weighty = 1.0;
		gbh.constraints.fill = GridBagConstraints.BOTH;
		gbh.addRow(tabPane);
		gbh.constraints.weighty = 0.0;
		gbh.addRow(btnPanel);
		
		setContentPane(contentPane);
	}
	
	/**
	 * Reads the clipboard and tries two ways to get a user name and code: labelled lines in the
	 * report format, or else a single bare line judged by its shape. Values found go into the
	 * fields, and the details line is then rebuilt from both fields as they stand.
	 */
	private void pasteClientLicense()
	{
		String text = SetupForm_Licensing.getClipboardText();
		// A missing clipboard text is treated as empty, which ends in the no-details message.
		if (text == null)
			text = "";
		text = text.trim();

		// Try to guess what's in the pasted text
		
		String user = null;
		String code = null;

		// First try to pull out reg details from the standard report format
		
		int pos = text.indexOf("Registered to     : ");
		int altPos;
		int offset = "Registered to     : ".length();
		if (pos >= 0) {
			// Takes everything after the label, then cuts at the first line break, with a carriage
			// return before the newline winning; for "Bob\r\nRegistration..." the newline is at 4
			// and the return at 3, so the user becomes "Bob".
			user = text.substring(pos + offset);
			pos = user.indexOf('\n');
			altPos = user.indexOf('\r');
			if (pos < 0 || (altPos > 0 && altPos < pos))
				pos = altPos;
			if (pos >= 0)
				user = user.substring(0, pos);
		}
		
		// The code is extracted the same way; either label may appear without the other.
		pos = text.indexOf("Registration code : ");
		offset = "Registration code : ".length();
		if (pos >= 0) {
			code = text.substring(pos + offset);
			pos = code.indexOf('\n');
			altPos = code.indexOf('\r');
			if (pos < 0 || (altPos > 0 && altPos < pos))
				pos = altPos;
			if (pos >= 0)
				code = code.substring(0, pos);
		}
		
		// If only one line, treat it as just the user name or registration code

		if (user == null && code == null) {
			// Only text with no newline, carriage return or tab can be a bare value.
			if (text.indexOf('\n') < 0 && text.indexOf('\t') < 0 && text.indexOf('\r') < 0) {
				// A single line of exactly 39 characters with a dash at index 4 is taken as a
				// code; any other line under 50 characters is taken as a user name, and longer
				// ones are ignored.
				if (text.length() == 39 && text.charAt(4) == '-')
					code = text;
				else if (text.length() < 50)
					user = text;
			}
		}
		
		// Fill in user fields
		
		if (user != null)
			clientUserField.setText(user);
		// A field whose value was not found keeps its previous text, so pasting only a code keeps
		// the user name already typed.
		if (code != null)
			clientRegField.setText(code);

		if (user == null && code == null) {
			MessageBox.showMessage(this, "Paste code", "No valid license details found in clipboard");
		} else {
			// Describes the combined field contents, not only the pasted parts.
			clientDetailsField.setText(LicenceManager.getClientLicenceDescription(clientUserField.getText(), clientRegField.getText()));
		}
	}

	/**
	 * Copies each preference into its widget and finishes with enableFields; any failure is caught
	 * and reported, leaving the values set so far plus buildPanel's defaults.
	 */
	private void loadPropsFile()
	{
		// Load configuration file 
		try {
			prefs = ServerPreferences.getInstance();
			
			clientUserField.setText(prefs.clientRegUser);
			clientRegField.setText(prefs.clientRegCode);
			clientDetailsField.setText(LicenceManager.getClientLicenceDescription(prefs.clientRegUser, prefs.clientRegCode));
			
			anonymousChk.setSelected(prefs.allowAnonymous);
			recycleChk.setSelected(prefs.useRecycleBin);
			extraDetailsChk.setSelected(prefs.extraDetails);
			housekeepingChk.setSelected(prefs.performHousekeeping);
			rolesChk.setSelected(prefs.useRoles);
			
			webDownloadProxiesChk.setSelected(prefs.enableWebDownloadProxies);
			webDownloadOriginalsChk.setSelected(prefs.enableWebDownloadOriginals);
			webUploadsChk.setSelected(prefs.enableWebUploads);
			webCatalogsChk.setSelected(prefs.enableWebCatalogs);
			webSmartFoldersChk.setSelected(prefs.enableWebSmartFolders);
			
			// Customisation rights are checked with the web user name when one is set, else the
			// main registered user, always paired with the web registration code.
			boolean allowWebCustomisation = LicenceManager.hasWebCustomisationOption(prefs.webRegisteredUser != null ? prefs.webRegisteredUser : prefs.registeredUser, prefs.webRegistrationCode);
			// Without the option the group layout is never shown selected, so the fixed field set
			// radio is chosen instead, and saving then stores false for webUIFromGroup.
			webUIFromGroupRadio.setSelected(prefs.webUIFromGroup && allowWebCustomisation);
			webUIFixedFieldSetRadio.setSelected(! webUIFromGroupRadio.isSelected());
			webTitleField.setText(prefs.webTitle);
			webLogoField.setText(prefs.webLogo);
			webUploadPathField.setText(prefs.webUploadPath);
			webMaxRowsField.setText(Integer.toString(prefs.webMaxRows));
			htmlFieldDefsField.setText(prefs.htmlFieldDefs);
			
			// These stay disabled without the option, yet their loaded values are still written
			// back on save.
			webUIFromGroupRadio.setEnabled(allowWebCustomisation);
			webUIFixedFieldSetRadio.setEnabled(allowWebCustomisation);
			webTitleField.setEnabled(allowWebCustomisation);
			webLogoField.setEnabled(allowWebCustomisation);
			chooseWebIconBtn.setEnabled(allowWebCustomisation);
			
			if (ldapPanel != null) {
				ldapPanel.setLDAPUrl(prefs.ldapUrl);
				ldapPanel.setDirectoryType(prefs.ldapServerType);
				ldapPanel.setRequiredGroup(prefs.ldapRequiredGroup);
				ldapPanel.setRootDNOptions(prefs.ldapUseFirstRoot, prefs.ldapRootDN);
				
				DefaultListModel ldapGroupMapModel = ldapPanel.getGroupMapModel();
				// Cleared first so the list matches the preferences rather than adding to entries
				// already there.
				ldapGroupMapModel.clear();
				for (ServerPreferences.LDAPMapEntry entry: prefs.ldapGroupMappings)
					ldapGroupMapModel.addElement(entry);
			}
			
			// Formats from 16 upwards are 24 hour; the low bits select the date style
			if (prefs.timestampFormat >= 16)
				timestamp24Radio.setSelected(true);
			else
				timestamp12Radio.setSelected(true);
			// For example, 18 selects 24 hour since it is at least 16, and 18 & 7 = 2 selects
			// Year/Month/Day.
			timestampCombo.setSelectedIndex(prefs.timestampFormat & 7);
			
			otherArea.setText(prefs.otherProperties);

			// Runs last so the enabled states follow the values just loaded, not buildPanel's
			// defaults.
			enableFields();
		} catch (Throwable ex) {
			ex.printStackTrace();
			showMessage("Error", "Failed to load catdv.properties:\n" + ex);
		}
	}
		
	/**
	 * Derives enabled states from the current selections and is called after loading and from the
	 * radio listeners.
	 */
	private void enableFields()
	{
		boolean useGroups = webUIFromGroupRadio.isSelected();
		htmlFieldDefsField.setEnabled(! useGroups);
		
		webUploadPathField.setEnabled(webUploadsChk.isSelected());
	}
	
	/**
	 * The dialog closes only when saving does not throw; on failure it stays open with edits
	 * intact so the user can retry or cancel.
	 */
	private void okPressed()
	{
		try {
			savePropsFile();
			dispose();
		} catch (Throwable ex) {
			ex.printStackTrace();
			String msg = "Failed to save: ";
			// A UserMessageException's own message is shown as is; any other error shows its class
			// and message, with an administrator hint on Windows.
			if (ex instanceof UserMessageException)
				msg += ex.getMessage();
			else {
				msg += ex.toString();
				if (Platform.isWindows())
					msg += "\n(Try running the control panel as administrator.)";
			}
			showMessage("Error", msg);
		}
	}

	private File chooseFile(String prompt, String path)
	{
		File defaultFile = path != null && path.trim().length() > 0 ? new File(path) : null;

		// Use the AWT native file dialog, choosing files rather than folders on Mac
		System.setProperty("apple.awt.fileDialogForDirectories", "false");
		FileDialog dlg = new FileDialog((Frame)getOwner(), prompt, FileDialog.LOAD);
		if (defaultFile != null) {
			dlg.setDirectory(defaultFile.getParent());
			dlg.setFile(defaultFile.getName());
		} else
			dlg.setDirectory("");
		dlg.show();
		String dir = dlg.getDirectory();
		String file = dlg.getFile();
		if (file == null)
			return null;
		else
			return new File(dir, file);
	}

	/**
	 * Returns the picked file, or null on cancel; a non-blank path seeds the starting folder and
	 * file name.
	 */
	private File chooseFile(String prompt, String path, boolean directory)
	{
		File defaultFile = path != null && path.trim().length() > 0 ? new File(path) : null;

		// On Mac it's nicer to use the AWT native file dialog
		if (Platform.isMacOS()) {
			// This property decides whether the macOS native dialog picks folders or files, so it
			// is set on every call.
			System.setProperty("apple.awt.fileDialogForDirectories", directory ? "true" : "false");
			FileDialog dlg = new FileDialog((Frame)getOwner(), prompt, FileDialog.LOAD);
			if (defaultFile != null) {
				dlg.setDirectory(defaultFile.getParent());
				dlg.setFile(defaultFile.getName());		
			}
			// show blocks until the dialog closes; a null file name means the user cancelled.
			dlg.show();
			String dir = dlg.getDirectory();
			String file = dlg.getFile();
			if (file == null)
				return null;
			else
				return new File(dir, file);
		}
		
		// Elsewhere, use a Swing file chooser with the system look and feel
		LookAndFeel oldLAF = null;
		// The system look and feel is swapped in only when CatDV's own is not installed, and
		// oldLAF records what to restore.
		if (! CatDVLookAndFeel.isInstalled()) {
			oldLAF = UIManager.getLookAndFeel();
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Throwable ex) {
				System.out.println("Failed to set LAF: " + ex);
			}			
		}

		JFileChooser chooser = new JFileChooser(defaultFile);
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogTitle(prompt);
		int result = chooser.showDialog((Frame)getOwner(), "Choose");

		// Restored as soon as the chooser closes so the rest of the UI keeps its look; a failure
		// here is only logged.
		try {
			if (oldLAF != null)
				UIManager.setLookAndFeel(oldLAF);
		} catch (Throwable ex) {
			System.out.println("Failed to restore LAF: " + ex);
		}			

		// Only an explicit cancel returns null; any other result returns the chooser's selected
		// file.
		if (result == JFileChooser.CANCEL_OPTION)
			return null;
		else
			return chooser.getSelectedFile();
	}

	
	/**
	 * Shown over this dialog, so it stays in front while the dialog is open.
	 */
	private void showMessage(String title, String msg)
	{
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}
		
	/**
	 * Writes widget values into prefs, then prefs.save persists them; errors from save propagate
	 * to okPressed. Cache invalidation runs only after a successful save.
	 */
	private void savePropsFile()
	throws Exception
	{
		// Save settings to configuration file

		prefs.allowAnonymous = anonymousChk.isSelected();
		prefs.useRecycleBin = recycleChk.isSelected();
		prefs.extraDetails = extraDetailsChk.isSelected();
		prefs.performHousekeeping = housekeepingChk.isSelected();
		prefs.useRoles = rolesChk.isSelected();

		prefs.htmlFieldDefs = htmlFieldDefsField.getText();
		prefs.enableWebDownloadProxies = webDownloadProxiesChk.isSelected();
		prefs.enableWebDownloadOriginals = webDownloadOriginalsChk.isSelected();
		prefs.enableWebUploads = webUploadsChk.isSelected();
		prefs.enableWebCatalogs = webCatalogsChk.isSelected();
		prefs.enableWebSmartFolders = webSmartFoldersChk.isSelected();
		prefs.webUIFromGroup = webUIFromGroupRadio.isSelected();
		prefs.webTitle = webTitleField.getText();
		prefs.webLogo = webLogoField.getText();
		prefs.webUploadPath = webUploadPathField.getText();
		prefs.otherProperties = otherArea.getText();
		
		prefs.clientRegUser = clientUserField.getText();
		prefs.clientRegCode = clientRegField.getText();
		
		String max = webMaxRowsField.getText();
		try {
			// A blank or non-numeric entry falls back to 1000 instead of failing the save; "250"
			// saves 250 and "abc" saves 1000.
			prefs.webMaxRows = Integer.parseInt(max);
		} catch (Exception ex) {
			prefs.webMaxRows = 1000;
		}
		
		// The inverse of the load step: index 2 with 24 hour chosen gives 2 + 16 = 18.
		int fmt = timestampCombo.getSelectedIndex();
		if (timestamp24Radio.isSelected())
			fmt += 16;
		prefs.timestampFormat = fmt;
				
		if (ldapPanel != null) {
			prefs.ldapUrl = ldapPanel.getLDAPUrl();
			// When the URL is null only the URL is updated; the other LDAP settings keep their
			// stored values.
			if (prefs.ldapUrl != null) {
				prefs.ldapUseFirstRoot = ldapPanel.getUseFirstRoot();
				prefs.ldapRootDN = ldapPanel.getRootDN();
				prefs.ldapServerType = ldapPanel.getDirectoryType();
				prefs.ldapRequiredGroup = ldapPanel.getRequiredGroup();
				
				// Rebuilt from the panel's list, so mappings removed there disappear from the
				// preferences.
				prefs.ldapGroupMappings.clear();
				for (int i = 0; i < ldapPanel.getGroupMapModel().size(); i++)
					prefs.ldapGroupMappings.add(ldapPanel.getGroupMapModel().get(i));
			}
		}
		
		// This dialog is passed to save.
		prefs.save(this);
		
		// Invalidate settings cache for web clients
		try {
			// A new DbManager is made from the server's database URL each time; any error is
			// swallowed, so the save still counts as done and the dialog closes.
			DbManager dbMgr = DbManager.create(parent, serverConfig.getDatabaseURL());
			dbMgr.invalidateSettingsCache();
		} catch (Exception ex) {
			// Ignore error
		}
	}
}
