package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A picklist from a legacy field set, keyed by the attribute ID of its field (e.g. "U3").
 */
public class LegacyPicklist {

	public String ID;
	public List<String> values = new ArrayList<String>();
	public boolean isExtensible;
	public boolean isLocked;
	public boolean isKeptSorted;
	public boolean savesValues;
	public String linkedField;
}
