/*
 * Swing form for editing LDAP login settings: server host and port, directory type, how the root
 * DN is chosen, an optional required group, and an ordered list of group-to-role mappings. The
 * owner fills it through the set methods and reads it back through the get methods, and no
 * settings are stored by the panel. Edits to the host, the port or the Manual radio button call
 * updateControlsState, which keeps the Test and Browse buttons and the root DN field enabled only
 * when their inputs make sense. Test runs the connection check on a worker while a modal message
 * dialog blocks, and Browse logs in first and then opens a directory browser.
 */
package telvabex.catdv.controlpanel;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import telvabex.catdv.server.logic.LDAPManager;
import telvabex.util.DragAndDropList;
import telvabex.util.InlineWorker;
import telvabex.util.SimpleDocumentChangedListener;
import telvabex.util.SmallButton;
import telvabex.util.Util;

public class LDAPConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel lblLdapServer;
	private JTextField txtLDAPServerHostname;
	private JLabel lblPort;
	private JTextField txtPort;
	private JLabel lblGroupMappings;
	/**
	 * Backs the mapping list, and getGroupMapModel hands out this same model, so list edits and
	 * owner edits share one set of entries.
	 */
	private DefaultListModel<ServerPreferences.LDAPMapEntry> ldapGroupMapModel;
	private JPanel panelContents;
	private JScrollPane scrollPane;
	private DragAndDropList listGroupMappings;
	/**
	 * Owner of every dialog opened from this panel: login, browser, progress message, entry editor
	 * and result message boxes.
	 */
	private JDialog _parentWindow;
	private JButton btnTest;
	private JLabel lblRequireGroup;
	private JTextField txtRequiredgroup;
	private JLabel lblOptional;
	private JPanel panel;
	private JButton btnBrowse;
	private JLabel lblServerType;
	private JRadioButton rdoActiveDirectory;
	private JRadioButton rdoOpenDirectory;
	private JPanel dirTypePanel;
	/**
	 * Holds the two directory-type buttons so that exactly one of them stays selected, which lets
	 * getDirectoryType read just one button.
	 */
	private ButtonGroup serverTypeButtonGroup;
	private JLabel lblRootDn;
	private JPanel rootDNOptionsPanel;
	private JRadioButton rdoRootDNAuto;
	private JRadioButton rdoRootDNUseFirst;
	private JRadioButton rdoRootDNManual;
	private JTextField txtRootDN;
	/**
	 * Makes Auto, Use First and Manual mutually exclusive, so getUseFirstRoot and getRootDN can
	 * each test a single button.
	 */
	private ButtonGroup rootDNOptionsButtonGroup;
	
	/**
	 * Create the panel.
	 */
	public LDAPConfigPanel(JDialog parentWindow) {
		_parentWindow = parentWindow;
		// initComponents must run first because updateControlsState reads the text fields and
		// buttons it creates; with the host empty at this point, Test and Browse start disabled.
		initComponents();
		updateControlsState();
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
		// Only column 1, the host field, takes extra width; the trailing MIN_VALUE entries are the
		// usual GridBagLayout filler.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		// Row 7, the mapping list, is the only row that takes extra height when the dialog grows.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		lblLdapServer = new JLabel("LDAP Server:");
		GridBagConstraints gbc_lblLdapServer = new GridBagConstraints();
		gbc_lblLdapServer.insets = new Insets(8, 8, 8, 8);
		gbc_lblLdapServer.anchor = GridBagConstraints.EAST;
		gbc_lblLdapServer.gridx = 0;
		gbc_lblLdapServer.gridy = 0;
		add(lblLdapServer, gbc_lblLdapServer);
		
		txtLDAPServerHostname = new JTextField();
		txtLDAPServerHostname.setToolTipText("Hostname or IP address of Active Directory LDAP server");
		GridBagConstraints gbc_txtLDAPServerHostname = new GridBagConstraints();
		gbc_txtLDAPServerHostname.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtLDAPServerHostname.insets = new Insets(8, 4, 8, 8);
		gbc_txtLDAPServerHostname.gridx = 1;
		gbc_txtLDAPServerHostname.gridy = 0;
		add(txtLDAPServerHostname, gbc_txtLDAPServerHostname);
		txtLDAPServerHostname.setColumns(10);
		// Re-checks on every edit so Test and Browse turn on or off as the host is typed or
		// cleared.
		txtLDAPServerHostname.getDocument().addDocumentListener(new SimpleDocumentChangedListener() {
			@Override
			protected void documentChanged(DocumentEvent e) {
				updateControlsState();
			}
		});
		
		lblPort = new JLabel("Port:");
		lblPort.setFont(UIManager.getFont("Label.font"));
		GridBagConstraints gbc_lblPort = new GridBagConstraints();
		gbc_lblPort.anchor = GridBagConstraints.EAST;
		gbc_lblPort.insets = new Insets(8, 0, 8, 8);
		gbc_lblPort.gridx = 2;
		gbc_lblPort.gridy = 0;
		add(lblPort, gbc_lblPort);
		
		txtPort = new JTextField();
		txtPort.setToolTipText("TCP Port used by LDAP server.");
		txtPort.setMinimumSize(new Dimension(50, 20));
		txtPort.setFont(new Font("Dialog", Font.PLAIN, 12));
		txtPort.setHorizontalAlignment(SwingConstants.RIGHT);
		// Same default as setLDAPUrl uses when a URL has no port.
		txtPort.setText("389");
		txtPort.setColumns(5);
		GridBagConstraints gbc_txtPort = new GridBagConstraints();
		gbc_txtPort.insets = new Insets(8, 8, 8, 38);
		gbc_txtPort.gridx = 3;
		gbc_txtPort.gridy = 0;
		add(txtPort, gbc_txtPort);
		// The port counts too: an empty port disables Test and Browse just as an empty host does.
		txtPort.getDocument().addDocumentListener(new SimpleDocumentChangedListener() {
			@Override
			protected void documentChanged(DocumentEvent e) {
				updateControlsState();
			}
		});
		
		lblServerType = new JLabel("Server Type:");
		GridBagConstraints gbc_lblServerType = new GridBagConstraints();
		gbc_lblServerType.anchor = GridBagConstraints.EAST;
		gbc_lblServerType.insets = new Insets(0, 0, 8, 8);
		gbc_lblServerType.gridx = 0;
		gbc_lblServerType.gridy = 1;
		add(lblServerType, gbc_lblServerType);
		
		dirTypePanel = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) dirTypePanel.getLayout();
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_dirTypePanel = new GridBagConstraints();
		gbc_dirTypePanel.gridwidth = 3;
		gbc_dirTypePanel.insets = new Insets(0, 0, 8, 0);
		gbc_dirTypePanel.fill = GridBagConstraints.BOTH;
		gbc_dirTypePanel.gridx = 1;
		gbc_dirTypePanel.gridy = 1;
		add(dirTypePanel, gbc_dirTypePanel);
		
		serverTypeButtonGroup = new ButtonGroup();
		rdoActiveDirectory = new JRadioButton("Active Directory (Windows)");
		serverTypeButtonGroup.add(rdoActiveDirectory);
		rdoActiveDirectory.setName("");
		// Active Directory starts selected, matching setDirectoryType, which treats null as AD.
		rdoActiveDirectory.setSelected(true);
		dirTypePanel.add(rdoActiveDirectory);
		
		rdoOpenDirectory = new JRadioButton("Open Directory (MacOS)");
		serverTypeButtonGroup.add(rdoOpenDirectory);
		rdoOpenDirectory.setName("");
		dirTypePanel.add(rdoOpenDirectory);
		
		rootDNOptionsButtonGroup = new ButtonGroup();
		
		panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setVgap(4);
		flowLayout.setHgap(4);
		flowLayout.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridwidth = 3;
		gbc_panel.insets = new Insets(0, 0, 8, 0);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 1;
		gbc_panel.gridy = 2;
		add(panel, gbc_panel);
		
		btnTest = new JButton("  Test  ");
		panel.add(btnTest);
		btnTest.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				testLDAPConnection();
			}
		});
		btnTest.setToolTipText("Attempt to connect to specified LDAP server.");
		
		btnBrowse = new JButton("Browse");
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				browseDirectory();
			}
		});
		panel.add(btnBrowse);
		
		lblRootDn = new JLabel("Root DN");
		GridBagConstraints gbc_lblRootDn = new GridBagConstraints();
		gbc_lblRootDn.insets = new Insets(0, 0, 8, 8);
		gbc_lblRootDn.gridx = 0;
		gbc_lblRootDn.gridy = 3;
		add(lblRootDn, gbc_lblRootDn);
		
		rootDNOptionsPanel = new JPanel();
		FlowLayout fl_rootDNOptionsPanel = (FlowLayout) rootDNOptionsPanel.getLayout();
		fl_rootDNOptionsPanel.setHgap(8);
		fl_rootDNOptionsPanel.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_rootDNOptionsPanel = new GridBagConstraints();
		gbc_rootDNOptionsPanel.gridwidth = 3;
		gbc_rootDNOptionsPanel.insets = new Insets(0, 0, 8, 0);
		gbc_rootDNOptionsPanel.fill = GridBagConstraints.BOTH;
		gbc_rootDNOptionsPanel.gridx = 1;
		gbc_rootDNOptionsPanel.gridy = 3;
		add(rootDNOptionsPanel, gbc_rootDNOptionsPanel);
		
		rdoRootDNAuto = new JRadioButton("Auto");
		rootDNOptionsButtonGroup.add(rdoRootDNAuto);
		rdoRootDNAuto.setSelected(true);
		rootDNOptionsPanel.add(rdoRootDNAuto);
		
		rdoRootDNUseFirst = new JRadioButton("Use First");
		rootDNOptionsButtonGroup.add(rdoRootDNUseFirst);
		rootDNOptionsPanel.add(rdoRootDNUseFirst);
		
		rdoRootDNManual = new JRadioButton("Manual");
		// Only Manual has a listener, but leaving Manual for another button in the group also
		// changes Manual's state, so the root DN field is re-enabled or disabled on every switch.
		rdoRootDNManual.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateControlsState();
			}
		});
		rootDNOptionsButtonGroup.add(rdoRootDNManual);
		rootDNOptionsPanel.add(rdoRootDNManual);
		
		txtRootDN = new JTextField();
		rootDNOptionsPanel.add(txtRootDN);
		txtRootDN.setColumns(15);
		
		lblRequireGroup = new JLabel("Required Group:");
		GridBagConstraints gbc_lblRequireGroup = new GridBagConstraints();
		gbc_lblRequireGroup.anchor = GridBagConstraints.EAST;
		gbc_lblRequireGroup.insets = new Insets(4, 8, 8, 8);
		gbc_lblRequireGroup.gridx = 0;
		gbc_lblRequireGroup.gridy = 4;
		add(lblRequireGroup, gbc_lblRequireGroup);
		
		txtRequiredgroup = new JTextField();
		txtRequiredgroup.setToolTipText("The user must be a member of this group to log in to CatDV Server");
		GridBagConstraints gbc_txtRequiredgroup = new GridBagConstraints();
		gbc_txtRequiredgroup.insets = new Insets(4, 4, 8, 8);
		gbc_txtRequiredgroup.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtRequiredgroup.gridx = 1;
		gbc_txtRequiredgroup.gridy = 4;
		add(txtRequiredgroup, gbc_txtRequiredgroup);
		txtRequiredgroup.setColumns(10);
		
		lblOptional = new JLabel("(optional)");
		lblOptional.setFont(new Font("Dialog", Font.PLAIN, 12));
		GridBagConstraints gbc_lblOptional = new GridBagConstraints();
		gbc_lblOptional.anchor = GridBagConstraints.WEST;
		gbc_lblOptional.gridwidth = 2;
		gbc_lblOptional.insets = new Insets(4, 0, 8, 0);
		gbc_lblOptional.gridx = 2;
		gbc_lblOptional.gridy = 4;
		add(lblOptional, gbc_lblOptional);

		lblGroupMappings = new JLabel("Group Mappings:");
		GridBagConstraints gbc_lblGroupMappings = new GridBagConstraints();
		gbc_lblGroupMappings.anchor = GridBagConstraints.WEST;
		gbc_lblGroupMappings.gridwidth = 3;
		gbc_lblGroupMappings.insets = new Insets(8, 8, 8, 8);
		gbc_lblGroupMappings.gridx = 0;
		gbc_lblGroupMappings.gridy = 6;
		add(lblGroupMappings, gbc_lblGroupMappings);

		panelContents = new JPanel();
		GridBagConstraints gbc_panelContents = new GridBagConstraints();
		gbc_panelContents.gridwidth = 4;
		gbc_panelContents.fill = GridBagConstraints.BOTH;
		gbc_panelContents.gridx = 0;
		gbc_panelContents.gridy = 7;
		add(panelContents, gbc_panelContents);
		GridBagLayout gbl_panelContents = new GridBagLayout();
		gbl_panelContents.columnWidths = new int[]{0, 0, 0};
		gbl_panelContents.rowHeights = new int[]{0, 0, 0, 0};
		gbl_panelContents.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_panelContents.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		panelContents.setLayout(gbl_panelContents);

		ldapGroupMapModel = new DefaultListModel<>();
		listGroupMappings = new DragAndDropList(ldapGroupMapModel, true);
		listGroupMappings.setToolTipText("Set of mappings from LDAP user group to CatDV role. ");
		listGroupMappings.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listGroupMappings.setVisibleRowCount(5);
		// A double click on a selected row opens the editor on that entry; a null result leaves
		// the row as it was, and otherwise the returned entry replaces it in place.
		listGroupMappings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent ev) {
				int row = listGroupMappings.getSelectedIndex();
				if (ev.getClickCount() == 2 && row >= 0) {
					ServerPreferences.LDAPMapEntry entry = ldapGroupMapModel.get(row);
					if ((entry = editMapEntry(entry)) != null) {
							ldapGroupMapModel.set(row, entry);
					}
				}
			}
		});
		
		scrollPane = new JScrollPane(listGroupMappings);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		// Spans all three rows of the inner grid so the list runs beside both buttons; row 2's
		// weight of 1 lets it take the extra height.
		gbc_scrollPane.gridheight = 3;
		gbc_scrollPane.insets = new Insets(0, 8, 8, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 0;
		panelContents.add(scrollPane, gbc_scrollPane);
		
		JButton btnAddMapping = new SmallButton("+");
		btnAddMapping.setMinimumSize(new Dimension(22, 22));
		GridBagConstraints gbc_btnAddMapping = new GridBagConstraints();
		gbc_btnAddMapping.insets = new Insets(8, 8, 8, 8);
		gbc_btnAddMapping.gridx = 1;
		gbc_btnAddMapping.gridy = 0;
		panelContents.add(btnAddMapping, gbc_btnAddMapping);
		btnAddMapping.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				addMapEntry();
			}
		});
				
		JButton btnRemoveMapping = new SmallButton("\u2212");
		btnRemoveMapping.setMinimumSize(new Dimension(22, 22));
		GridBagConstraints gbc_btnRemoveMapping = new GridBagConstraints();
		gbc_btnRemoveMapping.insets = new Insets(8, 8, 8, 8);
		gbc_btnRemoveMapping.gridx = 1;
		gbc_btnRemoveMapping.gridy = 1;
		panelContents.add(btnRemoveMapping, gbc_btnRemoveMapping);
		btnRemoveMapping.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				removeMapEntry();
			}
		});
	}

	protected void browseDirectory() {
		// Test and Browse are enabled only when getLDAPUrl is non-null, so the URL passed here has
		// a host and a port.
		LDAPLogin loginDialog = new LDAPLogin(_parentWindow, getLDAPUrl(), rdoActiveDirectory.isSelected());
		loginDialog.setVisible(true);
		
		// The browser opens only after a successful login and reuses the login dialog's
		// ldapContext instead of connecting again.
		if (loginDialog.dialogResult) {
			LDAPBrowser ldapBrowser = new LDAPBrowser(_parentWindow, getLDAPUrl(), loginDialog.ldapContext);
			// Keeps the browser usable while application-modal dialogs are open.
			ldapBrowser.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
			ldapBrowser.setVisible(true);
		}
	}
	
	protected void testLDAPConnection() {
		// Borderless progress message shown while the connection check runs.
		final Dialog msgDialog = new Dialog(_parentWindow);
		JLabel lblMsg = new JLabel("Attempting to connect to: " + getLDAPUrl() + "...");
		lblMsg.setHorizontalAlignment(SwingConstants.CENTER);
		lblMsg.setBorder(new LineBorder(new Color(0, 0, 0)));
		msgDialog.add(lblMsg);
		msgDialog.setMinimumSize(new Dimension(480, 60));
		msgDialog.setLocationRelativeTo(_parentWindow);
		// Application-modal, so the setVisible call at the end of this method blocks until
		// taskComplete disposes the dialog.
		msgDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		msgDialog.setUndecorated(true);
		
		InlineWorker<Void> testConnectionWorker = new InlineWorker<Void>(){
			@Override
			protected Void doInBackground() throws Exception {
				// Any exception thrown here arrives in taskComplete as error, with success false.
				LDAPManager.testConnection(getLDAPUrl());
				return null;
			}
			
			@Override
			protected void taskComplete(boolean success, Void result, Exception error) {
				// Hide and dispose of the progress dialog first, so the blocked setVisible(true) in
				// testLDAPConnection returns, before the result message box opens over the parent
				// window.
				msgDialog.dispose();
				
				if (success) {
					JOptionPane.showMessageDialog(_parentWindow,
							"Successfully connected to LDAP server", "Success",
							JOptionPane.INFORMATION_MESSAGE);				
				} else {
					// The message text comes from the exception raised by the connection test.
					JOptionPane.showMessageDialog(_parentWindow,
						"Failed to connect to LDAP server: " + error.getMessage(), "Failed",
						JOptionPane.ERROR_MESSAGE);					
				}			
			}				
		};
		
		// The worker has to be started before setVisible, because setVisible on this modal dialog
		// does not return until the dialog is disposed.
		testConnectionWorker.execute();
		msgDialog.setVisible(true);
	}

	private void addMapEntry() {
		ServerPreferences.LDAPMapEntry entry;
		// The editor starts from an entry with two empty strings; a null result adds nothing.
		if ((entry = editMapEntry(new ServerPreferences.LDAPMapEntry("", "")))!= null) {
			ldapGroupMapModel.addElement(entry);
			// Selects the new entry, which addElement always places at the end.
			listGroupMappings.setSelectedIndex(ldapGroupMapModel.getSize() - 1);
		}
	}
	
	/**
	 * Blocks while the edit dialog is shown and returns whatever it reports afterwards; both
	 * callers read null as "no change".
	 */
	private ServerPreferences.LDAPMapEntry editMapEntry(ServerPreferences.LDAPMapEntry entry) {
		EditLDAPMapEntryDialog editMapEntryDialog = new EditLDAPMapEntryDialog(_parentWindow, entry);
		Util.showDialog(_parentWindow, editMapEntryDialog);
		return editMapEntryDialog.getMapEntry();
	}
	
	/**
	 * Does nothing when no row is selected.
	 */
	private void removeMapEntry() {
		int row = listGroupMappings.getSelectedIndex();
		if (row >= 0) {
			ldapGroupMapModel.remove(row);
			// Keeps a row selected near the removed one: with three rows, removing row 2 leaves
			// two, so the selection moves to row 1; removing the only row leaves -1 and nothing is
			// selected.
			if (row >= ldapGroupMapModel.getSize())
				row = ldapGroupMapModel.getSize() - 1;
			
			if (row >= 0)
				listGroupMappings.setSelectedIndex(row);
		}
	}
	
	public String getLDAPUrl() {
		if (txtLDAPServerHostname.getText().length() > 0 && txtPort.getText().length() > 0)
			return "ldap://" + txtLDAPServerHostname.getText() + ":" + txtPort.getText();
		else
			return null;
	}
	
	public void setLDAPUrl(String ldapUrl) {
		if (ldapUrl != null && ldapUrl.length() > 0 && ldapUrl.startsWith("ldap://")) {
			String[] urlFields = ldapUrl.substring("ldap://".length()).split(":");
			txtLDAPServerHostname.setText(urlFields[0]);
			if (urlFields.length > 1)
				txtPort.setText(urlFields[1]);
			else
				txtPort.setText("389");
		} else {
			txtLDAPServerHostname.setText("");
			txtPort.setText("389");			
		}
	}
	
	/**
	 * Use First wins over a root DN, a non-empty root DN selects Manual, and everything else falls
	 * back to Auto with the field cleared.
	 */
	public void setRootDNOptions(boolean ldapUseFirstRoot, String ldapRootDN) {
		if (ldapUseFirstRoot) {
			rdoRootDNUseFirst.setSelected(true);
			txtRootDN.setText("");
		} else if (ldapRootDN != null && ldapRootDN.length() > 0) {
			rdoRootDNManual.setSelected(true);
			txtRootDN.setText(ldapRootDN);
		} else {
			rdoRootDNAuto.setSelected(true);
			txtRootDN.setText("");
		}
	}
	
	public boolean getUseFirstRoot() {
		return rdoRootDNUseFirst.isSelected();
	}
	
	/**
	 * Null unless Manual is selected and the field has text, so Manual with an empty field reads
	 * back the same as Auto: null here and false from getUseFirstRoot.
	 */
	public String getRootDN() {
		return rdoRootDNManual.isSelected() && txtRootDN.getText().length() > 0 ?
				txtRootDN.getText() : null;
	}
	
	/**
	 * Only "AD" or "OD" is returned, matching the values accepted by setDirectoryType.
	 */
	public String getDirectoryType() {
		return rdoActiveDirectory.isSelected() ?
				"AD" : "OD";
	}
	
	/**
	 * Null or "AD" selects Active Directory; any other string, including "ad", selects Open
	 * Directory.
	 */
	public void setDirectoryType(String directoryType) {
		if (directoryType == null || directoryType.equals("AD"))
			rdoActiveDirectory.setSelected(true);
		else 
			rdoOpenDirectory.setSelected(true);
	}
	
	/**
	 * Returns the field's text as is, so no required group reads back as an empty string, not
	 * null.
	 */
	public String getRequiredGroup() {
		return txtRequiredgroup.getText();
	}
	
	/**
	 * Null is shown as an empty field, so the getter returns "" rather than null after a null was
	 * set.
	 */
	public void setRequiredGroup(String requiredGroup) {
		txtRequiredgroup.setText(requiredGroup != null ? requiredGroup : "");
	}
	
	/**
	 * Returns the live model, so entries the caller adds or removes show in the list right away.
	 */
	public DefaultListModel<ServerPreferences.LDAPMapEntry> getGroupMapModel() {
		return ldapGroupMapModel;
	}
	
	protected void updateControlsState() {
		// Same test as getLDAPUrl, so the buttons are enabled exactly when that method would
		// return a URL.
		if (txtLDAPServerHostname.getText().length() > 0 && txtPort.getText().length() > 0) {
			btnTest.setEnabled(true);
			btnBrowse.setEnabled(true);
		} else {
			btnTest.setEnabled(false);
			btnBrowse.setEnabled(false);
			
		}
		// The root DN field can be edited only when Manual is selected; Auto and Use First keep
		// the field's text but disable it.
		txtRootDN.setEnabled(rdoRootDNManual.isSelected());
	}
}
