package telvabex.catdv.plugin;

/**
 * Describes an argument of a command.
 */
public class CommandArgument {
	/**
	 * Constant for a String argument.
	 */
	public static final String TYPE_TEXT = "text";
    /**
     * Multi-line text argument.
     */
    public static final String TYPE_MULTILINE = "multiline";
	/**
	 * Constant for a string list argument. The options are a set of string labels.
	 */
	public static final String TYPE_LIST = "list";
	/**
	 * Constant for an editable combo box.
	 */
	public static final String TYPE_COMBO = "combo";
	/**
	 * Constant for a multi-list.
	 */
	public static final String TYPE_MULTILIST = "multilist";
	/**
	 * Constant for a password field. Functionally similar to a text field, but value is hidden.
	 */
	public static final String TYPE_PASSWORD = "password";
	/**
	 * Constant for a radio button set. The options are a set of string labels.
	 */
	public static final String TYPE_RADIO = "radio";
	/**
	 * Constant for a label.
	 */
	public static final String TYPE_LABEL = "label";
	/**
	 * Constant for a checkbox.
	 */
	public static final String TYPE_CHECKBOX = "checkbox";
	/**
	 * Constant for a submit button.
	 */
	public static final String TYPE_SUBMIT = "submit";
	/**
	 * Constant for a list of check boxes.
	 */
	public static final String TYPE_MULTISELECT = "multiselect";
	/**
	 * Constant for an autolist.
	 */
	public static final String TYPE_AUTOLIST = "autolist";
	/**
	 * Constant for an html area.
	 */
	public static final String TYPE_HTML = "html";
	/**
	 * Constant for a row of buttons.
	 */
	public static final String TYPE_BUTTONS = "buttons";
	/**
	 * Constant for a progress bar.
	 */
	public static final String TYPE_PROGRESS = "progress"; 
	/**
	 * Constant for a tab panel.
	 */
	public static final String TYPE_TAB = "tab";
	/**
	 * Constant for a data table. 
	 */
	public static final String TYPE_DATATABLE = "datatable"; 
	/**
	 * Constant for a row. 
	 */
	public static final String TYPE_ROW = "row"; 
	/**
	 * Constant for a panel. 
	 */
	public static final String TYPE_PANEL = "panel"; 
	
	/**
	 * Create a CommandArgument without options.
	 * @param label
	 * @param type
	 */
	public CommandArgument(String label, String type) {
		// options stays null. label may be null, since ArgumentFormItem passes null when no label
		// is given.
		this.label=label;
		this.type=type;
	}
	/**
	 * Create a CommandArgument with the specified set of options.
	 * @param label
	 * @param type
	 * @param options
	 */
	public CommandArgument(String label, String type, String[] options) {
		// The options array is kept by reference, not copied.
		this.label=label;
		this.type=type;
		this.options=options;
	}
	/**
	 * The label of the argument
	 */
	public String label;
	/**
	 * Type of the argument (which defines the type of input control used)
	 */
	public String type;
	/**
	 * Option strings for the value (e.g. list of checkboxes)
	 */
	public String[] options;
	/**
	 * Initial value
	 */
	public String initialValue;

}
