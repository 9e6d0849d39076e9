/*
 * Lets a subclass handle inserts, removals and attribute changes of a Swing document in one
 * method.
 */
package telvabex.util;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Passes each kind of document change to documentChanged.
 */
public abstract class SimpleDocumentChangedListener implements DocumentListener
{
	/**
	 * Receives the original event, so a subclass can still tell which kind of change occurred.
	 */
	protected abstract void documentChanged(DocumentEvent e);

	public void insertUpdate(DocumentEvent e)
	{
		documentChanged(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		documentChanged(e);
	}

	public void changedUpdate(DocumentEvent e)
	{
		documentChanged(e);
	}
}
