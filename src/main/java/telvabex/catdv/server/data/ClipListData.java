package telvabex.catdv.server.data;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SGroup;

public class ClipListData
{
	/**
	 * Get all clip lists, optionally only those accessible to the user on the current request.
	 */
	public static SClipList[] getClipLists(CatDVRestRequestContext context, boolean accessibleOnly)
	{
		SQLRepository repository = context.getRepository();
		int[] groupIDs = null;
		
		// Without accessibleOnly, groupIDs stays null and no group restriction is passed.
		if (accessibleOnly) {
			// Restrict to clip lists belonging to the user's groups
			int userID = context.getCurrentUserID();
			
			SGroup[] groups = PermissionsData.getGroupsForUser(context, userID);
			// A user in no groups gives an empty array, not null.
			groupIDs = new int[groups.length];
			for (int i = 0; i < groups.length; i++) { groupIDs[i] = groups[i].ID; }
		}
		
		return repository.getClipLists(-1, groupIDs, -1, true);
	}
	
	/*
	 * Get the clip lists restricted by catalog, group and user.
	 * <p>
	 * Pass groupID = -1 to not restrict by group.
	 */
	public static SClipList[] getClipLists(DataContext context, int catalogID, int groupID, int userID)
	{
		SQLRepository repository = context.getRepository();
		// Any negative groupID, not just -1, becomes null.
		int[] groupIDs = groupID >= 0 ? new int[] { groupID } : null;
		return repository.getClipLists(userID, groupIDs, catalogID, true);
	}
	
	public static SClipList getClipList(DataContext context, int clipListID)
	{
		SQLRepository repository = context.getRepository();
		return repository.getClipList(clipListID);
	}
	
	public static int saveClipList(DataContext context, SClipList clipList)
	{
		SQLRepository repository = context.getRepository();
		
		// A negative ID marks a new list. It gets a fresh ID before insert, and that ID is written
		// into the caller's object and returned.
		if (clipList.ID < 0)
		{
			clipList.ID = repository.getNextID();
			repository.insertClipList(clipList);
		}
		else
		{
			SClipList failed = repository.replaceClipList(clipList);
			// A non-null result means a save conflict; the update is rejected with an exception.
			if (failed != null)
				throw new RuntimeException("Failed to update clip list '" + clipList.name + "' due to a save conflict");
		}	
		
		return clipList.ID;
	}
	
	public static void deleteClipList(DataContext context, int clipListID)
	{
		SQLRepository repository = context.getRepository();
		repository.deleteClipList(clipListID);
	}
}
