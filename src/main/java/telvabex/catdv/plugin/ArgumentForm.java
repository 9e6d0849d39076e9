/*
 * Describes a command's input form as a title, a flags string and an array of items. The
 * ArgumentType constants wrap the same type strings as the CommandArgument TYPE_ constants, so
 * each item can pass its type on as a plain string.
 */
package telvabex.catdv.plugin;

public class ArgumentForm {
	/**
	 * Wraps a type string so constructors can accept only the predefined form types.
	 */
	public static class ArgumentType {
		public ArgumentType(String type) {
			this.type=type;
		}
		public String type;
	}
	
    public static final ArgumentType TYPE_TEXT = new ArgumentType("text");
    public static final ArgumentType TYPE_MULTILINE = new ArgumentType("multiline");
    public static final ArgumentType TYPE_LIST = new ArgumentType("list");
    public static final ArgumentType TYPE_COMBO = new ArgumentType("combo");
    public static final ArgumentType TYPE_MULTILIST = new ArgumentType("multilist");
    public static final ArgumentType TYPE_PASSWORD = new ArgumentType("password");
    public static final ArgumentType TYPE_RADIO = new ArgumentType("radio");
    public static final ArgumentType TYPE_LABEL = new ArgumentType("label");
    public static final ArgumentType TYPE_CHECKBOX = new ArgumentType("checkbox");
    public static final ArgumentType TYPE_SUBMIT = new ArgumentType("submit");
    public static final ArgumentType TYPE_MULTISELECT = new ArgumentType("multiselect");
    public static final ArgumentType TYPE_AUTOLIST = new ArgumentType("autolist");
    public static final ArgumentType TYPE_HTML = new ArgumentType("html");
    public static final ArgumentType TYPE_BUTTONS = new ArgumentType("buttons");
    public static final ArgumentType TYPE_DATATABLE = new ArgumentType("datatable");
    public static final ArgumentType TYPE_PROGRESS = new ArgumentType("progress");
    public static final ArgumentType TYPE_TAB = new ArgumentType("tab");
    public static final ArgumentType TYPE_ROW = new ArgumentType("row");
    public static final ArgumentType TYPE_PANEL = new ArgumentType("panel");
    						
    public ArgumentForm(String title,String flags,ArgumentFormItem[] items){
    	this.title=title;
    	this.flags=flags;
    	this.items=items;
    }
    /**
     * No title and an empty, not null, flags string.
     */
    public ArgumentForm(ArgumentFormItem[] items){
    	this.title=null;
    	this.flags="";
    	this.items=items;
    }
	public String title;
	public String flags;
	public ArgumentFormItem[] items;

}
