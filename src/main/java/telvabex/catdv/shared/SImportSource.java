/*
 * A file that clips were imported from, with its times, size, user data and field values.
 */
package telvabex.catdv.shared;

public class SImportSource extends ServerObject {

	private static final long serialVersionUID = 1L;

	public String file;
	public long mtime;
	public long size;
	public long imported;

	public String userData;
	public SField[] fields;

	public SImportSource(int id) {
		super(id);
	}
}
