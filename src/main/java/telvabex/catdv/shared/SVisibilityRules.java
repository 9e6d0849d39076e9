/*
 * Decides which user groups, client programs and roles may see an item, plus a not-displayed flag,
 * and converts these rules to and from a compact text form. The packed-string constructor fills
 * nullable sets, toPackedString writes them back in the same format, and matches tests a caller's
 * groups, client and role against them. resolve drops the parts of a child's rules that repeat its
 * parent's.
 */
package telvabex.catdv.shared;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SVisibilityRules implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public final static String CLIENT_CATDV = "CDV";
	public final static String CLIENT_WEB_CLIENT = "WEB";
	public final static String CLIENT_IOS_APPS = "IOS";
	public final static String CLIENT_TRICASTER_PLUGIN = "TRI";
	public final static String CLIENT_PPRO_PLUGIN = "PPRO";
	public final static IDNamePair[] Clients = {
			new IDNamePair(CLIENT_CATDV,"CatDV"),
			new IDNamePair(CLIENT_WEB_CLIENT,"Web Clients"),
			new IDNamePair(CLIENT_IOS_APPS,"iOS Apps"),
			new IDNamePair(CLIENT_TRICASTER_PLUGIN,"Tricaster Plug-in"),
			new IDNamePair(CLIENT_PPRO_PLUGIN,"Premiere Plug-in")
	};

	/**
	 * A null set means there is no rule of that kind. Parsing never stores an empty set, and
	 * toPackedString skips empty sets.
	 */
	public Set<Integer> visibleToGroups = null;
	public Set<Integer> hiddenFromGroups = null;
	public Set<String> visibleToClients = null;
	public Set<String> hiddenFromClients = null;
	public Set<Integer> visibleToRoles = null;
	public Set<Integer> hiddenFromRoles = null;
	public Boolean notDisplayed = null;
	
	public SVisibilityRules() {
		super();
	}
	
	/**
	 * Parses text such as groups:+1,+2,-5;clients:+WEB;notDisplayed:true. Sections are split on
	 * ';', the name from the value on ':', and the values on ','. A leading + puts a value in the
	 * include set and - puts it in the exclude set; any other value is ignored. Unknown section
	 * names are skipped, and a repeated section overwrites the earlier one. Null input leaves
	 * every rule null.
	 */
	public SVisibilityRules(String packed) {
		super();
		if (packed == null)
			return;
		
		String[] ruleSets = packed.split(";");
		for (String ruleSet : ruleSets) {
			String[] nameValue = ruleSet.split(":");
			String name = nameValue[0];
			String rulesCSV = nameValue.length > 1 ? nameValue[1] : ""; 
			
			String[] rules = rulesCSV.split(",");
			Set<String> includeRules = new HashSet<String>();
			Set<String> excludeRules = new HashSet<String>();
			
			for (String rule : rules) {
				if (rule.startsWith("+"))
					includeRules.add(unescape(rule.substring(1)));
				else if (rule.startsWith("-"))
					excludeRules.add(unescape(rule.substring(1)));
			}

			if (name.equals("groups")) {
				// Non-numeric group IDs are dropped, and if none survive the set is null.
				visibleToGroups = includeRules.size() > 0 ? convertToSetOfIntegers(includeRules) : null;
				hiddenFromGroups = excludeRules.size() > 0 ? convertToSetOfIntegers(excludeRules) : null;
			}
			else if (name.equals("clients")) {
				visibleToClients = includeRules.size() > 0 ? includeRules : null;
				hiddenFromClients = excludeRules.size() > 0 ? excludeRules : null;
			}
			else if (name.equals("roles")) {
				visibleToRoles = includeRules.size() > 0 ? convertToSetOfIntegers(includeRules) : null;
				hiddenFromRoles = excludeRules.size() > 0 ? convertToSetOfIntegers(excludeRules) : null;
			}
			else if (name.equals("notDisplayed")) {
				// notDisplayed takes its single unprefixed value; any text other than true (in any
				// letter case) gives false.
				if (rules.length == 1)
					notDisplayed = Boolean.parseBoolean(rules[0]);
			}
		}
		
	}
	
	private Set<Integer> convertToSetOfIntegers(Set<String> setOfStrings) {
		Set<Integer> setOfIntegers = new HashSet<Integer>();
		for (String s : setOfStrings) {
			try {
				setOfIntegers.add(Integer.parseInt(s));
			} catch (NumberFormatException e) {
			}
		}
		return (setOfIntegers.size() > 0) ? setOfIntegers : null;
	}
	
	public void addVisibleToClient(String client) {
		if (visibleToClients == null)
			visibleToClients = new HashSet<String>();
		visibleToClients.add(client);
	}
	
	public void addHiddenFromClient(String clientName) {
		if (hiddenFromClients == null)
			hiddenFromClients = new HashSet<String>();
		hiddenFromClients.add(clientName);
	}
	
	public void addVisibleToGroup(Integer groupID) {
		if (visibleToGroups == null)
			visibleToGroups = new HashSet<Integer>();
		visibleToGroups.add(groupID);
	}
	
	public void addHiddenFromGroup(Integer groupID) {
		if (hiddenFromGroups == null)
			hiddenFromGroups = new HashSet<Integer>();
		hiddenFromGroups.add(groupID);
	}
	
	public void addVisibleToRole(Integer roleID) {
		if (visibleToRoles == null)
			visibleToRoles = new HashSet<Integer>();
		visibleToRoles.add(roleID);
	}
	
	public void addHiddenFromRole(Integer roleID) {
		if (hiddenFromRoles == null)
			hiddenFromRoles = new HashSet<Integer>();
		hiddenFromRoles.add(roleID);
	}
		
	public String toPackedString() {
		StringBuffer sb = new StringBuffer();
		// Sections are always written in the order groups, clients, roles, notDisplayed, separated
		// by ';'. Values inside a section follow HashSet iteration order, so equal rules can pack
		// to strings with values in a different order.
		if ((visibleToGroups != null && visibleToGroups.size() > 0) || (hiddenFromGroups != null && hiddenFromGroups.size() > 0))
			sb.append("groups:").append(packRule(visibleToGroups, hiddenFromGroups));
		if ((visibleToClients != null && visibleToClients.size() > 0) || (hiddenFromClients != null && hiddenFromClients.size() > 0)) {
			if (sb.length() > 0)
				sb.append(";");
			sb.append("clients:").append(packRule(visibleToClients, hiddenFromClients));
		}
		if ((visibleToRoles != null && visibleToRoles.size() > 0) || (hiddenFromRoles != null && hiddenFromRoles.size() > 0)) {
			if (sb.length() > 0)
				sb.append(";");
			sb.append("roles:").append(packRule(visibleToRoles, hiddenFromRoles));
		}
		if (notDisplayed != null) {
			if (sb.length() > 0)
				sb.append(";");
			// The flag is written whenever it is non-null, so an explicit false survives a round
			// trip.
			sb.append("notDisplayed:").append(Boolean.toString(notDisplayed));
		}
		
		// Returns null, not an empty string, when no rule is set.
		return (sb.length() > 0) ? sb.toString() : null;
	}
	
	@Override
	public String toString() {
		return toPackedString();
	}
	
	private <T> String packRule(Set<T> include, Set<T> exclude) {
		StringBuffer sb = new StringBuffer();
		if (include != null)
			for (T s : include) {
				if (sb.length() > 0)
					sb.append(",");
				// Values are escaped so that a ':' or ',' inside one does not break the parser's
				// splits; includes come before excludes.
				sb.append("+").append(escape(s.toString()));
			}
		if (exclude != null)
			for (T s : exclude) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("-").append(escape(s.toString()));
			}
		return sb.toString();
	}
	
	
	/**
	 * Each check runs only when its argument is non-null, and the first check that fails returns
	 * false. The group check fails when a visible list exists and none of the caller's groups is
	 * in it, or when every caller group is hidden; hidden {5} with groups {5,7} passes. An empty
	 * group set fails whenever a hidden-group set exists, because containsAll of an empty set is
	 * true.
	 */
	public boolean matches(Set<Integer> matchGroupIDs, String client, Integer roleID, boolean includeNotDisplayed) {
		
			if  (matchGroupIDs != null)

				if ((visibleToGroups != null && !containsAny(visibleToGroups, matchGroupIDs)) ||
					(hiddenFromGroups != null && hiddenFromGroups.containsAll(matchGroupIDs))) {
					return false;
				}
		
		// strip any ".suffix" from the client name before matching
		if (client != null) {
			int separatorIndex = client.indexOf(".");
			if (separatorIndex != -1)
				client = client.substring(0, separatorIndex);
			
			if ((visibleToClients != null && !visibleToClients.contains(client)) ||
					(hiddenFromClients != null && hiddenFromClients.contains(client))) {
				return false;
			}
		}
		
		if (roleID != null) {
			if ((visibleToRoles != null && !visibleToRoles.contains(roleID)) ||
					(hiddenFromRoles != null && hiddenFromRoles.contains(roleID))) {
				return false;
			}
		}

		// Passing true ignores notDisplayed; otherwise only an explicit true hides the item.
		if (includeNotDisplayed)
			return true;
		else
			return notDisplayed == null || notDisplayed == false;
	}
	
	private boolean containsAny(Set<Integer> set, Set<Integer> matchSet) {
		for (Integer i : matchSet) {
			if (i != null && set.contains(i))
				return true;
		}
		return false;
	}
	
	/**
	 * Changes the child object in place, setting to null each child set that equals the parent's.
	 * A null parent returns the child unchanged, and a null child returns null. If nothing remains
	 * and notDisplayed is not true, a new empty instance is returned instead, which turns an
	 * explicit false into null.
	 */
	public static SVisibilityRules resolve(SVisibilityRules visibilityRules, SVisibilityRules parentVisibilityRules) {
		if (parentVisibilityRules == null)
			return visibilityRules;
		
		if (visibilityRules == null)
			return null;
		
		if (visibilitySetsAreEqual(visibilityRules.visibleToGroups, parentVisibilityRules.visibleToGroups))
			visibilityRules.visibleToGroups = null;
		if (visibilitySetsAreEqual(visibilityRules.hiddenFromGroups, parentVisibilityRules.hiddenFromGroups))
			visibilityRules.hiddenFromGroups = null;
		if (visibilitySetsAreEqual(visibilityRules.visibleToClients, parentVisibilityRules.visibleToClients))
			visibilityRules.visibleToClients = null;
		if (visibilitySetsAreEqual(visibilityRules.hiddenFromClients, parentVisibilityRules.hiddenFromClients))
			visibilityRules.hiddenFromClients = null;
		if (visibilitySetsAreEqual(visibilityRules.visibleToRoles, parentVisibilityRules.visibleToRoles))
			visibilityRules.visibleToRoles = null;
		if (visibilitySetsAreEqual(visibilityRules.hiddenFromRoles, parentVisibilityRules.hiddenFromRoles))
			visibilityRules.hiddenFromRoles = null;
		
		if (visibilityRules.visibleToGroups == null &&
			visibilityRules.hiddenFromGroups == null &&
			visibilityRules.visibleToClients == null &&
			visibilityRules.hiddenFromClients == null &&
			visibilityRules.visibleToRoles == null &&
			visibilityRules.hiddenFromRoles == null &&
			(visibilityRules.notDisplayed == null || !visibilityRules.notDisplayed))
			return new SVisibilityRules();
		else
			return visibilityRules;
	}
	
	/**
	 * Two nulls are equal and one null is not; otherwise the sets are equal when they have the
	 * same size and every element of set1 is in set2.
	 */
	public static <T> boolean visibilitySetsAreEqual(Set<T> set1, Set<T> set2) {
		if (set1 == null && set2 == null)
			return true;
		if (set1 == null || set2 == null)
			return false;
		if (set1.size() != set2.size())
			return false;
		for (T s : set1) {
			if (!set2.contains(s))
				return false;
		}
		return true;
	}
	
	private String escape(String str) {
		// '%' is escaped first so that the '%' introduced for ':' and ',' is not escaped again.
		return str.replace("%", "%37").replace(":", "%58").replace(",", "%44");
	}
	
	private String unescape(String str) {
		// Reverses escape with '%' restored last, so an escaped '%' followed by digits is not
		// mistaken for an escaped ':' or ','.
		return str.replace("%58", ":").replace("%44", ",").replace("%37", "%");
	}
}
