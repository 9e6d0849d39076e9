package telvabex.common.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class MessageUtil
{
	/**
	 * As JOptionPane.showInputDialog: the text typed or value chosen, or null if cancelled.
	 */
	public static Object showInputDialog(Component parent, Object message, String title, int messageType, Icon icon, Object[] selectionValues, Object initialValue)
	{
		return JOptionPane.showInputDialog(parent, message, title, messageType, icon, selectionValues, initialValue);
	}

	/**
	 * Shows the content with OK and Cancel; true if OK was pressed.
	 */
	public static boolean showSimpleDialog(Component parent, String title, JComponent content)
	{
		return JOptionPane.showConfirmDialog(parent, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}
}
