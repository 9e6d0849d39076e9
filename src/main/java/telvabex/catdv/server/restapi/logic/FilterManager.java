package telvabex.catdv.server.restapi.logic;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.assets.ClipType;
import telvabex.catdv.server.restapi.dto.assets.SourceMedia;
import telvabex.catdv.server.restapi.dto.metadata.BaseViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.dto.metadata.ViewField;
import telvabex.catdv.server.restapi.dto.query.Filter;
import telvabex.catdv.server.restapi.dto.query.FilterValue;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.util.ByRef;
import telvabex.util.Timestamp;

public class FilterManager {

	// maximal number of items to include in a filter
	private static final int MAX_FILTER_ITEMS = 32;

	// user fields (clip[xxx]) with values longer than this are ignored in
	// filter (unless the field is explicitly included by the view)
	private static final int MAX_FILTER_VALUE_LENGTH = 42;

	// filter field types
	private static final int FIELD_TYPE_TEXT = 1; // text field
	private static final int FIELD_TYPE_NUMBER = 2; // numeric field
	private static final int FIELD_TYPE_BOOL = 3; // boolean (checkbox)
	private static final int FIELD_TYPE_DATE = 4; // date field
	private static final int FIELD_TYPE_FORMAT = 5; // Audio/Video format fields
													// (treat them as text but
													// generate different query
													// operator)
	private static final int FIELD_TYPE_USER = 6; // User field (display user
													// names, but query using
													// user ids)
	private static final int FIELD_TYPE_CATALOG = 7; // Catalog field (display
														// catalog names, but
														// query using catalog
														// ids)
	private static final int FIELD_TYPE_GROUP = 8; // Group field (display group
													// names, but query using
													// group ids)
	private static final int FIELD_TYPE_CLIP_TYPE = 9; // Clip type filter
	// (display-friendly names, but query uses id numbers)
	private static final int FIELD_TYPE_ASPECT_RATIO = 10; // Aspect ratio
															// filter
	// (pretty-looking values, can't query by the exact value -- it is a float)

	private static class FilterInfo {
		public String ID; // field identifier, as used by the builtin catdv
							// fields
		public String name; // display name
		public String field; // actual field selector on the clip
		public int fieldType; // field type

		public FilterInfo(String ID, String name, String field, int fieldType) {
			this.ID = ID;
			this.name = name;
			this.field = field;
			this.fieldType = fieldType;
		}
	}

	/**
	 * list of permanent filters, at the moment these are hardcoded
	 */
	private static final FilterInfo[] FILTER_FIELDS = {
			new FilterInfo("ASP", "Aspect Ratio", "media.aspectRatio", FIELD_TYPE_ASPECT_RATIO),
			new FilterInfo("AF", "Audio", "media.audioFormat", FIELD_TYPE_FORMAT),
			new FilterInfo("BN", "Bin", "bin", FIELD_TYPE_TEXT),
			new FilterInfo("CAT", "Catalog", "catalog.ID", FIELD_TYPE_CATALOG),
			new FilterInfo("CGRP", "Catalog Group", "catalog.groupID", FIELD_TYPE_GROUP),
			new FilterInfo("OWNER", "Clip Owner", "userID", FIELD_TYPE_USER),
			new FilterInfo("RD1", "Date", "recordedDate", FIELD_TYPE_DATE),
			new FilterInfo("FF", "Format", "format", FIELD_TYPE_FORMAT),
			new FilterInfo("HID", "Hidden", "hidden", FIELD_TYPE_BOOL),
			new FilterInfo("ID1", "Import Date", "importSource.importedDate", FIELD_TYPE_DATE),
			new FilterInfo("IS2", "Import Source", "importSource.file", FIELD_TYPE_TEXT),
			new FilterInfo("MK", "Marked", "marked", FIELD_TYPE_BOOL),
			new FilterInfo("OR", "Orientation", "orientation", FIELD_TYPE_NUMBER),
			new FilterInfo("RTG", "Rating", "rating", FIELD_TYPE_NUMBER),
			new FilterInfo("STS", "Status", "status", FIELD_TYPE_TEXT),
			new FilterInfo("TP", "Tape", "tape", FIELD_TYPE_TEXT),
			new FilterInfo("TY4", "Type", "type", FIELD_TYPE_CLIP_TYPE),
			new FilterInfo("VF", "Video", "media.videoFormat", FIELD_TYPE_FORMAT) };

	public static List<Filter> getFilters(CatDVRestRequestContext context, List<Clip> clips) throws Exception {
		List<Filter> filters = new ArrayList<Filter>();

		// some fields are not allowed to be filterable (due to view's
		// configuration)
		// if so -- filterableFields points to a set of allowed fields, if there
		// is
		// no limit -- filterableFields is null
		Set<String> filterableFields = null;

		// get the list of fields defined in view config
		ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
		includeParams.includeFields = true;
		includeParams.includeFieldDefs = true;

		// 6 = filter view definitions
		List<BaseViewDefinition> filterDefinitions = ViewManager.getViewDefinitions(context,
				6, null, includeParams);
		// Only the first filter view definition is used. With none, filterableFields stays null
		// and every field may be filtered.
		if (filterDefinitions.size() > 0) {
			filterableFields = new HashSet<String>();
			BaseViewDefinition filtersDefinition = filterDefinitions.get(0);
			for (ViewField filterField : filtersDefinition.fields) {
				// Builtin fields are matched by their short ID (for example "ASP"), user fields by
				// their identifier. FilterInfo.ID values and view field keys must use the same
				// scheme.
				filterableFields.add(filterField.fieldDefinition.isBuiltin ? filterField.fieldDefinition.ID
						: filterField.fieldDefinition.identifier);
			}
		}

		// build a filter for each of the builtin filter fields
		for (FilterInfo filterInfo : FILTER_FIELDS) {
			// filter out fields which are not allow by view definition
			if (filterableFields != null && !filterableFields.contains(filterInfo.ID)) {
				continue;
			}
			// Each filter gets a fresh counter, which the builder increments once per distinct
			// value it keeps.
			ByRef<Integer> numDistinctValues = new ByRef<Integer>(0);
			Filter filter;
			switch (filterInfo.fieldType) {
			case FIELD_TYPE_FORMAT: {
				List<String> formats = getAllTextValues(clips, filterInfo.field);
				filter = new Filter(filterInfo.name, filterInfo.field, "startsWith",
						buildFormatFilter(formats, numDistinctValues));
				break;
			}
			// The default case covers FIELD_TYPE_TEXT. Its position inside the switch has no
			// effect, because each case ends with break.
			default: {
				List<String> textValues = getAllTextValues(clips, filterInfo.field);
				filter = new Filter(filterInfo.name, filterInfo.field, "startsWith",
						buildTextFilter(textValues, numDistinctValues));
				break;
			}
			case FIELD_TYPE_NUMBER: {
				List<String> numberValues = getAllNumericValues(clips, filterInfo.field);
				filter = new Filter(filterInfo.name, filterInfo.field, "eq",
						buildTextFilter(numberValues, numDistinctValues));
				break;
			}
			case FIELD_TYPE_BOOL: {
				List<FilterValue> booleanValues = getAllBooleanValues(clips, filterInfo);
				filter = new Filter(filterInfo.name, filterInfo.field, "eq",
						buildFilter(booleanValues, numDistinctValues));
				break;
			}
			case FIELD_TYPE_DATE: {
				List<Timestamp> dates = getAllDates(clips, filterInfo.field);
				filter = new Filter(filterInfo.name, filterInfo.field, "between",
						buildDateFilter(dates, numDistinctValues));
				break;
			}
			case FIELD_TYPE_CATALOG: {
				List<FilterValue> users = getAllCatalogs(clips);
				filter = new Filter(filterInfo.name, filterInfo.field, "eq",
						buildFilter(users, numDistinctValues));
				break;
			}
			case FIELD_TYPE_USER: {
				List<FilterValue> users = getAllUsers(context, clips, filterInfo.field);
				filter = new Filter(filterInfo.name, filterInfo.field, "eq",
						buildFilter(users, numDistinctValues));
				break;
			}
			case FIELD_TYPE_GROUP: {
				List<FilterValue> users = getAllGroups(context, clips, filterInfo.field);
				filter = new Filter(filterInfo.name, filterInfo.field, "eq",
						buildFilter(users, numDistinctValues));
				break;
			}
			case FIELD_TYPE_CLIP_TYPE: {
				List<FilterValue> users = getAllClipTypes(context, clips);
				filter = new Filter(filterInfo.name, filterInfo.field, "isOneOf",
						buildFilter(users, numDistinctValues));
				break;
			}
			case FIELD_TYPE_ASPECT_RATIO: {
				List<FilterValue> values = getAllAspectRatios(clips);
				filter = new Filter(filterInfo.name, filterInfo.field, "between",
						buildFilter(values, numDistinctValues));
				break;
			}
			}
			// Don't return fields (including user fields) which have 1 or 0
			// distinct values, we already know that there is no filtering
			// to do with them! Also if there are more than X different values,
			// skip it as well, because either it makes no sense to filter by
			// them
			// that many ie. by Name, or maybe takes too long to show
			// Note: this also handles the situation where someone has queries
			// no clips!
			if (numDistinctValues.value > 1 && numDistinctValues.value < MAX_FILTER_ITEMS) {
				// A builtin filter is kept only with 2 to MAX_FILTER_ITEMS - 1 distinct values,
				// for example 2 to 31. With no clips the count is 0, so nothing is added.
				filters.add(filter);
			}
		}

		// Extract user fields from the clip array. our filters will be based
		// both on the common fields, and user defined fields
		filters.addAll(buildUserFieldFilters(context, clips, filterableFields));

		return filters;
	}

	private static class UserFieldInfo {
		public String name;
		public SortedSet<String> distinctValues = new TreeSet<String>();
		public boolean isMultivalue = false;
		public boolean rejected = false; // a flag, if set, it means that the
											// field has no definition or too
											// long values, so we don't
											// want to use this in a filter
		public boolean explicitlyIncluded = false; // flag, if set, the filter
													// is
		// explicitly allowed by the current view
		// configuration
	}

	private static List<Filter> buildUserFieldFilters(DataContext context, List<Clip> clips,
			Set<String> filterableFields) {
		// start by going through the input array of clips, and collect all user
		// fields into a hashmap
		Map<String, UserFieldInfo> userFieldInfoLookup = new HashMap<String, UserFieldInfo>();

		int numClips = clips.size();

		for (Clip clip : clips) {
			MetadataFields userFields = clip.userFields;
			if (userFields == null) {
				continue;
			}
			String[] valueArray;
			for (String userFieldIdentifier : userFields.getMemberNames()) {
				// filter out user fields which shouldn't be presented to user
				// according to the view configuration
				if (filterableFields != null && !filterableFields.contains(userFieldIdentifier)) {
					continue;
				}

				Object objValue = userFields.get(userFieldIdentifier);
				if (objValue != null) {
					if (objValue instanceof String[]) {
						valueArray = (String[]) objValue;
					} else {
						// force into array format using toString
						valueArray = new String[] { objValue.toString() };
					}
				} else {
					// treat empty values as ""
					valueArray = new String[] { "" };
				}

				UserFieldInfo userFieldInfo = userFieldInfoLookup.get(userFieldIdentifier);

				if (userFieldInfo == null) {
					userFieldInfo = new UserFieldInfo();
					userFieldInfoLookup.put(userFieldIdentifier, userFieldInfo);

					// figure a name for this field (2 = user field definitions)
					SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context,
							2, userFieldIdentifier);

					if (fieldDefinition != null) {
						userFieldInfo.name = fieldDefinition.name;
						userFieldInfo.isMultivalue = fieldDefinition.isMultivalue;
						// At this point a non-null filterableFields always contains this
						// identifier, because other identifiers were skipped above. So whenever a
						// filter view exists, every defined user field counts as explicitly
						// included and skips both the length limit and the count limit.
						userFieldInfo.explicitlyIncluded = filterableFields != null
								&& filterableFields.contains(userFieldIdentifier);
					} else {
						userFieldInfo.rejected = true;
					}
				}

				// skip field if it's been marked as rejected
				if (userFieldInfo.rejected) {
					continue;
				}

				for (String value : valueArray) {
					// Make sure we don't include really long user fields into
					// the filter.. they just waste our memory
					// Note the exception: If the view definition was set up to
					// explicitly include this specific field, we include it to
					// the filter regardless of it's length
					if (value.length() > MAX_FILTER_VALUE_LENGTH && !userFieldInfo.explicitlyIncluded) {
						userFieldInfo.rejected = true;
					} else {
						// (let's try to trim that value..)
						userFieldInfo.distinctValues.add(value.trim());
					}
				}
			}
		}

		// create the relevant filter for each user field
		List<Filter> filters = new ArrayList<Filter>();
		// HashMap iteration gives user field filters in no defined order. They always come after
		// the builtin filters.
		for (String userFieldIdentifier : userFieldInfoLookup.keySet()) {
			UserFieldInfo userFieldInfo = userFieldInfoLookup.get(userFieldIdentifier);

			int numDistinctValues = userFieldInfo.distinctValues.size()
					- (userFieldInfo.distinctValues.contains("") ? 1 : 0);

			// skip rejected fields
			if (userFieldInfo.rejected) {
				continue;
			}

			// skip fields not defining any possible filtering due to too few
			// values
			if (numDistinctValues < 2) {
				continue;
			}

			// skip fields containing too many distinct values, unless the field
			// has
			// been explicitly used in this view and not something called up
			// dynamically outside of view configuration
			if (numDistinctValues > MAX_FILTER_ITEMS && !userFieldInfo.explicitlyIncluded) {
				continue;
			}

			List<FilterValue> filterValues = new ArrayList<FilterValue>();
			for (String value : userFieldInfo.distinctValues) {
				if (value.length() > 0) {
					filterValues.add(new FilterValue(value, value));
				}
			}

			String filterOp = userFieldInfo.isMultivalue ? "includes" : "startsWith";
			filters.add(new Filter(userFieldInfo.name, "clip[" + userFieldIdentifier + "]", filterOp,
					filterValues.toArray(new FilterValue[filterValues.size()])));
		}

		return filters;
	}

	/**
	 * Collects the user ID values of given clips and builds FilterValue
	 * wrapper objects for each value, named by the user name
	 * 
	 * @param context
	 * @param clips
	 * @param fieldSelector
	 * @throws Exception
	 */
	private static List<FilterValue> getAllUsers(DataContext context, List<Clip> clips, String fieldSelector)
			throws Exception {

		List<FilterValue> users = new ArrayList<FilterValue>();
		List<Object> values = getAllValues(clips, fieldSelector);
		for (Object value : values) {
			// The selected field must hold Integer values. Any other type fails the cast.
			users.add(new FilterValue(PermissionsData.getUserName(context, (Integer) value), value.toString()));
		}

		return users;
	}

	/**
	 * Collects the group ID values of given clips and builds FilterValue
	 * wrapper objects for each value, named by the group name
	 * 
	 * @param context
	 * @param clips
	 * @param fieldSelector
	 * @throws Exception
	 */
	private static List<FilterValue> getAllGroups(DataContext context, List<Clip> clips, String fieldSelector)
			throws Exception {

		List<FilterValue> groups = new ArrayList<FilterValue>();
		List<Object> values = getAllValues(clips, fieldSelector);
		for (Object value : values) {
			// The selected field must hold Integer values. Any other type fails the cast.
			groups.add(new FilterValue(PermissionsData.getGroupName(context, (Integer) value), value.toString()));
		}

		return groups;
	}

	/**
	 * Builds FilterValue objects for the clip types represented in given clips
	 * 
	 * @param context
	 * @param clips
	 * @throws Exception
	 */
	private static List<FilterValue> getAllClipTypes(DataContext context, List<Clip> clips) throws Exception {

		List<FilterValue> groups = new ArrayList<FilterValue>();
		for (Clip clip : clips) {
			// The string "subclip" is shown and queried as "clip".
			String clipType = clip.type.equals("subclip") ? "clip" : clip.type;

			// if we do speficic filtering by clip type, we need to do those
			// subclip too, not only clips
			short[] typeIDs = ClipType.getTypeIds(clipType);

			// makes a long string of type IDs, separated by commas
			StringBuilder csv = new StringBuilder();
			for (int i = 0; i < typeIDs.length; i++) {
				if (i > 0) {
					csv.append(',');
				}
				csv.append(typeIDs[i]);
			}

			// One entry is added per clip. Duplicates are removed later by display name in
			// buildFilter, and the value is the comma-separated ID list used by "isOneOf".
			groups.add(new FilterValue(ClipType.getDisplayName(clipType), csv.toString()));
		}

		return groups;
	}

	/**
	 * Builds FilterValue wrapper objects for the catalogs of given clips
	 * 
	 * @param clips
	 * @throws Exception
	 */
	private static List<FilterValue> getAllCatalogs(List<Clip> clips) throws Exception {

		List<FilterValue> catalogs = new ArrayList<FilterValue>();

		for (Clip clip : clips) {
			// skip clips without a named catalog
			if (clip.catalog != null && clip.catalog.name != null) {
				// The value is the clip's catalogID while the label is the catalog's name. Clips
				// without a catalog name are left out entirely.
				catalogs.add(new FilterValue(clip.catalog.name, Integer.toString(clip.catalogID)));
			}
		}
		return catalogs;
	}

	/**
	 * Builds FilterValue wrapper objects for the media aspect ratios of given
	 * clips, each covering a small range around the exact value
	 * 
	 * @param clips
	 * @throws Exception
	 */
	private static List<FilterValue> getAllAspectRatios(List<Clip> clips) throws Exception {

		List<FilterValue> aspectRatios = new ArrayList<FilterValue>();

		for (Clip clip : clips) {
			// skip clips without media or aspect ratio
			if (clip.media != null && clip.media.aspectRatio != null) {
				float aspectRatio = clip.media.aspectRatio;
				String aspectRatioName = SourceMedia.formatAspectRatio(aspectRatio);
				// An exact float cannot be matched with "between", so each ratio becomes a narrow
				// range of plus or minus 0.0001. For example, 1.5 gives roughly 1.4999 to 1.5001.
				aspectRatios.add(new FilterValue(
						aspectRatioName
						,Float.toString(aspectRatio - 0.0001f)
						,Float.toString(aspectRatio + 0.0001f))
						);
			}
		}
		return aspectRatios;
	}

	/**
	 * Collects the boolean values of given clips and builds FilterValue
	 * wrapper objects for each value
	 * 
	 * @param clips
	 * @param filterInfo
	 * @throws Exception
	 */
	private static List<FilterValue> getAllBooleanValues(List<Clip> clips, FilterInfo filterInfo) throws Exception {

		List<FilterValue> users = new ArrayList<FilterValue>();
		List<Object> values = getAllValues(clips, filterInfo.field);
		for (Object value : values) {
			boolean isTrue = (Boolean) value;
			// Labels become the filter name or "Not " plus the name, for example "Hidden" and "Not
			// Hidden". The value is "true" or "false".
			users.add(new FilterValue(isTrue ? filterInfo.name : "Not " + filterInfo.name, value.toString()));
		}

		return users;
	}

	/**
	 * Collects the date field values out of the reflected clips list and
	 * returns a plain List of those values
	 * 
	 * @param clips
	 * @param fieldSelector
	 * @throws Exception
	 */
	private static List<Timestamp> getAllDates(List<Clip> clips, String fieldSelector) throws Exception {

		List<Timestamp> dates = new ArrayList<Timestamp>();

		List<Object> values = getAllValues(clips, fieldSelector);
		for (Object value : values) {
			// The selected field must hold Long values, used as the Timestamp time value.
			dates.add(new Timestamp((Long) value));
		}

		return dates;
	}

	/**
	 * Collects the text field values out of the reflected clips list and
	 * returns a plain List of those values
	 * 
	 * @param clips
	 * @param fieldSelector
	 * @throws Exception
	 */
	private static List<String> getAllTextValues(List<Clip> clips, String fieldSelector) throws Exception {

		List<String> textValues = new ArrayList<String>();

		List<Object> values = getAllValues(clips, fieldSelector);
		for (Object value : values) {
			// The selected field must hold String values. Any other type fails the cast.
			textValues.add((String) value);
		}

		return textValues;
	}

	/**
	 * Collects the numeric field values out of the reflected clips list and
	 * returns a plain List of their string forms
	 * 
	 * @param clips
	 * @param fieldSelector
	 * @throws Exception
	 */
	private static List<String> getAllNumericValues(List<Clip> clips, String fieldSelector) throws Exception {

		List<String> textValues = new ArrayList<String>();

		List<Object> values = getAllValues(clips, fieldSelector);
		for (Object value : values) {
			textValues.add(value.toString());
		}

		return textValues;
	}

	/**
	 * Handles expression parsing and takes care of getting all non-null values
	 * of given field from given clips list
	 * 
	 * @param clips
	 * @param fieldSelector
	 * @throws Exception
	 */
	private static List<Object> getAllValues(List<Clip> clips, String fieldSelector) throws Exception {

		Field clipField;
		Field childObjectField = null;

		int dotIndex = fieldSelector.indexOf('.');
		// Only one level of nesting is supported: "a.b.c" looks for a field literally named "b.c".
		// getField only finds public fields and throws NoSuchFieldException for unknown names.
		if (dotIndex != -1) {

			String clipFieldName = fieldSelector.substring(0, dotIndex);
			String childObjectFieldName = fieldSelector.substring(dotIndex + 1);

			clipField = Clip.class.getField(clipFieldName);
			childObjectField = clipField.getType().getField(childObjectFieldName);

		} else {

			// we search for a field in clip type, if not found the getField
			// method
			// will throw an exception...
			clipField = Clip.class.getField(fieldSelector);
		}

		List<Object> values = new ArrayList<Object>();

		Object childObject;
		Object value;

		for (Clip clip : clips) {

			value = null;
			if (childObjectField == null) {
				value = clipField.get(clip);
			} else {
				childObject = clipField.get(clip);
				// Clips whose parent object is null are skipped, like null values, so the result
				// can be shorter than the clip list.
				if (childObject != null) {
					value = childObjectField.get(childObject);
				}
			}

			if (value != null) {
				values.add(value);
			}
		}

		return values;
	}

	private static FilterValue[] buildFilter(List<FilterValue> values, ByRef<Integer> numDistinctValues) {

		List<FilterValue> filterValues = new ArrayList<FilterValue>();

		// This sorts the caller's list in place. Deduplication below compares names only, so
		// entries with the same name but different values (for example two catalogs sharing a
		// name) keep only the first after sorting.
		Collections.sort(values, new Comparator<FilterValue>() {
			@Override
			public int compare(FilterValue value1, FilterValue value2) {
				return value1.name.compareTo(value2.name);
			}
		});

		// checks for duplicates and empty values
		String lastName = null;
		for (FilterValue value : values) {
			// Entries whose name is blank after trimming are dropped and not counted.
			if (value != null && value.name.trim().length() != 0 && !value.name.equals(lastName)) {

				numDistinctValues.value++;
				lastName = value.name;

				filterValues.add(value);
			}
		}

		return filterValues.toArray(new FilterValue[filterValues.size()]);
	}

	private static FilterValue[] buildTextFilter(List<String> values, ByRef<Integer> numDistinctValues) {

		List<FilterValue> filterValues = new ArrayList<FilterValue>();

		// The caller's list is sorted in place, as strings. Numeric values therefore come out in
		// text order, for example "10" before "9".
		Collections.sort(values);

		// checks for duplicates and empty values
		String lastValue = null;
		for (String value : values) {
			// The comparison uses the untrimmed value, so "A" and "A " count as two distinct
			// values.
			if (value != null && value.trim().length() != 0 && !value.equals(lastValue)) {

				numDistinctValues.value++;
				lastValue = value;

				filterValues.add(new FilterValue(value, value));
			}
		}

		return filterValues.toArray(new FilterValue[filterValues.size()]);
	}

	private static FilterValue[] buildDateFilter(List<Timestamp> dates, ByRef<Integer> numDistinctValues) {

		Collections.sort(dates, new Comparator<Timestamp>() {
			@Override
			public int compare(Timestamp date1, Timestamp date2) {
				return date1.compareTo(date2);
			}
		});

		List<FilterValue> filterValues = new ArrayList<FilterValue>();

		FilterValue dateNode;
		FilterValue monthNode;
		FilterValue yearNode;

		String currentDate = null;
		String currentMonth = null;
		String currentYear = null;

		String date;
		String month;
		String year;

		Timestamp start;
		Timestamp end;

		monthNode = yearNode = null;

		int y;
		int m;
		int d;

		// Dates must be sorted (done above), so that equal days, months and years are adjacent.
		// Each node is created only when its label changes from the previous one.
		for (Timestamp dt : dates) {

			if (dt == null) {
				continue;
			}

			date = dt.toShortString();

			// only distint days
			if (date.equals(currentDate)) {
				continue;
			}

			// This counts distinct days, not nodes. Year and month parents do not affect whether
			// the filter is kept.
			numDistinctValues.value++;

			// setting date portion of filter value's name
			int[] comp = dt.getComponents();

			y = comp[0];
			m = comp[1];
			d = comp[2];

			// The day range runs from midnight to hour 24 of the same day.
			start = new Timestamp(y, m, d, 0, 0, 0);
			end = new Timestamp(y, m, d, 24, 0, 0);

			String label = date;

			dateNode = new FilterValue(label, Long.toString(start.getTime()), Long.toString(end.getTime()));
			currentDate = date;

			// setting the month portion of filter value name
			month = dt.toFormattedYMString();
			if (!month.equals(currentMonth)) {

				start = new Timestamp(y, m, 1, 0, 0, 0);
				// The month range ends at the first day of the next month. For m = 12 it rolls
				// over to January 1 of y + 1.
				end = m == 12 ? new Timestamp(y + 1, 1, 1, 0, 0, 0) : new Timestamp(y, m + 1, 1, 0, 0, 0);

				monthNode = new FilterValue(month, Long.toString(start.getTime()), Long.toString(end.getTime()));
				currentMonth = month;

				// and setting the year portion of filter value name
				year = Integer.toString(y);
				// The year is only compared when the month label changes. A new year always starts
				// a new month node, and its month is attached under the new year node.
				if (!year.equals(currentYear)) {

					start = new Timestamp(y, 1, 1, 0, 0, 0);
					end = new Timestamp(y + 1, 1, 1, 0, 0, 0);

					yearNode = new FilterValue(year, Long.toString(start.getTime()), Long.toString(end.getTime()));
					filterValues.add(yearNode);
					currentYear = year;
				}
				yearNode.addChild(monthNode);
			}

			monthNode.addChild(dateNode);
		}

		return filterValues.toArray(new FilterValue[filterValues.size()]);
	}

	private static FilterValue[] buildFormatFilter(List<String> formats, ByRef<Integer> numDistinctValues) {

		List<FilterValue> filterValues = new ArrayList<FilterValue>();

		// Sorting mutates the caller's list and is what makes the duplicate check against
		// lastFormat work.
		Collections.sort(formats);

		FilterValue currentFilterValue = null;
		String lastFormat = null;

		String formatMain;
		String formatDetails;

		int p;
		for (String format : formats) {
			// checks for duplicates
			if (format == null || format.equals(lastFormat)) {
				continue;
			}

			numDistinctValues.value++;
			lastFormat = format;

			formatMain = null;
			formatDetails = null;

			// Separate the main format name from the details in parentheses.
			// Below is example how we have to deal with the format string:
			// originalCatDVclipFormat = "Matrox Codec (Matrox Codec)";
			// originalCatDVaudioFormat = "Matrox Codec (PCM 48000Hz 32bits
			// Stereo)";
			// To make it little bit easier, I treat the last open parenthesis
			// (which should come before close parenthesis at the end of string)
			// as a point of separation of creator and details info
			// On the other hand not always there is the creator info, like for
			// exaple:
			// originalCatDVclipFormat = "AVC"

			// how many open parentheses are there?
			int firstOpen = format.indexOf('(');
			int secondOpen = format.indexOf('(', firstOpen + 1);
			int firstClose = format.indexOf(')');

			// nested parentheses is a special case when second open parenthesis
			// happens before first close parenthesis
			boolean nested = secondOpen > firstOpen && secondOpen < firstClose;

			// try to differentiate between regular case or nested structure :)
			p = nested ? format.indexOf(" (", 1) : format.lastIndexOf(" (");

			// The check is p > 0 rather than p >= 0, so a string starting with " (" is never split
			// into an empty main part.
			if (p > 0) {
				// only split strings closed with a parenthesis
				if (format.endsWith(")")) {
					formatMain = format.substring(0, p);
					formatDetails = format.substring(p + 2, format.length() - 1);
				}
			}

			// I treat this filter as having at least two level hierarchie; if
			// the format stirng cannot be
			// splitted as explained above, it forms a separate filter node with
			// no children
			if (formatMain == null || formatDetails == null) {
				// A format that cannot be split becomes a standalone node whose value is the whole
				// string.
				currentFilterValue = new FilterValue(format, format);
				filterValues.add(currentFilterValue);

				continue;
			}

			// if the filter doesn't exist yet, create one
			if (currentFilterValue == null || !currentFilterValue.name.equals(formatMain)) {

				currentFilterValue = new FilterValue(formatMain, formatMain);
				filterValues.add(currentFilterValue);
			}

			// The child's value is the full original format string, while the parent's value is
			// only the main part, which the "startsWith" operator matches as a prefix.
			currentFilterValue.addChild(new FilterValue(formatDetails, format));
		}

		return filterValues.toArray(new FilterValue[filterValues.size()]);
	}

}
