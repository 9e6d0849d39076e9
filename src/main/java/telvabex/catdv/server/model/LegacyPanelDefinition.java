package telvabex.catdv.server.model;

import java.io.Serializable;
import java.util.Set;

public class LegacyPanelDefinition implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public static final int TYPE_ATTRIBUTES = 0;
	public static final int TYPE_EVENTMARKERS = 1;

	public String name;
	public Field[] fields;
	public boolean isVisible;
	public int type;
	public boolean isHTML;
	public boolean isCustomised;
	/** IDs of the groups that see this panel. */
	public Set<Integer> groupVisibility;
	/** The field set of the group the panel came from. */
	public LegacyFieldSet fieldSet;
	
	public static class Field {
		public String attributeID;
		public boolean readOnly;
		public boolean hideIfBlank;
		public boolean twoCols;
		public boolean wrap;
		
		/**
		 * Argument order is readOnly, twoCols, wrap, hideIfBlank, which differs from the order the
		 * fields are declared in.
		 */
		public Field(String attributeID, boolean readOnly, boolean twoCols, boolean wrap, boolean hideIfBlank) {
			this.attributeID = attributeID;
			this.readOnly = readOnly;
			this.twoCols = twoCols;
			this.wrap = wrap;
			this.hideIfBlank = hideIfBlank;
		}
		
	}
	
	public LegacyPanelDefinition() {
		
	}
	
	public LegacyPanelDefinition(String name, Field[] fields) {
		this.name = name;
		this.fields = fields;
		this.isVisible = true;
		type = TYPE_ATTRIBUTES;
	}
	
	/**
	 * Leaves fields null, so code using panels built this way must not assume a field array.
	 */
	public LegacyPanelDefinition(String name, int type) {
		this.name = name;
		this.type = type;
		this.isVisible = true;
	}

	/**
	 * Describes the panel's name, flags and fields, so that two panels with equal signatures are
	 * laid out alike.
	 */
	public String buildSignature() {
		StringBuilder sig = new StringBuilder();
		sig.append(name).append('|').append(type).append('|').append(isVisible).append('|').append(isHTML).append('|').append(isCustomised);
		if (fields != null) {
			for (Field field : fields) {
				sig.append('|').append(field.attributeID).append(',').append(field.readOnly).append(',').append(field.twoCols).append(',').append(field.wrap).append(',').append(field.hideIfBlank);
			}
		}
		return sig.toString();
	}
}
