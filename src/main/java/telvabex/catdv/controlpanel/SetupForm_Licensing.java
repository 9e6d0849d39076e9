package telvabex.catdv.controlpanel;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.MessageBox;

/**
 * Setup page for server and web client licence details. Edits are written into the parent's
 * ServerPreferences and saved on focus loss, paste and Next.
 */
public class SetupForm_Licensing extends JPanel implements SetupForm.SetupPage
{
	private SetupForm parent;
	/**
	 * Status 0 is not the OK value 1, so Next is refused until a real licence check has run.
	 */
	private Status licenceStatus = new Status(0, "Waiting...");
	private JTextField userField;
	private JTextField webuserField;
	private JTextField regcodeField;
	private JButton pasteBtn;
	private JTextField webcodeField;
	private JButton paste2Btn;
	private JTextArea lblStatus;


	/**
	 * Create the panel.
	 */
	public SetupForm_Licensing()
	{
		initComponents();
	}
	
	
	public SetupForm_Licensing(SetupForm parent)
	{
		this();
		// setStatus and apply dereference parent, so only instances built with this constructor
		// can load or apply.
		this.parent = parent;
	}


	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0};
		// Gives the status row a minimum height of 40 pixels so the panel does not collapse while
		// the text is empty.
		gridBagLayout.rowHeights = new int[] {40, 0, 0};
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] {0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		{
			JPanel statusPanel = new JPanel();
			statusPanel
					.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP,
							statusPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
			GridBagConstraints gbc_statusPanel = new GridBagConstraints();
			gbc_statusPanel.insets = new Insets(4, 4, 4, 4);
			gbc_statusPanel.fill = GridBagConstraints.BOTH;
			gbc_statusPanel.gridx = 0;
			gbc_statusPanel.gridy = 0;
			add(statusPanel, gbc_statusPanel);
			GridBagLayout gbl_statusPanel = new GridBagLayout();
			gbl_statusPanel.columnWidths = new int[] {0, 0};
			gbl_statusPanel.rowHeights = new int[] {0, 0};
			gbl_statusPanel.columnWeights = new double[] {1.0, Double.MIN_VALUE};
			gbl_statusPanel.rowWeights = new double[] {0.0, Double.MIN_VALUE};
			statusPanel.setLayout(gbl_statusPanel);
			{
				// A read-only, transparent text area is used instead of a label so that multi-line
				// status details can be shown over 3 rows.
				lblStatus = new JTextArea();
				lblStatus.setFont(UIManager.getFont("TextField.font"));
				GridBagConstraints gbc_lblStatus = new GridBagConstraints();
				gbc_lblStatus.insets = new Insets(8, 8, 8, 8);
				gbc_lblStatus.gridx = 0;
				gbc_lblStatus.gridy = 0;
				gbc_lblStatus.fill = GridBagConstraints.HORIZONTAL;
				statusPanel.add(lblStatus, gbc_lblStatus);
				lblStatus.setColumns(40);
				lblStatus.setRows(3);
				lblStatus.setOpaque(false);
				lblStatus.setEditable(false);
			}
		}
		{
			JPanel detailsPanel = new JPanel();
			detailsPanel.setBorder(
					new TitledBorder(null, "Licensing Information", TitledBorder.LEADING, TitledBorder.TOP, new Font("Dialog", Font.BOLD, 12), null));
			GridBagConstraints gbc_detailsPanel = new GridBagConstraints();
			gbc_detailsPanel.insets = new Insets(4, 4, 4, 4);
			gbc_detailsPanel.fill = GridBagConstraints.HORIZONTAL;
			gbc_detailsPanel.gridx = 0;
			gbc_detailsPanel.gridy = 1;
			add(detailsPanel, gbc_detailsPanel);
			GridBagLayout gbl_detailsPanel = new GridBagLayout();
			gbl_detailsPanel.columnWidths = new int[] {0, 0, 0};
			gbl_detailsPanel.rowHeights = new int[] {0, 0, 0, 0, 0, 0};
			gbl_detailsPanel.columnWeights = new double[] {0.0, 1.0, Double.MIN_VALUE};
			gbl_detailsPanel.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			detailsPanel.setLayout(gbl_detailsPanel);
			{
				JLabel lblRegisteredTo = new JLabel("Registered to:");
				GridBagConstraints gbc_lblRegisteredTo = new GridBagConstraints();
				gbc_lblRegisteredTo.anchor = GridBagConstraints.WEST;
				gbc_lblRegisteredTo.insets = new Insets(0, 8, 8, 8);
				gbc_lblRegisteredTo.gridx = 0;
				gbc_lblRegisteredTo.gridy = 0;
				detailsPanel.add(lblRegisteredTo, gbc_lblRegisteredTo);
			}
			{
				JPanel panel = new JPanel();
				GridBagConstraints gbc_panel = new GridBagConstraints();
				gbc_panel.fill = GridBagConstraints.HORIZONTAL;
				gbc_panel.insets = new Insets(0, 0, 8, 0);
				gbc_panel.gridx = 1;
				gbc_panel.gridy = 0;
				detailsPanel.add(panel, gbc_panel);
				FlowLayout flowLayout = (FlowLayout) panel.getLayout();
				flowLayout.setAlignment(FlowLayout.LEFT);
				{
					userField = new JTextField();
					panel.add(userField);
					userField.setColumns(20);
					userField.setToolTipText("User name server license is issued to (reg.user)");
				}
				{
					webuserField = new JTextField();
					panel.add(webuserField);
					webuserField.setColumns(20);
					webuserField.setToolTipText("User name web client license is issued to (if different)");
				}
			}
			{
				JLabel lblServerLicense = new JLabel("Server license:");
				GridBagConstraints gbc_lblServerLicense = new GridBagConstraints();
				gbc_lblServerLicense.anchor = GridBagConstraints.WEST;
				gbc_lblServerLicense.insets = new Insets(0, 8, 8, 8);
				gbc_lblServerLicense.gridx = 0;
				gbc_lblServerLicense.gridy = 1;
				detailsPanel.add(lblServerLicense, gbc_lblServerLicense);
			}
			{
				JPanel panel_1 = new JPanel();
				GridBagConstraints gbc_panel_1 = new GridBagConstraints();
				gbc_panel_1.fill = GridBagConstraints.HORIZONTAL;
				gbc_panel_1.insets = new Insets(0, 0, 8, 0);
				gbc_panel_1.gridx = 1;
				gbc_panel_1.gridy = 1;
				detailsPanel.add(panel_1, gbc_panel_1);
				FlowLayout flowLayout = (FlowLayout) panel_1.getLayout();
				flowLayout.setAlignment(FlowLayout.LEFT);
				{
					this.regcodeField = new JTextField();
					panel_1.add(regcodeField);
					regcodeField.setColumns(35);
					regcodeField.setToolTipText("Main CatDV Server license code (not client license!) (reg.code)");
					// Leaving the code field saves all four fields and re-runs the licence check.
					regcodeField.addFocusListener(new FocusListener()
					{
						public void focusGained(FocusEvent e)
						{
						}

						public void focusLost(FocusEvent e)
						{
							apply();
						}
					});
				}
				{
					pasteBtn = new JButton("Paste");
					pasteBtn.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							smartPaste(false);
						}
					});
					panel_1.add(pasteBtn);
				}
			}
			{
				JLabel lblWebLicense = new JLabel("Web license:");
				GridBagConstraints gbc_lblWebLicense = new GridBagConstraints();
				gbc_lblWebLicense.anchor = GridBagConstraints.WEST;
				gbc_lblWebLicense.insets = new Insets(0, 8, 8, 8);
				gbc_lblWebLicense.gridx = 0;
				gbc_lblWebLicense.gridy = 2;
				detailsPanel.add(lblWebLicense, gbc_lblWebLicense);
			}
			{
				JPanel panel_2 = new JPanel();
				GridBagConstraints gbc_panel_2 = new GridBagConstraints();
				gbc_panel_2.fill = GridBagConstraints.HORIZONTAL;
				gbc_panel_2.insets = new Insets(0, 0, 8, 0);
				gbc_panel_2.gridx = 1;
				gbc_panel_2.gridy = 2;
				detailsPanel.add(panel_2, gbc_panel_2);
				FlowLayout flowLayout = (FlowLayout) panel_2.getLayout();
				flowLayout.setAlignment(FlowLayout.LEFT);
				{
					webcodeField = new JTextField();
					panel_2.add(webcodeField);
					webcodeField.setColumns(35);
					webcodeField.setToolTipText("Auxiliary code for the CatDV Web Client (reg.webcode)");
					webcodeField.addFocusListener(new FocusListener()
					{
						public void focusGained(FocusEvent e)
						{
						}

						public void focusLost(FocusEvent e)
						{
							apply();
						}
					});
				}
				{
					paste2Btn = new JButton("Paste");
					paste2Btn.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							smartPaste(true);
						}
					});
					panel_2.add(paste2Btn);
				}
			}
		}
	}
	

	/**
	 * Fills the fields from prefs without saving. updateStatus then checks whatever the
	 * preferences already hold.
	 */
	public void load(ServerPreferences prefs)
	{
		this.userField.setText(prefs.registeredUser);
		this.regcodeField.setText(prefs.registrationCode);
		this.webuserField.setText(prefs.webRegisteredUser);
		this.webcodeField.setText(prefs.webRegistrationCode);

		updateStatus();
	}


	/**
	 * Monitor updates - will be called by Status Monitor whenever there is an update. There may not be any change in status, but there
	 * could be,  e.g. server started running, web client is now responding.
	 */
	public void update(Observable observable, Object arg)
	{
		// Monitor-driven updates pass false. Explicit checks in updateStatus pass true.
		setStatus(StatusMonitor.getInstance().getInstallationAndLicenceStatus(false));
	}

	
	
	/**
	 * Next clicked: apply settings and continue only if the licence status is OK
	 * 
	 * @param successCallback
	 */
	public void onNext(SetupForm.Callback successCallback)
	{
		// apply settings
		apply();
		
		// check status (1 = OK)
		if (this.licenceStatus.status != 1)
		{
			// Shows the status text that setStatus chose, either the details or the message.
			MessageBox.showMessage(this, "License Error", this.lblStatus.getText());
		}
		else
			successCallback.complete(true);
	}



	/**
	 * Save any unsaved changes, check license etc
	 */
	protected void apply()
	{
		// All four fields are copied and saved together, so any edit also saves the others as they
		// currently read.
		ServerPreferences prefs = this.parent.getServerPreferences();
		prefs.registeredUser = this.userField.getText();
		prefs.registrationCode = this.regcodeField.getText();
		prefs.webRegistrationCode = this.webcodeField.getText();
		prefs.webRegisteredUser = this.webuserField.getText();
		this.parent.saveServerPreferences();

		updateStatus();
	}


	/**
	 * Check status and pass the result on to the GUI and the main control panel.
	 */
	public void updateStatus()
	{
		setStatus(StatusMonitor.getInstance().getInstallationAndLicenceStatus(true));
	}


	/**
	 * Set New Status. Update GUI and send update to the main control panel so that it can enable/disable complete button.
	 * 
	 * @param status
	 */
	private void setStatus(Status status)
	{
		this.licenceStatus = status;
		// Non-empty details take precedence over the short message.
		String msg = status.details != null && status.details.length() > 0 ? status.details : status.message;
		this.lblStatus.setText(msg);

		this.parent.onStatusUpdated();
		
		// only show web user field when it has text
		this.webuserField.setVisible(this.webuserField.getText().length() > 0);
	}



	/**
	 * Check clipboard for licence text, try to read it, then update panels
	 */
	private void smartPaste(boolean isWebLicense)
	{
		// getClipboardText returns null on any clipboard error. Null is treated as empty text,
		// which then leads to the "no valid license details" message.
		String text = getClipboardText();
		if (text == null)
			text = "";		// empty string to avoid NPEs below

		text = text.trim();

		String user = null;
		String code = null;
		if (!isWebLicense)
		{
			// look for Catalyst / Server style
			int p = text.indexOf("reg.user = ");
			// Each offset is the length of the marker it goes with, e.g. "reg.user = " is 11
			// characters and "Registered to     : " is 20. The first marker found wins, in the
			// order written here.
			int offset = 11;
			if (p < 0)
			{
				p = text.indexOf("Registered to     : ");
				offset = 20;
			}
			if (p < 0)
			{
				p = text.indexOf("Registered to : ");
				offset = 16;
			}

			if (p >= 0)
			{
				user = text.substring(p + offset);
				p = user.indexOf('\n');
				int q = user.indexOf('\r');
				System.out.println("user len=" + user.length() + " p=" + p + " q=" + q);
				// Cuts the value at whichever of '\n' or '\r' comes first, e.g.
				// "Jo\r\nreg.code..." gives p=3, q=2, so user = "Jo". With neither present the
				// value runs to the end, which is safe only because the text was trimmed.
				if (p < 0 || (q > 0 && q < p))
					p = q;
				if (p >= 0)
					user = user.substring(0, p);
			}


			// The code marker is searched in the whole text, independently of where the user line
			// was found.
			offset = 11;
			p = text.indexOf("reg.code = ");
			if (p < 0)
			{
				p = text.indexOf("Registration code : ");
				offset = 20;
			}
			if (p >= 0)
			{
				code = text.substring(p + offset);
				p = code.indexOf('\n');
				int q = code.indexOf('\r');
				if (p < 0 || (q > 0 && q < p))
					p = q;
				if (p >= 0)
					code = code.substring(0, p);
			}
		}
		else
		{
			// look for Catalyst / Server style
			int p = text.indexOf("reg.webuser = ");
			// "reg.webuser = " and "reg.webcode = " are 14 characters each. The "Registered to"
			// and "Registration code" fallbacks are the same markers the server branch uses.
			int offset = 14;
			if (p < 0)
			{
				p = text.indexOf("Registered to     : ");
				offset = 20;
			}
			if (p < 0)
			{
				p = text.indexOf("Registered to : ");
				offset = 16;
			}
			if (p >= 0)
			{
				user = text.substring(p + offset);
				p = user.indexOf('\n');
				int q = user.indexOf('\r');
				System.out.println("user len=" + user.length() + " p=" + p + " q=" + q);
				if (p < 0 || (q > 0 && q < p))
					p = q;
				if (p >= 0)
					user = user.substring(0, p);
			}

			p = text.indexOf("reg.webcode = ");
			offset = 14;
			if (p < 0)
			{
				p = text.indexOf("Registration code : ");
				offset = 20;
			}
			if (p >= 0)
			{
				code = text.substring(p + offset);
				p = code.indexOf('\n');
				int q = code.indexOf('\r');
				if (p < 0 || (q > 0 && q < p))
					p = q;
				if (p >= 0)
					code = code.substring(0, p);
			}
		}

		// isolated licence code works for actual licenses. For web licenses, not sure what it looks like..?
		if (user == null && code == null && text.indexOf('\n') < 0 && text.indexOf('\t') < 0 && text.indexOf('\r') < 0)
		{
			// A single line of exactly 39 characters (23 + 8 + 8) with '-' at index 4 is taken as
			// a bare code. Any other single line under 50 characters is taken as a user name.
			if (text.length() == 23 + 8 + 8 && text.charAt(4) == '-')
				code = text;
			else if (text.length() < 50)
				user = text;
		}

		// only act if we found text
		if (isWebLicense)
		{
			// do we have user text? Does it differ from main reg user?
			if (user != null)
			{
				String u = this.userField.getText();
				// A web user that is blank in the main field or equal to it goes into the main
				// user field, and the web user field is cleared. Only a different name is kept
				// separately.
				if (u.length() == 0 || user.equals(u))
				{
					// its blank or the same, so use it for the main User box to
					// save complexity
					userField.setText(user);
					this.webuserField.setText(null); // clear out web user box
				}
				else
				{
					webuserField.setText(user); // copy to web user box
					// show it
					webuserField.setVisible(true);
				}
			}
			if (code != null)
				this.webcodeField.setText(code); // only ever one web code
		}
		else
		{
			// not web user, so use main boxes always
			if (user != null)
				userField.setText(user);
			if (code != null)
				this.regcodeField.setText(code);
		}

		// Shows a warning but still falls through to apply(), which saves the fields unchanged and
		// rechecks the status.
		if (user == null && code == null)
		{
			MessageBox.showMessage(this, "Paste code", "No valid license details found in clipboard");
		}

		// Pasted values are saved and checked immediately, without waiting for focus loss or Next.
		apply();
	}



	/**
	 * Return the plain text from the clipboard, or null if there was an error.
	 */
	public static String getClipboardText()
	{
		try
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			System.out.println("clipboard=" + clipboard);
			Transferable contents = clipboard.getContents(null);
			System.out.println("contents=" + contents);

			// [Mac OS X only] try to get at raw Mac text flavor, falling back
			// to string flavor elsewhere
			DataFlavor textFlavor = null;
			try
			{
				// Looked up by reflection so the class needs no compile-time dependency on this
				// type. Any failure, including the class being absent, falls back to
				// stringFlavor.
				Class c = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor");
				Field f = c.getDeclaredField("kTypeTEXT");
				textFlavor = (DataFlavor) f.get(null);
			}
			catch (Throwable e)
			{
				textFlavor = DataFlavor.stringFlavor;
			}
			System.out.println("textFlavor=" + textFlavor);

			String text = null;

			// A supported flavor that does not deliver an InputStream leaves text null, so the
			// stringFlavor fallback below is tried.
			if (contents.isDataFlavorSupported(textFlavor))
			{
				Object data = contents.getTransferData(textFlavor);
				System.out.println("data=" + data);
				if (data instanceof InputStream)
				{
					InputStream is = (InputStream) data;
					byte[] buffer = new byte[8192];
					// A single read of at most 8192 bytes, decoded with the platform default
					// charset. An empty stream gives len = -1, which makes the String constructor
					// throw, and the catch below returns null.
					int len = is.read(buffer);
					text = new String(buffer, 0, len);
				}
			}

			if (text == null)
			{
				// try generic flavor instead
				if (contents.isDataFlavorSupported(DataFlavor.stringFlavor))
					text = (String) contents.getTransferData(DataFlavor.stringFlavor);
			}

			// clipboard may hold licence codes, so only the length is logged
			System.out.println("Pasted: " + (text == null ? null : text.length() + " chars"));

			return text;
		}
		catch (Exception ex)
		{
			// Any failure, including a null Transferable or an unsupported flavor, yields null
			// rather than an exception.
			ex.printStackTrace();
			return null;
		}
	}

	
	/**
	 * What is our current status
	 */
	public int getStatus()
	{
		return this.licenceStatus.status;
	}
	
}
