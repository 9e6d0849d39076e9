package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SClipList;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A named list of clip IDs.
 */
public class ClipList extends BaseDTO
{
	public int								seqNo;
	public String							name;
	public Integer							catalogID;
	public int								groupID;
	public String							groupName;
	public int								userID;
	public int[]							clipIDs;

	public ClipList(SClipList clipList)
	{
		super(clipList);
		this.seqNo = clipList.seqNo;
		this.name = clipList.name;
		this.catalogID = clipList.catalogID;
		this.groupID = clipList.groupID;
		this.groupName = clipList.groupName;
		this.userID = clipList.userID;
		this.clipIDs = clipList.clipIDs;
	}

	/**
	 * A new list, owned by the current user unless the JSON names another.
	 */
	public static SClipList toSClipList(DataContext context, JSONObject json)
	{
		SClipList clipList = new SClipList();
		clipList.userID = context.getCurrentUserID();
		clipList.clipIDs = new int[0];
		applyUpdate(context, json, clipList);
		return clipList;
	}

	/**
	 * Members missing from the JSON keep their current values; seqNo detects a save conflict.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SClipList clipList)
	{
		clipList.seqNo = json.getInt("seqNo", clipList.seqNo);
		clipList.name = json.getString("name", clipList.name);
		clipList.catalogID = json.getInteger("catalogID", clipList.catalogID);
		clipList.groupID = json.getInt("groupID", clipList.groupID);
		clipList.userID = json.getInt("userID", clipList.userID);
		if (json.containsKey("clipIDs"))
			clipList.clipIDs = json.getIntArray("clipIDs");
	}
}
