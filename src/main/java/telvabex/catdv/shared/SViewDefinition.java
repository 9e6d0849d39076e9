/*
 * Holds one stored view definition row: an owning view-set ID, name, description, two integer type
 * codes, an order value and a visibility string. It also carries visibility rules and a list of
 * field entries, and neither of these has a column annotation. The integer constants give the
 * codes these types use. appendParams adds only name, description and viewType to the parent's
 * text output.
 */
package telvabex.catdv.shared;

import java.util.List;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "viewDefinition", hasSeqNo = false)
public class SViewDefinition extends ServerObject implements Cloneable {

	private static final long serialVersionUID = 1L;
	
	// Module types
	public static final int PANEL_DEF = 1;
	public static final int VIEW_DEF = 2;
	public static final int SEARCH_FORM_DEF = 3;
	public static final int UPLOAD_FORM_DEF = 4;
	/**
	 * The codes skip 5, so FILTER_DEF is 6; treat these as separate labels, not a continuous
	 * range.
	 */
	public static final int FILTER_DEF = 6;
	
	// List views
	public static final int LIST_NORMAL_VIEW = 0;
	public static final int LIST_WIDE_VIEW = 1;
	
	// TextBesideIcon views
	public static final int TEXTBESIDEICON_SMALL_VIEW = 2;
	public static final int TEXTBESIDEICON_MEDIUM_VIEW = 3;
	public static final int TEXTBESIDEICON_LARGE_VIEW = 7;
	public static final int TEXTBESIDEICON_HUGE_VIEW = 9;
	
	// IconOnly views
	public static final int ICONONLY_SMALL_VIEW = 4;
	public static final int ICONONLY_MEDIUM_VIEW = 5;
	public static final int ICONONLY_LARGE_VIEW = 8;
	/**
	 * Values in each family are not in size order: ICONONLY_HUGE_VIEW is 6 while
	 * ICONONLY_LARGE_VIEW is 8. Code must not compare view codes by numeric range to rank sizes.
	 */
	public static final int ICONONLY_HUGE_VIEW = 6;
	
	// TextBelowIcon views
	public static final int TEXTBELOWICON_SMALL_VIEW = 10;
	public static final int TEXTBELOWICON_MEDIUM_VIEW = 11;
	public static final int TEXTBELOWICON_LARGE_VIEW = 12;
	public static final int TEXTBELOWICON_HUGE_VIEW = 13;
	
	// FilmStrip views
	public static final int FILMSTRIP_SMALL_VIEW = 14;
	public static final int FILMSTRIP_MEDIUM_VIEW = 15;
	public static final int FILMSTRIP_LARGE_VIEW = 16;
	public static final int FILMSTRIP_MEDIUM_ALL_VIEW = 17;
	public static final int FILMSTRIP_SMALL_EXTRA_VIEW = 18;
	public static final int FILMSTRIP_MEDIUM_EXTRA_VIEW = 19;
	public static final int FILMSTRIP_LARGE_ALL_EXTRA_VIEW = 20;
	public static final int FILMSTRIP_LARGE_ALL_VIEW = 21;
	
	// Panel types definitions
	public static final int PANELTYPE_NORMAL = 100;
	public static final int PANELTYPE_HTML = 101;
	
	// Form types definitions
	public static final int FORMTYPE_NORMAL = 200;

	@DbColumn
	public int viewSetID;
	@DbColumn
	public String name;
	@DbColumn
	public String description;
	
	@DbColumn
	public int viewDefType;
	@DbColumn
	public int viewType;
	@DbColumn
	public boolean isPredefined;
	/**
	 * This string is stored apart from visibilityRules, and nothing in this class keeps the string
	 * and the object in step.
	 */
	@DbColumn
	public String visibility;
	@DbColumn
	public int viewDefOrder;
	
	public SVisibilityRules visibilityRules;
	
	public List<SViewField> fields;
	
	
	public SViewDefinition() {
		super(-1);
	}
	
	public SViewDefinition(int id) {
		super(id);
	}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",description=").append(description);
		buff.append(",viewType=").append(viewType);
	}

}
