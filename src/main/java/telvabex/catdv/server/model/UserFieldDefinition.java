package telvabex.catdv.server.model;

/**
 * A user field (U1, U2, ...) as a legacy field set defines it. index is zero-based; values is the
 * field's own list of values, or null.
 */
public class UserFieldDefinition {

	public int index;
	public String name;
	public int type;
	public boolean isGrouping;
	public boolean isMultivalue;
	public boolean isEditable;
	public boolean isMandatory;
	public String[] values;

	public UserFieldDefinition(int index, String name, int type, boolean isGrouping, boolean isMultivalue, boolean isEditable, boolean isMandatory, String[] values) {
		this.index = index;
		this.name = name;
		this.type = type;
		this.isGrouping = isGrouping;
		this.isMultivalue = isMultivalue;
		this.isEditable = isEditable;
		this.isMandatory = isMandatory;
		this.values = values;
	}
}
