package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.PermissionManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.PermissionException;
import telvabex.util.ByRef;
import telvabex.util.caching.CachedMap;
import telvabex.util.caching.CachedValue;

/**
 * Users and groups are cached in maps created with 6. Every permission, user, group or role write
 * invalidates with 6 after the database change.
 */
public class PermissionsData {

	// Cached list of all groups.
	private static CachedValue<List<SGroup>> groupsCache = new CachedValue<>(CacheManager.CACHE_SET_SECURITY);

	// Cached lookups by name and ID.
	private static CachedMap<String, SGroup> groupByNameCache = new CachedMap<>(CacheManager.CACHE_SET_SECURITY);
	private static CachedMap<Integer, SGroup> groupByIDCache = new CachedMap<>(CacheManager.CACHE_SET_SECURITY);
	private static CachedMap<Integer, ByRef<SUser>> userByIDCache = new CachedMap<>(CacheManager.CACHE_SET_SECURITY);
	private static CachedMap<String, ByRef<SUser>> userByNameCache = new CachedMap<>(CacheManager.CACHE_SET_SECURITY);

	// User methods
	public static List<SUser> getUsers(DataContext context, int groupID, boolean includeFields) {
		// Enumerate all users.
		SQLRepository repo = context.getRepository();
		return repo.getUsers(groupID, includeFields, FieldData.getFieldDefinitionsByID(context));
	}

	public static SUser getUser(DataContext context, int userID) {
		// Check if we have a user reference in cache.
		synchronized (userByIDCache) {
			SQLRepository repo = context.getRepository();
			// The ByRef wrapper lets a missing user be cached as null. IDs that are not found are
			// then not queried again until the cache is invalidated.
			ByRef<SUser> userRef = userByIDCache.get(userID);
			if (userRef == null) {
				// On an enterprise server a user's fields are loaded together with the user. Other
				// servers never touch the database for a user lookup here.
				if (ServerSettings.isEnterpriseServer()) {
					// Load from database.
					SUser user = repo.getUser(userID);
					if (user != null) {
						user.fields = FieldData.getUserFields(context, userID);
					}

					// Build a reference to the user and store it in cache.
					userRef = new ByRef<>(user);
					userByIDCache.put(userID, userRef);
				} else {
					// Non-enterprise server uses the system user, cached under ID 0.
					userRef = new ByRef<>(context.getRepository().getSystemUser());
					userByIDCache.put(0, userRef);
				}
			}

			// Return the referenced value, which may be null.
			return userRef.value;
		}
	}

	public static SUser getUser(DataContext context, String name, boolean useCache) {
		synchronized (userByNameCache) {
			// Check if we have a user reference in cache.
			ByRef<SUser> userRef = (useCache ? userByNameCache.get(name) : null);
			if (userRef == null) {
				// Load from database.
				SUser user = context.getRepository().getUser(name);
				if (user != null) {
					user.fields = FieldData.getUserFields(context, user.ID);
				}

				// Build a reference to the user and store it in cache.
				userRef = new ByRef<>(user);
				userByNameCache.put(name, userRef);

				// We can also cache this by user ID.
				if (user != null) {
					userByIDCache.put(user.ID, userRef);
				}
			}

			// Return the referenced value, which may be null.
			return userRef.value;
		}
	}

	public static SUser getAnonymousUser(DataContext context) {
		if (ServerSettings.isEnterpriseServer()) {
			// On an enterprise server the anonymous user is the account named "Anonymous".
			// Otherwise the system user is returned.
			return getUser(context, "Anonymous", true);
		} else {
			SQLRepository repo = context.getRepository();
			return repo.getSystemUser();
		}
	}

	public static String getUserName(DataContext context, int userID) {
		// Get user info.
		SUser userInfo = getUser(context, userID);

		// Return user name.
		return (userInfo != null ? userInfo.name : null);
	}

	public static SGroup[] getGroupsForUser(DataContext context, int userID) {
		SQLRepository repo = context.getRepository();

		if (!ServerSettings.isWorkgroupServer()) {
			// A negative user ID returns every group, with no per-user filtering.
			if (userID >= 0) {
				if (ServerSettings.useAccessControlLists()) {
					return PermissionManager.getGroupsForUser(context, userID);
				} else {
					return repo.getGroupsForUser(userID);
				}
			} else {
				// No user - Return all groups.
				return getGroups(context);
			}
		} else {
			// Workgroup server has only the system group.
			return new SGroup[] { SGroup.SYSTEM_GROUP };
		}
	}

	public static SGroup[] getGroups(DataContext context) {
		SQLRepository repo = context.getRepository();
		List<SGroup> groups = groupsCache.getValue();
		if (groups == null) {
			groups = repo.getGroups();
			groupsCache.setValue(groups);
		}
		// The array is new on every call, but its SGroup objects are the cached instances.
		return groups.toArray(new SGroup[groups.size()]);
	}

	public static SGroup getGroup(DataContext context, int groupID) {
		synchronized (groupByIDCache) {
			SGroup group = groupByIDCache.get(groupID);
			// A group that is not found is not cached, so each lookup of a missing ID goes back to
			// the database.
			if (group == null) {
				if (ServerSettings.isWorkgroupServer()) {
					// Workgroup server always uses the system group.
					group = getSystemGroup(context);
				} else {
					// Load from database.
					group = context.getRepository().getGroup(groupID);
				}
				if (group != null) {
					groupByIDCache.put(groupID, group);
				}
			}
			return group;
		}
	}

	public static SGroup getSystemGroup(DataContext context) {
		synchronized (groupByIDCache) {
			SGroup group = groupByIDCache.get(0);
			if (group == null) {
				// Load from database.
				group = context.getRepository().getSystemGroup();
				if (group != null) {
					groupByIDCache.put(0, group);
				}
			}
			return group;
		}
	}

	public static SGroup getGroup(DataContext context, String groupName) {
		synchronized (groupByNameCache) {
			SGroup group = groupByNameCache.get(groupName);
			if (group == null) {
				// Load from database.
				group = context.getRepository().getGroup(groupName);
				if (group != null) {
					groupByNameCache.put(groupName, group);
				}
			}
			return group;
		}
	}

	public static String getGroupName(DataContext context, int groupID) {
		SGroup group = getGroup(context, groupID);
		return (group != null ? group.name : null);
	}

	public static Integer getGroupID(DataContext context, String groupName) {
		SGroup group = getGroup(context, groupName);
		return (group != null ? group.ID : null);
	}

	public static void setPermission(DataContext context, int userID, int groupID, int permissions) throws PermissionException {
		// Must be system administrator to edit permissions.
		checkIsSysAdmin(context, groupID, "edit permissions");

		// Store in database and invalidate cache.
		SQLRepository repo = context.getRepository();
		repo.savePermission(userID, groupID, permissions);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
	}

	public static void deletePermission(DataContext context, int userID, int groupID) throws PermissionException {
		// Must be system administrator to edit permissions.
		checkIsSysAdmin(context, groupID, "edit permissions");

		// Remove from database and invalidate cache.
		SQLRepository repo = context.getRepository();
		repo.deletePermission(userID, groupID);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
	}

	public static int saveUser(DataContext context, SUser userInfo) throws PermissionException {
		// You can always edit your own profile but to edit someone else's
		// you must be a system administrator.
		int userID = context.getCurrentUserID();
		// Users may save their own record without the administrator check. Saving any other user,
		// including a new one with a negative ID, needs system administrator permission checked
		// with group -1.
		if (userInfo.ID != userID) {
			checkIsSysAdmin(context, -1, "edit this user");
		}
		int ID =  saveUserUnchecked(context, userInfo);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
		return ID;
	}

	/**
	 * This method performs no permission check. Callers are responsible for any access rules.
	 */
	public static int saveUserUnchecked(DataContext context, SUser userInfo){
		// Update user ID and persist user information.
		SQLRepository repo = context.getRepository();
		boolean insert = userInfo.ID < 0;
		if (insert) {
			userInfo.ID = repo.getNextID();
			repo.insertUser(userInfo);
		} else {
			repo.replaceUser(userInfo);
		}
		// Fields are written for both insert and replace. !insert tells the repository whether
		// rows may already exist.
		repo.replaceUserFields(userInfo.ID, userInfo.fields, !insert);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
		return userInfo.ID;
	}

	public static int saveGroup(DataContext context, SGroup group) throws PermissionException {
		// Must be system administrator to create or edit a group.
		checkIsSysAdmin(context, group.ID, "edit groups");

		// Store in database and invalidate cache.
		SQLRepository repo = context.getRepository();
		if (group.ID < 0) {
			group.ID = repo.getNextID();
			repo.insertGroup(group);
			// Group settings are created only for a new group, after it is inserted and has its
			// real ID.
			SettingsData.createGroupSettings(context, group);
		} else {
			repo.replaceGroup(group);
		}
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
		return group.ID;
	}

	public static int saveRole(DataContext context, SRole role) throws PermissionException {
		// Must be system administrator to create or edit a role.
		checkIsSysAdmin(context, -1, "edit roles");

		// Store in database and invalidate cache.
		SQLRepository repo = context.getRepository();
		if (role.ID < 0) {
			role.ID = repo.getNextID();
			repo.insertRole(role);
		} else {
			repo.replaceRole(role);
		}
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
		return role.ID;
	}

	public static void deleteGroup(DataContext context, int ID) throws PermissionException {
		// Must be system administrator to delete a group.
		checkIsSysAdmin(context, ID, "edit groups");

		// Remove from database and invalidate cache.
		SQLRepository repo = context.getRepository();
		repo.deleteGroup(ID);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
	}

	public static void deleteRole(DataContext context, int ID) throws PermissionException {
		// Must be system administrator to delete a role.
		checkIsSysAdmin(context, -1, "edit roles");

		// Remove from database and invalidate cache.
		SQLRepository repo = context.getRepository();
		repo.deleteRole(ID);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
	}

	public static void deleteUser(DataContext context, int ID) throws PermissionException {
		// Must be system administrator to delete a user.
		checkIsSysAdmin(context, -1, "edit users");

		// Remove from database and invalidate cache.
		SQLRepository repo = context.getRepository();
		repo.deleteUser(ID);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
	}

	public static List<SRole> getRoles(DataContext context, int groupID) {
		SQLRepository repo = context.getRepository();

		return repo.getRoles(groupID);
	}
	public static SRole getRole(DataContext context, int ID) {
		SQLRepository repo = context.getRepository();

		return repo.getRole(ID);
	}

	public static void deleteRolePermission(DataContext context, int roleID, int groupID) throws PermissionException {
		// Must be system administrator to edit permissions.
		checkIsSysAdmin(context, groupID, "edit permissions");

		// Remove from database and invalidate cache.
		SQLRepository repo = context.getRepository();
		repo.deleteRolePermission(roleID, groupID);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
	}

	public static void setRolePermission(DataContext context, int roleID, int groupID, int permission) throws PermissionException {
		// Must be system administrator to edit permissions.
		checkIsSysAdmin(context, groupID, "edit permissions");

		// Save to database.
		SQLRepository repo = context.getRepository();
		repo.saveRolePermission(roleID, groupID, permission);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_SECURITY);
	}
	public static List<SRolePermission> getRolePermissions(DataContext context, int roleID, int groupID) {
		SQLRepository repo = context.getRepository();
		return repo.getRolePermissions(roleID, groupID);
	}

	public static List<SPermission> getPermissions(DataContext context, int userID, int groupID) {
		SQLRepository repo = context.getRepository();

		return repo.getPermissions(userID, groupID);
	}

	public static void checkIsSysAdmin(DataContext context, int groupID, String action) throws PermissionException {
		if (!hasSysAdminPermission(context, groupID)) {
			throw new PermissionException("You don't have permission to " + action);
		}
	}

	public static boolean hasSysAdminPermission(DataContext context, int groupID) {
		// User ID 0 passes every permission check without any lookup.
		if (context.getCurrentUserID() == 0) {
			// Very special case - Only the Catalog system user has no access restrictions.
			return true;
		}
		// Administrator rights are tested as permission value 256 on the given group.
		return hasPermission(context, 256, groupID);
	}

	public static boolean hasPermission(DataContext context, int permission, int groupID) {
		// A catalog ID of -1 is passed when the caller names no catalog.
		return hasPermission(context, permission, groupID, -1);
	}

	public static boolean hasPermission(DataContext context, int permission, int groupID, int catalogID) {
		if (context.getCurrentUserID() == 0) {
			// Very special case - Only the Catalog system user has no access restrictions.
			return true;
		}

		// With access control lists enabled the decision goes to PermissionManager. Otherwise the
		// repository checks the permission against the group alone, and catalogID is ignored.
		if (ServerSettings.useAccessControlLists()) {
			return PermissionManager.hasPermission(context, permission, groupID, catalogID);
		} else {
			// Server does not use ACLs.
			SQLRepository repo = context.getRepository();
			return repo.hasPermission(permission, groupID);
		}
	}
}
