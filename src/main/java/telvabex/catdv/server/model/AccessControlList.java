/*
 * Parses a JSON array of access rules and selects those that apply to a given user. Each
 * AccessRule pairs one user Selector, matched against the user's name, role or a bracketed custom
 * field, with an int permissions value and an array of target Selectors for catalogs. Target
 * values may contain "*" wildcards and "${...}" variables; matchesCatalog splits them with
 * tokenizeValue and fills in each variable from the current user's fields before regex matching.
 * Rules are written back to JSON through serializeToJSON and toACL.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import telvabex.catdv.server.restapi.logic.PermissionManager;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;
import telvabex.common.rest.serialization.JSONSerializer;

public class AccessControlList implements JSONSerializable {
	
	/**
	 * One piece of a selector value: either literal text, or the name inside ${...} that is looked
	 * up on the current user.
	 */
	public static class SelectorToken {
		
		public int type;
		public String value;
		
		public static final int 
		TOKEN_LITERAL = 0,
		TOKEN_VARIABLE = 1;
		
		public SelectorToken (int type, String value) {
			this.type = type;
			this.value = value;
		}
		
		public String getFieldIdentifier() {
			return Selector.getFieldIdentifier(value);
		}
		
	}
	
	public static class Selector {
		
		public String field;
		public String[] values;
		
		public Selector(JSONObject jsonSelector) {
			field = jsonSelector.getString("field");
			values = jsonSelector.getStringArray("values");
		}
		
		/**
		 * True when any of the user's values for the field exactly equals any configured value;
		 * list fields give one value per line. Example: field user.role with values [Editor,
		 * Admin] and role Admin gives true. A missing field or null values give false.
		 */
		public boolean matchesUser(SUser user) {
			String[] userFieldValues = getUserFieldValue(user, field);
			if (userFieldValues != null && values != null) {
				for (String value: values) {
					for (String userFieldValue: userFieldValues) {
						if (userFieldValue.equals(value)) {
							return true;
						}
					}
				}
			}
			return false;
		}
		
		/**
		 * A value containing "*" or "$" is turned into a regex: literal tokens keep their text,
		 * with each "*" widened to ".*", and each variable becomes the quoted first value of that
		 * user field. Example: "proj-*-${user.name}" for user bob builds proj-.*-\Qbob\E, which
		 * matches "proj-7-bob". A variable the user lacks makes that value fail and the next value
		 * is tried; values without "*" or "$" need exact equality.
		 */
		public boolean matchesCatalog(SCatalog catalog, SUser currentUser) {
			String catalogFieldValue = getCatalogFieldValue(catalog, field);
			if (catalogFieldValue != null && values != null) {
				for (String value: values) {
					if (value.matches(".*[*$].*")) {
						StringBuilder matchValue = new StringBuilder();
						boolean resolved = true;
						List<SelectorToken> tokens = tokenizeValue(value);
						for (SelectorToken token: tokens) {
							if (token.type == SelectorToken.TOKEN_LITERAL) {
								matchValue.append(token.value.replaceAll("[*]", ".*"));
							} else {
								String[] userFieldValues = getUserFieldValue(currentUser, token.value);
								if (userFieldValues != null && userFieldValues.length > 0) {
									matchValue.append(Pattern.quote(userFieldValues[0]));
								} else {
									resolved = false;
								}
							}
						}
						if (resolved && catalogFieldValue.matches(matchValue.toString())) {
							return true;
						}
					} else if (catalogFieldValue.equals(value)) {
						return true;
					}
				}
			}
			return false;
		}
		
		
		/**
		 * Example: "a${x}b" gives literal a, variable x, literal b. An unclosed "${" stops the
		 * scan and the rest from "${" onward is kept as one literal, so "a${x" gives literal a and
		 * literal ${x.
		 */
		public static List<SelectorToken> tokenizeValue(String value) {
			List<SelectorToken> tokens = new ArrayList<SelectorToken>();
			int variableIndex;
			int currIndex = 0;
			do { 
				variableIndex = value.indexOf("${", currIndex);
				if (variableIndex != -1) {
					if (variableIndex > currIndex) {
						String literal = value.substring(currIndex, variableIndex);
						tokens.add(new SelectorToken(SelectorToken.TOKEN_LITERAL, literal));
					}
					currIndex = variableIndex;
					int variableEndIndex = value.indexOf("}", variableIndex);
					if (variableEndIndex != -1) {
						currIndex =  variableEndIndex + 1;
						String variable = value.substring(variableIndex+2, variableEndIndex);
						tokens.add(new SelectorToken(SelectorToken.TOKEN_VARIABLE, variable));
					} else {
						break;
					}
				}
			} while (variableIndex != -1);
			if (currIndex < value.length()) {
				tokens.add(new SelectorToken(SelectorToken.TOKEN_LITERAL, value.substring(currIndex)));
			}
			return tokens;
		}

		
		/**
		 * Takes the text between the first "[" and the last "]", so "user[f.id]" gives f.id; when
		 * either bracket is missing it returns null.
		 */
		protected static String getFieldIdentifier(String longFieldIdentifier) {
			int leftBracket = longFieldIdentifier.indexOf("[");
			int rightBracket = longFieldIdentifier.lastIndexOf("]");
			if (leftBracket != -1 && rightBracket != -1) {
				return longFieldIdentifier.substring(leftBracket + 1, rightBracket);
			} else {
				return null;
			}
		}
		
		/**
		 * user.name and user.role yield one-element arrays; any other field is looked up by its
		 * bracketed identifier among the user's custom fields, the first match winning, and null
		 * means no such field.
		 */
		private String[] getUserFieldValue(SUser user, String field) {
			if (field != null) {
				if (field.equals("user.name")) {
					return new String[] { user.name };
				} else if (field.equals("user.role")) {
					return new String[] { user.roleName };
				} else {
					String fieldIdentifer = getFieldIdentifier(field);
					if (fieldIdentifer != null && user.fields != null) {
						for (SField uf: user.fields) {
							if(uf.fieldDefinition.identifier.equals(fieldIdentifer)) {
								return uf.value.split("\\n"); // NOTE: list values are separated by "\n"
							}
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Same lookup for catalogs, except that custom field values are returned whole, without
		 * splitting on newlines.
		 */
		private String getCatalogFieldValue(SCatalog catalog, String field) {
			if (field != null) {
				if (field.equals("catalog.name")) {
					return catalog.name;
				} else if (field.equals("catalog.comment")) {
					return catalog.comment;
				} else if (field.equals("catalog.userName")) {
					return catalog.userName;
				} else if (field.equals("catalog.groupName")) {
					return catalog.groupName;
				} else {
					String fieldIdentifer = getFieldIdentifier(field);
					if (fieldIdentifer != null && catalog.fields != null) {
						for (SField cf: catalog.fields) {
							if(cf.fieldDefinition.identifier.equals(fieldIdentifer)) {
								return cf.value;
							}
						}
					}
				}
			}
			return null;
		}

	}
	
	public static class AccessRule implements JSONSerializable {
		
		public Selector userSelector;
		public int permissions;
		public Selector[] targetSelectors;
		
		public AccessRule(JSONObject jsonAccessRule) {
			userSelector = new Selector(jsonAccessRule.getJSONObject("userSelector"));
			// The JSON permission list is stored as an int by PermissionManager and converted back
			// to a permission set when the rule is serialised.
			permissions = PermissionManager.convertJsonPermissionsToToBitmap(jsonAccessRule.getJSONArray("permissions"));
			JSONArray jsonTargetSelectors = jsonAccessRule.getJSONArray("targetSelectors");
			targetSelectors = new Selector[jsonTargetSelectors.size()];
			for (int i = 0; i < targetSelectors.length; i++) {
				targetSelectors[i] = new Selector(jsonTargetSelectors.getJsonObject(i));
			}
		}

		@Override
		public JSONObject serializeToJSON() {
			JSONObject jsonAccessRule = new JSONObject();
			jsonAccessRule.put("userSelector", userSelector);
			jsonAccessRule.put("permissions", PermissionManager.convertBitmapToPermissionSet(permissions));
			jsonAccessRule.put("targetSelectors", targetSelectors);
			return jsonAccessRule;
		}
		
		/**
		 * A rule without a user selector never applies.
		 */
		public boolean appliesTo(SUser user) {
			return userSelector != null && userSelector.matchesUser(user); 
		}
		
	}
	
	private AccessRule[] accessRules;
	
	/**
	 * Any parse failure, including text that is not a JSON array, is printed and leaves an empty
	 * rule list, so no rule applies to anyone.
	 */
	public AccessControlList(String acl) {
		try {
			JSONDeserializer jsonDeserializer = new JSONDeserializer(acl);
			JSONArray jsonACL = (JSONArray) jsonDeserializer.deserialise();
			accessRules = new AccessRule[jsonACL.size()];
			for (int i = 0; i < accessRules.length; i++) {
				accessRules[i] = new AccessRule(jsonACL.getJsonObject(i));
			}
		} catch (Exception e) {
			accessRules = new AccessRule[0];
			e.printStackTrace();
		}
	}
	
	public AccessControlList(List<AccessRule> accessRules) {
		this.accessRules = accessRules.toArray(new AccessRule[accessRules.size()]);
	}
	
	/**
	 * Parses each JSON rule and then serialises the parsed rules; a null or empty array yields
	 * null rather than an empty list.
	 */
	public static String toACL(JSONArray jsonAccessRules) {
		if (jsonAccessRules != null && jsonAccessRules.size() > 0) {
			AccessRule[] accessRules = new AccessRule[jsonAccessRules.size()];
			for (int i = 0; i < accessRules.length; i++) {
				accessRules[i] = new AccessRule(jsonAccessRules.getJsonObject(i));
			}
			return JSONSerializer.serialise(accessRules);
		} else {
			return null;
		}
	}

	@Override
	public JSONArray serializeToJSON() {
		JSONArray jsonACL = new JSONArray();
		for (int i = 0; i < accessRules.length; i++) {
			jsonACL.add(accessRules[i].serializeToJSON());
		}
		return jsonACL;
	}
	
	/**
	 * Keeps the rules in their original order and returns an empty array when none match.
	 */
	public AccessRule[] getAcessRulesForUser(SUser user) {
		List<AccessRule> accessRules = new ArrayList<AccessRule>();
		for (AccessRule accessRule: this.accessRules) {
			if (accessRule.appliesTo(user)) {
				accessRules.add(accessRule);
			}
		}
		return accessRules.toArray(new AccessRule[accessRules.size()]);
	}

}
