/*
 * Serializable result of a command: resultMode takes one of the RESULT_* codes, alongside message
 * text, clips, media, a file list with its fileRoot, and a chained command.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

public class CommandResults implements Serializable
{
	static final long serialVersionUID = 0;
	
	public static final int RESULT_MESSAGE = 0;
	public static final int RESULT_WARNING = 1;
	public static final int RESULT_ERROR = 2;
	public static final int RESULT_QUERY_RESULTS = 3;
	public static final int RESULT_CHAIN_COMMAND = 4;
	public static final int RESULT_UPDATE_CLIPS = 5;
	public static final int RESULT_REPLACE_CLIPS = 6;
	public static final int RESULT_ADD_CLIPS = 7;
	public static final int RESULT_SAVE_CHANGES = 8;
	public static final int RESULT_UPLOAD_FILES = 9;
	public static final int RESULT_DOWNLOAD_FILES = 10;
	public static final int RESULT_DELETE_UPLOADED = 11;
	public static final int RESULT_POLL_PROGRESS = 12;

	public SClip[] clips;
	public SSourceMedia[] medias;
	public ServerCommand chainedCommand;
	public String fileRoot;
	public String[] files;
	/**
	 * Left unset, this int is 0, which is RESULT_MESSAGE.
	 */
	public int resultMode;
	public String message;
}
