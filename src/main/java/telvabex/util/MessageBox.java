package telvabex.util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Standard dialogs; each takes the parent, the title and then the message.
 */
public class MessageBox
{
	public static void showMessage(Component parent, String title, String message)
	{
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showError(Component parent, String title, String message)
	{
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Prints the stack trace and shows the exception's message.
	 */
	public static void reportError(Component parent, String title, Exception ex)
	{
		ex.printStackTrace();
		showError(parent, title, ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}

	public static boolean askOKCancel(Component parent, String title, String message)
	{
		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	public static boolean askYesNo(Component parent, String title, String message)
	{
		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Returns the index of the chosen option, or -1 if the dialog was closed.
	 */
	public static int showOptionDialog(Component parent, String title, String message, String[] options, int defaultOption)
	{
		return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[defaultOption]);
	}
}
