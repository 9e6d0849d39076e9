/*
 * Sorts a list of REST clip objects in place by a named field and direction. Fixed comparators are
 * keyed by field names such as "clip.name" and gathered into a lookup map on first use, while user
 * fields written as clip[name] get a comparator built for that call. Text fields compare
 * case-insensitively with null read as empty, time fields compare their secs with null read as
 * 0.0, and dates use Long.MIN_VALUE for null so missing dates come first in ascending order. Both
 * sortField and sortDir must be non-null.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.restapi.dto.assets.Clip;

public class ClipSorter
{
	/**
	 * For the fixed comparators field is the lookup key; for the user-field comparator it is the
	 * user field name passed to getString.
	 */
	private static abstract class ClipComparator implements Comparator<Clip>
	{
		protected String field;
		public ClipComparator(String field) {this.field = field;}
	}
	
	/**
	 * Entries are found by field key, not by array position; if two entries share a key the later
	 * one replaces the earlier in the lookup map.
	 */
	private static final ClipComparator comparators[] = 
	{
		/* CLIP */
		new ClipComparator("clip.name")
		{
			public int compare(Clip clip1,Clip clip2) {
				String name1 = clip1.name != null ? clip1.name : "";
				String name2 = clip2.name != null ? clip2.name : "";
				return name1.compareToIgnoreCase(name2);
			}
		},
		new ClipComparator("clip.bin")
		{
			public int compare(Clip clip1,Clip clip2) {
				String v1 = clip1.bin != null ? clip1.bin : "";
				String v2 = clip2.bin != null ? clip2.bin : "";
				return v1.compareToIgnoreCase(v2);
			}
		},
		new ClipComparator("clip.type")
		{
			public int compare(Clip clip1,Clip clip2) {
				String v1 = clip1.type != null ? clip1.type : "";
				String v2 = clip2.type != null ? clip2.type : "";
				return v1.compareToIgnoreCase(v2);
			}
		},
		new ClipComparator("clip.status")
		{
			public int compare(Clip clip1,Clip clip2) {
				String v1 = clip1.status != null ? clip1.status : "";
				String v2 = clip2.status != null ? clip2.status : "";
				return v1.compareToIgnoreCase(v2);
			}
		},
		new ClipComparator("clip.format")
		{
			public int compare(Clip clip1,Clip clip2) {
				String v1 = clip1.format != null ? clip1.format : "";
				String v2 = clip2.format != null ? clip2.format : "";
				return v1.compareToIgnoreCase(v2);
			}
		},
		new ClipComparator("clip.tape")
		{
			public int compare(Clip clip1,Clip clip2) {
				String v1 = clip1.tape != null ? clip1.tape : "";
				String v2 = clip2.tape != null ? clip2.tape : "";
				return v1.compareToIgnoreCase(v2);
			}
		},
		new ClipComparator("clip.in")
		{
			public int compare(Clip clip1,Clip clip2) {
				double v1 = clip1.in!=null ? clip1.in.secs : 0.0;
				double v2 = clip2.in!=null ? clip2.in.secs : 0.0;
				// Returns -1, 0 or 1 by comparing the two second counts directly.
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		new ClipComparator("clip.out")
		{
			public int compare(Clip clip1,Clip clip2) {
				double v1 = clip1.out!=null ? clip1.out.secs : 0.0;
				double v2 = clip2.out!=null ? clip2.out.secs : 0.0;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		new ClipComparator("clip.duration")
		{
			public int compare(Clip clip1,Clip clip2) {
				double v1 = clip1.duration!=null ? clip1.duration.secs : 0.0;
				double v2 = clip2.duration!=null ? clip2.duration.secs : 0.0;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		new ClipComparator("clip.in2")
		{
			public int compare(Clip clip1,Clip clip2) {
				double v1 = clip1.in2!=null ? clip1.in2.secs : 0.0;
				double v2 = clip2.in2!=null ? clip2.in2.secs : 0.0;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		new ClipComparator("clip.out2")
		{
			public int compare(Clip clip1,Clip clip2) {
				double v1 = clip1.out2!=null ? clip1.out2.secs : 0.0;
				double v2 = clip2.out2!=null ? clip2.out2.secs : 0.0;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		new ClipComparator("clip.duration2")
		{
			public int compare(Clip clip1,Clip clip2) {
				double v1 = clip1.duration2!=null ? clip1.duration2.secs : 0.0;
				double v2 = clip2.duration2!=null ? clip2.duration2.secs : 0.0;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		new ClipComparator("clip.recordedDate")
		{
			public int compare(Clip clip1,Clip clip2) {
				// A missing recorded date sorts before every real date ascending and after them
				// all descending.
				long v1 = clip1.recordedDate!=null ? clip1.recordedDate : Long.MIN_VALUE;
				long v2 = clip2.recordedDate!=null ? clip2.recordedDate : Long.MIN_VALUE;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		new ClipComparator("clip.modifiedDate")
		{
			public int compare(Clip clip1,Clip clip2) {
				long v1 = clip1.modifiedDate!=null ? clip1.modifiedDate : Long.MIN_VALUE;
				long v2 = clip2.modifiedDate!=null ? clip2.modifiedDate : Long.MIN_VALUE;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		/* media */
		new ClipComparator("media.modifiedDate")
		{
			public int compare(Clip clip1,Clip clip2) {
				// A clip with no media object is treated as the earliest media modification date.
				long v1 = clip1.media!=null ? clip1.media.modifiedDate : Long.MIN_VALUE;
				long v2 = clip2.media!=null ? clip2.media.modifiedDate : Long.MIN_VALUE;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		},
		/* import info */
		new ClipComparator("importSource.importedDate")
		{
			public int compare(Clip clip1,Clip clip2) {
				// A clip with no import source is treated as the earliest import date.
				long v1 = clip1.importSource!=null ? clip1.importSource.importedDate : Long.MIN_VALUE;
				long v2 = clip2.importSource!=null ? clip2.importSource.importedDate : Long.MIN_VALUE;
				return v1<v2 ? -1 : v1==v2 ? 0 : 1;
			}
		}
	};
	
	/**
	 * Built once, lazily; the map is filled in a local variable and only then assigned, so other
	 * threads see either null or a complete map, and a race only means building it twice.
	 */
	private static volatile Map<String, ClipComparator> comparatorLookup = null;
	
	public static void sortClips(List<Clip> clips,String sortField,String sortDir) throws Exception
	{
		if(sortField.equals("clip"))
		{
			if (sortDir.equalsIgnoreCase("DESC")) // default = ASC = sequential index order, so here we do desc = sequential backwards
				Collections.reverse(clips);
		}
		else
		{
			// Bare names get the clip prefix: "name" becomes "clip.name", while
			// "media.modifiedDate" and "clip[Rating]" are left as they are.
			if(!sortField.contains(".") && !sortField.startsWith("clip["))
				sortField = "clip." + sortField;

			ClipComparator comparator;
			// The user field name is the text between the first '[' and the last ']', so
			// "clip[my.field]" gives "my.field"; without a closing ']' substring throws
			// StringIndexOutOfBoundsException.
			if(sortField.startsWith("clip["))
			{
				/* user field given as clip[fieldName] */
				String userField = sortField.substring(sortField.indexOf('[')+1, sortField.lastIndexOf(']'));
				comparator = new ClipComparator(userField)
				{
					public int compare(Clip clip1,Clip clip2)
					{
						// A clip with no user fields, or without this field, compares as an empty
						// string.
						String v1 = clip1.userFields!=null ? clip1.userFields.getString(field) : null, v2 = clip2.userFields!=null ? clip2.userFields.getString(field) : null;
						if(v1==null) v1="";
						if(v2==null) v2="";
						return v1.compareToIgnoreCase(v2);
					}
				};
			}
			else
			{
				if(comparatorLookup==null)
				{
					Map<String, ClipComparator> lookup=new HashMap<>();
					for(ClipComparator c:comparators)
						lookup.put(c.field, c);
					comparatorLookup=lookup;
				}
				
				comparator = comparatorLookup.get(sortField);
				// Unknown field names, including mistyped prefixed ones, fail here rather than
				// leaving the list unsorted.
				if(comparator==null) 
					throw new Exception("Sorting not supported on field '" + sortField + "'.");
			}
			
			// Any sortDir other than DESC, in any case, sorts ascending; Collections.sort is
			// stable, so clips with equal keys keep their input order in both directions.
			Collections.sort(clips, sortDir.equalsIgnoreCase("DESC") ? Collections.reverseOrder(comparator) : comparator);
		}
	}
}
