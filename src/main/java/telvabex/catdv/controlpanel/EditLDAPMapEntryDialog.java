/*
 * A modal dialog that edits one LDAP group mapping entry in place. The constructor fills a
 * multi-line group list and a role field from the entry. OK writes both back into that same
 * object, and Cancel drops the reference so getMapEntry returns null. Groups appear one per line
 * on screen but are stored as a single " && "-joined string, and packGroups and unpackGroups
 * convert between the two. Because the dialog is application-modal, the caller's setVisible blocks
 * until a button disposes it, after which getMapEntry gives the result.
 */
package telvabex.catdv.controlpanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import telvabex.catdv.controlpanel.ServerPreferences.LDAPMapEntry;

public class EditLDAPMapEntryDialog extends JDialog {

	private static final long serialVersionUID = -3069271774310970311L;
	
	private JPanel contentPanel;
	private JPanel buttonPanel;
	private JButton btnOK;
	private JButton btnCancel;
	private JLabel lblLdapUserGroup;
	private JLabel lblCatdvRole;
	private JTextField txtCatdvrole;
	/**
	 * The caller's entry, mutated directly on OK and set to null on Cancel. Closing through the
	 * window's close control runs neither handler, so the entry comes back non-null and unchanged.
	 */
	private LDAPMapEntry mapEntry;
	private JLabel lblOneGroupPer;
	private final JTextArea txtLDAPGroups = new JTextArea();
	private JLabel lblTipline;

	
	public EditLDAPMapEntryDialog(Window owner, LDAPMapEntry mapEntry) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		this.mapEntry = mapEntry;
		
		initComponents();
		
		// unpackGroups calls split on this value, so ldapGroups must not be null.
		txtLDAPGroups.setText(unpackGroups(mapEntry.ldapGroups));
		txtCatdvrole.setText(mapEntry.catdvRole);
	}
	
	public LDAPMapEntry getMapEntry() {
		return mapEntry;
	}
	
	private void initComponents() {
		setTitle("Edit LDAP Group Mapping");
		
		contentPanel = new JPanel();
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{0, 0, 8, 0};
		gbl_contentPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
		// Only column 1, which holds the text fields, takes extra width.
		gbl_contentPanel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		// Only row 2, which holds the group text area, takes extra height when the dialog is
		// resized.
		gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		
		lblOneGroupPer = new JLabel("Enter one LDAP group per line.\r\n ");
		lblOneGroupPer.setFont(lblOneGroupPer.getFont().deriveFont(lblOneGroupPer.getFont().getStyle() | Font.ITALIC));
		GridBagConstraints gbc_lblOneGroupPer = new GridBagConstraints();
		gbc_lblOneGroupPer.anchor = GridBagConstraints.WEST;
		gbc_lblOneGroupPer.insets = new Insets(8, 8, 2, 8);
		gbc_lblOneGroupPer.gridx = 1;
		gbc_lblOneGroupPer.gridy = 0;
		contentPanel.add(lblOneGroupPer, gbc_lblOneGroupPer);
		
		lblTipline = new JLabel("User must be a member of all groups to map to the given role");
		lblTipline.setFont(lblTipline.getFont().deriveFont(lblTipline.getFont().getStyle() | Font.ITALIC));
		GridBagConstraints gbc_lblTipline = new GridBagConstraints();
		gbc_lblTipline.anchor = GridBagConstraints.WEST;
		gbc_lblTipline.insets = new Insets(2, 8, 8, 8);
		gbc_lblTipline.gridx = 1;
		gbc_lblTipline.gridy = 1;
		contentPanel.add(lblTipline, gbc_lblTipline);
		
		lblLdapUserGroup = new JLabel("LDAP Groups:");
		GridBagConstraints gbc_lblLdapUserGroup = new GridBagConstraints();
		gbc_lblLdapUserGroup.insets = new Insets(0, 8, 8, 8);
		gbc_lblLdapUserGroup.anchor = GridBagConstraints.NORTHEAST;
		gbc_lblLdapUserGroup.gridx = 0;
		gbc_lblLdapUserGroup.gridy = 2;
		contentPanel.add(lblLdapUserGroup, gbc_lblLdapUserGroup);
		
		GridBagConstraints gbc_txtLDAPGroups = new GridBagConstraints();
		gbc_txtLDAPGroups.fill = GridBagConstraints.BOTH;
		gbc_txtLDAPGroups.insets = new Insets(0, 8, 8, 8);
		gbc_txtLDAPGroups.gridx = 1;
		gbc_txtLDAPGroups.gridy = 2;
		txtLDAPGroups.setFont(UIManager.getFont("TextField.font"));
		txtLDAPGroups.setLineWrap(true);
		// These rows and columns set the area's preferred size, and so the size the dialog gets if
		// the caller packs it.
		txtLDAPGroups.setRows(10);
		txtLDAPGroups.setColumns(32);
		contentPanel.add(txtLDAPGroups, gbc_txtLDAPGroups);
		
		lblCatdvRole = new JLabel("CatDV Role:");
		GridBagConstraints gbc_lblCatdvRole = new GridBagConstraints();
		gbc_lblCatdvRole.anchor = GridBagConstraints.WEST;
		gbc_lblCatdvRole.insets = new Insets(8, 8, 16, 8);
		gbc_lblCatdvRole.gridx = 0;
		gbc_lblCatdvRole.gridy = 3;
		contentPanel.add(lblCatdvRole, gbc_lblCatdvRole);
		
		txtCatdvrole = new JTextField();
		GridBagConstraints gbc_txtCatdvrole = new GridBagConstraints();
		gbc_txtCatdvrole.insets = new Insets(8, 8, 16, 8);
		gbc_txtCatdvrole.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtCatdvrole.gridx = 1;
		gbc_txtCatdvrole.gridy = 3;
		contentPanel.add(txtCatdvrole, gbc_txtCatdvrole);
		txtCatdvrole.setColumns(10);
		
		buttonPanel = new JPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		btnOK = new JButton("  OK  ");
		btnOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The role is stored exactly as typed, without trimming.
				mapEntry.catdvRole = txtCatdvrole.getText();
				mapEntry.ldapGroups = packGroups(txtLDAPGroups.getText());
				dispose();
			}
		});
		buttonPanel.add(btnOK);
		
		btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the dialog's reference is cleared. The caller's entry object keeps its
				// original values.
				mapEntry = null;
				dispose();
			}
		});
		buttonPanel.add(btnCancel);
	}

	
	/**
	 * Joins the non-blank, trimmed lines with " && ". Each & is escaped first, so a group name can
	 * never contain the separator. For example, the lines "Admins", " R&D " and "" give "Admins &&
	 * R&amp;D".
	 */
	protected String packGroups(String text) {
		StringBuffer sb = new StringBuffer();
		// Splitting on "\n" also handles CRLF text: the trailing "\r" left on each piece is
		// removed by trim below.
		String[] lines = text.split("\n");
		for ( int i = 0; i < lines.length; i++ ) {
			String line = lines[i].trim();
			if ( line.length() > 0 ) {
				if ( sb.length() > 0 )	sb.append(" && ");
				sb.append(line.replace("&", "&amp;"));
			}
		}
		return sb.toString();
	}

	/**
	 * Inverse of packGroups. "Admins && R&amp;D" becomes "Admins\r\nR&D", and empty pieces are
	 * skipped.
	 */
	private String unpackGroups(String ldapGroups) {
		StringBuffer sb = new StringBuffer();
		// This splits on the same " && " separator that packGroups writes, and trim removes any
		// stray spaces around a piece.
		String[] groups = ldapGroups.split(" && ");
		for ( int i = 0; i < groups.length; i++ ) {
			String group = groups[i].trim();
			if ( group.length() > 0 ) {
				// The joined lines end in "\r\n". If this text is packed again, the "\n" split
				// plus trim strips the "\r", so a round trip keeps the same groups.
				if ( sb.length() > 0 )	sb.append("\r\n");
				sb.append(group.replace("&amp;", "&"));
			}
		}
		return sb.toString();
	}

}
