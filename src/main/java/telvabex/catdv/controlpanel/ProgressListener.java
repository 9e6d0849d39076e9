package telvabex.catdv.controlpanel;

/**
 * Status codes: SUCCESS is 0, IN_PROGRESS 1 and ERROR -1. The single-argument form always reports
 * IN_PROGRESS.
 */
public abstract class ProgressListener
{
    public static final int IN_PROGRESS = 1;
    public static final int SUCCESS = 0;
    public static final int ERROR = -1;

    /**
     * Equivalent to updateProgress(IN_PROGRESS, progressMessage)
     */
    public void updateProgress(String progressMessage)
    {
        updateProgress(IN_PROGRESS, progressMessage);
    }
    /**
     * Inform the listener of progress of the event being listened to.
     */
    public abstract void updateProgress(int statusCode, String progressMessage);
}
