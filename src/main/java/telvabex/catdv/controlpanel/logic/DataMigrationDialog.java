/*
 * Shows a modal form where the user picks the database to migrate data from and enters its host,
 * port, credentials and database name. The combo box index plus one is the server type. Changing
 * the selection builds a DbConnectionInfo for that type, copies its default values into the text
 * fields and enables or disables the network fields. Callers first call showDialog, which blocks
 * until a button closes the dialog and reports whether migration was confirmed. They then read the
 * entered values with getConnectionInfo.
 */
package telvabex.catdv.controlpanel.logic;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import telvabex.catdv.controlpanel.ServerConfiguration;
import telvabex.catdv.controlpanel.data.DbConnectionInfo;

@SuppressWarnings("serial")
public class DataMigrationDialog extends JDialog {
	/**
	 * The item order fixes the server type: index 0 built-in (type 1), 1 MySQL (2), 2 Oracle (3),
	 * 3 SQL Server (4), so reordering the list changes the type handed to DbConnectionInfo.
	 */
	private JComboBox comboDatabaseType;
	private JTextField txtUsername;
	private JTextField txtPassword;
	private JTextField txtDatabase;
	private JTextField txtHostname;
	private JTextField txtPort;
	/**
	 * Stays false unless the Start button is pressed; closing the window disposes the dialog
	 * without touching this field.
	 */
	private boolean result;
	
	public DataMigrationDialog() {
		initialiseComponent();
		// Parses the currently configured database URL to learn which server type is active.
		DbConnectionInfo activeConnectionInfo = new DbConnectionInfo(ServerConfiguration.getInstance().getDatabaseURL());
		// Preselect a source other than the active database: MySQL if the built-in one is active, else the built-in one
		if(activeConnectionInfo.ServerType==DbConnectionInfo.SERVERTYPE_EMBEDDED) {
			// Setting the index fires the combo's action listener even when the index is
			// unchanged, so the fields hold that type's defaults before the dialog is shown.
			comboDatabaseType.setSelectedIndex(1);
		} else {
			comboDatabaseType.setSelectedIndex(0);
		}
	}
	private void initialiseComponent() {
		setSize(539, 237);
		setResizable(false);
		setModal(true);
		setLocationByPlatform(true);
		// APPLICATION_MODAL blocks input to every other window of the application and makes
		// setVisible(true) wait until the dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Migrate Data");
		GridBagLayout gridBagLayout = new GridBagLayout();
		// A single cell with weight 1.0, so the credentials panel fills the whole content pane.
		gridBagLayout.columnWidths = new int[]{434, 0};
		gridBagLayout.rowHeights = new int[]{262, 0};
		gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		
		JPanel credentialsPanel = new JPanel();
		GridBagConstraints gbc_credentialsPanel = new GridBagConstraints();
		gbc_credentialsPanel.anchor = GridBagConstraints.WEST;
		gbc_credentialsPanel.insets = new Insets(6, 6, 6, 6);
		gbc_credentialsPanel.fill = GridBagConstraints.BOTH;
		gbc_credentialsPanel.gridx = 0;
		gbc_credentialsPanel.gridy = 0;
		getContentPane().add(credentialsPanel, gbc_credentialsPanel);
		credentialsPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Source Database (Migrate data from here)", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_credentialsPanel = new GridBagLayout();
		gbl_credentialsPanel.columnWidths = new int[] {0, 0, 0};
		gbl_credentialsPanel.rowHeights = new int[] {0, 0, 0, 0, 0, 0};
		// Column 1 takes all extra width, so the fields stretch while the labels in column 0 keep
		// their natural size.
		gbl_credentialsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_credentialsPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		credentialsPanel.setLayout(gbl_credentialsPanel);
		
		JLabel lblDatabaseType = new JLabel("Server Type");
		GridBagConstraints gbc_lblDatabaseType = new GridBagConstraints();
		gbc_lblDatabaseType.anchor = GridBagConstraints.EAST;
		gbc_lblDatabaseType.insets = new Insets(0, 5, 8, 8);
		gbc_lblDatabaseType.gridx = 0;
		gbc_lblDatabaseType.gridy = 0;
		credentialsPanel.add(lblDatabaseType, gbc_lblDatabaseType);
		
		comboDatabaseType = new JComboBox();
		comboDatabaseType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final JComboBox cb = (JComboBox)e.getSource();
				// Converts the 0-based index to the 1-based server type and resets every field to
				// that type's defaults, discarding anything the user typed.
				updateServerType(cb.getSelectedIndex()+1);
			}
		});
		comboDatabaseType.setModel(new DefaultComboBoxModel(new String[] {"CatDV Server built-in database", "MySQL", "Oracle", "Microsoft SQL Server"}));
		GridBagConstraints gbc_comboDatabaseType = new GridBagConstraints();
		gbc_comboDatabaseType.anchor = GridBagConstraints.WEST;
		gbc_comboDatabaseType.insets = new Insets(6, 5, 8, 0);
		gbc_comboDatabaseType.gridx = 1;
		gbc_comboDatabaseType.gridy = 0;
		credentialsPanel.add(comboDatabaseType, gbc_comboDatabaseType);
		
		JLabel lblHostname = new JLabel("Hostname");
		GridBagConstraints gbc_lblHostname = new GridBagConstraints();
		gbc_lblHostname.anchor = GridBagConstraints.EAST;
		gbc_lblHostname.insets = new Insets(0, 0, 8, 8);
		gbc_lblHostname.gridx = 0;
		gbc_lblHostname.gridy = 1;
		credentialsPanel.add(lblHostname, gbc_lblHostname);
		
		JPanel panelHost = new JPanel();
		FlowLayout flowLayout_2 = (FlowLayout) panelHost.getLayout();
		flowLayout_2.setVgap(2);
		flowLayout_2.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panelHost = new GridBagConstraints();
		gbc_panelHost.insets = new Insets(0, 0, 8, 0);
		gbc_panelHost.fill = GridBagConstraints.BOTH;
		gbc_panelHost.gridx = 1;
		gbc_panelHost.gridy = 1;
		credentialsPanel.add(panelHost, gbc_panelHost);
		
		txtHostname = new JTextField();
		panelHost.add(txtHostname);
		txtHostname.setColumns(24);
		
		JLabel lblPort = new JLabel("Port");
		panelHost.add(lblPort);
		
		txtPort = new JTextField();
		panelHost.add(txtPort);
		txtPort.setColumns(10);
		
		JLabel lblUsername = new JLabel("Username");
		GridBagConstraints gbc_lblUsername = new GridBagConstraints();
		gbc_lblUsername.anchor = GridBagConstraints.EAST;
		gbc_lblUsername.insets = new Insets(0, 0, 8, 8);
		gbc_lblUsername.gridx = 0;
		gbc_lblUsername.gridy = 2;
		credentialsPanel.add(lblUsername, gbc_lblUsername);
		
		JPanel panel_1 = new JPanel();
		FlowLayout flowLayout_4 = (FlowLayout) panel_1.getLayout();
		flowLayout_4.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.insets = new Insets(0, 0, 8, 0);
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 1;
		gbc_panel_1.gridy = 2;
		credentialsPanel.add(panel_1, gbc_panel_1);
		
		txtUsername = new JTextField();
		panel_1.add(txtUsername);
		txtUsername.setColumns(16);
		
		JLabel lblPassword = new JLabel("Password");
		panel_1.add(lblPassword);
		
		txtPassword = new JTextField();
		panel_1.add(txtPassword);
		txtPassword.setColumns(10);
		
		JLabel lblDatabase = new JLabel("Database");
		GridBagConstraints gbc_lblDatabase = new GridBagConstraints();
		gbc_lblDatabase.anchor = GridBagConstraints.EAST;
		gbc_lblDatabase.insets = new Insets(0, 0, 8, 8);
		gbc_lblDatabase.gridx = 0;
		gbc_lblDatabase.gridy = 3;
		credentialsPanel.add(lblDatabase, gbc_lblDatabase);
		
		txtDatabase = new JTextField();
		// Minimum and preferred sizes of 200 by 20 pixels; the horizontal fill can still widen the
		// field beyond that.
		txtDatabase.setSize(new Dimension(200, 20));
		txtDatabase.setMinimumSize(new Dimension(200, 20));
		txtDatabase.setPreferredSize(new Dimension(200, 20));
		GridBagConstraints gbc_txtDatabase = new GridBagConstraints();
		gbc_txtDatabase.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDatabase.insets = new Insets(0, 5, 8, 0);
		gbc_txtDatabase.gridx = 1;
		gbc_txtDatabase.gridy = 3;
		credentialsPanel.add(txtDatabase, gbc_txtDatabase);
		txtDatabase.setColumns(10);
		
		JPanel actioBtnsPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) actioBtnsPanel.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		GridBagConstraints gbc_actioBtnsPanel = new GridBagConstraints();
		gbc_actioBtnsPanel.anchor = GridBagConstraints.NORTH;
		gbc_actioBtnsPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_actioBtnsPanel.gridx = 1;
		gbc_actioBtnsPanel.gridy = 4;
		credentialsPanel.add(actioBtnsPanel, gbc_actioBtnsPanel);
		
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each button records the answer before dispose, which releases the blocked
				// setVisible call in showDialog.
				result = false;
				dispose();
			}
		});
		actioBtnsPanel.add(btnCancel);
		
		JButton btnMigrateData = new JButton("Start Data Migration");
		btnMigrateData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				result = true;
				dispose();
			}
		});
		actioBtnsPanel.add(btnMigrateData);
	}
	public boolean showDialog() {
		// For this modal dialog setVisible(true) returns only after dispose, so result is read
		// once the user has chosen.
		this.setVisible(true);
		return this.result;
	}
	public DbConnectionInfo getConnectionInfo() {
		// Builds a fresh object from the current field texts on each call; disabled fields are
		// still read, so the built-in type carries whatever defaults updateServerType put in them.
		final int serverType = comboDatabaseType.getSelectedIndex()+1;
		final DbConnectionInfo dbConnectionInfo = new DbConnectionInfo();
		dbConnectionInfo.ServerType = serverType;
		dbConnectionInfo.Host = txtHostname.getText();
		dbConnectionInfo.Port = txtPort.getText();
		dbConnectionInfo.Username = txtUsername.getText();
		dbConnectionInfo.Password = txtPassword.getText();
		dbConnectionInfo.Database = txtDatabase.getText();
		return dbConnectionInfo;
	}
	
	protected void updateServerType(final int newServerType) {
		// The object built for this type supplies the texts copied below and decides which fields
		// updateControls enables.
		DbConnectionInfo dbConnectionInfo = new DbConnectionInfo(newServerType);
		txtHostname.setText(dbConnectionInfo.Host);
		txtPort.setText(dbConnectionInfo.Port);
		txtUsername.setText(dbConnectionInfo.Username);
		txtPassword.setText(dbConnectionInfo.Password);
		txtDatabase.setText(dbConnectionInfo.Database);
		updateControls(dbConnectionInfo);
	}
	
	// The built-in database (server type 1) needs no host or credentials
	private void updateControls(final DbConnectionInfo dbConnectionInfo) {
		// The database field is left enabled for every type; only host, port, username and
		// password follow the built-in check.
		txtHostname.setEnabled(dbConnectionInfo.ServerType!=DbConnectionInfo.SERVERTYPE_EMBEDDED);
		txtPort.setEnabled(dbConnectionInfo.ServerType!=DbConnectionInfo.SERVERTYPE_EMBEDDED);
		txtUsername.setEnabled(dbConnectionInfo.ServerType!=DbConnectionInfo.SERVERTYPE_EMBEDDED);
		txtPassword.setEnabled(dbConnectionInfo.ServerType!=DbConnectionInfo.SERVERTYPE_EMBEDDED);
	}
}
