package telvabex.catdv.server.model;

import java.io.Serializable;

public class PanelDefinition implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public static final int TYPE_ATTRIBUTES = 0;
	public static final int TYPE_EVENTMARKERS = 1;

	public String name;
	public Field[] fields;
	public boolean isVisible;
	public int type;
	
	public static class Field {
		public String name;
		public boolean readOnly;
		public boolean hideIfBlank;
		public boolean twoCols;
		public boolean wrap;
		
		/**
		 * Argument order is readOnly, twoCols, wrap, hideIfBlank, which differs from the order the
		 * fields are declared in.
		 */
		public Field(String name, boolean readOnly, boolean twoCols, boolean wrap, boolean hideIfBlank) {
			this.name = name;
			this.readOnly = readOnly;
			this.twoCols = twoCols;
			this.wrap = wrap;
			this.hideIfBlank = hideIfBlank;
		}
		
	}
	
	public PanelDefinition() {
		
	}
	
	public PanelDefinition(String name, Field[] fields) {
		this.name = name;
		this.fields = fields;
		this.isVisible = true;
		type = TYPE_ATTRIBUTES;
	}
	
	/**
	 * Leaves fields null, so code using panels built this way must not assume a field array.
	 */
	public PanelDefinition(String name, int type) {
		this.name = name;
		this.type = type;
		this.isVisible = true;
	}
}
