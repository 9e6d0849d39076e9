/*
 * Gathers catalogs, folders, settings, smart folders and messages as arrays into the single
 * serializable reply that pollServer returns.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

public class SPollResults implements Serializable {

	private static final long serialVersionUID = 1L;

	public SCatalog[] catalogs;
	public SFolder[] folders;
	public SSettings[] settings;
	public SSmartFolder[] smartFolders;
	public SMessage[] messages;
}
