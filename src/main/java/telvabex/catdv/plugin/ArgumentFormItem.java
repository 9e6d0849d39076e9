/*
 * Defines one form item: a name, an optional label, a type taken from ArgumentForm.ArgumentType
 * and flags. Depending on the overload it also holds an initial value, option strings, nested
 * child items or a two-dimensional data table. The label, the type's string and any options go to
 * CommandArgument. Constructors without a label pass null, and unset fields stay null.
 */
package telvabex.catdv.plugin;

import telvabex.catdv.plugin.ArgumentForm.ArgumentType;

public class ArgumentFormItem extends CommandArgument {
	
	/**
	 * No label, flags, options, children or data.
	 */
	public ArgumentFormItem(String name, ArgumentType type) {
		super(null, type.type);
		this.name=name;
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags) {
		super(null, type.type);
		this.name=name;
		this.flags=flags;
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, String initialValue) {
		super(null, type.type);
		this.name=name;
		this.flags=flags;
		this.initialValue=initialValue;
	}
	
	public ArgumentFormItem(String name, String label, ArgumentType type) {
		super(label, type.type);
		this.name=name;
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags) {
		super(label, type.type);
		this.name=name;
		this.flags=flags;
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, String initialValue) {
		super(label, type.type);
		this.name=name;
		this.flags=flags;
		this.initialValue=initialValue;
	}

	/**
	 * The options array goes to CommandArgument.options.
	 */
	public ArgumentFormItem(String name, ArgumentType type, String[] options) {
		super(null, type.type, options);
		this.name=name;
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, String[] options) {
		super(null, type.type, options);
		this.name=name;
		this.flags=flags;
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, String initialValue, String[] options) {
		super(null, type.type, options);
		this.name=name;
		this.flags=flags;
		this.initialValue=initialValue;
	}
	
	public ArgumentFormItem(String name, String label, ArgumentType type, String[] options) {
		super(label, type.type, options);
		this.name=name;
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, String[] options) {
		super(label, type.type, options);
		this.name=name;
		this.flags=flags;
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, String initialValue, String[] options) {
		super(label, type.type, options);
		this.name=name;
		this.flags=flags;
		this.initialValue=initialValue;
	}

	/**
	 * For container types such as tab, row or panel; children carry their own names and types.
	 */
	public ArgumentFormItem(String name, ArgumentType type, ArgumentFormItem[] children) {
		super(null, type.type);
		this.name=name;
		this.children=children;
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, ArgumentFormItem[] children) {
		super(null, type.type);
		this.name=name;
		this.flags=flags;
		this.children=children;
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, String initialValue, ArgumentFormItem[] children) {
		super(null, type.type);
		this.name=name;
		this.flags=flags;
		this.initialValue=initialValue;
		this.children=children;
	}
	
	public ArgumentFormItem(String name, String label, ArgumentType type, ArgumentFormItem[] children) {
		super(label, type.type);
		this.name=name;
		this.children=children;
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, ArgumentFormItem[] children) {
		super(label, type.type);
		this.name=name;
		this.flags=flags;
		this.children=children;
	}

	/**
	 * Takes both options and data. No overload sets children together with options or data.
	 */
	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, String[] options, String[][] data) {
		super(label, type.type, options);
		this.name=name;
		this.flags=flags;
		this.data=data;
	}

	public ArgumentFormItem(String name, ArgumentType type, String flags, String[] options, String[][] data) {
		super(null, type.type, options);
		this.name=name;
		this.flags=flags;
		this.data=data;
	}

	/**
	 * The initial value is stored in the inherited CommandArgument.initialValue.
	 */
	public ArgumentFormItem(String name, ArgumentType type, String flags, String initialValue, String[] options, String[][] data) {
		super(null, type.type, options);
		this.name=name;
		this.flags=flags;
		this.initialValue=initialValue;
		this.data=data;
	}

	public ArgumentFormItem(String name, String label, ArgumentType type, String flags, String initialValue, String[] options, String[][] data) {
		super(label, type.type, options);
		this.name=name;
		this.flags=flags;
		this.initialValue=initialValue;
		this.data=data;
	}

	/**
	 * Identifies the item, separately from its display label.
	 */
	public String name;
	/**
	 * Remains null unless a flags-taking overload is used.
	 */
	public String flags=null;
	/**
	 * Rows of cell strings, used by the data-table overloads.
	 */
	public String[][] data;
	public ArgumentFormItem[] children;

}
