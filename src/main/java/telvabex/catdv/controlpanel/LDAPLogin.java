/*
 * Shows a modal username and password dialog and checks the credentials against an LDAP directory
 * without blocking the Swing event thread. Pressing OK starts a background worker that calls
 * LDAPManager.authenticate with the URL and Active Directory flag given to the constructor. On
 * success the name is saved to user preferences and the dialog closes with dialogResult true; on
 * failure an error box appears and the dialog stays open, while Cancel closes it with dialogResult
 * false. Because the dialog is application-modal, the public fields dialogResult, ldapContext and
 * username hold the outcome once it is disposed.
 */
package telvabex.catdv.controlpanel;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.naming.directory.DirContext;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import telvabex.catdv.server.logic.LDAPManager;
import telvabex.util.InlineWorker;

public class LDAPLogin extends JDialog
{
    /**
     * Preferences node and key for the last username that logged in successfully; the constructor
     * reads it to prefill the field and a successful login writes it back.
     */
    private static final String PREFS_NODE = "/telvabex/server/control/ldap";
    private static final String PREFS_USERNAME = "ldap.browser.username";

    private JLabel lblUsername;
    private JTextField txtUsername;
    private JLabel lblPassword;
    private JPasswordField pwdPassword;
    private JPanel panel;
    private JButton btnOk;
    private JButton btnCancel;

    private String ldapUrl;
    private boolean isActiveDirectory;
    private Preferences prefs;
    /**
     * Only a successful login sets this to true; Cancel leaves it false.
     */
    public boolean dialogResult = false;
    /**
     * Assigned on the worker thread from LDAPManager.authenticate; it stays null if authentication
     * throws.
     */
    public DirContext ldapContext;
    /**
     * Copied from the text field just before authenticating, so it holds the attempted name even
     * when the attempt fails.
     */
    public String username;

    public LDAPLogin(Window parent, String ldapUrl, boolean isActiveDirectory)
    {
        super(parent);
        this.ldapUrl = ldapUrl;
        this.isActiveDirectory = isActiveDirectory;
        setLocationByPlatform(true);
        setModal(true);
        // APPLICATION_MODAL replaces the modality chosen by setModal, blocking input to every
        // window of the application, not only the parent, until the dialog is disposed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        initComponents();
        pack();
        // Must follow initComponents because txtUsername is created there; with no stored name the
        // default is null and the field stays empty.
        prefs = Preferences.userRoot().node(PREFS_NODE);
        txtUsername.setText(prefs.get(PREFS_USERNAME, null));
        // Pressing Enter in either field acts like clicking OK.
        getRootPane().setDefaultButton(btnOk);
    }

    private void initComponents()
    {
        setTitle("LDAP Login");
        setResizable(false);
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
        // Column 1 (the text fields) and row 2 (the button panel) take all extra space.
        gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
        getContentPane().setLayout(gridBagLayout);

        lblUsername = new JLabel("Username:");
        GridBagConstraints gbc_lblUsername = new GridBagConstraints();
        gbc_lblUsername.anchor = GridBagConstraints.EAST;
        gbc_lblUsername.insets = new Insets(8, 8, 4, 8);
        gbc_lblUsername.gridx = 0;
        gbc_lblUsername.gridy = 0;
        getContentPane().add(lblUsername, gbc_lblUsername);

        txtUsername = new JTextField();
        txtUsername.setMinimumSize(new Dimension(200, 20));
        GridBagConstraints gbc_txtUsername = new GridBagConstraints();
        gbc_txtUsername.insets = new Insets(8, 8, 4, 8);
        gbc_txtUsername.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtUsername.gridx = 1;
        gbc_txtUsername.gridy = 0;
        getContentPane().add(txtUsername, gbc_txtUsername);
        txtUsername.setColumns(24);

        lblPassword = new JLabel("Password");
        GridBagConstraints gbc_lblPassword = new GridBagConstraints();
        gbc_lblPassword.anchor = GridBagConstraints.EAST;
        gbc_lblPassword.insets = new Insets(4, 8, 8, 8);
        gbc_lblPassword.gridx = 0;
        gbc_lblPassword.gridy = 1;
        getContentPane().add(lblPassword, gbc_lblPassword);

        pwdPassword = new JPasswordField();
        GridBagConstraints gbc_pwdPassword = new GridBagConstraints();
        gbc_pwdPassword.insets = new Insets(4, 8, 8, 80);
        gbc_pwdPassword.fill = GridBagConstraints.HORIZONTAL;
        gbc_pwdPassword.gridx = 1;
        gbc_pwdPassword.gridy = 1;
        getContentPane().add(pwdPassword, gbc_pwdPassword);

        panel = new JPanel();
        FlowLayout flowLayout = (FlowLayout) panel.getLayout();
        flowLayout.setVgap(8);
        flowLayout.setHgap(8);
        flowLayout.setAlignment(FlowLayout.RIGHT);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.insets = new Insets(10, 0, 0, 0);
        gbc_panel.gridwidth = 2;
        gbc_panel.fill = GridBagConstraints.BOTH;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 2;
        getContentPane().add(panel, gbc_panel);

        btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setDialogResult(false);
            }
        });
        btnCancel.setPreferredSize(new Dimension(75, 26));
        panel.add(btnCancel);

        btnOk = new JButton("OK");
        btnOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                login();
            }
        });
        btnOk.setPreferredSize(new Dimension(75, 26));
        panel.add(btnOk);
    }

    /**
     * Sets the wait cursor, then hands authentication to an InlineWorker; taskComplete restores
     * the normal cursor on both success and failure.
     */
    protected void login()
    {
        InlineWorker<Void> loginWorker = new InlineWorker<Void>()
        {
            protected Void doInBackground() throws Exception
            {
                username = txtUsername.getText();
                // The password char array becomes a String for the call; any exception thrown here
                // is passed to taskComplete as the error.
                ldapContext = LDAPManager.authenticate(ldapUrl, username, new String(pwdPassword.getPassword()), isActiveDirectory);
                return null;
            }
            
            protected void taskComplete(boolean success, Void result, Exception error)
            {
                setCursor(Cursor.getDefaultCursor());
                if (success)
                {
                    try
                    {
                        prefs.put(PREFS_USERNAME, txtUsername.getText());
                        // flush writes the name to the backing store at once rather than leaving
                        // it pending.
                        prefs.flush();
                    }
                    catch (BackingStoreException e)
                    {
                        // A failure to store the name is only logged; the login still counts as
                        // successful.
                        e.printStackTrace();
                    }
                    setDialogResult(true);
                }
                else
                {
                    // The dialog is not closed here, so the user can correct the details and press
                    // OK again.
                    error.printStackTrace();
                    JOptionPane.showMessageDialog(LDAPLogin.this,
                        "Login Failed: " + error.getMessage(),
                        "Failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        loginWorker.execute();
    }

    private void setDialogResult(boolean result)
    {
        // The result is set before dispose ends the modal wait, so it is already in place when the
        // code that showed the dialog resumes.
        this.dialogResult = result;
        dispose();
    }
}
