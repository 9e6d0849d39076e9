/*
 * Holds one stored web workspace: name, packed settings text, visibility string and position. It
 * also carries a visibility-rules object and a settings map, and neither has a column annotation.
 */
package telvabex.catdv.shared;

import java.util.Map;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "webWorkspace", hasSeqNo = false)
public class SWebWorkspace extends ServerObject {

	private static final long serialVersionUID = 1L;
		
	@DbColumn
	public String name;
	/**
	 * The column is named settings, but appendParams prints the unannotated map, not this packed
	 * text. Nothing here keeps the two in step.
	 */
	@DbColumn(name = "settings")
	public String packedSettings;
	@DbColumn
	public String visibility;
	@DbColumn
	public int pos;
		
	public SVisibilityRules visibilityRules;
	
	public Map<String, Object> settings;
	

	public SWebWorkspace() {
		super(-1);
	}
	
	public SWebWorkspace(int id) {
		super(id);
	}
	
	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",settings=").append(settings);
		buff.append(",visibility=").append(visibility);
		buff.append(",pos=").append(pos);
	}

}
