/*
 * Sets a new value for the form item with the given name, optionally with replacement options or
 * table data. Command3.processEvent returns an array of these.
 */
package telvabex.catdv.plugin;

public class ArgumentFormItemUpdate {
	
	public ArgumentFormItemUpdate(String name, String value) {
		this.name=name;
		this.value=value;
	}

	public ArgumentFormItemUpdate(String name, String value, String[] options) {
		this.name=name;
		this.value=value;
		this.options=options;
	}
	
	public ArgumentFormItemUpdate(String name, String value, String[][] data) {
		this.name=name;
		this.value=value;
		this.data=data;
	}

	public String name;
	public String value;
	public String[] options;
	public String[][] data;

}
