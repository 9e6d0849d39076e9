/*
 * Holds who may see an item as visible-to and hidden-from lists for groups, clients and roles,
 * plus a notDisplayed flag. It converts from SVisibilityRules or a JSON object and back to
 * SVisibilityRules. The SVisibilityRules constructor copies each set into an array and leaves
 * absent sets as null arrays. toSVisibilityRules turns every null array into an empty set, so a
 * round trip can change null into empty.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import java.util.HashSet;
import java.util.Set;

import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ArrayUtils;

public class VisibilityRules
{
	@DoNotSerializeIfNull
	public int[] visibleToGroups;
	@DoNotSerializeIfNull
	public int[] hiddenFromGroups;
	public String[] visibleToClients;
	public String[] hiddenFromClients;
	public int[] visibleToRoles;
	public int[] hiddenFromRoles;
	@DoNotSerializeIfNull
	public Boolean notDisplayed = false;

	public VisibilityRules(SVisibilityRules sVisibilityRules)
	{
		// A null source leaves every array null and notDisplayed false.
		if (sVisibilityRules == null)
		{
			return;
		}
		if (sVisibilityRules.visibleToGroups != null)
		{
			this.visibleToGroups = ArrayUtils.toIntArray(sVisibilityRules.visibleToGroups);
		}
		if (sVisibilityRules.hiddenFromGroups != null)
		{
			this.hiddenFromGroups = ArrayUtils.toIntArray(sVisibilityRules.hiddenFromGroups);
		}
		if (sVisibilityRules.visibleToClients != null)
		{
			// The array order follows the set's iteration order.
			this.visibleToClients = sVisibilityRules.visibleToClients.toArray(new String[sVisibilityRules.visibleToClients.size()]);
		}
		if (sVisibilityRules.hiddenFromClients != null)
		{
			this.hiddenFromClients = sVisibilityRules.hiddenFromClients.toArray(new String[sVisibilityRules.hiddenFromClients.size()]);
		}
		if (sVisibilityRules.visibleToRoles != null)
		{
			this.visibleToRoles = ArrayUtils.toIntArray(sVisibilityRules.visibleToRoles);
		}
		if (sVisibilityRules.hiddenFromRoles != null)
		{
			this.hiddenFromRoles = ArrayUtils.toIntArray(sVisibilityRules.hiddenFromRoles);
		}
		this.notDisplayed = sVisibilityRules.notDisplayed;
	}

	public VisibilityRules(JSONObject json)
	{
		this.visibleToGroups = json.getIntArray("visibleToGroups");
		this.hiddenFromGroups = json.getIntArray("hiddenFromGroups");
		this.visibleToClients = json.getStringArray("visibleToClients");
		this.hiddenFromClients = json.getStringArray("hiddenFromClients");
		this.visibleToRoles = json.getIntArray("visibleToRoles");
		this.hiddenFromRoles = json.getIntArray("hiddenFromRoles");
		this.notDisplayed = json.getBoolean("notDisplayed");
	}

	public SVisibilityRules toSVisibilityRules()
	{
		SVisibilityRules sVisibilityRules = new SVisibilityRules();
		sVisibilityRules.visibleToGroups = convertToSetOfIntegers(this.visibleToGroups);
		sVisibilityRules.hiddenFromGroups = convertToSetOfIntegers(this.hiddenFromGroups);
		sVisibilityRules.visibleToClients = convertToSetOfStrings(this.visibleToClients);
		sVisibilityRules.hiddenFromClients = convertToSetOfStrings(this.hiddenFromClients);
		sVisibilityRules.visibleToRoles = convertToSetOfIntegers(this.visibleToRoles);
		sVisibilityRules.hiddenFromRoles = convertToSetOfIntegers(this.hiddenFromRoles);
		sVisibilityRules.notDisplayed = this.notDisplayed;
		return sVisibilityRules;
	}

	/**
	 * Builds a new set on each call; a null array gives an empty set, and duplicates collapse.
	 */
	private Set<String> convertToSetOfStrings(String[] strings)
	{
		Set<String> set = new HashSet<String>();
		if (strings != null)
		{
			for(String s : strings)
			{
				set.add(s);
			}
		}
		return set;
	}

	/**
	 * Same rule for integers: {3, 3, 5} becomes a set of 3 and 5, and null gives an empty set.
	 */
	private Set<Integer> convertToSetOfIntegers(int[] ints)
	{
		Set<Integer> set = new HashSet<Integer>();
		if (ints != null)
		{
			for(int i : ints)
			{
				set.add(i);
			}
		}
		return set;
	}
}
