/*
 * A setup-wizard page for editing the server install path held in the shared ServerConfiguration
 * instance, and for showing the installation status that results. Loading fills the text field
 * from that configuration and forces a status check. Apply writes the field back and checks again,
 * while Set Defaults changes only the field. Every status result goes through setStatus, whether
 * it comes from updateStatus or from update, which the status monitor calls. setStatus refreshes
 * both labels and notifies the parent form, and onNext applies first and continues only when the
 * status is OK.
 */
package telvabex.catdv.controlpanel;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.MessageBox;

public class SetupForm_InstallPaths extends javax.swing.JPanel implements SetupForm.SetupPage
{
	/**
	 * Assigned only by the one-argument constructor, and setStatus calls onStatusUpdated on it
	 * without a null check, so load, Apply and update need a page built with a parent.
	 */
	private SetupForm parent;
	private ServerConfiguration serverConfig;
	/**
	 * Holds the latest Status from the monitor, which getStatus and onNext read.
	 */
	private Status installStatus;
	
	private JTextField txtInstallPath;
	private JLabel lblInstallPath;
	private JLabel lblStatustext;
	private JPanel actioBtnsPanel;
	private JPanel statusPanel;
	private JPanel installationDetailsPanel;
	private JButton btnApply;
	private JButton btnSetDefaults;
	private JLabel lblStatusdetails;


	public SetupForm_InstallPaths()
	{
		initialiseComponent();
		
		this.serverConfig = ServerConfiguration.getInstance();
		// Placeholder status so that getStatus has a value before the first check, which reports
		// STATUS_UNKNOWN until load or Apply runs.
		this.installStatus = new Status(Status.STATUS_UNKNOWN, "Waiting...");
	}

	public SetupForm_InstallPaths(SetupForm parent)
	{
		// Chaining to this() builds all components and the configuration reference before the
		// parent is stored.
		this();
		
		this.parent = parent;
	}
	

	/**
	 * Builds a single-column grid: row 0 holds the bold-titled status panel with its message and
	 * detail labels, and row 1 holds the paths panel with the label, text field and button row.
	 */
	private void initialiseComponent()
	{
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{0, 0};
		gbl_contentPanel.rowHeights = new int[]{0, 0, 0};
		gbl_contentPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
		
		setLayout(gbl_contentPanel);
		{
			statusPanel = new JPanel();
			GridBagConstraints gbc_statusPanel = new GridBagConstraints();
			gbc_statusPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_statusPanel.insets = new Insets(4, 4, 4, 4);
			gbc_statusPanel.gridx = 0;
			gbc_statusPanel.gridy = 0;
			
			add(statusPanel, gbc_statusPanel);
			statusPanel.setBorder(new TitledBorder(
					UIManager.getBorder("TitledBorder.border"), "Installation Details",
					TitledBorder.LEFT, TitledBorder.TOP, statusPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
			GridBagLayout gbl_statusPanel = new GridBagLayout();
			gbl_statusPanel.columnWidths = new int[]{0, 0};
			gbl_statusPanel.rowHeights = new int[]{0, 0, 0};
			gbl_statusPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			gbl_statusPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
			statusPanel.setLayout(gbl_statusPanel);
			{
				lblStatustext = new JLabel("Server version information");
				GridBagConstraints gbc_lblStatustext = new GridBagConstraints();
				gbc_lblStatustext.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblStatustext.insets = new Insets(8, 8, 2, 0);
				gbc_lblStatustext.gridx = 0;
				gbc_lblStatustext.gridy = 0;
				statusPanel.add(lblStatustext, gbc_lblStatustext);
				lblStatustext.setFont(lblStatustext.getFont().deriveFont(lblStatustext.getFont().getStyle() | Font.BOLD));
			}
			{
				lblStatusdetails = new JLabel("");
				GridBagConstraints gbc_lblStatusdetails = new GridBagConstraints();
				gbc_lblStatusdetails.insets = new Insets(2, 8, 8, 0);
				gbc_lblStatusdetails.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblStatusdetails.gridx = 0;
				gbc_lblStatusdetails.gridy = 1;
				statusPanel.add(lblStatusdetails, gbc_lblStatusdetails);
			}
		}
		{
			installationDetailsPanel = new JPanel();
			GridBagConstraints gbc_installationDetailsPanel = new GridBagConstraints();
			gbc_installationDetailsPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_installationDetailsPanel.insets = new Insets(4, 4, 4, 4);
			gbc_installationDetailsPanel.gridx = 0;
			gbc_installationDetailsPanel.gridy = 1;
			add(installationDetailsPanel, gbc_installationDetailsPanel);
			installationDetailsPanel.setBorder(new TitledBorder(
					UIManager.getBorder("TitledBorder.border"), "Server Installation Paths",
					TitledBorder.LEADING, TitledBorder.TOP, statusPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
			GridBagLayout gbl_installationDetailsPanel = new GridBagLayout();
			gbl_installationDetailsPanel.columnWidths = new int[]{0, 0, 0};
			gbl_installationDetailsPanel.rowHeights = new int[]{0, 0, 0, 0};
			gbl_installationDetailsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gbl_installationDetailsPanel.rowWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
			installationDetailsPanel.setLayout(gbl_installationDetailsPanel);
			{
				lblInstallPath = new JLabel("Server install path:");
				GridBagConstraints gbc_lblInstallPath = new GridBagConstraints();
				gbc_lblInstallPath.anchor = GridBagConstraints.WEST;
				gbc_lblInstallPath.insets = new Insets(0, 8, 8, 8);
				gbc_lblInstallPath.gridx = 0;
				gbc_lblInstallPath.gridy = 0;
				installationDetailsPanel.add(lblInstallPath, gbc_lblInstallPath);
			}
			{
				txtInstallPath = new JTextField();
				GridBagConstraints gbc_txtInstallPath = new GridBagConstraints();
				gbc_txtInstallPath.fill = GridBagConstraints.HORIZONTAL;
				gbc_txtInstallPath.insets = new Insets(0, 0, 8, 0);
				gbc_txtInstallPath.gridx = 1;
				gbc_txtInstallPath.gridy = 0;
				installationDetailsPanel.add(txtInstallPath, gbc_txtInstallPath);
				txtInstallPath.setColumns(32);
				txtInstallPath.setToolTipText("Directory where the CatDV server is installed");
			}
			{
				actioBtnsPanel = new JPanel();
				FlowLayout flowLayout = (FlowLayout) actioBtnsPanel.getLayout();
				flowLayout.setAlignment(FlowLayout.RIGHT);
				GridBagConstraints gbc_actioBtnsPanel = new GridBagConstraints();
				gbc_actioBtnsPanel.anchor = GridBagConstraints.NORTH;
				gbc_actioBtnsPanel.fill = GridBagConstraints.HORIZONTAL;
				// The button row sits in column 1, row 2, so it lines up under the text field
				// rather than the label.
				gbc_actioBtnsPanel.gridx = 1;
				gbc_actioBtnsPanel.gridy = 2;
				installationDetailsPanel.add(actioBtnsPanel, gbc_actioBtnsPanel);
				{
					btnApply = new JButton("  Apply  ");
					btnApply.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							apply();
						}
					});
				}
				{
					btnSetDefaults = new JButton("Set Defaults");
					btnSetDefaults.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							setDefaults();
						}
					});
					// Set Defaults is added before Apply, so in the right-aligned flow Apply ends
					// up rightmost.
					actioBtnsPanel.add(btnSetDefaults);
				}
				actioBtnsPanel.add(btnApply);
			}
		}

		
	}



	public void load(ServerPreferences prefs)
	{
		// The prefs argument is not read here, because the path comes from serverConfig, unlike
		// the licensing page, which reads prefs.
		this.txtInstallPath.setText(this.serverConfig.getInstallPath());
		
		updateStatus();
	}
	
	
	private void apply()
	{
		// Stores the field text exactly as typed, with no trimming or validation, then forces a
		// fresh check so the labels reflect the new path.
		this.serverConfig.setInstallPath(this.txtInstallPath.getText());
		updateStatus();
	}

	private void setDefaults()
	{
		// Only replaces the field text; nothing is saved or re-checked until Apply is pressed or
		// onNext calls apply.
		this.txtInstallPath.setText(ServerConfiguration.getDefaultInstallPath());
	}

	
	
	/**
	 * Monitor updates - will be called by Status Monitor whenever there is an update. There may not be any change in status, but there
	 * could be,  e.g. server started running, web client is now responding.
	 */
	public void update(Observable observable, Object arg)
	{
		// Differs from updateStatus only in passing false rather than true to
		// getInstallationStatus.
		setStatus(StatusMonitor.getInstance().getInstallationStatus(false));
	}
	
	
	/**
	 * Check status and pass the result on to the GUI and the main control panel.
	 */
	public void updateStatus()
	{
		setStatus(StatusMonitor.getInstance().getInstallationStatus(true));
	}
	
	
	/**
	 * What is our current status
	 */
	public int getStatus()
	{
		// Returns the status code of the most recent check, for example STATUS_OK once a check
		// succeeds, or STATUS_UNKNOWN before any check.
		return this.installStatus.status;
	}
	
	
	/**
	 * Set New Status. Update GUI and send update to the main control panel so that it can enable/disable complete button.
	 * 
	 * @param installationStatus
	 */
	private void setStatus(Status installationStatus)
	{
		// The new status is stored before the parent is notified, so a call back to getStatus from
		// onStatusUpdated already sees the updated value.
		this.installStatus = installationStatus;
		this.lblStatustext.setText(this.installStatus.message);
		this.lblStatusdetails.setText(this.installStatus.details);
		
		this.parent.onStatusUpdated();
	}


	/**
	 * apply runs first, so the check reflects whatever is currently in the text field even if
	 * Apply was never pressed. On any non-OK status the message label text is shown and the
	 * callback is never invoked. The else branch is reached only when the status is OK, so
	 * complete always receives true.
	 */
	public void onNext(SetupForm.Callback successCallback)
	{
		// apply settings
		apply();
		
		// check status (1 = OK)
		if (getStatus() != Status.STATUS_OK)
		{
			MessageBox.showMessage(this.parent, "Error", this.lblStatustext.getText());
		}
		else
			successCallback.complete(getStatus() == Status.STATUS_OK);
	}
}
