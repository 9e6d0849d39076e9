package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "fieldDefinition", hasSeqNo = false)
public class SFieldDefinition extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public int fieldType;
	@DbColumn
	public int fieldGroupID;
	/** The class of object the field belongs to: 1 catalog, 2 clip, 3 marker, 4 source media, 5 import source, 6 user. */
	@DbColumn
	public int memberOfClassID;
	@DbColumn
	public Integer valueClassID;
	@DbColumn
	public String identifier;
	@DbColumn
	public String name;
	@DbColumn
	public String description;
	@DbColumn
	public boolean isMultivalue;
	@DbColumn
	public boolean isEditable;
	@DbColumn
	public boolean isMandatory;
	@DbColumn
	public boolean isList;
	@DbColumn
	public String origin;
	/** Null unless the field is one of the clip's numbered user fields. */
	@DbColumn
	public Integer userFieldIndex;
	@DbColumn
	public String data;

	public SFieldGroup fieldGroup;
	public SPicklist picklist;

	public SFieldDefinition() {
		super(-1);
	}

	public SFieldDefinition(int id) {
		super(id);
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",identifier=").append(identifier);
		buff.append(",name=").append(name);
		buff.append(",fieldType=").append(fieldType);
		buff.append(",userFieldIndex=").append(userFieldIndex);
	}
}
