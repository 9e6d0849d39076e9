/*
 * Builds and runs a Swing control window that shows the status of a server installation, its
 * database, the main server and an optional web server, with buttons and menu items to start,
 * stop, inspect, back up and maintain them. The constructor creates the widgets, lays them out in
 * four titled panels, fills them from the shared StatusMonitor singleton, and only then registers
 * as its observer. Each monitor refresh goes through update onto the event thread and into
 * populateFields, which rewrites every label, icon and enabled state. Start and stop handlers set
 * deadlines in disableServerUntil and disableDatabaseUntil that keep buttons disabled until they
 * pass. Slow checks run on their own threads and post dialogs back with invokeLater, while long
 * maintenance jobs run as Task objects that report through setBusy, so isBusy can block new jobs
 * meanwhile.
 */
package telvabex.catdv.controlpanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import telvabex.catdv.controlpanel.data.DbConnectionInfo;
import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.logic.RebuildTextIndexTask;
import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.laf.CatDVLookAndFeel;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.jbrowse.DatabaseFrame;
import telvabex.jbrowse.generic.ApplicationFrame;
import telvabex.util.GridBagHelper;
import telvabex.util.LogViewer;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.Task;

/**
 * Main control panel window.
 */
public class ControlFrame extends JFrame implements Observer, Task.BusyListener {
    /**
     * Both singletons are shared with the rest of the program, so status and configuration seen
     * here match what the setup and config windows see.
     */
    private ServerConfiguration serverConfig = ServerConfiguration.getInstance();
    private StatusMonitor statusMonitor = StatusMonitor.getInstance();
    /**
     * Extra log file passed in by the creator; showServerLog appends it last to the viewer's file
     * list when it is not null.
     */
    private File logfile;
    /**
     * One viewer is shared by the server log and web server log commands: opening either one
     * disposes any viewer that is still visible.
     */
    private LogViewer logViewer;

    /**
     * Both are wall-clock deadlines from System.currentTimeMillis; populateFields keeps the
     * matching start and stop buttons disabled while the current time is below them, and 0 means
     * no operation is pending.
     */
    private long disableServerUntil;    // Time until which server start/stop is in progress
    private long disableDatabaseUntil;  // " for database

    private JLabel installPathField, installStatusField;
    private JButton setupBtn, serverConfigBtn;
    private JLabel dbUrlField, dbStatusField;
    private JButton dbInfoBtn, dbStartBtn, dbStopBtn, dbBackupBtn;
    private JMenuItem dbBackupMenuItem, dbRestoreMenuItem;
    private JLabel webServerUrlField, webServerStatusField;
    private JButton webServerInfoBtn, tomcatStartBtn, tomcatStopBtn, tomcatLogBtn;
    private JPanel webServerPanel;
    /**
     * Last web panel visibility that populateFields sized the window for; a change to it forces a
     * resize even when the window would otherwise only grow.
     */
    private boolean isWebServerPanelVisible;
    private JLabel serverUrlField, serverStatusField;
    private JButton serverInfoBtn, logBtn, startBtn, stopBtn;
    /**
     * Set by running tasks through setBusy and read by isBusy and the menu actions to refuse a
     * second maintenance job while one is running.
     */
    private boolean isBusy;
    private JMenuItem menuRebuildTextIndex;

    private SetupForm setupForm;

    private static final String CONTROL_ICON = "/telvabex/catdv/server/control/control_panel.png";


    /**
     * Create new panel window.
     */
    public ControlFrame(ServerConfiguration serverConfig, File logfile) {
        // The frame title is fixed text, so it does not change when the server version changes.
        super("CatDV Server Control Panel 7.1.3");
        this.logfile = logfile;
        // Closing this window ends the whole process, just like the Quit menu item.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Order matters: layout needs the widgets from buildComponents, and populateFields sets
        // text, icons and enabled states on them.
        buildComponents();
        layoutComponents();
        populateFields();

        // Registration comes last so that no update call can reach populateFields before every
        // field it touches exists.
        statusMonitor.addObserver(this);
    }


    /**
     * Show panel. If the Wizard needs to be run do that.
     */
    public void show() {
        // Window.show is deprecated, but AWT's setVisible(true) still routes through show(), so
        // this startup check also runs when the frame is shown that way.
        super.show();

        // The checks are chained: an installation or licence problem opens the wizard on the
        // licensing tab and skips the database check, and only a good installation with a database
        // that is not OK opens it on the database tab.
        Status installStatus = statusMonitor.getInstallationAndLicenceStatus(true);     // Get licence too
        if (installStatus.status != Status.STATUS_OK) {
            launchWizard(SetupForm.TAB_LICENSING);
        } else {
            StatusMonitor.DbServerStatus dbStatus = statusMonitor.getDbServerStatus(true, true);
            if (dbStatus.status != Status.STATUS_OK) {
                launchWizard(SetupForm.TAB_DATABASE);
            }
        }
    }


    /**
     * Initialise GUI elements.
     */
    private void buildComponents() {
        // A missing icon resource only leaves the default frame icon, because loadImageIcon
        // returns null instead of throwing.
        ImageIcon icon = loadImageIcon(CONTROL_ICON, "Logo");
        if (icon != null) {
            setIconImage(icon.getImage());
        }
// Database info
        dbUrlField = new JLabel("");
        // Each URL and status label gets a light grey foreground here, and populateFields sets it
        // again on every refresh for the status labels.
        dbUrlField.setForeground(Color.lightGray);
        dbUrlField.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent ev) {
                // A double click, or a single click with the meta modifier held (the Command key
                // on a Mac), opens the SQL window on the database URL.
                if (ev.getClickCount() == 2 || (ev.getModifiers() & InputEvent.META_MASK) != 0) {
                    sqlWindow();
                }
            }
        });
        dbStatusField = new JLabel("");
        dbInfoBtn = new JButton("Details");
        dbInfoBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showDbInfo();
            }
        });
        dbInfoBtn.setToolTipText("Check database is running and has catdv database installed");
// Installation info
        installPathField = new JLabel("");
        installPathField.setForeground(Color.lightGray);
        installStatusField = new JLabel("");
// CatDV server info
        serverUrlField = new JLabel("");
        serverUrlField.setForeground(Color.lightGray);
        serverStatusField = new JLabel("");
        serverInfoBtn = new JButton("Details");
        serverInfoBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showServerInfo();
            }
        });
        serverInfoBtn.setToolTipText("Test the CatDV Server is running and report its status information");
        startBtn = new JButton("Restart");
        // Fixing the preferred size while the label still reads "Restart" keeps the button from
        // shrinking when populateFields later relabels it "Start".
        startBtn.setPreferredSize(startBtn.getPreferredSize());
        startBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // The restart blocks server start and stop for 15 seconds; populateFields runs at
                // once so the buttons grey out before the slow start request begins.
                disableServerUntil = System.currentTimeMillis() + 15000;
                populateFields();
                // The wait cursor stays up until startCatDVServer returns, and the default cursor
                // is restored right after it.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ProcessUtils.startCatDVServer(ControlFrame.this, new ProgressListener() {
                    public void updateProgress(int statusCode, String statusMessage) {
                        // On the event thread, label repaints normally wait until the handler
                        // returns, so on Windows paintImmediately forces each progress message to
                        // appear while the start is still running.
                        serverStatusField.setText(statusMessage);   // Updates during start and stop
                        if (Platform.isWindows() && SwingUtilities.isEventDispatchThread()) {
                            serverStatusField.paintImmediately(serverStatusField.getBounds());
                        }
                    }
                });
                setCursor(Cursor.getDefaultCursor());
            }
        });
        startBtn.setToolTipText("Request that the CatDV Server starts up");
        stopBtn = new JButton("Stop");
        stopBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Stop uses a shorter 8 second lockout than the 15 seconds used for restart.
                disableServerUntil = System.currentTimeMillis() + 8000;
                populateFields();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ProcessUtils.stopCatDVServer(ControlFrame.this, new ProgressListener() {
                    public void updateProgress(int statusCode, String statusMessage) {
                        serverStatusField.setText(statusMessage);   // Updates during start and stop
                        if (Platform.isWindows() && SwingUtilities.isEventDispatchThread()) {
                            serverStatusField.paintImmediately(serverStatusField.getBounds());
                        }
                    }
                });
                setCursor(Cursor.getDefaultCursor());
            }
        });
        stopBtn.setToolTipText("Request that the CatDV Server shuts down");
        logBtn = new JButton("Server Log");
        logBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showServerLog();
            }
        });
        logBtn.setToolTipText("View the CatDV Server log file");
        setupBtn = new JButton("Setup Wizard");
        setupBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                launchWizard(null);
            }
        });
        setupBtn.setToolTipText("Enter basic configuration details, such as where the server is installed");
        serverConfigBtn = new JButton("Server Config");
        serverConfigBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                editConfig();
            }
        });
        serverConfigBtn.setToolTipText("Configure the CatDV server, including web services and entering license activation codes");
        dbStartBtn = new JButton("Start");
        dbStartBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Database start also locks the server buttons for 5 seconds, because the server
                // depends on the database and should not be started or stopped while the database
                // is changing.
                disableDatabaseUntil = System.currentTimeMillis() + 5000;
                disableServerUntil = System.currentTimeMillis() + 5000;
                populateFields();
                // A new DbManager is built from the current database URL on every click, so
                // changes made in the setup wizard are picked up without restarting the panel.
                DbManager dbMgr = DbManager.create(ControlFrame.this, serverConfig.getDatabaseURL());
                dbMgr.startDatabaseServer(new ProgressListener() {
                    public void updateProgress(int statusCode, String statusMessage) {
                        dbStatusField.setText(statusMessage);   // Updates during start and stop
                        if (Platform.isWindows() && SwingUtilities.isEventDispatchThread()) {
                            dbStatusField.paintImmediately(dbStatusField.getBounds());
                        }
                    }
                });
            }
        });
        dbStartBtn.setToolTipText("Request that the MySQL database server starts up");
        dbStopBtn = new JButton("Stop");
        dbStopBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                disableDatabaseUntil = System.currentTimeMillis() + 5000;
                disableServerUntil = System.currentTimeMillis() + 5000;
                populateFields();
                DbManager dbMgr = DbManager.create(ControlFrame.this, serverConfig.getDatabaseURL());
                dbMgr.stopDatabaseServer(new ProgressListener() {
                    public void updateProgress(int statusCode, String statusMessage) {
                        dbStatusField.setText(statusMessage);   // Updates during start and stop
                        if (Platform.isWindows() && SwingUtilities.isEventDispatchThread()) {
                            dbStatusField.paintImmediately(dbStatusField.getBounds());
                        }
                    }
                });
            }
        });
        dbStopBtn.setToolTipText("Request that the MySQL database server shuts down");
        dbBackupBtn = new JButton("Backup...");
        dbBackupBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // isBusy beeps and returns true while a task runs, so the backup does not start
                // alongside another database job.
                if (!isBusy()) {
                    DbManager dbMgr = DbManager.create(ControlFrame.this, serverConfig.getDatabaseURL());
                    dbMgr.backupDatabase();
                }
            }
        });
        dbBackupBtn.setToolTipText("Backup the CatDV database to a specified file");
// Web server info
        webServerInfoBtn = new JButton("Details");
        webServerInfoBtn.setToolTipText("Display web server details");
        webServerInfoBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showTomcatInfo();
            }
        });
        webServerUrlField = new JLabel("");
        webServerUrlField.setForeground(Color.lightGray);
        // Only a double click or meta-click acts, and an empty URL (no web server configured) does
        // nothing.
        webServerUrlField.addMouseListener(new MouseAdapter() {   // Start web browser on URL
            public void mouseClicked(MouseEvent ev) {
                if (ev.getClickCount() == 2 || (ev.getModifiers() & InputEvent.META_MASK) != 0) {
                    String url = webServerUrlField.getText();
                    if (url.length() > 0) {
                        try {
                            if (Platform.isMacOS()) {
                                // On macOS "open" hands the URL to the default browser; on other
                                // platforms apart from Windows nothing happens.
                                Runtime.getRuntime().exec(new String[]{"open", url});
                            } else if (Platform.isWindows()) {
                                // The empty quoted argument fills the window-title slot of the
                                // Windows start command, so the quoted URL is taken as the target
                                // to open, not as a title.
                                Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", "\"\"", '"' + url + '"'});
                            }
                        } catch (Exception ex) {
                            // Launch failures are only printed to the console, and the user gets
                            // no dialog.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
        webServerStatusField = new JLabel("");
        // This is only the initial state; populateFields recomputes the same test on every refresh
        // and updates the three web server controls to match.
        boolean usingTomcat = ServerConfiguration.getInstance().getWebServerType() == ServerConfiguration.WEB_TOMCAT;
        tomcatStartBtn = new JButton("Start");
        tomcatStartBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                ProcessUtils.startTomcat(ControlFrame.this, new ProgressListener() {
                    public void updateProgress(int statusCode, String progressMessage) {
                        webServerStatusField.setText(progressMessage);
                        if (Platform.isWindows() && SwingUtilities.isEventDispatchThread()) {
                            webServerStatusField.paintImmediately(webServerStatusField.getBounds());
                        }
                    }
                });
            }
        });
        tomcatStartBtn.setToolTipText("Start the Tomcat service");
        tomcatStartBtn.setEnabled(usingTomcat);
        tomcatStopBtn = new JButton("Stop");
        tomcatStopBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                ProcessUtils.stopTomcat(ControlFrame.this, new ProgressListener() {
                    public void updateProgress(int statusCode, String progressMessage) {
                        webServerStatusField.setText(progressMessage);
                        if (Platform.isWindows() && SwingUtilities.isEventDispatchThread()) {
                            webServerStatusField.paintImmediately(webServerStatusField.getBounds());
                        }
                    }
                });
            }
        });
        tomcatStopBtn.setToolTipText("Stop the Tomcat service");
        tomcatStopBtn.setEnabled(usingTomcat);
        tomcatLogBtn = new JButton("Tomcat Log");
        tomcatLogBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showTomcatLog();
            }
        });
        tomcatLogBtn.setToolTipText("View the Tomcat log file(s)");
        // The log button is hidden, not just disabled, when the web server type is not Tomcat,
        // which changes the row layout.
        tomcatLogBtn.setVisible(usingTomcat);
// Top-level menus
        JMenuBar mb = new JMenuBar();
        this.setJMenuBar(mb);
        JMenu menu = new JMenu("File");
        mb.add(menu);
        JMenuItem item = new JMenuItem("Quit");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Exits at once without stopping the servers or waiting for a running task.
                System.exit(0);
            }
        });
        menu.add(item);
        menu = new JMenu("Tools");
        mb.add(menu);
        item = new JMenuItem("Perform Housekeeping");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                performHousekeeping();
            }
        });
        menu.add(item);
        item = new JMenuItem("Empty Recycle Bin");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                emptyRecycleBin();
            }
        });
        menu.add(item);
        item = new JMenuItem("Copy Archive Status");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                copyArchiveStatus();
            }
        });
        menu.add(item);
        menu.addSeparator();
        dbBackupMenuItem = new JMenuItem("Backup Database...");
        dbBackupMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                backupDatabase();
            }
        });
        menu.add(dbBackupMenuItem);
        dbRestoreMenuItem = new JMenuItem("Restore Database...");
        dbRestoreMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                restoreDatabase();
            }
        });
        menu.add(dbRestoreMenuItem);
        menu.addSeparator();
        item = new JMenuItem("Migrate Data...");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Reads the field directly, so when a task is running the click is ignored without
                // the beep that isBusy() gives.
                if (!isBusy) {
                    DbManager dbMgr = DbManager.create(ControlFrame.this, serverConfig.getDatabaseURL());
                    dbMgr.migrateSQLData();
                }
            }
        });
        menu.add(item);
        menuRebuildTextIndex = new JMenuItem("Rebuild Text Index...");
        menuRebuildTextIndex.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (!isBusy) {
                    // Anything other than an error status counts as running, so a server in
                    // warning state also blocks the re-index.
                    if (StatusMonitor.getInstance().getServerStatus(false, false).status != Status.STATUS_ERROR) {
                        MessageBox.showError(ControlFrame.this, "Server Running", "CatDV Server must be stopped before running re-index");
                    } else {
                        DbManager dbMgr = DbManager.create(ControlFrame.this, serverConfig.getDatabaseURL());
                        // The rebuild uses the database's admin connection URL, not the normal
                        // server database URL.
                        DbConnectionInfo adminConnection = dbMgr.getAdminConnectionInfo();
                        RebuildTextIndexTask rebuildTextIndexTask = new RebuildTextIndexTask(adminConnection.getUrl(), false);
                        // Running the task with this frame as listener makes it call setBusy,
                        // which blocks other jobs until the rebuild finishes.
                        rebuildTextIndexTask.performInThread(ControlFrame.this);
                    }
                }
            }
        });
        menu.add(menuRebuildTextIndex);
        // Disabled at build time; populateFields enables it only when the installation is usable
        // and the server edition reported by the monitor is 3.
        menuRebuildTextIndex.setEnabled(false);
    }


    /**
     * Start Wizard window.
     */
    protected void launchWizard(Integer initialTab) {
        // A wizard that is still showing is brought to the front, and the requested tab is
        // ignored; a new form is only made when none is visible.
        if (setupForm != null && setupForm.isVisible()) {
            setupForm.toFront();
        } else {
            setupForm = new SetupForm(this, serverConfig, initialTab);
            setupForm.pack();
            // The wizard is placed 40 pixels right and 70 down from this frame's corner so both
            // windows stay visible.
            setupForm.setLocation(getX() + 40, getY() + 70);
            setupForm.setVisible(true);
            // When the wizard closes, the fields are refreshed so that any new install path,
            // database URL or licence shows at once.
            setupForm.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    populateFields();
                }
            });
        }
    }


    /**
     * Backup database to a selected file.
     */
    private void backupDatabase() {
        // Errors while creating the manager or starting the backup are shown in a dialog titled
        // for this command, not just printed.
        try {
            if (!isBusy()) {
                DbManager dbMgr = DbManager.create(this, serverConfig.getDatabaseURL());
                dbMgr.backupDatabase();
            }
        } catch (Exception ex) {
            MessageBox.reportError(this, "Backup Database", ex);
        }
    }


    /**
     * Restore a database from a backup file.
     */
    private void restoreDatabase() {
        // Like backup, restore is refused with a beep while another task is busy, and failures are
        // reported in a dialog.
        try {
            if (!isBusy()) {
                DbManager dbMgr = DbManager.create(this, serverConfig.getDatabaseURL());
                dbMgr.restoreDatabase();
            }
        } catch (Exception ex) {
            MessageBox.reportError(this, "Restore Database", ex);
        }
    }


    /**
     * Test the database server is up. This can be a little slow so we invoke it on different thread.
     */
    private void showDbInfo() {
        // The button and wait cursor are restored in the finally block, so they come back even
        // when the status check throws.
        dbInfoBtn.setEnabled(false);    // Block out button and mouse to give feedback that we're doing something
        ControlFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new Thread("DBInfo") {      // Run this slow server-ping operation on a secondary thread
            public void run() {
                try {
                    // This fresh database check runs on the DBInfo thread; only the dialog is
                    // posted back to the event thread.
                    final Status status = StatusMonitor.getInstance().getDbServerStatus(true, true);
                    SwingUtilities.invokeLater(new Runnable() {     // Show window on Swing thread
                        public void run() {
                            String msg = status.extendedDetails;
                            // Extended details are preferred; the short details are used only when
                            // the extended text is null or empty.
                            if (msg == null || msg.length() == 0) {
                                msg = status.details;
                            }
                            MessageBox.showMessage(ControlFrame.this, status.message, msg);
                        }
                    });
                } catch (Exception ex) {
                    // A failed check only prints a stack trace, and no dialog is shown.
                    ex.printStackTrace();
                } finally {
                    dbInfoBtn.setEnabled(true);
                    ControlFrame.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        }.start();
    }


    /**
     * Build the GUI.
     */
    private void layoutComponents() {
        JPanel dbPanel = new JPanel();
        dbPanel.setBorder(BorderFactory.createTitledBorder("Database"));
        // Every panel uses the same pattern: a Status row, a URL or Path row, then a left-flowed
        // row of buttons.
        GridBagHelper gbh = new GridBagHelper(dbPanel);
        gbh.constraints.fill = GridBagConstraints.BOTH;
        gbh.add("Status:");
        {
            // The weight is raised only for the status label and reset to 0 at once, so only that
            // column takes up extra width.
            gbh.constraints.weightx = 1.0;
            gbh.addRow(dbStatusField);
            gbh.constraints.weightx = 0;
        }
        gbh.nextRow();
        gbh.add("URL:");
        gbh.addRow(dbUrlField);
        gbh.flowLeft();
        gbh.addFlowed(dbStartBtn);
        gbh.addFlowed(dbStopBtn);
        gbh.addFlowed(dbInfoBtn);
        gbh.addFlowed(dbBackupBtn);

        // Kept in a field so populateFields can show or hide the whole web server panel when the
        // configuration changes.
        webServerPanel = new JPanel();
        webServerPanel.setBorder(BorderFactory.createTitledBorder("Web Server"));
        gbh = new GridBagHelper(webServerPanel);
        gbh.constraints.fill = GridBagConstraints.BOTH;
        gbh.add("Status:");
        {
            gbh.constraints.weightx = 1.0;
            gbh.addRow(webServerStatusField);
            gbh.constraints.weightx = 0;
        }
        gbh.nextRow();
        gbh.add("URL:");
        gbh.addRow(webServerUrlField);
        gbh.flowLeft();
        gbh.addFlowed(tomcatStartBtn);
        gbh.addFlowed(tomcatStopBtn);
        gbh.addFlowed(webServerInfoBtn);
        gbh.addFlowed(tomcatLogBtn);

        JPanel installPanel = new JPanel();
        installPanel.setBorder(BorderFactory.createTitledBorder("Server Installation"));
        gbh = new GridBagHelper(installPanel);
        gbh.constraints.fill = GridBagConstraints.BOTH;
        gbh.add("Status:");
        {
            gbh.constraints.weightx = 1.0;
            gbh.addRow(installStatusField);
            gbh.constraints.weightx = 0;
        }
        gbh.nextRow();
        gbh.add("Path:");
        gbh.addRow(installPathField);

        gbh.flowLeft();
        gbh.addFlowed(setupBtn);
        gbh.addFlowed(serverConfigBtn);

        JPanel serverPanel = new JPanel();
        serverPanel.setBorder(BorderFactory.createTitledBorder("CatDV Server"));
        gbh = new GridBagHelper(serverPanel);
        // Only the server panel gets a vertical weight inside itself, so its rows take extra
        // height when the window grows.
        gbh.constraints.weighty = 1.0;
        gbh.constraints.fill = GridBagConstraints.BOTH;
        gbh.add("Status:");
        {
            gbh.constraints.weightx = 1.0;
            gbh.addRow(serverStatusField);
            gbh.constraints.weightx = 0;
        }
        gbh.nextRow();
        gbh.add("URL:");
        gbh.addRow(serverUrlField);
        gbh.flowLeft();
        gbh.addFlowed(startBtn);
        gbh.addFlowed(stopBtn);
        gbh.addFlowed(serverInfoBtn);
        gbh.addFlowed(logBtn);

        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        gbh = new GridBagHelper(mainPanel);
        gbh.constraints.fill = GridBagConstraints.BOTH;
        // Each of the four panels gets full horizontal and vertical weight, and they are stacked
        // in this order: installation, database, server, web server.
        gbh.constraints.weightx = 1.0;
        gbh.constraints.weighty = 1.0;
        gbh.addRow(installPanel);
        gbh.addRow(dbPanel);
        gbh.addRow(serverPanel);
        gbh.addRow(webServerPanel);
        setContentPane(mainPanel);
    }


    /**
     * Invoked by Status Monitor after a refresh operation.
     */
    public void update(Observable model, Object arg) {
        // The monitor may call this from its own thread, and Swing components must only be changed
        // on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {     // Update GUI on event dispatch thread
            public void run() {
                populateFields();
            }
        });
    }


    /**
     * (Re)populate all the dynamic fields based on current status
     */
    private void populateFields() {
        // Only cached statuses are read here, with no fresh ping, because this runs on the event
        // thread after every refresh and timer tick.
        final Status installStatus = statusMonitor.getInstallationAndLicenceStatus(false);
// Installation info
        installPathField.setText(serverConfig.getInstallPath());
        // A plain opaque background is used only when the custom look and feel is not installed;
        // the status icon is a BlobIcon coloured by getColor.
        installStatusField.setOpaque(!CatDVLookAndFeel.isInstalled());
        installStatusField.setText(installStatus.message);
        installStatusField.setForeground(Color.lightGray);
        installStatusField.setIcon(new BlobIcon(getColor(installStatus.status)));
// Database info
        StatusMonitor.DbServerStatus dbStatus = statusMonitor.getDbServerStatus(false, false);
        dbUrlField.setText(serverConfig.getDisplayDatabaseURL());
        dbStatusField.setText(dbStatus.message);
        dbStatusField.setOpaque(!CatDVLookAndFeel.isInstalled());
        dbStatusField.setForeground(Color.lightGray);
        dbStatusField.setIcon(new BlobIcon(getColor(dbStatus.status)));

        // The manager tells which operations the current database type supports, so the buttons
        // follow a changed database URL.
        DbManager dbMgr = DbManager.create(this, serverConfig.getDatabaseURL());
        boolean isMacWin = Platform.isMacOS() || Platform.isWindows();
        boolean dbAlreadyRunning = dbStatus.status == Status.STATUS_OK;
        boolean dbInProgress = System.currentTimeMillis() < disableDatabaseUntil;
        // Start also needs the database to be not running, while stop is allowed in any state;
        // both need start and stop support, macOS or Windows, and no pending 5 second lockout.
        dbStartBtn.setEnabled(dbMgr.supportsStartStop && isMacWin && !dbAlreadyRunning && !dbInProgress);
        dbStopBtn.setEnabled(dbMgr.supportsStartStop && isMacWin && !dbInProgress);
        dbBackupBtn.setEnabled(dbMgr.supportsBackupRestore && isMacWin);
        dbBackupMenuItem.setEnabled(dbMgr.supportsBackupRestore && isMacWin);
        dbRestoreMenuItem.setEnabled(dbMgr.supportsBackupRestore && isMacWin);

// Web server
        Status webServerStatus = statusMonitor.getWebServerStatus(false);
        if (serverConfig.getWebServerType() != ServerConfiguration.WEB_NONE) {
            int webServerPort = serverConfig.getWebServerPort();
            webServerUrlField.setText("http://localhost:" + webServerPort);
        } else {
            webServerUrlField.setText("");
        }
        webServerStatusField.setText(webServerStatus.message);
        webServerStatusField.setOpaque(!CatDVLookAndFeel.isInstalled());
        webServerStatusField.setForeground(Color.lightGray);
        webServerStatusField.setIcon(new BlobIcon(getColor(webServerStatus.status)));
        webServerPanel.setVisible(showWebServerPanel());
        boolean usingTomcat = serverConfig.getWebServerType() == ServerConfiguration.WEB_TOMCAT;
        tomcatStartBtn.setEnabled(usingTomcat);
        tomcatStopBtn.setEnabled(usingTomcat);
        tomcatLogBtn.setVisible(usingTomcat);

// CatDV server info
        Status serverStatus = statusMonitor.getServerStatus(false, false);
        serverUrlField.setText(serverConfig.getServerURL());
        serverStatusField.setOpaque(!CatDVLookAndFeel.isInstalled());
        // In warning state, non-empty details replace the headline message, so the label shows the
        // specific problem; any other state shows the message.
        String msg = serverStatus.status == Status.STATUS_WARNING && serverStatus.details != null && serverStatus.details.length() > 0 ? serverStatus.details : serverStatus.message;
        serverStatusField.setText(msg);
        serverStatusField.setForeground(Color.lightGray);
        serverStatusField.setIcon(new BlobIcon(getColor(serverStatus.status)));

        // Only an error counts as a bad installation; a warning still enables the server controls
        // below.
        boolean installOK = installStatus.status != Status.STATUS_ERROR;
        boolean serverAlreadyRunning = serverStatus.status == Status.STATUS_OK;
        boolean serverInProgress = System.currentTimeMillis() < disableServerUntil;
        // Start is disabled while the server status is 1; both stay disabled while a start or stop is in progress.
        startBtn.setEnabled(installOK && !serverAlreadyRunning && !serverInProgress); // Disable Start until server stopped
        stopBtn.setEnabled(installOK && !serverInProgress);
        // Status changes alone may not come after the deadline, so the fields are refreshed once it has passed.
        long waitMillis = Math.max(disableServerUntil, disableDatabaseUntil) - System.currentTimeMillis();
        if (waitMillis > 0) {
            // The 50 ms margin makes sure the deadline has passed when the timer's populateFields
            // checks it, so the buttons are actually enabled again.
            javax.swing.Timer refreshTimer = new javax.swing.Timer((int) waitMillis + 50, new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    populateFields();
                }
            });
            refreshTimer.setRepeats(false);
            refreshTimer.start();
        }
        serverConfigBtn.setEnabled(installOK);
        logBtn.setEnabled(installOK);
        serverInfoBtn.setEnabled(installOK);
        // A server in warning state is treated as needing a restart, so the button wording follows
        // it; the fixed preferred size from buildComponents keeps its width steady.
        startBtn.setText(serverStatus.status == Status.STATUS_WARNING ? "Restart" : "Start");

        menuRebuildTextIndex.setEnabled(installOK && StatusMonitor.getInstance().getServerEdition() == 3);

// Resize main window to fit content
        Dimension pref = getPreferredSize();
        // The preferred width is clamped to 600 to 750 pixels; for example a preferred 820 by 400
        // becomes 750 by 400.
        if (pref.width > 750) {
            pref.width = 750;
        }
        if (pref.width < 600) {
            pref.width = 600;
        }
        // The window is resized only when the web panel appears or disappears, or when content
        // needs more room than the current size. A user who made the window larger keeps that
        // size: a 650 by 350 window with a preference of 750 by 400 grows, but a 900 by 500 window
        // is left alone.
        if (showWebServerPanel() != isWebServerPanelVisible
                || pref.width > getWidth() || pref.height > getHeight()      // Only expand
                ) {
            isWebServerPanelVisible = showWebServerPanel();
            setSize(pref);
            validate();
        }
    }


    /**
     * Should web server panel be visible?
     */
    private boolean showWebServerPanel() {
        // Visibility follows only the configuration flag, not whether a web server is actually
        // running.
        return serverConfig.showTomcatPanel();
    }


    /**
     * Show server log.
     */
    private void showServerLog() {
        // Disposing a visible viewer first means at most one log viewer window is open at a time.
        if (logViewer != null && logViewer.isVisible()) {
            logViewer.dispose();
        }
// Create ordered list of log files to view (newest file first)
        final ArrayList<File> logFileList = new ArrayList<File>();
        // A log folder that is missing or not a directory just leaves the list empty; the extra
        // files below can still be added.
        File logDir = serverConfig.getLogDir();
        if (logDir.exists() && logDir.isDirectory()) {
            File[] logFiles = logDir.listFiles(new FilenameFilter() {    // Gets all CatDV log files
                public boolean accept(File dir, String name) {
                    return name.endsWith(".log");
                }
            });
            for (File logFile : logFiles) {
                logFileList.add(logFile);
            }
        }
        Collections.sort(logFileList, new Comparator<File>() {
            public int compare(File f, File g) {
                // Subtracting in long and then turning the result into -1, 0 or 1 avoids overflow
                // from casting a large time gap to int. For example, f modified at 1000 and g at
                // 2000 gives 1, so g, the newer file, sorts first.
                long diff = g.lastModified() - f.lastModified();
                return (diff < 0 ? -1 : (diff == 0 ? 0 : 1));
            }
        });

        // These extra files are added after sorting, so they always come after the folder's logs,
        // in this order: property-named file, platform log, then the file passed to the
        // constructor.
        if (System.getProperty("catdv.logfile") != null) {
            File f = new File(System.getProperty("catdv.logfile"));
            if (f.exists()) {
                logFileList.add(f);    // Add log file named by system property (may be outside catdv log folder)
            }
        }
        if (Platform.isMacOS()) {
            File f = new File("/var/log/system.log");
            if (f.canRead()) {
                logFileList.add(f);    // Add Mac system log file
            }
        } else if (Platform.isWindows()) {
            // The Windows launch log is only added when it can be read, so a missing file is
            // silently left out.
            String logsdir = ServerConfiguration.getWindowsAppDir() + "\\Logs";
            File f = new File(logsdir, "CatDV Control Panel Launch Log.txt");
            if (f.canRead()) {
                logFileList.add(f);
            }
        }
        if (logfile != null) {
            logFileList.add(logfile);
        }
// Start log file viewer
        logViewer = new LogViewer(logFileList.toArray(new File[logFileList.size()]));
        logViewer.setIconImages(getIconImages());
        // The viewer is placed 30 pixels left of and 50 below this frame.
        logViewer.setLocation(getX() - 30, getY() + 50);
        logViewer.pack();
        logViewer.show();
    }


    /**
     * Check tomcat and display status in modal window.
     */
    private void showTomcatInfo() {
        webServerInfoBtn.setEnabled(false);    // Block out button and mouse to give feedback that we're doing something
        ControlFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new Thread("TomcatInfo") {      // Run this slow server-ping operation on a secondary thread
            public void run() {
                try {
                    // The web server query runs on the TomcatInfo thread; the result is passed as
                    // a final JSON object to the dialog on the event thread.
                    final JSONObject bag = serverConfig.getWebServerInfo(true);
                    SwingUtilities.invokeLater(new Runnable() {     // Show window on Swing thread
                        public void run() {
                            // A null response shows "Null response"; a response without a details
                            // string shows the whole JSON text instead.
                            String msg = (bag == null ? "Null response" : bag.getString("details", null));
                            if (msg == null) {
                                msg = bag.toString();
                            }
                            MessageBox.showMessage(ControlFrame.this, "Web Server Status", msg);
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    SwingUtilities.invokeLater(new Runnable() {     // Show window on Swing thread
                        public void run() {
                            MessageBox.showMessage(ControlFrame.this, "Web Server Status", ex.toString());
                        }
                    });
                } finally {
                    webServerInfoBtn.setEnabled(true);
                    ControlFrame.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        }.start();
    }


    /**
     * View Tomcat log file.
     */
    private void showTomcatLog() {
        if (logViewer != null && logViewer.isVisible()) {
            logViewer.dispose();
        }
// Get Tomcat log file(s)
        File[] tomcatLogFiles = serverConfig.getTomcatLogFiles();
        // An empty array from the configuration gives a message dialog instead of an empty viewer,
        // and any earlier viewer has already been closed.
        if (tomcatLogFiles.length == 0) {
            MessageBox.showMessage(this, "View Tomcat Log", "Can't find Tomcat log file(s)");
        } else {
// Start log file viewer
            logViewer = new LogViewer(tomcatLogFiles);
            logViewer.setIconImages(getIconImages());
            logViewer.setLocation(getX() - 30, getY() + 50);
            logViewer.pack();
            logViewer.setVisible(true);
        }
    }


    /**
     * Check CatDV Server and display status in modal window.
     */
    private void showServerInfo() {
        serverInfoBtn.setEnabled(false);    // Block out button and mouse to give feedback that we're doing something
        ControlFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new Thread("ServerInfo") {      // Run this slow server-ping operation on a secondary thread
            public void run() {
                try {
                    // This fresh ping asks for extended details, which can take some time, which
                    // is why it runs off the event thread.
                    final Status status = statusMonitor.getServerStatus(true, true);    // ping server and get extended details
                    SwingUtilities.invokeLater(new Runnable() {     // Show window on Swing thread
                        public void run() {
                            String msg = status.extendedDetails;
                            // When both are present, the trimmed extended details come first, then
                            // a blank line and the short details, for example "Version info" plus
                            // "\n\n" plus "Connection refused". With no extended details, the
                            // short details are shown alone.
                            if (msg != null && msg.length() != 0) {
                                if (status.details != null && status.details.length() > 0) {
                                    msg = msg.trim() + "\n\n" + status.details;    // Add error status if available
                                }
                            } else {
                                msg = status.details;
                            }
                            MessageBox.showMessage(ControlFrame.this, status.message, msg);
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    SwingUtilities.invokeLater(new Runnable() {     // Show window on Swing thread
                        public void run() {
                            MessageBox.showMessage(ControlFrame.this, "Server Status", ex.toString());
                        }
                    });
                } finally {
                    serverInfoBtn.setEnabled(true);
                    ControlFrame.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        }.start();
    }


    /**
     * Called by tasks to set or clear the busy state.
     */
    public void setBusy(boolean busy) {
        // Called by Task objects started with performInThread(this): true while a task runs and
        // false when it ends.
        this.isBusy = busy;
    }


    /**
     * Returns true and beeps if system is busy, otherwise returns false.
     */
    private boolean isBusy() {
        // The beep is the only feedback a refused command gives; callers simply return or skip
        // their action.
        if (isBusy) {
            ControlFrame.this.getToolkit().beep();
        }
        return isBusy;
    }


    /**
     * Delete unreferenced data from the database.
     */
    private void performHousekeeping() {
        // Checks come in this order: busy, then user confirmation, then server state, so a busy
        // panel never shows the dialog.
        if (isBusy()) {
            return;
        }
        if (!MessageBox.askOKCancel(this, "Perform Housekeeping", "OK to scan the database and remove unreferenced data?\n(This should be done from time to time to reduce the size\nof the database but can take a while to complete.)")) {
            return;
        }
        Status status = statusMonitor.getServerStatus(false, false);
        // Housekeeping goes through the running server, so it only needs the server to be not in
        // error; a warning state is allowed.
        if (status.status == Status.STATUS_ERROR) {
            MessageBox.showMessage(this, "Perform Housekeeping", "Error: The CatDV server needs to be running");
        } else {
            Task task = new Task("Perform Housekeeping", "Cleaning database. This may take a while to complete...") {
                public String perform() throws Exception {
                    // The server is found by an RMI registry lookup on its URL and cast to
                    // ServerAPI; the string it returns becomes the task's result.
                    ServerAPI server = (ServerAPI) Naming.lookup(serverConfig.getServerURL());
                    return server.performHousekeeping(null);
                }
            };
            // Running the task on its own thread with this frame as listener sets the busy flag
            // for its whole length.
            task.performInThread(this);
        }
    }


    /**
     * Propagate archive status to other records with the same file path.
     */
    private void copyArchiveStatus() {
        if (isBusy()) {
            return;
        }
        if (!MessageBox.askOKCancel(this, "Copy Archive Status", "OK to propagate archive status to other clips with the same file path?\n(This command is only relevant if you use the CatDV Archiving Option.)")) {
            return;
        }
        // Unlike housekeeping, this works directly on the database through DbManager, so it does
        // not check whether the server is running.
        Task task = new Task("Copy Archive Status", "This may take a while to complete...") {
            public String perform() throws Exception {
                DbManager dbMgr = DbManager.create(ControlFrame.this, serverConfig.getDatabaseURL());
                return dbMgr.copyArchiveStatus();
            }
        };
        task.performInThread(this);
    }


    /**
     * Permanently delete clips in the recycle bin.
     */
    private void emptyRecycleBin() {
        if (isBusy()) {
            return;
        }
        if (!MessageBox.askOKCancel(this, "Empty Recycle Bin", "OK to permanently remove deleted clips from the recycle bin?\n(They will be removed automatically after 14 days but you may wish to do so sooner.)")) {
            return;
        }
        // Clips are deleted directly through the database manager on the task thread, using the
        // database URL current at run time.
        Task task = new Task("Empty Recycle Bin", "Deleting old clips...") {
            public String perform() throws Exception {
                DbManager dbMgr = DbManager.create(ControlFrame.this, ControlFrame.this.serverConfig.getDatabaseURL());
                return dbMgr.emptyRecycleBin();
            }
        };
        task.performInThread(this);
    }


    /**
     * Log an action performed.
     */
    public void logAction(int numClips, String action, String details, int msgCategory) {
        // Public so that other code can record actions in the database log; any failure is only
        // printed, so callers never see an exception.
        try {
            DbManager dbMgr = DbManager.create(this, serverConfig.getDatabaseURL());
            dbMgr.logAction(numClips, action, details, msgCategory);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Open SQL window.
     */
    private void sqlWindow() {
        try {
            ApplicationFrame.setOpenFrameCount(9999);
            // Opens the SQL browser on the configured database URL with both further arguments
            // null; a null result is reported as a failure.
            DatabaseFrame f = DatabaseFrame.open(serverConfig.getDatabaseURL(), null, null);
            if (f == null) {
                MessageBox.showMessage(this, "Error", "Failed to display SQL window");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The exception text is added to the message so the user sees why the SQL window could
            // not open.
            MessageBox.showMessage(this, "Error", "Failed to display SQL window:\n" + ex);
        }
    }


    /**
     * Start Configuration editor.
     */
    private void editConfig() {
        // Each click makes a new editor window 40 pixels right and 30 down from this frame;
        // earlier editors are not reused or closed here.
        ConfigEditor editor = new ConfigEditor(this, serverConfig);
        editor.pack();
        editor.setLocation(getX() + 40, getY() + 30);
        editor.setVisible(true);
    }


    /**
     * Return the colour we use to represent a status.
     */
    private static Color getColor(int status) {
        // OK is green, warning is orange (255, 155, 0), and error is a darker red when the custom
        // look and feel is installed, else plain red. Any other status value is grey.
        switch (status) {
            case Status.STATUS_OK:
                return Color.green;
            case Status.STATUS_WARNING:
                return new Color(255, 155, 0);
            case Status.STATUS_ERROR:
                return CatDVLookAndFeel.isInstalled() ? new Color(220, 0, 0) : Color.red;
            default:
                return Color.gray;
        }
    }


    /**
     * Return an ImageIcon, or null if the path was invalid.
     */
    protected ImageIcon loadImageIcon(String path, String description) {
        // Because the path starts with a slash, it is looked up from the classpath root, not
        // relative to this class's package.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            // A missing resource is only logged to standard error; callers must handle the null,
            // as buildComponents does.
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

}
