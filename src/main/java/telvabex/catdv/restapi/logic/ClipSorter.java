package telvabex.catdv.restapi.logic;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.restapi.dto.Clip;
import telvabex.catdv.restapi.dto.Timecode;

/**
 * Sorts a clip list in place by one named field, either ascending or in reverse.
 */
public class ClipSorter
{
	// Abstract comparator for sorting clips, keyed by the field it sorts on
	private abstract static class ClipComparator implements Comparator<Clip>
	{
		/**
		 * Lookup key in comparatorLookup; if two comparators share a key, the later one replaces
		 * the earlier in the map.
		 */
		private String field;

		public ClipComparator(String field)
		{
			this.field = field;
		}
	}

	// Supported sort fields
	private static final ClipComparator[] comparators = {
		new ClipComparator("clip.name") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as empty strings
				String v1 = a.name != null ? a.name : "";
				String v2 = b.name != null ? b.name : "";
				// Case is ignored, so "Abc" and "abc" compare equal and keep their existing
				// relative order under the stable sort.
				return v1.compareToIgnoreCase(v2);
			}
		},

		new ClipComparator("clip.bin") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as empty strings
				String v1 = a.bin != null ? a.bin : "";
				String v2 = b.bin != null ? b.bin : "";
				return v1.compareToIgnoreCase(v2);
			}
		},

		new ClipComparator("clip.type") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as empty strings
				String v1 = a.type != null ? a.type : "";
				String v2 = b.type != null ? b.type : "";
				return v1.compareToIgnoreCase(v2);
			}
		},

		new ClipComparator("clip.status") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as empty strings
				String v1 = a.status != null ? a.status : "";
				String v2 = b.status != null ? b.status : "";
				return v1.compareToIgnoreCase(v2);
			}
		},

		new ClipComparator("clip.format") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as empty strings
				String v1 = a.format != null ? a.format : "";
				String v2 = b.format != null ? b.format : "";
				return v1.compareToIgnoreCase(v2);
			}
		},

		new ClipComparator("clip.tape") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as empty strings
				String v1 = a.tape != null ? a.tape : "";
				String v2 = b.tape != null ? b.tape : "";
				return v1.compareToIgnoreCase(v2);
			}
		},

		new ClipComparator("clip.in") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as zero
				int v1 = (a.in != null) ? ((Timecode) a.in).frm : 0;
				int v2 = (b.in != null) ? ((Timecode) b.in).frm : 0;
				// Frame counts are compared by subtraction; for example, frames 250 and 100 give
				// 150, so the first clip sorts after. A missing timecode sorts level with frame 0.
				return v1 - v2;
			}
		},

		new ClipComparator("clip.out") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as zero
				int v1 = (a.out != null) ? ((Timecode) a.out).frm : 0;
				int v2 = (b.out != null) ? ((Timecode) b.out).frm : 0;
				return v1 - v2;
			}
		},

		new ClipComparator("clip.duration") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as zero
				int v1 = (a.duration != null) ? ((Timecode) a.duration).frm : 0;
				int v2 = (b.duration != null) ? ((Timecode) b.duration).frm : 0;
				return v1 - v2;
			}
		},

		new ClipComparator("clip.in2") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as zero
				int v1 = (a.in2 != null) ? ((Timecode) a.in2).frm : 0;
				int v2 = (b.in2 != null) ? ((Timecode) b.in2).frm : 0;
				return v1 - v2;
			}
		},

		new ClipComparator("clip.out2") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as zero
				int v1 = (a.out2 != null) ? ((Timecode) a.out2).frm : 0;
				int v2 = (b.out2 != null) ? ((Timecode) b.out2).frm : 0;
				return v1 - v2;
			}
		},

		new ClipComparator("clip.duration2") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as zero
				int v1 = (a.duration2 != null) ? ((Timecode) a.duration2).frm : 0;
				int v2 = (b.duration2 != null) ? ((Timecode) b.duration2).frm : 0;
				return v1 - v2;
			}
		},

		new ClipComparator("clip.recordedDate") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as Long.MIN_VALUE
				long v1 = (a.recordedDate != null) ? a.recordedDate.longValue() : Long.MIN_VALUE;
				long v2 = (b.recordedDate != null) ? b.recordedDate.longValue() : Long.MIN_VALUE;
				// Longs are compared three-way. Long.MIN_VALUE puts undated clips first when
				// ascending and last when descending.
				return (v1 < v2) ? -1 : (v1 == v2) ? 0 : 1;
			}
		},

		new ClipComparator("clip.modifiedDate") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as Long.MIN_VALUE
				long v1 = (a.modifiedDate != null) ? a.modifiedDate.longValue() : Long.MIN_VALUE;
				long v2 = (b.modifiedDate != null) ? b.modifiedDate.longValue() : Long.MIN_VALUE;
				return (v1 < v2) ? -1 : (v1 == v2) ? 0 : 1;
			}
		},

		new ClipComparator("importSource.importedDate") {
			public int compare(Clip a, Clip b)
			{
				// nulls are treated as Long.MIN_VALUE
				long v1 = (a.importSource != null) ? a.importSource.importedDate : Long.MIN_VALUE;
				long v2 = (b.importSource != null) ? b.importSource.importedDate : Long.MIN_VALUE;
				return (v1 < v2) ? -1 : (v1 == v2) ? 0 : 1;
			}
		}
	};

	// Lookup for comparators based on field name
	private static volatile Map<String, ClipComparator> comparatorLookup = null;

	// Sort clips based on field and direction
	public static void sortClips(List<Clip> clips, String sortField, boolean sortAscending) throws Exception
	{
		// sortField must not be null. "clip" means the existing order: ascending leaves the list
		// untouched, and descending only reverses it.
		if (sortField.equals("clip"))
		{
			// not really sorting
			if (sortAscending == true)
				return;
			// reverse order
			Collections.reverse(clips);
			return;
		}

		// Names that already contain a dot, such as "importSource.importedDate", pass through
		// unchanged.
		if (!(sortField.contains(".")))
		{
			// assume it's the clip namespace, e.g. "name" -> "clip.name"
			sortField = "clip." + sortField;
		}

		// First-time initialisation of field-to-comparator lookup
		if (comparatorLookup == null)
		{
			// Built on first use and reused afterwards; the comparator table is fixed, so the map
			// never changes.
			Map<String, ClipComparator> lookup = new HashMap<String, ClipComparator>();
			for (ClipComparator comparator : comparators)
			{
				lookup.put(comparator.field, comparator);
			}
			comparatorLookup = lookup;
		}

		ClipComparator comparator = comparatorLookup.get(sortField);
		if (comparator == null)
		{
			// An unknown field fails before the list is touched, so the caller's order is kept.
			throw new Exception("Sorting not supported on field '" + sortField + "'.");
		}

		// Collections.sort is stable, and reverseOrder flips comparisons rather than the list, so
		// clips with equal keys keep their current order in both directions.
		Collections.sort(clips, sortAscending ? comparator : Collections.reverseOrder(comparator));
	}
}
