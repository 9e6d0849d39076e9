package telvabex.catdv.controlpanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog used by the schema upgrades when several field sets are in use: the user picks the
 * one that becomes the primary field set. getPrimaryFieldSet returns null if the dialog was
 * cancelled or closed.
 */
public class PrimaryFieldSetDialog extends JDialog
{
	private JList<String> lstFieldSets;
	private String primaryFieldSet = null;

	public PrimaryFieldSetDialog(Frame owner, String[] fieldSetNames)
	{
		super(owner, "Select Primary Field Set", true);

		JLabel lblInfo = new JLabel("<html><p>More than one field set is in use. Select the field set that is to become the primary field set of the upgraded database.</p></html>");
		lblInfo.setBorder(new EmptyBorder(8, 8, 8, 8));
		getContentPane().add(lblInfo, BorderLayout.NORTH);

		lstFieldSets = new JList<String>(fieldSetNames);
		lstFieldSets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstFieldSets.setSelectedIndex(0);
		lstFieldSets.setVisibleRowCount(8);
		JScrollPane scrollPane = new JScrollPane(lstFieldSets);
		scrollPane.setBorder(new EmptyBorder(0, 8, 0, 8));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton btnOK = new JButton("  OK  ");
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				primaryFieldSet = lstFieldSets.getSelectedValue();
				dispose();
			}
		});
		buttonPanel.add(btnOK);
		getRootPane().setDefaultButton(btnOK);

		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				primaryFieldSet = null;
				dispose();
			}
		});
		buttonPanel.add(btnCancel);

		setSize(420, 300);
	}

	/**
	 * The chosen field set name, or null if the dialog was cancelled.
	 */
	public String getPrimaryFieldSet()
	{
		return primaryFieldSet;
	}
}
