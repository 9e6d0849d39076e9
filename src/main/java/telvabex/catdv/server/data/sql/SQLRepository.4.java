package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.common.data.DataSet;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;

/**
 * Partial implementation of a CatDV database repository.
 * This code handles basic data management.
 */
public abstract class SQLRepository extends DbConnection implements IDGenerator
{
	/**
	 * Count references to the specified fieldDefinition in fieldTable (e.g. catalogField).
	 * Then, if refs is 0 or forceDeleteIfInUse is true, delete it.
	 * @return -1 to indicate that field is in use, 0 or more for success
	 */
	public synchronized int deleteFieldDefinition(final String fieldTable, final int fieldDefinitionId, final boolean forceDeleteIfInUse)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deleteFieldDefinition") {
			@Override
			protected Integer transaction() throws Exception
			{
				// Only the one table named by fieldTable is counted, so values held in other field
				// tables do not make the field count as in use.
				int objectFieldRefs = execCountQuery("SELECT COUNT(*) FROM "+fieldTable+" WHERE fieldDefID = "+fieldDefinitionId);
				// -1 is returned only when the field is referenced and forcing is off; nothing has
				// been deleted at that point.
				if (objectFieldRefs != 0 && !forceDeleteIfInUse) {
					return -1;
				}

				// A forced delete clears values from every object field table, not just from
				// fieldTable.
				if (forceDeleteIfInUse) {
					// clean up all field values
					execUpdate("DELETE FROM clipField WHERE fieldDefID ="+fieldDefinitionId);
					execUpdate("DELETE FROM catalogField WHERE fieldDefID ="+fieldDefinitionId);
					execUpdate("DELETE FROM sourceMediaField WHERE fieldDefID ="+fieldDefinitionId);
					execUpdate("DELETE FROM importSourceField WHERE fieldDefID ="+fieldDefinitionId);
                    execUpdate("DELETE FROM markerField WHERE fieldDefID ="+fieldDefinitionId);
					execUpdate("DELETE FROM customObjectField WHERE fieldDefID ="+fieldDefinitionId);
				}

				// clean up view fields and picklists referring to the field
				execUpdate("DELETE FROM viewField WHERE fieldDefID ="+fieldDefinitionId);
				execUpdate("DELETE FROM picklist WHERE fieldDefID ="+fieldDefinitionId);

				// do the delete
				return execUpdate("DELETE FROM fieldDefinition WHERE id="+fieldDefinitionId);
			}
		};

		// Returns the number of fieldDefinition rows deleted: 0 if the id did not exist, -1 if it
		// is in use and not forced.
		return tx.execute();
	}

	public synchronized DataSet fieldUsageReport(final int fieldDefinitionID)
	{
		final Transaction<DataSet> tx = new Transaction<DataSet>("getFieldGroups") {
			@Override
			protected DataSet transaction() throws Exception
			{
				// Returns one row per group, including groups with no matching clips, where
				// numClips is 0.
				String sql = "SELECT c_group.id AS groupID, c_group.name AS groupName, ";
				sql += " (SELECT COUNT(clip.id) ";
				sql += "   FROM catalog ";
				sql += " INNER JOIN clip ON (clip.catalogID = catalog.id) ";
				sql += " INNER JOIN clipField ON (clipField.clipID = clip.id AND clipField.fieldDefID = " + fieldDefinitionID + ")";
				sql += "  WHERE catalog.groupID = c_group.id";
				sql += "  ) AS numClips ";
				sql += " FROM c_group ";
				return execDataSetQuery(sql);
			}
		};
		return tx.execute();
	}

	public synchronized List<SFieldGroup> getFieldGroups()
	{
		final Transaction<List<SFieldGroup>> tx = new Transaction<List<SFieldGroup>>("getFieldGroups") {
			@Override
			protected List<SFieldGroup> transaction() throws Exception
			{
				List<SFieldGroup> sFieldGroups = new ArrayList<>();
				ResultSet rs = execQuery("SELECT * FROM fieldGroup");
				while (rs.next()) {
					sFieldGroups.add(readFromResultSet(rs, new SFieldGroup()));
				}
				rs.close();
				return sFieldGroups;
			}
		};
		return tx.execute();
	}

	public synchronized SFieldGroup getFieldGroup(final int fieldGroupID)
	{
		final Transaction<SFieldGroup> tx = new Transaction<SFieldGroup>("getFieldGroup") {
			@Override
			protected SFieldGroup transaction() throws Exception
			{
				// Stays null when no group has this id.
				SFieldGroup fieldGroup = null;
				PreparedStatement selectStmt = prepareStatement("SELECT * FROM fieldGroup WHERE id = ?");
				selectStmt.setInt(1, fieldGroupID);
				ResultSet rs = selectStmt.executeQuery();
				if (rs.next()) {
					fieldGroup = readFromResultSet(rs, new SFieldGroup());
				}
				rs.close();
				selectStmt.close();
				return fieldGroup;
			}
		};
		return tx.execute();
	}

	public synchronized SFieldGroup findFieldGroup(final Integer objectClassID, final Integer originType, final String originInfo)
	{
		final Transaction<SFieldGroup> tx = new Transaction<SFieldGroup>("getFieldGroups") {
			@Override
			protected SFieldGroup transaction() throws Exception
			{
				// Null arguments are left out of the filter. The first matching row is returned,
				// with no ORDER BY to decide which.
				List<String> whereClauses = new ArrayList<>();

				if (objectClassID != null) {
					whereClauses.add(" objectClassID = " + objectClassID);
				}
				if (originType != null) {
					whereClauses.add(" originType = "+originType);
				}
				if  (originInfo != null) {
					// Only originInfo is a string literal, so it is escaped and quoted; the
					// numeric arguments are inlined directly.
					whereClauses.add(" originInfo = '" + sqlEscape(originInfo, false) + "'");
				}

				SFieldGroup fieldGroup = null;
				ResultSet rs = execQuery("SELECT * FROM fieldGroup " + buildWhereClause(whereClauses));
				if (rs.next()) {
					fieldGroup = readFromResultSet(rs, new SFieldGroup());
				}
				rs.close();
				return fieldGroup;
			}
		};
		return tx.execute();
	}

	public synchronized int insertFieldGroup(final SFieldGroup fieldGroup)
	{
		final UpdateTransaction tx = new UpdateTransaction("insertFieldGroup") {
			@Override
			protected int updateTransaction() throws Exception
			{
				return insertObject(fieldGroup);
			}
		};
		return tx.execute();
	}

	public synchronized int updateFieldGroup(final SFieldGroup fieldGroup)
	{
		final UpdateTransaction tx = new UpdateTransaction("updateFieldGroup") {
			@Override
			protected int updateTransaction() throws Exception
			{
				return updateObject(fieldGroup);
			}
		};
		return tx.execute();
	}

	public synchronized int deleteFieldGroup(final int fieldGroupId)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deleteFieldGroup") {
			@Override
			protected Integer transaction() throws Exception
			{
				// is the group in use?
				int refs = execCountQuery("SELECT COUNT(*) FROM fieldDefinition WHERE fieldGroupID = " + fieldGroupId);
				// A group is deleted only when no field definition uses it. In-use groups return
				// -1, and a missing id returns 0.
				if (refs == 0) {
					return execUpdate("DELETE FROM fieldGroup WHERE id = " + fieldGroupId);
				}
				return -1;
			}
		};

		return tx.execute();
	}

	public synchronized List<SPicklist> getPicklists(final boolean onlyBuiltinFields, final boolean includeValues)
	{
		final Transaction<List<SPicklist>> tx = new Transaction<List<SPicklist>>("getPicklists") {
			@Override
			protected List<SPicklist> transaction() throws Exception
			{
				List<SPicklist> picklists = new ArrayList<>();
				// onlyBuiltinFields keeps only picklists attached to a builtin attribute.
				String sql = "SELECT picklist.* FROM picklist" + (onlyBuiltinFields ? " WHERE picklist.attributeID IS NOT NULL" : "");
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					// A fresh offset is used for each row so reading starts at the first column.
					ByRef<Integer> offset = new ByRef<>(0);
					SPicklist picklist = readFromResultSet(rs, new SPicklist(), offset);
					// decode values
					picklist.values = (includeValues && picklist.packedValues != null ? picklist.packedValues.split("\n") : null);
					picklist.packedValues = null;
					picklists.add(picklist);
				}
				rs.close();
				return picklists;
			}
		};
		return tx.execute();
	}

	public synchronized SPicklist getPickList(final int fieldDefinitionID)
	{
		final Transaction<SPicklist> tx = new Transaction<SPicklist>("getPickList(fieldDefinitionID)") {
			@Override
			protected SPicklist transaction() throws Exception
			{
				SPicklist picklist = null;
				// Returns the first picklist for the field definition, or null if there is none.
				ResultSet rs = execQuery("SELECT * FROM picklist WHERE fieldDefID = " + fieldDefinitionID);
				if (rs.next()) {
					picklist = readFromResultSet(rs, new SPicklist());
					picklist.values = (picklist.packedValues != null ? picklist.packedValues.split("\n") : null);
					picklist.packedValues = null;
				}
				rs.close();
				return picklist;
			}
		};
		return tx.execute();
	}

	public synchronized SPicklist getPickList(final String attributeID)
	{
		final Transaction<SPicklist> tx = new Transaction<SPicklist>("getPickList(attributeID)") {
			@Override
			protected SPicklist transaction() throws Exception
			{
				SPicklist picklist = null;
				// Returns the first picklist for the attribute, or null if there is none.
				PreparedStatement stmt = prepareStatement("SELECT * FROM picklist WHERE attributeID = ?");
				stmt.setString(1, attributeID);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					picklist = readFromResultSet(rs, new SPicklist());
					picklist.values = (picklist.packedValues != null ? picklist.packedValues.split("\n") : null);
					picklist.packedValues = null;
				}
				rs.close();
				stmt.close();
				return picklist;
			}
		};
		return tx.execute();
	}

	public synchronized int savePicklist(final SPicklist picklist)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("savePicklist") {
			@Override
			protected Integer transaction() throws Exception
			{
				// Values are joined with newline to match the split on read. A value holding a
				// newline comes back as two values, and trailing empty values are lost, e.g.
				// ["a",""] is stored as "a\n" and read back as ["a"].
				picklist.packedValues = (picklist.values != null ? StringUtils.join(picklist.values, "\n") : null);

				// update or create picklist
				if (picklist.ID < 0) {
					ResultSet rs;
					if (picklist.fieldDefID != null) {
						rs = execQuery("SELECT id FROM picklist WHERE fieldDefID = " + picklist.fieldDefID);
					} else {
						rs = execQuery("SELECT id FROM picklist WHERE attributeID='" + sqlEscape(picklist.attributeID, false) + "'");
					}
					if (rs.next()) {
						picklist.ID = rs.getInt(1);
						updateObject(picklist);
					} else {
						// create new picklist
						picklist.ID = getNextID();
						insertObject(picklist);
					}
					rs.close();
				} else {
					updateObject(picklist);
				}

				return picklist.ID;
			}
		};
		return tx.execute();
	}

	public synchronized int deletePicklist(final int fieldDefinitionID)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deletePicklist") {
			@Override
			protected Integer transaction() throws Exception
			{
				return execUpdate("DELETE FROM picklist WHERE fieldDefID =" + fieldDefinitionID);
			}
		};
		return tx.execute();
	}

	public synchronized List<SViewSet> getViewSets(final int viewSetType, final boolean includeViewDefinitions)
	{
		final Transaction<List<SViewSet>> tx = new Transaction<List<SViewSet>>("getViewSets") {
			@Override
			protected List<SViewSet> transaction() throws Exception
			{
				// read view+set hierarchy sorted by defined order
				List<SViewSet> viewSets = new ArrayList<>();
				String sql = "SELECT viewSet.*";
				if (includeViewDefinitions) {
					sql += ", viewDefinition.* ";
				}
				sql += " FROM viewSet ";
				if (includeViewDefinitions) {
					// The LEFT JOIN keeps view sets with no views; for those the view columns read
					// as null and viewDefinitions stays null rather than empty.
					sql += " LEFT JOIN viewDefinition ON (viewSet.id = viewDefinition.viewSetID)";
				}
				sql += " WHERE viewSet.viewSetType = " + viewSetType;
				// Sorting by set first keeps all rows of one view set adjacent, which the grouping
				// below relies on.
				sql += " ORDER BY viewSet.viewSetOrder, viewSet.id ";
				if (includeViewDefinitions) {
					sql += ", viewDefinition.viewDefOrder, viewDefinition.id ";
				}
				ResultSet rs = execQuery(sql);
				SViewSet currentViewSet = null;
				while (rs.next()) {
					// The offset is shared across both reads so view definition columns are read
					// after the viewSet columns; the SELECT column order must match this read
					// order.
					ByRef<Integer> offset = new ByRef<>(0);
					SViewSet viewSet = readFromResultSet(rs, new SViewSet(), offset);
					SViewDefinition viewDefinition = includeViewDefinitions ? readFromResultSetOrNull(rs, new SViewDefinition(), offset) : null;

					// populate hierarchy
					if (currentViewSet == null || viewSet.ID != currentViewSet.ID) {
						currentViewSet = viewSet;
						viewSets.add(currentViewSet);
					}
					if (viewDefinition != null) {
						if (currentViewSet.viewDefinitions == null) {
							currentViewSet.viewDefinitions = new ArrayList<>();
						}
						currentViewSet.viewDefinitions.add(viewDefinition);
					}
				}
				rs.close();
				return viewSets;
			}
		};
		return tx.execute();
	}

	public synchronized SViewSet getViewSet(final int viewSetID)
	{
		final Transaction<SViewSet> tx = new Transaction<SViewSet>("getViewSet") {
			@Override
			protected SViewSet transaction() throws Exception
			{
				SViewSet viewSet = null;
				ResultSet rs = execQuery("SELECT * FROM viewSet WHERE id = " + viewSetID);
				if (rs.next()) {
					viewSet = readFromResultSet(rs, new SViewSet());
				}
				rs.close();
				return viewSet;
			}
		};
		return tx.execute();
	}

	public synchronized SViewSet getOrCreateFormsViewSet(final String viewSetName, final int formViewDefType)
	{
		final Transaction<SViewSet> tx = new Transaction<SViewSet>("getViewSet") {
			@Override
			protected SViewSet transaction() throws Exception
			{
				SViewSet viewSet = null;
				// Any existing view set of this type is reused, and viewSetName is applied only
				// when a new one is created.
				ResultSet rs = execQuery("SELECT * FROM viewSet WHERE viewSetType = " + formViewDefType);
				if (rs.next()) {
					viewSet = readFromResultSet(rs, new SViewSet());
				} else {
					viewSet = new SViewSet(getNextID(), formViewDefType, viewSetName);
					insertObject(viewSet);
				}
				rs.close();
				return viewSet;
			}
		};
		return tx.execute();
	}

	public synchronized int insertViewSet(final SViewSet viewSet)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("insertViewSet") {
			@Override
			protected Integer transaction() throws Exception
			{
				return insertObject(viewSet);
			}
		};
		return tx.execute();
	}

	public synchronized int updateViewSet(final SViewSet viewSet)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("updateViewSet") {
			@Override
			protected Integer transaction() throws Exception
			{
				return updateObject(viewSet);
			}
		};
		return tx.execute();
	}

	public synchronized int deleteViewSet(final int viewSetID)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deleteViewSet") {
			@Override
			protected Integer transaction() throws Exception
			{
				// View fields go first, while the subquery on viewDefinition can still find this
				// set's views; the set row goes last.
				execUpdate("DELETE FROM viewField WHERE viewDefID IN (SELECT id FROM viewDefinition WHERE viewSetID =" + viewSetID + ")");
				execUpdate("DELETE FROM viewDefinition WHERE viewSetID =" + viewSetID);
				return execUpdate("DELETE FROM viewSet WHERE id=" + viewSetID);
			}
		};
		return tx.execute();
	}

	public synchronized List<SViewDefinition> getViewSetViewDefinitions(final int viewSetID, final boolean includeBuiltinViews, final boolean includeFields, final boolean includeFieldDefs, final boolean includePicklists, final boolean includePicklistValues)
	{
		final Transaction<List<SViewDefinition>> tx = new Transaction<List<SViewDefinition>>("getViewSetViewDefinitions") {
			@Override
			protected List<SViewDefinition> transaction() throws Exception
			{
				// read all the views in the set
				List<SViewDefinition> viewDefinitions = new ArrayList<>();
				String sql = "SELECT viewDefinition.*";
				if (includeFields) {
					sql += ",viewField.*";
					if (includeFieldDefs) {
						sql += ",fieldDefinition.* ";
						if (includePicklists || includePicklistValues) {
							sql += ",picklist.* ";
						}
					}
				}
				sql += " FROM viewDefinition ";

				if (includeFields) {
					sql += " LEFT JOIN viewField ON (viewField.viewDefID = viewDefinition.id)";
					if (includeFieldDefs) {
						sql += " LEFT JOIN fieldDefinition ON (fieldDefinition.id = viewField.fieldDefID)";
						if (includePicklists || includePicklistValues) {
							// A picklist matches either a custom field by fieldDefID or a builtin
							// field by attributeID.
							sql += " LEFT JOIN picklist ON (picklist.fieldDefID = viewField.fieldDefID OR picklist.attributeID = viewField.attributeID)";
						}
					}
				}
				sql += " WHERE viewSetID = " + viewSetID;

				if (!includeBuiltinViews) {
					// Predefined views are excluded unless builtin views are requested.
					sql += " AND viewDefinition.isPredefined = 0 ";
				}

				// Definitions stay grouped by id and fields come out in fieldOrder; the grouping
				// loop below depends on this order.
				sql += " ORDER BY viewDefinition.viewDefOrder";
				sql += ", viewDefinition.id ";
				if (includeFields) {
					sql += ", viewField.fieldOrder";
				}
				ResultSet rs = execQuery(sql);
				SViewDefinition currenViewDefinition = null;
				SViewField currenFieldViewField = null;
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<>(0);
					// Reads must follow the SELECT order: view definition, then view field, then
					// field definition, then picklist.
					SViewDefinition viewDefinition = readFromResultSet(rs, new SViewDefinition(), offset);
					SViewField viewField = includeFields ? readFromResultSetOrNull(rs, new SViewField(), offset) : null;
					SFieldDefinition fieldDefinition = (includeFields && includeFieldDefs) ? readFromResultSetOrNull(rs, new SFieldDefinition(), offset) : null;

					// the picklist and field definition can be null
					if (includePicklists || includePicklistValues) {
						SPicklist picklist = readFromResultSetOrNull(rs, new SPicklist(), offset);
						if (picklist != null && includePicklistValues) {
							picklist.values = (picklist.packedValues != null ? picklist.packedValues.split("\n") : null);
							picklist.packedValues = null;
						}

						// if field is builtin, add picklist to field, otherwise to field definition
						if (fieldDefinition != null) {
							fieldDefinition.picklist = picklist;
						} else if (viewField != null) {
							viewField.builtinFieldPicklist = picklist;
						}
					}

					if (currenViewDefinition == null || viewDefinition.ID != currenViewDefinition.ID) {
						currenViewDefinition = viewDefinition;
						viewDefinitions.add(currenViewDefinition);
					}
					if (viewField != null) {
						if (currenViewDefinition.fields == null) {
							currenViewDefinition.fields = new ArrayList<>();
						}
						viewField.fieldDefinition = fieldDefinition;

						// The joins can return the same view field on several rows; only the first
						// row for each field ID is added.
						if (currenFieldViewField == null || viewField.ID != currenFieldViewField.ID) {
							currenFieldViewField = viewField;
							currenViewDefinition.fields.add(viewField);
						}
					}
				}
				rs.close();
				return viewDefinitions;
			}
		};
		return tx.execute();
	}

	public synchronized SViewDefinition getViewDefinition(final int viewDefinitionID)
	{
		final Transaction<SViewDefinition> tx = new Transaction<SViewDefinition>("getViewDefinition") {
			@Override
			protected SViewDefinition transaction() throws Exception
			{
				PreparedStatement stmt = prepareStatement("SELECT * FROM viewDefinition WHERE id = ?");
				stmt.setInt(1, viewDefinitionID);
				ResultSet rs = stmt.executeQuery();
				// Null when no view definition has this id.
				SViewDefinition sViewDefinition = rs.next() ? readFromResultSet(rs, new SViewDefinition()) : null;
				stmt.close();
				return sViewDefinition;
			}
		};
		return tx.execute();
	}

	public synchronized int insertViewDefinition(final SViewDefinition sViewDefinition)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("insertViewDefinition") {
			@Override
			protected Integer transaction() throws Exception
			{
				return insertObject(sViewDefinition);
			}
		};
		return tx.execute();
	}

	public synchronized int updateViewDefinition(final SViewDefinition sViewDefinition)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("updateViewDefinition") {
			@Override
			protected Integer transaction() throws Exception
			{
				return updateObject(sViewDefinition);
			}
		};
		return tx.execute();
	}

	public synchronized int deleteViewDefinition(final Integer viewDefinitionID)
	{
		final Transaction<Integer> tx = new Transaction<Integer>("deleteViewDefinition") {
			@Override
			protected Integer transaction() throws Exception
			{
				// Fields are deleted before their view definition so none remain pointing at it.
				execUpdate("DELETE FROM viewField WHERE viewDefID = " + viewDefinitionID);
				return deleteObject(SViewDefinition.class, viewDefinitionID);
			}
		};
		return tx.execute();
	}
}
