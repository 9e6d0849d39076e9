package telvabex.catdv.plugin;

import java.io.File;

/**
 * resultMode defaults to RESULT_MESSAGE, so a response with only message set shows that message.
 * RESULT_ values are plain numbers, not flags. chainedAction goes with RESULT_CHAIN_ACTION and
 * downloadDir with RESULT_DOWNLOAD_FILES.
 */
public class CommandResponse {
	/**
	 * Show a message.
	 */
	public static final int RESULT_MESSAGE = 0; 
	/**
	 * Show a warning.
	 */
	public static final int RESULT_WARNING = 1;
	/**
	 * An error occured during command processing.
	 */
	public static final int RESULT_ERROR = 2; 
	/**
	 * Return query results.
	 */
	public static final int RESULT_QUERY_RESULTS = 3; 
	/**
	 * A chained action is invoked by this command.
	 */
	public static final int RESULT_CHAIN_ACTION = 4; 
	/**
	 * The returned clips are updated on the client.
	 */
	public static final int RESULT_UPDATE_CLIPS = 5; 
	/**
	 * A new set of clips replaces the clips on the client.
	 */
	public static final int RESULT_REPLACE_CLIPS = 6; 
	/**
	 * A set of clips is added on the client.
	 */
	public static final int RESULT_ADD_CLIPS = 7; 
	/**
	 * Changes to the returned clips are saved.
	 */
	public static final int RESULT_SAVE_CHANGES = 8; 
	/**
	 * Upload files.
	 */
	public static final int RESULT_UPLOAD_FILES = 9; 
	/**
	 * Download files from downloadDir.
	 */
	public static final int RESULT_DOWNLOAD_FILES = 10; 
	/**
	 * Delete uploaded files.
 	 */
	public static final int RESULT_DELETE_UPLOADED = 11; 
	/**
	 * Poll for progress.
 	 */
	public static final int RESULT_POLL_PROGRESS = 12; 
	/**
	 * The type of result, one of the RESULT_ constants.
	 */
	public int resultMode = RESULT_MESSAGE;
	/**
	 * The message where appropriate.
	 */
	public String message;
	/**
	 * The list of clips that result from the command.
	 */
	public Clip[] clips;
	/**
	 * A chained action to be invoked by the client.
	 */
	public Command chainedAction;
	/**
	 * Directory of files to be downloaded.
	 */
	public File downloadDir;

}
