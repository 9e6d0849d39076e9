package telvabex.util;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A SwingWorker whose outcome arrives in one call on the event thread: taskComplete(true, result,
 * null) once doInBackground has returned, or taskComplete(false, null, error) if it threw.
 */
public abstract class InlineWorker<T> extends SwingWorker<T, Void>
{
	protected abstract void taskComplete(boolean success, T result, Exception error);

	@Override
	protected void done()
	{
		T result;
		try {
			result = get();
		}
		catch (ExecutionException ex) {
			taskComplete(false, null, ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex);
			return;
		}
		catch (Exception ex) {
			taskComplete(false, null, ex);
			return;
		}
		taskComplete(true, result, null);
	}
}
