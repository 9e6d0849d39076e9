package telvabex.common.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;
import telvabex.util.ByRef;

/**
 * Obtains (and caches) reflection information about the database column
 * mapping of data object classes.
 */
public class DataObjectReflector {

	/**
	 * This class encompasses database mapping "meta data" of a particular type.
	 */
	private static class DbObjectInfo {
		/** The mapped columns */
		public DbTableColumn[] columns;
		/** The id column, can be null */
		public DbTableColumn idColumn;

		/**
		 * The standard constructor.
		 */
		public DbObjectInfo(DbTableColumn[] columns, DbTableColumn idColumn) {
			this.columns = columns;
			this.idColumn = idColumn;
		}
	}

	private static Map<String, DbObjectInfo> typeInfoCache =
		new HashMap<String, DbObjectInfo>();

	/**
	 * Obtain all of the columns of a given class, ordered by column number.
	 * @param dataObjectClass The data object class.
	 * @param idColumn Receives the id column, null if this type has no id
	 *                 column.
	 */
	public static DbTableColumn[] getAllColumns(Class<?> dataObjectClass,
		ByRef<DbTableColumn> idColumn) {
		return getColumns(dataObjectClass, true, idColumn);
	}

	/**
	 * Obtain the columns of a given class excluding the id column, ordered by
	 * column number.
	 * @param dataObjectClass The data object class.
	 * @param idColumn Receives the id column, null if this type has no id
	 *                 column.
	 */
	public static DbTableColumn[] getNonIDColumns(Class<?> dataObjectClass,
		ByRef<DbTableColumn> idColumn) {
		return getColumns(dataObjectClass, false, idColumn);
	}

	/**
	 * The worker method used to obtain column information; results are cached
	 * per class.
	 * @param dataObjectClass The class of the data object being mapped.
	 * @param includeIDColumns true if the id column should be returned.
	 * @param refIdColumn Receives the id column, null if this type has no id
	 *                    column.
	 */
	private static DbTableColumn[] getColumns(Class<?> dataObjectClass,
		boolean includeIDColumns, ByRef<DbTableColumn> refIdColumn) {

		// Locking the map serialises every lookup and first-time scan of any class.
		synchronized (typeInfoCache) {
			// Each class gets two cache entries, one with and one without the id column, because
			// the column arrays differ; the id column is recorded in both.
			String key = dataObjectClass.getName()
				+ (includeIDColumns ? "" : "-ids");

			DbObjectInfo dbObjectInfo = typeInfoCache.get(key);
			if (dbObjectInfo == null) {
				List<DbTableColumn> columnList = new ArrayList<DbTableColumn>();
				DbTableColumn idColumn = null;

				// Iterate all fields of an object, looking for database column attributes
				List<Field> fields = getAllAccessibleFields(dataObjectClass);
				for (Field field : fields) {
					DbColumn dbColumn = field.getAnnotation(DbColumn.class);
					if (dbColumn != null) {
						String columnName = dbColumn.name();
						int columnNumber = dbColumn.n();
						// An empty annotation name falls back to the Java field name.
						if (columnName.length() == 0) columnName = field.getName();
						Type columnType = field.getType();

						DbTableColumn dbCol = new DbTableColumn(columnName, columnType,
							columnNumber, dbColumn, field);

						// If several fields are marked as id, the last one scanned is kept, which
						// is the one from the furthest superclass.
						if (dbCol.isID) {
							idColumn = dbCol;
							if (includeIDColumns) {
								addInOrder(columnList, dbCol, columnNumber);
							}
						} else if (dbCol.isSeqNo) {
							// A seq_no column is mapped only when the table declares one.
							if (tableHasSeqNo(dataObjectClass)) {
								addInOrder(columnList, dbCol, columnNumber);
							}
						} else {
							addInOrder(columnList, dbCol, columnNumber);
						}
					}
				}

				// The id column is reported even when it is left out of the returned array.
				if (refIdColumn != null) refIdColumn.value = idColumn;

				DbTableColumn[] columns = columnList
					.toArray(new DbTableColumn[columnList.size()]);

				// Remember the columns
				typeInfoCache.put(key, new DbObjectInfo(columns, idColumn));

				return columns;
			} else {
				if (refIdColumn != null) refIdColumn.value = dbObjectInfo.idColumn;
				// The cached array itself is returned, so every caller shares it; changing its
				// elements affects later calls.
				return dbObjectInfo.columns;
			}
		}
	}

	/**
	 * Obtain the id column for a given class, or null if this class doesn't
	 * have an id column.
	 */
	public static DbTableColumn getIDColumn(Class<? extends Object> dataObjectClass) {
		ByRef<DbTableColumn> refIdColumn = new ByRef<DbTableColumn>();
		// Passing true shares the cache entry with getAllColumns.
		getColumns(dataObjectClass, true, refIdColumn);
		return refIdColumn.value;
	}

	/**
	 * Find all non-private, non-static, non-synthetic fields in the supplied
	 * class and all of its super classes.
	 */
	private static List<Field> getAllAccessibleFields(Class<?> clazz) {
		Set<String> alreadyFound = new HashSet<String>();
		List<Field> accessibleFields = new ArrayList<Field>();

		for (Class<?> currentClass = clazz; currentClass != null;
		  currentClass = currentClass.getSuperclass()) {
			for (Field field : currentClass.getDeclaredFields()) {
				int fieldModifiers = field.getModifiers();

				if (field.isSynthetic() || Modifier.isPrivate(fieldModifiers)
					|| Modifier.isStatic(fieldModifiers)
					|| alreadyFound.contains(field.getName())) {
					continue;
				}

				try {
					// If access is refused, the field is skipped and its name is not recorded, so
					// a same-named superclass field can still be used.
					field.setAccessible(true);
					alreadyFound.add(field.getName());
					accessibleFields.add(field);
				} catch (SecurityException e) {}
			}
		}

		return accessibleFields;
	}

	/**
	 * Add the supplied column to the columns list so the results are sorted
	 * in column number order.
	 */
	private static void addInOrder(List<DbTableColumn> columns, DbTableColumn dbCol,
		int columnNumber) {
		// Column number 0 is appended where it falls. Because only the last element is compared,
		// any column that comes after it is appended too.
		if (columnNumber == 0 || columns.size() == 0
			|| columns.get(columns.size()-1).columnNumber <= columnNumber) {
			columns.add(dbCol);
		} else {
			// Insert the column after the last column whose number is not greater
			// than this column's number.
			int i;
			// Equal numbers keep scan order. For example, inserting 3 into [1,2,5] stops at 2 and
			// gives [1,2,3,5]. If nothing is smaller, i ends at -1 and the column goes first.
			for (i=columns.size()-1; i>=0; i--) {
				if (columns.get(i).columnNumber <= columnNumber) {
					break;
				}
			}
			columns.add(i + 1, dbCol);
		}
	}

	/**
	 * Get the name of the table for a given type.
	 */
	public static String getTableName(Class<? extends Object> dataObjectClass) {
		DbTable dbTable = dataObjectClass.getAnnotation(DbTable.class);
		if (dbTable != null && dbTable.name().length() > 0) {
			return dbTable.name();
		} else {
			return dataObjectClass.getSimpleName();
		}
	}

	/**
	 * Return whether or not a given table has a seq_no column.
	 */
	private static boolean tableHasSeqNo(Class<? extends Object> dataObjectClass) {
		DbTable dbTable = dataObjectClass.getAnnotation(DbTable.class);
		// hasSeqNo is honoured whenever the table annotation is present; otherwise seq_no is
		// assumed.
		if (dbTable != null) {
			return dbTable.hasSeqNo();
		} else {
			// By default all tables have sequence numbers
			return true;
		}
	}

	/**
	 * Find a given column, will throw an exception if the column can't be found.
	 */
	public static DbTableColumn findColumn(DbTableColumn[] columns, String columnName)
	  throws Exception {
		for (DbTableColumn dbCol : columns) {
			// Names match case-insensitively, and the first match wins.
			if (dbCol.columnName.equalsIgnoreCase(columnName)) return dbCol;
		}
		throw new Exception("Column '" + columnName + "' - not found");
	}

	/**
	 * Get a comma separated list of column names in columnNumber order.
	 */
	public static String getColumnNameList(Class<?> dataObjectClass,
		boolean includeIndexColumns) {
		DbTableColumn[] columns =
			DataObjectReflector.getColumns(dataObjectClass, includeIndexColumns, null);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(columns[i].columnName);
		}
		return sb.toString();
	}

	/**
	 * Get a comma separated list of column names in columnNumber order, each
	 * prefixed with the supplied table name.
	 */
	public static String getColumnNameList(Class<?> dataObjectClass,
		boolean includeIndexColumns, String tableNamePrefix) {
		DbTableColumn[] columns =
			DataObjectReflector.getColumns(dataObjectClass, includeIndexColumns, null);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(tableNamePrefix).append(".").append(columns[i].columnName);
		}
		return sb.toString();
	}
}
