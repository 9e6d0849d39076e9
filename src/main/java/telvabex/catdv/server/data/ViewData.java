/*
 * Static data access for view sets, view definitions and view fields. Each call goes through the
 * context's SQLRepository. Reads unpack each packed visibility string into an SVisibilityRules
 * object, and saves pack the rules back into that string before writing. Every save and delete
 * then invalidates the CACHE_SET_VIEW_DEFS cache set. Group and type lookups go through
 * getFirstMatchingViewSet, which picks the first view set whose rules match the caller and then
 * keeps only that set's matching view definitions, as shaped by the ViewIncludeParams flags.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SVisibilityRules;

public class ViewData
{

	/**
	 * Unlike getViewSet, this builds a rules object for every returned set and definition even
	 * when the packed string is null, so getFirstMatchingViewSet always finds rules to test.
	 */
	public static List<SViewSet> getViewSets(DataContext context, int viewSetDefType, boolean includeViews)
	{
		SQLRepository repo = context.getRepository();
		List<SViewSet> viewSets = repo.getViewSets(viewSetDefType, includeViews);
		// Unpack visibility rules for each view set and view def:
		for ( SViewSet viewSet : viewSets )
		{
			viewSet.visibilityRules = new SVisibilityRules(viewSet.visibility);
			// A set's viewDefinitions list may be null, so it is checked before the definitions
			// are unpacked.
			if ( viewSet.viewDefinitions != null )
				for ( SViewDefinition viewDef : viewSet.viewDefinitions )
					viewDef.visibilityRules = new SVisibilityRules(viewDef.visibility);
		}
		return viewSets;
	}
	
	/**
	 * Returns null when the repository finds no set; visibilityRules stays unset when there is no
	 * packed visibility string.
	 */
	public static SViewSet getViewSet(DataContext context, int viewSetID)
	{
		SQLRepository repo = context.getRepository();
		SViewSet viewSet = repo.getViewSet(viewSetID);
		if ( viewSet != null && viewSet.visibility != null )
			viewSet.visibilityRules = new SVisibilityRules(viewSet.visibility);
		return viewSet;
	}
	
	public static SViewSet getOrCreateFormsViewSet(DataContext context, String viewSetName, int formViewDefType)
	{
		SQLRepository repo = context.getRepository();
		SViewSet viewSet = repo.getOrCreateFormsViewSet(viewSetName, formViewDefType);
		if ( viewSet != null && viewSet.visibility != null )
			viewSet.visibilityRules = new SVisibilityRules(viewSet.visibility);
		return viewSet;
	}
	
	/**
	 * A negative ID marks a new view set, which gets a fresh ID from the repository and is
	 * inserted; any other ID is updated in place. Returns the set's ID either way.
	 */
	public static int saveViewSet(DataContext context, SViewSet viewSet)
	{
		SQLRepository repo = context.getRepository();
		// Packing the rules first means edits to visibilityRules are what get stored; with null
		// rules the existing visibility string is written unchanged.
		if ( viewSet.visibilityRules != null )
		{
			viewSet.visibility = viewSet.visibilityRules.toPackedString();
		}
		if ( viewSet.ID < 0 )
		{
			viewSet.ID = repo.getNextID();
			// An order of zero counts as unset and is filled from the repository's getNextValue(1)
			// before insert.
			if ( viewSet.viewSetOrder==0 )
				viewSet.viewSetOrder = repo.getNextValue(1);
			repo.insertViewSet(viewSet);
		} else {
			repo.updateViewSet(viewSet);
		}
		// Invalidated after the write so later reads do not serve the old view definitions.
		CacheManager.invalidate(context,CacheManager.CACHE_SET_VIEW_DEFS);
		return viewSet.ID;
	}
	
	/**
	 * Passes through the repository's delete result, boxed as an Object.
	 */
	public static Object deleteViewSet(DataContext context, int viewSetID)
	{
		SQLRepository repo = context.getRepository();
		int result = repo.deleteViewSet(viewSetID);
		CacheManager.invalidate(context,CacheManager.CACHE_SET_VIEW_DEFS);
		return result; 

	}
	
	/*
	 * Options controlling what is included:
	 * (a) built-in views
	 * (b) view def visibility - if not included, visibility and visibility rules are cleared
	 * (c) items for all clients, groups or roles, rather than only the matching ones
	 * (d) items not displayed
	 * (e) view definition fields
	 * (f) field definitions
	 * (g) picklists
	 * (h) picklist values
	 */
	public static class ViewIncludeParams
	{	
		/**
		 * The defaults include built-in views and keep visibility data, match only the caller's
		 * own client, groups and roles, and load no fields, field definitions or picklists.
		 */
		public boolean includeBuiltinViews = true;
		public boolean includeVisibility = true;
		public boolean includeAllClients = false;
		public boolean includeAllGroups = false;
		public boolean includeAllRoles = false;
		public boolean includeNotDisplayed = false;
		public boolean includeFields = false;
		public boolean includeFieldDefs = false;
		public boolean includePicklists = false;
		public boolean includePicklistValues = false;
	}
	
	/*
	 * We should only return at most one viewset matching the given client/group
	 */
	public static SViewSet getViewSetForGroup(DataContext context, int viewSetType, int groupID, String client, ViewIncludeParams includeParams)
	{
		
		Set<Integer> groupIDs = new HashSet<Integer>();
		groupIDs.add(groupID);
		
		// The role is passed as null here, whereas getViewDefinitions uses the current user's
		// role.
		return getFirstMatchingViewSet(context, viewSetType, groupIDs, client, null, includeParams);
	}
		
	public static List<SViewDefinition> getViewDefinitions(DataContext context, int viewDefType, Integer groupID, ViewIncludeParams includeParams)
	{
		// With no explicit group, null is passed on as the group set.
		Set<Integer> groupIDs = null;
		if ( groupID != null ) // If we passed an explicit group, use that in the matching
		{
			groupIDs = new HashSet<Integer>();
			groupIDs.add(groupID);
		}

		return getViewDefinitions(context, viewDefType, groupIDs, includeParams);
	}
	
	public static List<SViewDefinition> getViewDefinitions(DataContext context, int viewDefType, Set<Integer> groupIDs, ViewIncludeParams includeParams)
	{
		SViewSet viewSet = getFirstMatchingViewSet(context, viewDefType, groupIDs, context.getCurrentClient(), context.getCurrentUsersRoleID(), includeParams);
		// Never returns null; when no set matches, or the matched set has no definitions, the
		// caller gets an empty list.
		return viewSet != null && viewSet.viewDefinitions != null ? viewSet.viewDefinitions : new ArrayList<SViewDefinition>();
	}
	
	private static SViewSet getFirstMatchingViewSet(DataContext context, int viewSetType, Set<Integer> groupIDs, 
										String client, Integer roleID, ViewIncludeParams includeParams)
	{
		// get all accessible view sets, ordered appropriately
		List<SViewSet> allViewSets = getViewSets(context, viewSetType, false);
		if ( allViewSets.size() == 0 )
			return null;
		
		// Each include-all flag nulls its criterion before it is passed to
		// SVisibilityRules.matches.
		if ( includeParams.includeAllClients )
			client = null;
		if ( includeParams.includeAllRoles )
			roleID = null;
		if ( includeParams.includeAllGroups )
			groupIDs = null; 

		SViewSet matchingViewSet = null;
		
		// The loop stops at the first match, so the repository's ordering decides which set wins
		// and at most one set is returned.
		for ( SViewSet viewSet : allViewSets )
		{
			if ( viewSet.visibilityRules == null || viewSet.visibilityRules.matches(groupIDs, client, roleID, includeParams.includeNotDisplayed) )
			{
				matchingViewSet = viewSet;
				break;
			}
		}
		
		if ( matchingViewSet != null )
		{
			// Definitions are reloaded here with the include flags, because the sets above were
			// fetched without views.
			List<SViewDefinition> allViewDefinitions = getViewSetViewDefinitions(context, matchingViewSet.ID, includeParams);
			List<SViewDefinition> matchingVDs = new ArrayList<SViewDefinition>();
			
			for (SViewDefinition vd : allViewDefinitions )
			{
				boolean matchesVD = true;
				if ( vd.visibilityRules != null )
					matchesVD = vd.visibilityRules.matches(groupIDs, client, roleID, includeParams.includeNotDisplayed);
				if ( matchesVD )
				{
					matchingVDs.add(vd);
					// Visibility is cleared only after the rules have been used for matching, and
					// only on definitions that matched.
					if ( !includeParams.includeVisibility )
					{
						vd.visibility = null; 
						vd.visibilityRules = null; 
					}
				}
			}
			// Replaces the set's definitions with just the matching ones, in repository order.
			matchingViewSet.viewDefinitions = matchingVDs;
			
		}
		
		return matchingViewSet;
	}
	
	public static List<SViewDefinition> getViewSetViewDefinitions(DataContext context, int viewSetID, ViewIncludeParams includeParams)
	{
		SQLRepository repo = context.getRepository();
		// The include flags go straight to the repository, which decides how much of each
		// definition is loaded.
		List<SViewDefinition> viewDefs = repo.getViewSetViewDefinitions(viewSetID, includeParams.includeBuiltinViews, includeParams.includeFields, 
																		includeParams.includeFieldDefs, includeParams.includePicklists, includeParams.includePicklistValues);
		// Unpack visibility rules
		for ( SViewDefinition viewDef : viewDefs )
			viewDef.visibilityRules = new SVisibilityRules(viewDef.visibility);
		return viewDefs;
	}
	
	/**
	 * Returns null when the repository finds no definition; rules are built only when a packed
	 * visibility string is present.
	 */
	public static SViewDefinition getViewDefinition(DataContext context, int viewDefinitionID)
	{
		SQLRepository repo = context.getRepository();
		SViewDefinition viewDef = repo.getViewDefinition(viewDefinitionID);
		if ( viewDef != null && viewDef.visibility != null )
			viewDef.visibilityRules = new SVisibilityRules(viewDef.visibility);
		return viewDef;
	}
	
	public static List<SViewField> getFields(DataContext context, int viewDefinitionID)
	{
		SQLRepository repo = context.getRepository();
		return repo.getViewFields(viewDefinitionID);
	}
	
	/**
	 * Follows the same rules as saveViewSet: pack the rules, insert with a new ID when the ID is
	 * negative, fill a zero order from getNextValue(2), then invalidate the cache.
	 */
	public static int saveViewDefinition(DataContext context, SViewDefinition viewDef)
	{
		SQLRepository repo = context.getRepository();
		if ( viewDef.visibilityRules != null )
			viewDef.visibility = viewDef.visibilityRules.toPackedString();
		if ( viewDef.ID < 0 )
		{ 
			viewDef.ID = repo.getNextID();
			if ( viewDef.viewDefOrder==0 )
				viewDef.viewDefOrder = repo.getNextValue(2);
			repo.insertViewDefinition(viewDef);
		} else {
			repo.updateViewDefinition(viewDef);
		}
		CacheManager.invalidate(context,CacheManager.CACHE_SET_VIEW_DEFS);
		return viewDef.ID;
	}

	public static int deleteViewDefinition(DataContext context, Integer viewDefinitionID)
	{
		SQLRepository repo = context.getRepository();
		int result = repo.deleteViewDefinition(viewDefinitionID);
		CacheManager.invalidate(context,CacheManager.CACHE_SET_VIEW_DEFS);
		return result;
	}
	
	/**
	 * Hands the whole field array and the update flag to the repository's replaceViewFields and
	 * returns its result after invalidating the cache.
	 */
	public static int saveViewFields(DataContext context, int viewDefinitionID, SViewField[] viewFields, boolean update)
	{
		SQLRepository repo = context.getRepository();
 		int result = repo.replaceViewFields(viewDefinitionID, viewFields, update);
		CacheManager.invalidate(context,CacheManager.CACHE_SET_VIEW_DEFS);
		return result;
	}

}
