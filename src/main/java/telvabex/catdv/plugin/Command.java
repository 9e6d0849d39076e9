package telvabex.catdv.plugin;

/**
 * A Command is a piece of code executed from within the CatDV client menu.
 *
 */
public interface Command {
	/**
	 * Returns the name of the command
	 */
	public String getName();
	/**
	 * Returns which menu the Command should appear under, as specified by the MENU_ constants.
	 * @return one of the MENU_ constants, or a combination of them
	 */
	public int getMenu();
	/**
	 * Returns the number of clips that this command expects to be selected when executed.
	 * @return one of the CLIPMODE_ constants
	 */
	public int getClipMode();
	/**
	 * Returns the keyboard shortcut associated with this command, or null for no shortcut.
	 */
	public String getShortcut();
	/**
	 * Return an array of objects describing the arguments to this command
	 */
	public CommandArgument[] getArguments();
	/**
	 * Execute the command.
	 * @param clientContext details of the client, such as the name of the client software, the user name and APIVersion
	 * @param params the selected clips and the arguments entered by the user
	 * @return the response to the command
	 */
	public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception;
	/**
	 * MENU_FILE to MENU_HELP are plain numbers 1 to 8, not bits, so a value holds only one of
	 * them. MENU_POPUP and above are single bits ORed onto it; DEFAULT_MENU = 0x06|0x100|0x200 =
	 * 0x306.
	 */
	public static final int MENU_NONE = 0;
	public static final int MENU_FILE = 0x01;
	public static final int MENU_EDIT = 0x02;
	public static final int MENU_VIEW = 0x03;
	public static final int MENU_LOGGING = 0x04;
	public static final int MENU_MEDIA = 0x05;
	public static final int MENU_TOOLS = 0x06;
	public static final int MENU_SERVER = 0x07;
	public static final int MENU_HELP = 0x08;
	public static final int MENU_POPUP = 0x100;
	public static final int MENU_WEBCLIENT = 0x200;
	public static final int MENU_BASKET_ACTION = 0x400;
	public static final int MENU_SEARCH = 0x800;
	/**
	 * 0x1FF covers every menu number plus MENU_POPUP, but not MENU_WEBCLIENT or higher bits.
	 */
	public static final int CLIENT_COMMAND_MASK = 0x1FF;
	/**
	 * Equals 0x06|0x200|0x400|0x800 = 0xE06. MENU_TOOLS enters as a number, so MENU_EDIT 0x02 and
	 * MENU_LOGGING 0x04 also share bits with this mask.
	 */
	public static final int WEB_COMMAND_MASK = MENU_TOOLS | MENU_WEBCLIENT | MENU_BASKET_ACTION | MENU_SEARCH;
	public static final int DEFAULT_MENU = MENU_TOOLS | MENU_POPUP | MENU_WEBCLIENT;
	
	/**
	 * Plain numbers, not flags. In-memory modes are 1 to 3 and on-server modes are 4 to 6, in the
	 * same order: any, single, multiple.
	 */
	public static final int CLIPMODE_NO_CLIPS = 0;					// No clips
	public static final int CLIPMODE_IN_MEMORY_ANY = 1;				// Zero or more clips in memory
	public static final int CLIPMODE_IN_MEMORY_SINGLE = 2;			// A single clip in memory
	public static final int CLIPMODE_IN_MEMORY_MULTIPLE = 3;		// Two or more clips in memory
	public static final int CLIPMODE_ON_SERVER_ANY = 4;				// Zero or more clips on the server
	public static final int CLIPMODE_ON_SERVER_SINGLE = 5;			// A single clip on the server
	public static final int CLIPMODE_ON_SERVER_MULTIPLE = 6;		// Two or more clips on the server
}
