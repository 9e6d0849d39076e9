/*
 * Converts between marker records and the legacy events text, where each line holds a timecode, a
 * space and a name, optionally followed by a tab-separated category, end timecode and description.
 * parseEvents splits the text into lines, turns valid lines into SMarker objects and collects the
 * rest as leftover text. packEvents writes markers back in the same line format. The other methods
 * delegate to the repository from the data context, or feed a clip's events and in and out points
 * into parseEvents.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMarker;
import telvabex.util.ByRef;
import telvabex.util.Timecode;

public class MarkerData
{
	private static final int MAX_MARKER_NAME_LENGTH = 250;
	/**
	 * The break characters are tried in this order of priority when splitting a long name, not by
	 * which one comes first in the text.
	 */
	private static final char[] ENDINGS = new char[] { '\n', '.', '!', '?', ';', ':', ',', ' ' };
	
	/**
	 * Get the markers for the clip.
	 */
	public static SMarker[] getClipMarkers(DataContext context, int clipID)
	{
		SQLRepository repository = context.getRepository();
		return repository.getClipMarkers(clipID);
	}

	/**
	 * Replace the clip's markers.
	 */
    public static void replaceMarkers(DataContext context, int clipID, SMarker[] markers, boolean update)
    {
    	SQLRepository repository = context.getRepository();
    	repository.replaceMarkers(clipID, markers, update);
    }

	
	/**
	 * Convert marker text embedded in the events field into actual marker records.
	 */
	public static SMarker[] convertFromLegacyEvents(DataContext context, SClip clip)
	{
		// The clip's in and out frames bound the accepted timecodes; no result holder is passed,
		// so leftover text is discarded here.
		return parseEvents(clip.ID, clip.events, Timecode.newTimecode(clip.inFrame, clip.tcFmt), Timecode.newTimecode(clip.outFrame, clip.tcFmt), null);
	}
	
	/*
	 * Parse event strings in the legacy embedded notation.
	 * Lines that cannot be parsed are returned in res.
	 */
	public static SMarker[] parseEvents(int clipID, String value, Timecode in, Timecode out, ByRef<String> res)
	{
		if ((value != null) && (value.length() != 0))
		{
			String other = null;
			List<SMarker> markers = new ArrayList<SMarker>();
			for (int s = 0; ; )
			{
				int e = value.indexOf('\n', s);
				String line = (e < 0) ? value.substring(s) : value.substring(s, e);
				int p = line.indexOf(' ');
				// A line can become a marker only if it has a space, is at least 8 characters
				// long, starts with a digit and contains a colon; for example, "01:00:05:00 Intro"
				// passes.
				boolean reject = (p < 0) || (line.length() < 8) || !Character.isDigit(line.charAt(0)) || (line.indexOf(':') < 0);
				Timecode tc = null;
				String name = null;
				try
				{
					if (!reject)
					{
						tc = (in == null) ? Timecode.newTimecode(line.substring(0, p)) : Timecode.newTimecode(in.getFormat(), line.substring(0, p));
						// When in is given, the timecode is parsed in in's format and must fall
						// between in and out; when in is absent, no range check is made.
						if ((in != null) && !tc.within(in, out))
							reject = true;
						else
							name = line.substring(p + 1);	
					}
				}
				catch (Exception ex) { reject = true; }
				// Rejected lines, including those whose timecode failed to parse, are joined with
				// newlines into other.
				if (reject)
				{
					if (markers != null)
					{
						if (other == null)
							other = line;
						else
							other += "\n" + line;
					}
				}
				else
				{
					int t = name.indexOf('\t');
					String category = null;
					Timecode endTC = null;
					String description = null;
					
					// After the first space the layout is name, tab, category, tab, end timecode,
					// tab, description; a tab at index 0 is not treated as a separator.
					if (t > 0)
					{
						int u = name.indexOf('\t', t + 1);
						if (u > 0)
						{
							try									
							{
								int v = name.indexOf('\t', u + 1);
								category = name.substring(t + 1, u);
								if (v > 0)
								{
									description = name.substring(v + 1);
									// The description is taken before the end timecode is parsed,
									// so if that parse throws, the category and description are
									// kept and only the name is trimmed.
									endTC = (in == null) ? Timecode.newTimecode(name.substring(u + 1, v)) : Timecode.newTimecode(in.getFormat(), name.substring(u + 1, v));
								} else {
									endTC = (in == null) ? Timecode.newTimecode(name.substring(u + 1)) : Timecode.newTimecode(in.getFormat(), name.substring(u + 1));
								}
								
								name = name.substring(0, t);
							}
							catch (Exception ex) { ex.printStackTrace(); name = name.substring(0, t); }
						}
						else
						{
							// With a single tab, everything after it is the category, and no end
							// timecode or description is set.
							category = name.substring(t + 1);
							name = name.substring(0, t);
						}
					}
					
					/*
					 * If the name is longer than the max permitted, we need to split 
					 * long text after the first sentence or so.
					 */
                    if ((name.length() > MAX_MARKER_NAME_LENGTH) && (name != null) && (name.length() > MAX_MARKER_NAME_LENGTH + 5)) {
                        // Only names longer than 255 characters are split, and the search window
                        // is their first 255 characters.
                        String repackName = name.substring(0, MAX_MARKER_NAME_LENGTH + 5);
                        
                        //look for a good place to break the text
                        int endPos = -1;
                        for (char ending : ENDINGS) {
                            // Each ending is searched from index 4 onward, and the first ending in
                            // the list that occurs at all decides the break; so a newline at
                            // position 40 wins over a full stop at position 10.
                            endPos = repackName.indexOf(ending, 4);
                            if (endPos > 0) break;
                        }
                        
                        if (endPos < 0) {
                        	// When no break character is found, the cut falls after the first 256
                        	// characters.
                        	endPos = MAX_MARKER_NAME_LENGTH + 5;
                        }
                        
                        //move the rest of the name into the description
                        String repackDesc = name.substring(endPos + 1).trim();
                        name = name.substring(0, endPos + 1).trim();
                        // The cut-off remainder goes ahead of any existing description, joined by
                        // U+23CE, the same character packEvents uses for line breaks.
                        description = (description == null) ? repackDesc : (repackDesc + "\u23ce" + description);
                    }
                    
					// A missing end timecode gives a null out frame.
					SMarker event = new SMarker(clipID, name, category, tc.getFrames(), endTC != null ? endTC.getFrames() : null, description);
					if ((markers.size() == 0) && (s > 0) && (other == null))
						other = value.substring(0, s);
					markers.add(event);
				}
				if (e < 0)
					break;
				s = e + 1;
			}

			// Leftover text that is only whitespace is not reported; when res is given it receives
			// the leftover, which is null if every line parsed.
			if ((other != null) && (other.trim().length() > 0) && (markers != null))
			{
				System.out.println("** Failed to fully parse events from: " + value);
				System.out.println("** Clip " + in + " - " + out + ", Remainder is '" + other + "'");
				if (res != null)
					res.value = other;
			}
			else if (res != null)
				res.value = (markers == null) ? value : other;

			return markers.toArray(new SMarker[markers.size()]);
		}
		// Null or empty input yields null rather than an empty array.
		return null;
		
	}
	
	/*
	 * Convert a list of markers to a string.
	 * This is the reverse process of parsing events.
	 */
	public static String packEvents(List<SMarker> markers, short tcFmt)
	{
		// Returns null for a null or empty list, matching parseEvents on empty text.
		if ((markers != null) && (markers.size() != 0))
		{
			StringBuffer buff = new StringBuffer();
			for (SMarker marker : markers)
			{
				buff.append(Timecode.newTimecode(marker.inFrame, tcFmt).getText());
				buff.append(" ");
				buff.append(marker.name);
				// Trailing fields are written only as needed, and a marker without a category but
				// with an end timecode gets an empty category field, as in "TC name\t\tTC2", so
				// positions stay aligned for parseEvents.
				if ((marker.category != null) || (marker.outFrame != null) || (marker.description != null))
				{
					buff.append("\t");
					if (marker.category != null)
						buff.append(marker.category);
					if ((marker.outFrame != null) || (marker.description != null))
					{
						buff.append("\t");
						if (marker.outFrame != null)
							buff.append(Timecode.newTimecode(marker.outFrame, tcFmt).getText());
						if (marker.description != null) 
						{
							buff.append("\t");
							// Carriage returns and line feeds are mapped to U+23CE.
							buff.append(marker.description.replace('\r', '\u23ce').replace('\n', '\u23ce'));
						}
					}
				}
				// Every marker ends with a newline, so parseEvents later sees a final empty line;
				// that line is rejected but is blank, so it triggers no report.
				buff.append("\n");
			}
			return buff.toString();
		}
		return null;
	}
}
