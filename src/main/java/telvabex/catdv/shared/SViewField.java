/*
 * Represents one field placed in a view definition, linked to its parent by viewDefID and to
 * either a field definition ID or an attribute ID, with an order value and an options string. Five
 * boolean properties share the single persisted flags integer. Each getter and setter pair tests,
 * sets or clears only its own bit, so the other bits keep their values.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "viewField", hasSeqNo = false)
public class SViewField extends ServerObject implements Cloneable {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public int viewDefID;
	/**
	 * This is boxed so it can hold null, which appendParams then prints as null.
	 */
	@DbColumn
	public Integer fieldDefID;
	@DbColumn
	public String attributeID;
	@DbColumn
	public int flags;

	@DbColumn
	public String options;
	@DbColumn
	public int fieldOrder;
	
	public SFieldDefinition fieldDefinition;
	public SPicklist builtinFieldPicklist;
	

	/**
	 * Starts with ID 0, whereas the no-argument constructors of the other view classes pass -1.
	 */
	public SViewField() {
		super(0);
	}
	
	public SViewField(int ID) {
		super(ID);
	}
	

	private static final int FLAGS_READONLY		= 0x00000010;
	private static final int FLAGS_HIDEIFBLANK	= 0x00000020;
	private static final int FLAGS_SPANTWOCOLUMNS= 0x00000040;
	private static final int FLAGS_MULTILINE	= 0x00000080;
	private static final int FLAGS_MANDATORY	= 0x00000001;

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",viewDefID=").append(viewDefID);
		buff.append(",fieldDefID=").append(fieldDefID);
		buff.append(",attributeID=").append(attributeID);
		buff.append(",flags=").append(flags);
		buff.append(",options=").append(options);
		// fieldOrder is written under the label seq.
		buff.append(",seq=").append(fieldOrder);
	}
	
	public void setReadOnly(boolean isReadOnly) {
		// Example: with flags 0x11 (mandatory and read-only), setReadOnly(false) gives 0x11 &
		// ~0x10 = 0x01, which leaves mandatory set.
		flags = isReadOnly ? (flags | FLAGS_READONLY) : (flags & ~FLAGS_READONLY);
	}
	public boolean isReadOnly() {
		return (flags & FLAGS_READONLY) != 0;
	}
	public void setHideIfBlank(boolean isHideIfBlank) {
		flags = isHideIfBlank ? (flags | FLAGS_HIDEIFBLANK) : (flags & ~FLAGS_HIDEIFBLANK);
	}
	public boolean isHideIfBlank() {
		return (flags & FLAGS_HIDEIFBLANK) != 0;
	}
	public void setSpanTwoColumns(boolean isSpanTwoColumns) {
		flags = isSpanTwoColumns ? (flags | FLAGS_SPANTWOCOLUMNS) : (flags & ~FLAGS_SPANTWOCOLUMNS);
	}
	public boolean isSpanTwoColumns() {
		return (flags & FLAGS_SPANTWOCOLUMNS) != 0;
	}
	public void setMultiline(boolean isMultiline) {
		flags = isMultiline ? (flags | FLAGS_MULTILINE) : (flags & ~FLAGS_MULTILINE);
	}
	public boolean isMultiline() {
		return (flags & FLAGS_MULTILINE) != 0;
	}
	public void setMandatory(boolean isMandatory) {
		flags = isMandatory ? (flags | FLAGS_MANDATORY) : (flags & ~FLAGS_MANDATORY);
	}
	public boolean isMandatory() {
		return (flags & FLAGS_MANDATORY) != 0;
	}
}
