package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * A plugin command as offered to clients, with the arguments it asks for.
 */
public class ServerCommand implements Serializable {

	static final long serialVersionUID = 0;

	/** The command's position in the session's command list, -1 for a chained command. */
	public int id;
	public String uid;
	public String name;
	public int menu;
	public String shortcut;
	public int clipmode;
	public Argument[] arguments;

	/**
	 * A command argument or an item of an argument form.
	 */
	public static class Argument implements Serializable {
		static final long serialVersionUID = 0;

		public String name;
		public String label;
		public String type;
		public String flags;
		public String[] options;
		public String initialValue;
		public String[][] data;
		public Argument[] children;
	}

	/**
	 * The form a command shows before it runs; errorMessage is set instead when it can't be shown.
	 */
	public static class ArgumentForm implements Serializable {
		static final long serialVersionUID = 0;

		public String title;
		public String flags;
		public Argument[] items;
		public String errorMessage;
	}

	@Override
	public String toString() {
		return name;
	}
}
