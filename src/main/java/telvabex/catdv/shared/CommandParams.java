/*
 * Serializable holder of a command's inputs: clips, media, catalogs and metaclip members, plus XML
 * text, an event string, arguments and file names.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

public class CommandParams implements Serializable
{
	static final long serialVersionUID = 0;

	public SClip[] clips;
	public SSourceMedia[] medias;
	public SCatalog[] catalogs;
	public SMetaclipMember[] metaclipMembers;

	public String xml;
	public String event;
	public String[] arguments;
	public String[] files;
}
