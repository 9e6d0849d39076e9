package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;

/**
 * Provides a list of metadata model picklist values based on match
 * parameters, which may be used by a client when providing
 * autocomplete functionality for the user.
 *
 */
public class SuggestionManager {

	/**
	 * A match string shorter than this returns an empty list.
	 */
	private static final int MIN_MATCH_STRING_LEN = 2;
	private static final int MAX_SUGGESTIONS = 10;

	/**
	 * Returns a list of picklist values that contain the given string,
	 * ignoring case.
	 * 
	 */
	public static List<String> suggest(
			CatDVRestRequestContext context,
			String prefix) {
	
		List<String> pickLists = FieldData.getAllPicklistValues(context);
		// The text is matched anywhere in a value, not only at the start. The prefix must not be
		// null.
		String matchString = prefix.toLowerCase();
		List<String> suggestions = new ArrayList<String>();
		Set<String> uniqueSuggestions = new HashSet<String>();
		if (matchString.length() >= MIN_MATCH_STRING_LEN) {
			
			for (String field : pickLists) {
				// Each "/" separated segment is offered on its own, so "Sport/Football" can
				// suggest "Sport" or "Football".
				for (String v : field.split("/")) {
					String value = v.toLowerCase();
					// Duplicates are detected ignoring case, and the first spelling found is the
					// one returned.
					if (value.indexOf(matchString) != -1 && !uniqueSuggestions.contains(value)) {
						suggestions.add(v);
						uniqueSuggestions.add(value);
						if (suggestions.size() >= MAX_SUGGESTIONS)
							break;
					}
				}
				if (suggestions.size() >= MAX_SUGGESTIONS)
					break;
			}
		}
		return suggestions;
	}
}
