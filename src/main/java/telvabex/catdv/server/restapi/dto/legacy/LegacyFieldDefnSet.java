package telvabex.catdv.server.restapi.dto.legacy;

import java.util.List;

/**
 * The user fields of a group's legacy field set, with the ID and sequence number of the settings
 * record it is stored in.
 */
public class LegacyFieldDefnSet
{
	public int								ID;
	public int								seqNo;
	public List<LegacyFieldDefn>			fields;

	public LegacyFieldDefnSet(int settingsID, int settingsSeqNo, List<LegacyFieldDefn> fields)
	{
		this.ID = settingsID;
		this.seqNo = settingsSeqNo;
		this.fields = fields;
	}
}
