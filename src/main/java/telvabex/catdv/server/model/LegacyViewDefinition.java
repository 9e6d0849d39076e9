package telvabex.catdv.server.model;

import java.util.Set;

/**
 * A view (column layout) from legacy group settings.
 */
public class LegacyViewDefinition {

	public String name;
	public int type;
	public boolean isPredefined;
	public Field[] fields;
	/** IDs of the groups that see this view. */
	public Set<Integer> groupVisibility;
	/** The field set of the group the view came from. */
	public LegacyFieldSet fieldSet;

	public static class Field {
		public String attributeID;
		public String width;

		public Field(String attributeID, String width) {
			this.attributeID = attributeID;
			this.width = width;
		}
	}

	/**
	 * Describes the view's name, type and fields, so that two views with equal signatures are
	 * laid out alike.
	 */
	public String buildSignature() {
		StringBuilder sig = new StringBuilder();
		sig.append(name).append('|').append(type).append('|').append(isPredefined);
		if (fields != null) {
			for (Field field : fields) {
				sig.append('|').append(field.attributeID).append(',').append(field.width);
			}
		}
		return sig.toString();
	}
}
