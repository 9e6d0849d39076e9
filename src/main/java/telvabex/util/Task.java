/*
 * Builds a non-modal progress dialog, marks the parent busy, then runs perform on a new thread
 * named after the title. When perform ends, a Runnable on the event thread disposes the dialog,
 * clears the busy state and reports either the error or the result. The label and bar fields are
 * created by performInThread, so updateProgress must only be called after it. Progress updates
 * sent from perform's thread are queued with invokeLater.
 */
package telvabex.util;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A long job that performInThread runs on its own thread behind a progress window, returning at
 * once. The text perform returns is shown when it ends (nothing if null), and an exception is
 * reported. A parent that is a BusyListener is kept busy meanwhile.
 */
public abstract class Task
{
	public interface BusyListener
	{
		public void setBusy(boolean busy);
	}

	private final String title;
	private final String message;
	private final boolean showProgress;
	private final boolean secondBar;

	private JLabel label;
	private JProgressBar bar;
	private JLabel label2;
	private JProgressBar bar2;

	public Task(String title, String message)
	{
		this(title, message, false, false);
	}

	public Task(String title, String message, boolean showProgress)
	{
		this(title, message, showProgress, false);
	}

	public Task(String title, String message, boolean showProgress, boolean secondBar)
	{
		this.title = title;
		this.message = message;
		this.showProgress = showProgress;
		this.secondBar = secondBar;
	}

	public abstract String perform() throws Exception;

	public void performInThread(final Frame parent)
	{
		// Non-modal, so setVisible returns at once and the parent window stays usable while the
		// work runs.
		final JDialog dialog = new JDialog(parent, title, false);
		// The user cannot close the dialog; it goes away only when the completion Runnable
		// disposes it.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Zero rows and one column stack each label and bar vertically, with 6-pixel gaps between
		// them.
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		label = new JLabel(message);
		bar = new JProgressBar(0, 100);
		// Without showProgress the bar is indeterminate, so percentages sent to updateProgress
		// show no fill.
		bar.setIndeterminate(!showProgress);
		panel.add(label);
		panel.add(bar);
		if (secondBar) {
			label2 = new JLabel(" ");
			bar2 = new JProgressBar(0, 100);
			panel.add(label2);
			panel.add(bar2);
		}
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		setBusy(parent, true);

		new Thread(title) {
			public void run()
			{
				String result = null;
				Exception error = null;
				try {
					result = perform();
				}
				catch (Exception ex) {
					error = ex;
				}
				// Copied into final locals so that the anonymous Runnable can capture them.
				final String finalResult = result;
				final Exception finalError = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						dialog.dispose();
						setBusy(parent, false);
						// An error takes precedence over any result; a null result with no error
						// closes the dialog silently.
						if (finalError != null) {
							MessageBox.reportError(parent, title, finalError);
						}
						else if (finalResult != null) {
							showMessage(parent, finalResult);
						}
					}
				});
			}
		}.start();
	}

	private static void setBusy(Frame parent, boolean busy)
	{
		if (parent instanceof BusyListener) {
			((BusyListener) parent).setBusy(busy);
		}
	}

	/**
	 * Shows the percentage done and, unless null, a new message.
	 */
	public void updateProgress(int percent, String message)
	{
		update(bar, label, percent, message);
	}

	public void updateProgress(int percent, String message, int percent2, String message2)
	{
		update(bar, label, percent, message);
		// bar2 is null unless secondBar was set, so the second pair of values is then ignored.
		if (bar2 != null) {
			update(bar2, label2, percent2, message2);
		}
	}

	private static void update(final JProgressBar bar, final JLabel label, final int percent, final String message)
	{
		// Queued on the event thread, because updateProgress is called from perform's worker
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				bar.setValue(percent);
				if (message != null) {
					label.setText(message);
				}
			}
		});
	}

	/**
	 * Protected, so a subclass can replace the plain information dialog used to show the result.
	 */
	protected void showMessage(Frame parent, String message)
	{
		MessageBox.showMessage(parent, title, message);
	}
}
