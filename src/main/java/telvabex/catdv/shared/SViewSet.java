/*
 * Holds one stored view set: name, description, type code, visibility string and order. It also
 * carries visibility rules and a list of view definitions that have no column annotation. The
 * constructors build an empty object, an ID-based one, or one with ID -1 plus rules and an
 * explicit order.
 */
package telvabex.catdv.shared;

import java.util.List;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "viewSet", hasSeqNo = false)
public class SViewSet extends ServerObject implements Cloneable {
	
	private static final long serialVersionUID = 1L;
	
	@DbColumn
	public String name;
	@DbColumn
	public String description;
	/**
	 * The Java field is named viewDefType, but the column and the appendParams label are
	 * viewSetType.
	 */
	@DbColumn(name="viewSetType")
	public int viewDefType;
	@DbColumn
	public String visibility;
	@DbColumn
	public int viewSetOrder;
	
	public SVisibilityRules visibilityRules;

	public List<SViewDefinition> viewDefinitions;

	
	public SViewSet() {
		super(-1);
	}
	
	public SViewSet(int id, int viewDefType, String name) {
		super(id);
		this.name = name;
		this.viewDefType = viewDefType;
		// The order defaults to the ID, so new SViewSet(3, t, n) sorts at position 3.
		this.viewSetOrder = id;
	}
	
	public SViewSet(int viewDefType, String name, SVisibilityRules visibilityRules, int viewSetOrder) {
		super(-1);
		this.name = name;
		this.viewDefType = viewDefType;
		this.visibilityRules = visibilityRules;
		this.viewSetOrder = viewSetOrder;
	}
	
	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",description=").append(description);
		buff.append(",viewSetType=").append(viewDefType);
		buff.append(",viewSetOrder=").append(viewSetOrder);
	}
	

}
