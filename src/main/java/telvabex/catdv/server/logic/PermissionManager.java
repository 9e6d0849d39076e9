/*
 * Answers access questions for users from each group's access control list. hasPermission looks
 * for a rule that matches the current user, shares a bit with the required mask, and either has no
 * target selectors or has a selector matching the catalog. getPermissionQuery turns the same rules
 * into catalog query terms for each group. getGroupsForUser lists the groups where a user has any
 * rule. Each method parses group.acl into a fresh AccessControlList, calls getAcessRulesForUser,
 * and skips groups whose ACL is null; no state is kept between calls.
 */
package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.model.AccessControlList;
import telvabex.catdv.shared.CatalogQueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SUser;
import telvabex.util.Log;

public class PermissionManager {

	/**
	 * Returns true if the current user has any of the given permissions for the given group/catalog.
	 * Pass a catalogID of -1 and a groupID of -1 to test if user has permission in the abstract.
	 */
	public static boolean hasPermission(DataContext context, int requiredPermissionsMask, int groupID, int catalogID) {
		SUser currentUser = PermissionsData.getUser(context, context.getCurrentUserID());
		SCatalog catalog = null;

		SGroup[] groups;
		// Any negative groupID searches every group's ACL; otherwise only that one group is
		// checked.
		if (groupID < 0) {
			groups = PermissionsData.getGroups(context);
		}
		else {
			groups = new SGroup[] { PermissionsData.getGroup(context, groupID) };
		}
		for (SGroup group : groups) {
			if (group.acl != null) {
				AccessControlList acl = new AccessControlList(group.acl);
				AccessControlList.AccessRule[] accessRules = acl.getAcessRulesForUser(currentUser);
				if (accessRules.length > 0) {
					for (AccessControlList.AccessRule accessRule : accessRules) {
						// Any overlapping bit is enough. For example, mask 6 and rule permissions
						// 4 give 4, so the rule qualifies.
						if ((accessRule.permissions & requiredPermissionsMask) != 0) {
							// a rule without target selectors applies to everything
							if (accessRule.targetSelectors == null || accessRule.targetSelectors.length == 0) {
								return true;
							}
							// With catalogID -1, a rule that has selectors never grants, so only
							// selector-less rules count in the abstract check.
							if (catalogID != -1) {
								// The catalog is loaded lazily at most once and reused across all
								// later rules and groups.
								if (catalog == null) {
									catalog = CatalogData.getCatalog(context, catalogID, false);
								}
								// user has the required permission, and the current catalog matches a selector for this rule
								for (AccessControlList.Selector targetSelector : accessRule.targetSelectors) {
									if (targetSelector.matchesCatalog(catalog, currentUser)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached when no group, rule or selector granted the permission.
		return false;
	}

	/**
	 * Returns a query that is expected to find the catalogs accessible to the current user.
	 */
	public static Map<Integer, List<CatalogQueryTerm>> getPermissionQuery(DataContext context) {
		// Maps a group ID to its terms. A group with no rule for the user, or with a null ACL,
		// gets no entry.
		Map<Integer, List<CatalogQueryTerm>> queryTermsByGroup = new HashMap<Integer, List<CatalogQueryTerm>>();
		SUser currentUser = PermissionsData.getUser(context, context.getCurrentUserID());

		SGroup[] groups = PermissionsData.getGroups(context);
		for (SGroup group : groups) {
			if (group.acl != null) {
				List<CatalogQueryTerm> groupTerms = new ArrayList<CatalogQueryTerm>();

				AccessControlList acl = new AccessControlList(group.acl);
				AccessControlList.AccessRule[] accessRules = acl.getAcessRulesForUser(currentUser);
				if (accessRules.length > 0) {
					for (AccessControlList.AccessRule accessRule : accessRules) {
						// Terms gathered from earlier rules are discarded and later rules are
						// skipped, so a selector-less rule leaves an empty list for the group.
						if (accessRule.targetSelectors.length == 0) {
							// user has access to everything in this group
							groupTerms.clear();
							break;
						}

						for (AccessControlList.Selector catalogSelector : accessRule.targetSelectors) {
							// Field codes are 1 name, 2 comment, 3 userName, 4 groupName and 5 a
							// custom field identified by its definition ID. The code stays 0, with
							// a null definition ID, when neither applies.
							int catalogField = 0;
							Integer catalogFieldDefID = null;

							String field = catalogSelector.field;
							if (field.equals("catalog.name")) {
								catalogField = 1;
							}
							else if (field.equals("catalog.comment")) {
								catalogField = 2;
							}
							else if (field.equals("catalog.userName")) {
								catalogField = 3;
							}
							else if (field.equals("catalog.groupName")) {
								catalogField = 4;
							}
							else {
								// The identifier lies between the first "[" and the last "]". For
								// example, "x[abc]" gives "abc", which is looked up with 1 as the
								// FieldData argument.
								int leftBracket = field.indexOf("[");
								int rightBracket = field.lastIndexOf("]");
								if (leftBracket != -1 && rightBracket != -1) {
									String fieldIdentifer = catalogSelector.field.substring(leftBracket+1, rightBracket);
									SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, 1, fieldIdentifer);
									if (fieldDefinition != null) {
										catalogField = 5;
										catalogFieldDefID = fieldDefinition.ID;
									}
									else {
										Log.debug("Catalog field '" + fieldIdentifer + "' - not found - ignoring rule");
									}
								}
							}
							// One query term is produced for each selector value.
							for (String value : catalogSelector.values) {
								// wildcard values use a LIKE-style match
								int operator = value.contains("*") ? 2 : 1;
								List<CatalogQueryTerm.Param> params = new ArrayList<CatalogQueryTerm.Param>();

								// A literal token (type 0) has every "*" turned into "%", so
								// "proj*" becomes "proj%" with operator 2. "user.name" and
								// "user.role" become parameter kinds 1 and 2 with -1. Any other
								// token resolved through FieldData with 6 becomes kind 3 with the
								// definition ID; an unresolved token adds no parameter.
								List<AccessControlList.SelectorToken> tokens = AccessControlList.Selector.tokenizeValue(value);
								for (AccessControlList.SelectorToken token : tokens) {
									if (token.type == 0) {
										params.add(new CatalogQueryTerm.Param(token.value.replaceAll("[*]", "%")));
									}
									else if (token.value.equals("user.name")) {
										params.add(new CatalogQueryTerm.Param(1, -1));
									}
									else if (token.value.equals("user.role")) {
										params.add(new CatalogQueryTerm.Param(2, -1));
									}
									else {
										String fieldIdentifer = token.getFieldIdentifier();
										if (fieldIdentifer != null) {
											SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, 6, fieldIdentifer);
											if (fieldDefinition != null) {
												params.add(new CatalogQueryTerm.Param(3, fieldDefinition.ID));
											}
										}
									}
								}
								groupTerms.add(new CatalogQueryTerm(catalogField, catalogFieldDefID, operator,
										params.toArray(new CatalogQueryTerm.Param[params.size()])));
							}
						}
					}
					// Only groups with at least one rule for the user reach this line.
					queryTermsByGroup.put(group.ID, groupTerms);
				}
			}
		}
		return queryTermsByGroup;
	}

	/**
	 * Returns an array of the groups accessible to a given user.
	 */
	public static SGroup[] getGroupsForUser(DataContext context, int userID) {
		List<SGroup> accessibleGroups = new ArrayList<SGroup>();
		SGroup[] allGroups = PermissionsData.getGroups(context);
		// The array from PermissionsData is returned as is, including groups with a null ACL, and
		// the user is never looked up.
		if (userID == 0) {
			// user ID 0 can access any group
			return allGroups;
		}

		// An unknown user ID raises an exception rather than returning an empty array.
		SUser user = PermissionsData.getUser(context, userID);
		if (user == null)
			throw new RuntimeException("User ID:" + userID + " does not exist");

		for (SGroup group : allGroups) {
			if (group.acl != null) {
				AccessControlList acl = new AccessControlList(group.acl);
				AccessControlList.AccessRule[] accessRules = acl.getAcessRulesForUser(user);
				// Any rule for the user makes the group accessible, whatever its permissions or
				// selectors.
				if (accessRules.length > 0) {
					accessibleGroups.add(group);
				}
			}
		}
		return accessibleGroups.toArray(new SGroup[accessibleGroups.size()]);
	}
}
