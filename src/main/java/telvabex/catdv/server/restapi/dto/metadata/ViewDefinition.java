/*
 * Converts between a stored integer view type code and a REST form made of a type name ("builtin",
 * "list", "grid" or "filmstrip") plus a string options map. The constructor copies the view set ID
 * and calls setViewType to turn the code into a type name and options. The static getViewType goes
 * the other way, reading options with defaults through getOption and throwing when no code fits.
 * The two tables mirror each other: each code 0 to 21 that setViewType writes is read back to the
 * same code by getViewType, so a change to one must be made in the other.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.shared.SViewDefinition;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.util.ByRef;

public class ViewDefinition extends BaseViewDefinition
{
	public int				viewSetID;
	@DoNotSerializeIfNull
	public Map<String, String>				options;

	/**
	 * super runs first, then setViewType fills the inherited type and the options; a
	 * non-predefined definition with a code outside 0 to 21 makes construction throw
	 * IllegalArgumentException.
	 */
	public ViewDefinition(SViewDefinition sViewDef, ViewField[] viewFields, boolean returnVisibilityRules)
	{
		super(sViewDef, viewFields, returnVisibilityRules);
		this.viewSetID = sViewDef.viewSetID;
		setViewType(sViewDef.viewType, sViewDef.isPredefined);
	}

	/**
	 * Sets predefined through the ByRef and returns the code, so the caller gets two results.
	 * Missing options fall back to defaults: grid with no options is text none, size small, giving
	 * 4, and filmstrip with no options gives 14. Example: grid with {text: below, size: large}
	 * returns 12. A null type throws NullPointerException at the first equals.
	 */
	public static int getViewType(String type, Map<String, Object> options, ByRef<Boolean> predefined)
	{
		// "builtin" returns 0 without reading any options, the same number as a normal list, so
		// only the predefined flag tells them apart.
		predefined.value = type.equals("builtin");
		if (predefined.value)
		{
			return 0;
		}
		if (type.equals("list"))
		{
			// Any spacing other than "wide", including an unknown value, gives 0; size is never
			// read for lists.
			String spacing = getOption(options, "spacing", "normal");
			if (spacing.equals("wide"))
			{
				return 1;
			}
			return 0;
		}
		// Read once for both grid and filmstrip; an unknown type also reaches here and then falls
		// through to the throw.
		String size = getOption(options, "size", "small");
		if (type.equals("grid"))
		{
			String text = getOption(options, "text", "none");
			if (text.equals("none"))
			{
				if (size.equals("small"))
				{
					return 4;
				}
				if (size.equals("medium"))
				{
					return 5;
				}
				if (size.equals("large"))
				{
					return 8;
				}
				if (size.equals("huge"))
				{
					return 6;
				}
			}
			else if (text.equals("right"))
			{
				if (size.equals("small"))
				{
					return 2;
				}
				if (size.equals("medium"))
				{
					return 3;
				}
				if (size.equals("large"))
				{
					return 7;
				}
				if (size.equals("huge"))
				{
					return 9;
				}
			}
			else if (text.equals("below"))
			{
				if (size.equals("small"))
				{
					return 10;
				}
				if (size.equals("medium"))
				{
					return 11;
				}
				if (size.equals("large"))
				{
					return 12;
				}
				if (size.equals("huge"))
				{
					return 13;
				}
			}
		}
		else if (type.equals("filmstrip"))
		{
			// Boolean.parseBoolean is true only for "true" ignoring case, so any other text counts
			// as false.
			boolean allThumbnails = Boolean.parseBoolean(getOption(options, "allThumbnails", "false"));
			boolean poster = Boolean.parseBoolean(getOption(options, "poster", "false"));
			// Only some combinations have a code: poster with all thumbnails only at large (20),
			// poster alone at small or medium, all thumbnails alone at medium or large.
			if (poster)
			{
				if (allThumbnails)
				{
					if (size.equals("large"))
					{
						return 20;
					}
				}
				else
				{
					if (size.equals("small"))
					{
						return 18;
					}
					if (size.equals("medium"))
					{
						return 19;
					}
				}
			}
			else if (allThumbnails)
			{
				if (size.equals("medium"))
				{
					return 17;
				}
				if (size.equals("large"))
				{
					return 21;
				}
			}
			else
			{
				if (size.equals("small"))
				{
					return 14;
				}
				if (size.equals("medium"))
				{
					return 15;
				}
				if (size.equals("large"))
				{
					return 16;
				}
			}
		}
		// Reached by unknown types and by option combinations with no code, such as grid with size
		// "tiny".
		throw new IllegalArgumentException("Unrecognised view type '" + type + "' or invalid options " + dumpOptions(options));
	}

	/**
	 * Formats options as {name:value, ...} for the error message, in the map's iteration order; a
	 * null map prints {}.
	 */
	private static String dumpOptions(Map<String, Object> options)
	{
		if (options == null)
		{
			return "{}";
		}
		StringBuilder sb = new StringBuilder();
		for (String name : options.keySet())
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(name).append(":").append(options.get(name));
		}
		return "{" + sb.toString() + "}";
	}

	/**
	 * The predefined flag overrides the code, giving "builtin" with null options whatever viewType
	 * holds. The cases are not in numeric order, but each code from 0 to 21 appears once.
	 */
	private void setViewType(int viewType, boolean predefined)
	{
		if (predefined)
		{
			this.type = "builtin";
			this.options = null;
		}
		else
		{
			switch (viewType)
			{
			case 0:
				type = "list";
				options = buildOptions("spacing", "normal");
				break;

			case 1:
				type = "list";
				options = buildOptions("spacing", "wide");
				break;

			case 2:
				type = "grid";
				options = buildOptions("text", "right", "size", "small");
				break;

			case 3:
				type = "grid";
				options = buildOptions("text", "right", "size", "medium");
				break;

			case 9:
				type = "grid";
				options = buildOptions("text", "right", "size", "huge");
				break;

			case 7:
				type = "grid";
				options = buildOptions("text", "right", "size", "large");
				break;

			case 4:
				type = "grid";
				options = buildOptions("text", "none", "size", "small");
				break;

			case 5:
				type = "grid";
				options = buildOptions("text", "none", "size", "medium");
				break;

			case 6:
				type = "grid";
				options = buildOptions("text", "none", "size", "huge");
				break;

			case 8:
				type = "grid";
				options = buildOptions("text", "none", "size", "large");
				break;

			case 10:
				type = "grid";
				options = buildOptions("text", "below", "size", "small");
				break;

			case 11:
				type = "grid";
				options = buildOptions("text", "below", "size", "medium");
				break;

			case 12:
				type = "grid";
				options = buildOptions("text", "below", "size", "large");
				break;

			case 13:
				type = "grid";
				options = buildOptions("text", "below", "size", "huge");
				break;

			case 14:
				type = "filmstrip";
				options = buildOptions("allThumbnails", "false", "poster", "false", "size", "small");
				break;

			case 15:
				type = "filmstrip";
				options = buildOptions("allThumbnails", "false", "poster", "false", "size", "medium");
				break;

			case 16:
				type = "filmstrip";
				options = buildOptions("allThumbnails", "false", "poster", "false", "size", "large");
				break;

			case 17:
				type = "filmstrip";
				options = buildOptions("allThumbnails", "true", "poster", "false", "size", "medium");
				break;

			case 18:
				type = "filmstrip";
				options = buildOptions("allThumbnails", "false", "poster", "true", "size", "small");
				break;

			case 19:
				type = "filmstrip";
				options = buildOptions("allThumbnails", "false", "poster", "true", "size", "medium");
				break;

			case 20:
				type = "filmstrip";
				options = buildOptions("allThumbnails", "true", "poster", "true", "size", "large");
				break;

			case 21:
				type = "filmstrip";
				options = buildOptions("allThumbnails", "true", "poster", "false", "size", "large");
				break;

			default:
				throw new IllegalArgumentException("Unrecognised view type '" + viewType + "'");
			}
		}
	}

	/**
	 * Takes alternating key and value arguments into a new HashMap; the loop stops at length minus
	 * one, so an odd trailing key is dropped (three arguments store one pair).
	 */
	private Map<String, String> buildOptions(String... pairs)
	{
		Map<String, String> ret = new HashMap<String, String>();
		for (int i = 0; i < pairs.length - 1; i += 2)
		{
			ret.put(pairs[i], pairs[i + 1]);
		}
		return ret;
	}

	/**
	 * A null map, a missing key or a null value all give defval; other values go through toString,
	 * so a Boolean true reads as "true".
	 */
	private static String getOption(Map<String, Object> options, String name, String defval)
	{
		Object value = options != null ? options.get(name) : null;
		return value != null ? value.toString() : defval;
	}
}
