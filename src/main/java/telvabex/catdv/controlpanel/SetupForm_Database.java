/*
 * Swing setup page that edits the CatDV Server database connection and shows whether that database
 * can be reached and which schema it holds. load picks a connection URL from the server
 * preferences or the server configuration and splits it into the form's fields through
 * DbConnectionInfo. apply rebuilds a URL from those fields and writes it back to both stores. Each
 * connection check runs StatusMonitor on a background worker through updateStatus, and setStatus
 * copies the result into the labels, the schema version fields and the install and update buttons,
 * then notifies the parent SetupForm. onNext chains apply, the status result and, when needed, a
 * schema install or update before letting the wizard move on.
 */
package telvabex.catdv.controlpanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import telvabex.catdv.controlpanel.data.DbConnectionInfo;
import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.InlineWorker;
import telvabex.util.MessageBox;

public class SetupForm_Database extends JPanel implements SetupForm.SetupPage {

    /**
     * Owning wizard, set only by the one-argument constructor; apply uses it to read and save
     * server preferences, setStatus notifies it, and the dialogs use it as their owner.
     */
    private SetupForm parent;

    private ServerConfiguration serverConfig;
    /**
     * Last connection result shown on the page. It starts as unknown with a Waiting... message, so
     * onNext, getStatus and installOrUpdateSchema have a value before the first check finishes,
     * and it is replaced only through setStatus.
     */
    private StatusMonitor.DbServerStatus dbServerStatus;

    private JTextField txtHostname;
    private JTextField txtPort;
    private JButton btnApply;
    private JTextField txtUsername;
    private JTextField txtPassword;
    private JComboBox comboDatabaseType;
    private JTextField txtDatabase;
    private JButton btnInstallSchema;
    private JButton btnUpdateDatabase;
    /**
     * Read-only version fields, filled by setStatus each time a status arrives.
     */
    private JTextField txtInstalledSchema;
    private JTextField txtCorrectschema;
    private JLabel lblStatusText;
    private JLabel lblDetailedmessage;
    private JTextField txtMySQLDump;
    private JPanel panelMySQLDumpPath;

    /**
     * Create the panel.
     */
    public SetupForm_Database() {
        // properties
        initialiseComponent();

        // initialise
        serverConfig = ServerConfiguration.getInstance();
        dbServerStatus = new StatusMonitor.DbServerStatus(Status.STATUS_UNKNOWN, "Waiting...");
    }

    /**
     * Used by the wizard: the no-argument constructor builds the controls and the initial status,
     * then the owning form is attached.
     */
    public SetupForm_Database(SetupForm parent) {
        this();
        this.parent = parent;
    }

    /**
     * Builds four sections stacked in one column: status in row 0, connection settings in row 1,
     * schema versions in row 2 and the mysqldump path in row 3. Row 3 has the only non-zero row
     * weight, so it takes any spare height. This method only creates and wires controls; field
     * values arrive later through load or updateServerType.
     */
    private void initialiseComponent() {

        GridBagLayout gbl_this = new GridBagLayout();
        gbl_this.columnWidths = new int[]{0, 0};
        gbl_this.rowHeights = new int[]{0, 0, 0, 0, 0};
        gbl_this.columnWeights = new double[]{1.0, Double.MIN_VALUE};
        gbl_this.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
        setLayout(gbl_this);

        JPanel statusPanel = new JPanel();
        GridBagConstraints gbc_statusPanel = new GridBagConstraints();
        gbc_statusPanel.fill = GridBagConstraints.HORIZONTAL;
        gbc_statusPanel.insets = new Insets(4, 4, 8, 4);
        gbc_statusPanel.gridx = 0;
        gbc_statusPanel.gridy = 0;
        add(statusPanel, gbc_statusPanel);
        statusPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Status", TitledBorder.LEFT, TitledBorder.TOP, statusPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
        GridBagLayout gbl_statusPanel = new GridBagLayout();
        gbl_statusPanel.columnWidths = new int[]{0, 0};
        gbl_statusPanel.rowHeights = new int[]{0, 26, 0};
        gbl_statusPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
        gbl_statusPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        statusPanel.setLayout(gbl_statusPanel);

        lblStatusText = new JLabel("Not Connected");
        GridBagConstraints gbc_lblStatustext = new GridBagConstraints();
        gbc_lblStatustext.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblStatustext.insets = new Insets(8, 8, 2, 0);
        gbc_lblStatustext.gridx = 0;
        gbc_lblStatustext.gridy = 0;
        statusPanel.add(lblStatusText, gbc_lblStatustext);
        lblStatusText.setFont(lblStatusText.getFont().deriveFont(lblStatusText.getFont().getStyle() | Font.BOLD));

        lblDetailedmessage = new JLabel("");
        // The 48-pixel minimum height leaves room for the multi-line details that setStatus writes
        // as HTML line breaks.
        lblDetailedmessage.setMinimumSize(new Dimension(10, 48));
        GridBagConstraints gbc_lblDetailedmessage = new GridBagConstraints();
        gbc_lblDetailedmessage.insets = new Insets(2, 8, 2, 0);
        gbc_lblDetailedmessage.fill = GridBagConstraints.BOTH;
        gbc_lblDetailedmessage.anchor = GridBagConstraints.WEST;
        gbc_lblDetailedmessage.gridx = 0;
        gbc_lblDetailedmessage.gridy = 1;
        statusPanel.add(lblDetailedmessage, gbc_lblDetailedmessage);

        JPanel credentialsPanel = new JPanel();
        GridBagConstraints gbc_credentialsPanel = new GridBagConstraints();
        gbc_credentialsPanel.fill = GridBagConstraints.HORIZONTAL;
        gbc_credentialsPanel.insets = new Insets(4, 4, 8, 4);
        gbc_credentialsPanel.gridx = 0;
        gbc_credentialsPanel.gridy = 1;
        add(credentialsPanel, gbc_credentialsPanel);
        credentialsPanel.setBorder(new TitledBorder(null, "Connection Settings", TitledBorder.LEADING, TitledBorder.TOP,
                credentialsPanel.getFont().deriveFont(credentialsPanel.getFont().getStyle() | Font.BOLD), null));
        GridBagLayout gbl_credentialsPanel = new GridBagLayout();
        gbl_credentialsPanel.columnWidths = new int[]{0, 0, 0};
        gbl_credentialsPanel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
        gbl_credentialsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        gbl_credentialsPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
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
                JComboBox cb = (JComboBox)e.getSource();
                // Combo positions start at 0 while server type codes start at 1, so the first
                // entry, the built-in database, maps to type 1; load does the reverse with
                // ServerType - 1.
                updateServerType(cb.getSelectedIndex() + 1);
            }
        });
        // The order of these entries must match the server type codes, because the selected index
        // alone picks the type.
        comboDatabaseType.setModel(new DefaultComboBoxModel(new String[]{"CatDV Server built-in database", "MySQL", "Oracle", "Microsoft SQL Server"}));
        GridBagConstraints gbc_comboDatabaseType = new GridBagConstraints();
        gbc_comboDatabaseType.anchor = GridBagConstraints.WEST;
        gbc_comboDatabaseType.insets = new Insets(0, 5, 8, 0);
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

        // Hostname and port share one left-aligned flow row in column 1; username and password are
        // laid out the same way below.
        JPanel panelHost = new JPanel();
        FlowLayout flowLayout_2 = (FlowLayout)panelHost.getLayout();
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
        FlowLayout flowLayout_4 = (FlowLayout)panel_1.getLayout();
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

        // The database row sits at gridy 4; no component is placed in row 3 of this grid.
        JLabel lblDatabase = new JLabel("Database");
        GridBagConstraints gbc_lblDatabase = new GridBagConstraints();
        gbc_lblDatabase.anchor = GridBagConstraints.EAST;
        gbc_lblDatabase.insets = new Insets(0, 0, 8, 8);
        gbc_lblDatabase.gridx = 0;
        gbc_lblDatabase.gridy = 4;
        credentialsPanel.add(lblDatabase, gbc_lblDatabase);

        txtDatabase = new JTextField();
        GridBagConstraints gbc_txtDatabase = new GridBagConstraints();
        gbc_txtDatabase.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtDatabase.insets = new Insets(0, 5, 8, 8);
        gbc_txtDatabase.gridx = 1;
        gbc_txtDatabase.gridy = 4;
        credentialsPanel.add(txtDatabase, gbc_txtDatabase);
        txtDatabase.setColumns(10);

        JPanel actioBtnsPanel = new JPanel();
        FlowLayout flowLayout = (FlowLayout)actioBtnsPanel.getLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        GridBagConstraints gbc_actioBtnsPanel = new GridBagConstraints();
        gbc_actioBtnsPanel.anchor = GridBagConstraints.NORTH;
        gbc_actioBtnsPanel.fill = GridBagConstraints.HORIZONTAL;
        gbc_actioBtnsPanel.gridx = 1;
        gbc_actioBtnsPanel.gridy = 5;
        credentialsPanel.add(actioBtnsPanel, gbc_actioBtnsPanel);

        btnApply = new JButton("Apply");
        actioBtnsPanel.add(btnApply);
        btnApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Passes no callback and allows messages, so a changed URL can lead to the restart
                // prompt once the status check succeeds.
                apply(null, false);
            }
        });

        JPanel schemaPanel = new JPanel();
        GridBagConstraints gbc_schemaPanel = new GridBagConstraints();
        gbc_schemaPanel.anchor = GridBagConstraints.WEST;
        gbc_schemaPanel.insets = new Insets(4, 4, 8, 4);
        gbc_schemaPanel.fill = GridBagConstraints.HORIZONTAL;
        gbc_schemaPanel.gridx = 0;
        gbc_schemaPanel.gridy = 2;
        add(schemaPanel, gbc_schemaPanel);
        schemaPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Database Schema", TitledBorder.LEADING, TitledBorder.TOP,
                schemaPanel.getFont().deriveFont(schemaPanel.getFont().getStyle() | Font.BOLD), null));
        GridBagLayout gbl_schemaPanel = new GridBagLayout();
        gbl_schemaPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0};
        gbl_schemaPanel.columnWidths = new int[]{0, 0, 0, 0};
        gbl_schemaPanel.rowHeights = new int[]{0, 0};
        schemaPanel.setLayout(gbl_schemaPanel);

        JLabel lblInstalledSchema = new JLabel("Installed Version");
        GridBagConstraints gbc_lblInstalledSchema = new GridBagConstraints();
        gbc_lblInstalledSchema.anchor = GridBagConstraints.WEST;
        gbc_lblInstalledSchema.insets = new Insets(6, 8, 8, 8);
        gbc_lblInstalledSchema.gridx = 0;
        gbc_lblInstalledSchema.gridy = 0;
        schemaPanel.add(lblInstalledSchema, gbc_lblInstalledSchema);

        this.txtInstalledSchema = new JTextField();
        txtInstalledSchema.setText("XXXXXXXXXXXXXX");
        txtInstalledSchema.setEditable(false);
        GridBagConstraints gbc_txtInstalledSchema = new GridBagConstraints();
        gbc_txtInstalledSchema.anchor = GridBagConstraints.WEST;
        gbc_txtInstalledSchema.insets = new Insets(6, 6, 8, 8);
        gbc_txtInstalledSchema.gridx = 1;
        gbc_txtInstalledSchema.gridy = 0;
        schemaPanel.add(txtInstalledSchema, gbc_txtInstalledSchema);
        txtInstalledSchema.setColumns(10);

        JLabel lblCorrectSchema = new JLabel("Correct Version");
        GridBagConstraints gbc_lblCorrectSchema = new GridBagConstraints();
        gbc_lblCorrectSchema.anchor = GridBagConstraints.WEST;
        gbc_lblCorrectSchema.insets = new Insets(6, 6, 8, 8);
        gbc_lblCorrectSchema.gridx = 2;
        gbc_lblCorrectSchema.gridy = 0;
        schemaPanel.add(lblCorrectSchema, gbc_lblCorrectSchema);

        this.txtCorrectschema = new JTextField();
        txtCorrectschema.setText("XXXXXXXXXX");
        txtCorrectschema.setEditable(false);
        GridBagConstraints gbc_txtLatestschema = new GridBagConstraints();
        gbc_txtLatestschema.anchor = GridBagConstraints.WEST;
        gbc_txtLatestschema.insets = new Insets(6, 6, 8, 0);
        gbc_txtLatestschema.gridx = 3;
        gbc_txtLatestschema.gridy = 0;
        schemaPanel.add(txtCorrectschema, gbc_txtLatestschema);
        txtCorrectschema.setColumns(10);

        JPanel panel = new JPanel();
        FlowLayout flowLayout_3 = (FlowLayout)panel.getLayout();
        flowLayout_3.setAlignment(FlowLayout.RIGHT);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;
        gbc_panel.anchor = GridBagConstraints.WEST;
        gbc_panel.gridwidth = 4;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 1;
        schemaPanel.add(panel, gbc_panel);

        btnInstallSchema = new JButton("Install Database");
        btnInstallSchema.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // apply runs first so that the configuration holds the URL from the current fields
                // when installOrUpdateSchema reads it. The status refresh that apply starts is
                // asynchronous, so the installed schema passed on comes from the status held when
                // the button was clicked.
                apply(null, false);
                installOrUpdateSchema();
            }
        });
        // Stays disabled until setStatus sees requiresInstall; the update button follows
        // requiresUpdate in the same way.
        btnInstallSchema.setEnabled(false);
        panel.add(btnInstallSchema);

        btnUpdateDatabase = new JButton("Update Database");
        btnUpdateDatabase.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                apply(null, false);
                installOrUpdateSchema();
            }
        });
        btnUpdateDatabase.setEnabled(false);
        panel.add(btnUpdateDatabase);

        panelMySQLDumpPath = new JPanel();
        panelMySQLDumpPath.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "MySQL Dump Path", TitledBorder.LEADING, TitledBorder.TOP,
                panelMySQLDumpPath.getFont().deriveFont(panelMySQLDumpPath.getFont().getStyle() | Font.BOLD), null));
        GridBagConstraints gbc_mysqlDumpPanel = new GridBagConstraints();
        gbc_mysqlDumpPanel.fill = GridBagConstraints.BOTH;
        gbc_mysqlDumpPanel.gridx = 0;
        gbc_mysqlDumpPanel.gridy = 3;
        add(panelMySQLDumpPath, gbc_mysqlDumpPanel);
        GridBagLayout gbl_mysqlDumpPanel = new GridBagLayout();
        gbl_mysqlDumpPanel.columnWidths = new int[]{0, 0, 0, 0};
        gbl_mysqlDumpPanel.rowHeights = new int[]{0, 0};
        gbl_mysqlDumpPanel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
        gbl_mysqlDumpPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        panelMySQLDumpPath.setLayout(gbl_mysqlDumpPanel);

        JLabel lblMysqldumpPath = new JLabel("mysqldump");
        GridBagConstraints gbc_lblMysqldumpPath = new GridBagConstraints();
        gbc_lblMysqldumpPath.anchor = GridBagConstraints.EAST;
        gbc_lblMysqldumpPath.insets = new Insets(6, 8, 6, 8);
        gbc_lblMysqldumpPath.gridx = 0;
        gbc_lblMysqldumpPath.gridy = 0;
        panelMySQLDumpPath.add(lblMysqldumpPath, gbc_lblMysqldumpPath);

        txtMySQLDump = new JTextField();
        // Not editable, so load and browseForMySQLPath are the only ways the value changes before
        // apply writes it to the configuration.
        txtMySQLDump.setEditable(false);
        GridBagConstraints gbc_txtMysqldumppath = new GridBagConstraints();
        gbc_txtMysqldumppath.insets = new Insets(0, 0, 0, 8);
        gbc_txtMysqldumppath.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtMysqldumppath.gridx = 1;
        gbc_txtMysqldumppath.gridy = 0;
        panelMySQLDumpPath.add(txtMySQLDump, gbc_txtMysqldumppath);
        txtMySQLDump.setColumns(10);

        JButton btnBrowse = new JButton("Choose");
        btnBrowse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                browseForMySQLPath();
            }
        });
        GridBagConstraints gbc_btnBrowse = new GridBagConstraints();
        gbc_btnBrowse.insets = new Insets(6, 2, 6, 4);
        gbc_btnBrowse.gridx = 2;
        gbc_btnBrowse.gridy = 0;
        panelMySQLDumpPath.add(btnBrowse, gbc_btnBrowse);

    }

    /* load the optimal url into form
     * */
    public void load(ServerPreferences prefs) {

        // overcome out-of box behaviour where database is force to information in the config
        // rather than that stored in the preferences
        // but only if this is a real preference file, not a sample

        String prefsUrl = prefs.databaseUrl;
        // The preferences URL wins unless it is null, empty or comes from a sample preferences
        // file; in those cases the configuration URL is used. For example, a sample file with any
        // URL still loads the configuration URL.
        String configUrl = serverConfig.getDatabaseURL();

        String url = prefsUrl;
        if (prefs.databaseUrl == null || prefs.databaseUrl.length() == 0 || prefs.isSample) {
            url = configUrl;
        }

        DbConnectionInfo dbConnectionInfo = new DbConnectionInfo(url);

        // Selecting the entry may fire the combo listener and so updateServerType, which fills in
        // defaults. The text fields are written after this line, so the values from the loaded URL
        // are the ones that remain.
        comboDatabaseType.setSelectedIndex(dbConnectionInfo.ServerType - 1);
        txtHostname.setText(dbConnectionInfo.Host);
        txtPort.setText(dbConnectionInfo.Port);

        txtUsername.setText(dbConnectionInfo.Username);
        txtPassword.setText(dbConnectionInfo.Password);
        txtDatabase.setText(dbConnectionInfo.Database);

        // The mysqldump path always comes from the configuration, whichever store supplied the
        // URL.
        this.txtMySQLDump.setText(serverConfig.getMySQLDump());

        updateControls(dbConnectionInfo);

        // immediately apply and send out to cfg file
        if (prefsUrl == null || configUrl == null || !prefsUrl.equals(configUrl)) {
            // Runs when the two stores disagree or either one is null, so the fields just loaded
            // are written to both. Because suppressMessages is true, no restart prompt appears
            // while the page loads.
            apply(null, true);
        }
        // always show db status when loading page
        updateStatus(null);
    }

    /**
     * Observer-style refresh that reads the StatusMonitor status on the calling thread with both
     * flags false, unlike updateStatus, which passes true, true on a worker thread; both end in
     * setStatus.
     */
    public void update(Observable arg0, Object arg1) {
        // update status
        setStatus(StatusMonitor.getInstance().getDbServerStatus(false, false));
    }

    /**
     * successCallback is only ever called with true: at once when apply reports an OK status, or
     * after a confirmed schema install or update that did not throw. Cancelling a dialog, or any
     * other failure, leaves it uncalled, so the wizard stays on this page.
     */
    public void onNext(final SetupForm.Callback successCallback) {
        apply(new SetupForm.Callback() {
            public void complete(boolean success) {
                if (!success) {
                    // requiresInstall is checked before requiresUpdate, so a status with both
                    // flags set offers only the install.
                    if (dbServerStatus.requiresInstall) {
                        // setup cannot continue till schema installed
                        if (MessageBox.askOKCancel(parent, "Install database schema", "Setup will now install the CatDV database schema.")) {
                            installOrUpdateSchema();
                            // installOrUpdateSchema returns after the schema change, but its
                            // status refresh runs on a worker, so successCallback fires before the
                            // refreshed status arrives.
                            if (!schemaInstallFailed) {
                                successCallback.complete(true);
                            }
                        }
                    } else if (dbServerStatus.requiresUpdate) {
                        if (MessageBox.askOKCancel(parent, "Update database schema", "Setup will now update the CatDV database schema.")) {
                            installOrUpdateSchema();
                            if (!schemaInstallFailed) {
                                successCallback.complete(true);
                            }
                        }
                    } else {
                        // some other problem with db
                        MessageBox.showMessage(SetupForm_Database.this, "Error", lblStatusText.getText());
                    }
                } else {
                    successCallback.complete(true);
                }
            }
        }, false);
    }
    /**
     * Each apply call copies this before starting its asynchronous status callback, so a newer
     * apply call does not change what an older callback reads.
     */
    private boolean restartRequired;

    /**
     * Set when the last installOrUpdateSchema call reported an error.
     */
    private boolean schemaInstallFailed;

    /**
     * Applies the connection settings to the CatDV Server configuration and the server preferences
     */
    protected void apply(final SetupForm.Callback callback, final boolean suppressMessages) {
        // The URL is built from the current field values, not from dbServerStatus or the stores.
        String dbUrl = null;

        int serverType = comboDatabaseType.getSelectedIndex() + 1;
        DbConnectionInfo dbConnInfo = new DbConnectionInfo();
        dbConnInfo.ServerType = serverType;
        dbConnInfo.Host = txtHostname.getText();
        dbConnInfo.Port = txtPort.getText();
        dbConnInfo.Username = txtUsername.getText();
        dbConnInfo.Password = txtPassword.getText();
        dbConnInfo.Database = txtDatabase.getText();
        // DbConnectionInfo turns the six values into one URL; load and updateServerType parse URLs
        // back through the same class.
        dbUrl = dbConnInfo.getUrl();

        // The configuration receives the URL and mysqldump path on every call, even when they are
        // unchanged; the preferences are saved only when the URL differs.
        serverConfig.setDatabaseURL(dbUrl);
        serverConfig.setMySQLDump(txtMySQLDump.getText());

        restartRequired = false;

        ServerPreferences prefs = parent.getServerPreferences();
        // Example: preferences already holding a URL equal to dbUrl skip the save and leave
        // restartRequired false, so there is no restart prompt. A null preferences URL always
        // counts as changed, and a null dbUrl is stored as an empty string.
        if (prefs.databaseUrl == null || !prefs.databaseUrl.equals(dbUrl)) {
            prefs.databaseUrl = ( dbUrl != null ? dbUrl : "" );
            parent.saveServerPreferences();
            restartRequired = true;
        }
        final boolean restartNeeded = restartRequired;

        updateStatus(new SetupForm.Callback() {
            public void complete(boolean success) {
                // The prompt appears only when all four hold: the status check succeeded, the URL
                // changed, the server status is not STATUS_ERROR, and messages are not suppressed.
                if (success && restartNeeded && StatusMonitor.getInstance().getServerStatus(false, false).status != Status.STATUS_ERROR && !suppressMessages) {
                    if (MessageBox.askYesNo(parent, "Restart Required", "Changes will not take effect until CatDV Server is restarted. Restart Now?")) {
                        ProcessUtils.restartCatDVServer(parent);
                    }
                }
                if (callback != null) {
                    // Reports the refreshed dbServerStatus rather than the success flag, so the
                    // caller sees true only for STATUS_OK.
                    callback.complete((dbServerStatus.status == Status.STATUS_OK));
                }
            }
        });
    }

    // update the form details to relevant defaults if the server type changes
    protected void updateServerType(int newServerType) {

        // Compares the chosen type with the type in the configuration URL. Example: the
        // configuration uses MySQL and the user picks Oracle, so Oracle defaults fill the fields.
        // Picking MySQL again finds a non-empty port and matching types, so the configuration's
        // MySQL values come back. An empty port field always forces defaults.
        DbConnectionInfo dbConnectionInfo = new DbConnectionInfo(serverConfig.getDatabaseURL());

        if (newServerType != dbConnectionInfo.ServerType || txtPort.getText().length() == 0) {
            // if server type has changed to a different type, take default settings
            // if current server type (i.e. cfg file url is set to the same db type)
            // then take the settings from whatever is in the config file

            dbConnectionInfo = new DbConnectionInfo(newServerType);
        }

        txtHostname.setText(dbConnectionInfo.Host);
        txtPort.setText(dbConnectionInfo.Port);

        txtUsername.setText(dbConnectionInfo.Username);
        txtPassword.setText(dbConnectionInfo.Password);
        txtDatabase.setText(dbConnectionInfo.Database);

        updateControls(dbConnectionInfo);
    }

    private void updateControls(DbConnectionInfo dbConnectionInfo) {
        // The embedded type disables host, port, username and password; the database field stays
        // editable for every type.
        txtHostname.setEnabled(dbConnectionInfo.ServerType != DbConnectionInfo.SERVERTYPE_EMBEDDED);
        txtPort.setEnabled(dbConnectionInfo.ServerType != DbConnectionInfo.SERVERTYPE_EMBEDDED);
        txtUsername.setEnabled(dbConnectionInfo.ServerType != DbConnectionInfo.SERVERTYPE_EMBEDDED);
        txtPassword.setEnabled(dbConnectionInfo.ServerType != DbConnectionInfo.SERVERTYPE_EMBEDDED);

        // The mysqldump section is shown only for MySQL, although apply writes its path for every
        // type.
        panelMySQLDumpPath.setVisible(dbConnectionInfo.ServerType == DbConnectionInfo.SERVERTYPE_MYSQL);
    }

    private void installOrUpdateSchema() {

        // Reset at the start so that onNext reads only this call's outcome.
        schemaInstallFailed = false;
        try {
            // Reads the configuration URL, which apply writes, so both buttons and onNext run
            // apply before this method.
            DbManager dbMgr = DbManager.create(parent, serverConfig.getDatabaseURL());

            dbMgr.installOrUpdateSchema(dbServerStatus.installedSchema);

            // Refreshes the page in the background after the change; this line is not reached when
            // the manager throws.
            updateStatus(null);
        } catch (Exception ex) {
            // Any exception from creating the manager or changing the schema is shown in a dialog
            // rather than thrown, and the flag tells onNext not to advance.
            schemaInstallFailed = true;
            MessageBox.reportError(this, "Failed to install/update database", ex);
        }
    }

    private void browseForMySQLPath() {
        // The chooser opens at the current path text and accepts files only; cancelling leaves the
        // path unchanged.
        JFileChooser fileBrowser = new JFileChooser(txtMySQLDump.getText());
        fileBrowser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileBrowser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileBrowser.setDialogTitle("Locate mysqldump executatable");
        int result = fileBrowser.showDialog(this.getParent(), "Choose");
        if (result == JFileChooser.APPROVE_OPTION) {
            txtMySQLDump.setText(fileBrowser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Starts the check and returns at once. The callback runs later on the UI thread and gets true
     * only when the new status is STATUS_OK.
     */
    public void updateStatus(final SetupForm.Callback callback) {
        InlineWorker<Void> updateStatusWorker = new InlineWorker<Void>() {

            // Written by doInBackground on the worker thread and read by taskComplete afterwards
            // on the UI thread.
            StatusMonitor.DbServerStatus updatedStatus;

            protected Void doInBackground() throws Exception {
                // this is called in a worker thread
                updatedStatus = StatusMonitor.getInstance().getDbServerStatus(true, true);
                return null;
            }

            protected void taskComplete(boolean success, Void result, Exception error) {
                // this is called in UI thread
                setCursor(Cursor.getDefaultCursor());
                setStatus(updatedStatus);

                if (callback != null) {
                    // Reads dbServerStatus, which setStatus has just replaced with the new result.
                    callback.complete(dbServerStatus.status == Status.STATUS_OK);
                }
            }
        };

        updateStatusWorker.execute();

        // The wait cursor and the Connecting... text are set after execute. When this method runs
        // on the UI thread, taskComplete, which also runs there, cannot replace them before this
        // method returns.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        lblStatusText.setText("Connecting...");
        lblDetailedmessage.setText("");
    }

    public int getStatus() {
        // Returns 0 when no status object is held; otherwise it returns the StatusMonitor status
        // code.
        return dbServerStatus == null ? 0 : dbServerStatus.status;
    }

    private void setStatus(StatusMonitor.DbServerStatus status) {
        this.dbServerStatus = status;

        lblStatusText.setText(this.dbServerStatus.message);

        // Newlines in the details become br tags inside an html label, so multi-line details show
        // on separate lines; the tooltip keeps the raw text.
        lblDetailedmessage.setText("<html>" + this.dbServerStatus.details.replace("\n", "<br/>") + "</html>");
        lblStatusText.setToolTipText(this.dbServerStatus.details);

        // Each button is enabled only while its flag in the latest status is set, so a new status
        // that clears the flag disables the button again.
        btnInstallSchema.setEnabled(dbServerStatus.requiresInstall);
        btnUpdateDatabase.setEnabled(dbServerStatus.requiresUpdate);

        // A null installed schema shows as Unknown, while the correct version is always the fixed
        // text set on the next line.
        txtInstalledSchema.setText(dbServerStatus.installedSchema != null ? dbServerStatus.installedSchema : "Unknown");
        txtCorrectschema.setText("4.23");

        // update status
        parent.onStatusUpdated();
    }
}
