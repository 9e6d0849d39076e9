/*
 * A role with a name, notes and settings text, compared by class and ID alone.
 */
package telvabex.catdv.shared;

public class SRole extends ServerObject {

	private static final long serialVersionUID = 1L;

	public String name;
	public String notes;
	public String settings;

	public SRole(int id) {
		super(id);
	}
}
