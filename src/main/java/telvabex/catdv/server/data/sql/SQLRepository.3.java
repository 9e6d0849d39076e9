package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnection;
import telvabex.util.ArrayUtils;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;
import telvabex.util.Util;

/**
 * Abstract JDBC repository for users, groups and field definitions. Every public method is
 * synchronized on this instance and runs its work inside a Transaction, so calls on one repository
 * never overlap.
 */
public abstract class SQLRepository extends DbConnection implements IDGenerator {

	/**
	 * Read once when the class loads. It is true only if the system property catdv.useRoles is
	 * "true", ignoring case. When set, group access comes from the user's role through c_roleperm
	 * instead of per-user rows in c_permission.
	 */
	protected static boolean useRoles = Boolean.getBoolean("catdv.useRoles");

	//------------- SUser -------------------
	
	public synchronized List<SUser> getUsers(final int groupID, final boolean includeFields, final Map<Integer, SFieldDefinition> fieldDefLookup) {
		checkEnterprise();
		
		Transaction<List<SUser>> tx = new Transaction<List<SUser>>("getUsers") 
		{
			@Override
			protected List<SUser> transaction() throws Exception 
			{
				// Columns are read by position through a shared offset, so the select order
				// matters: user columns, then the role name, then the user field columns.
				String sql = "SELECT U.*, R.name ";
					
				sql += includeFields ? ",UF.*" : "";
				sql += "FROM c_user U ";
				sql += "LEFT JOIN c_role R ON (U.roleID = R.id) ";
								
				// A negative groupID adds no join and returns every user. Otherwise only users
				// with access to that group are returned.
				if (useRoles && groupID >= 0) {
					sql += "INNER JOIN c_roleperm RP ON (U.roleID=RP.roleID AND RP.groupID="+groupID+") ";
				}
				else if (groupID >= 0) {
					sql += "INNER JOIN c_permission P ON (U.id=P.userID AND P.groupID="+groupID+") ";
				}
					
				// Ordering by user id keeps all field rows of one user together, so they can be
				// folded into a single SUser.
				if (includeFields) {
					sql += "LEFT JOIN c_userField UF ON (UF.userID = U.id) ORDER BY U.id ASC";
				}

				ArrayList<SUser> sUsers = new ArrayList<SUser>();
					
				ResultSet rs = execQuery(sql);
					
				// This loop never calls rs.next() itself. readFieldsOptional has to move the
				// cursor and update hasMore, or the loop never ends. With fields included, one
				// user spans several rows.
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				while (hasMore.value)  {					
					// The offset restarts at the first column for each row.
					ByRef<Integer> offset = new ByRef<Integer>(0);
						
					SUser user = readUserAndRoleName(rs, offset);
					user.fields = readFieldsOptional(includeFields, rs, offset, hasMore, fieldDefLookup);
						
					sUsers.add(user);
				}				
				rs.close();		
				return sUsers;
			}
		};
		return tx.execute();
	}
	
	public synchronized SUser getUser(final int userID) {
		checkEnterprise();
		
		Transaction<SUser> tx = new Transaction<SUser>("getUserInt") 
		{
			@Override
			protected SUser transaction() throws Exception 
	    {
	    	ResultSet rs = execQuery("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.id="+userID);
	      
	    	// Returns null when no user has this id.
	    	SUser user = rs.next() ? readUserAndRoleName(rs) : null;
	    	rs.close();
	      
	    	return user;
	    }
		};
    return (SUser)tx.execute();
	}

	public synchronized SUser getSystemUser() {    
		Transaction<SUser> tx = new Transaction<SUser>("getUserInt") 
		{
			@Override
			protected SUser transaction() throws Exception 
	    {
	    	// The system user is the row with id 0.
	    	ResultSet rs = execQuery("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.id=0");
	      
	    	SUser user = rs.next() ? readUserAndRoleName(rs) : null;
	    	rs.close();
	        
	    	return user;
	    }
		};
    return (SUser)tx.execute();
	}
	
	public synchronized SUser getUser(final String userName) {
		checkEnterprise();
		final SQLRepository db = this;
		
		Transaction<SUser> tx = new Transaction<SUser>("getUserStr") 
		{
			@Override
			protected SUser transaction() throws Exception 
			{
				PreparedStatement stmt = prepareStatement("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.name=?");      
				db.writeString(stmt, 1, userName);
	      
				ResultSet rs = stmt.executeQuery();
				SUser user = rs.next() ? readUserAndRoleName(rs) : null;
				// Closing the statement also closes its ResultSet under JDBC.
				stmt.close();
	        
				return user;
			}
		};
    return (SUser)tx.execute();
	}

	public synchronized List<SField> getUserFields(final int userID)
	{
		Transaction<List<SField>> tx = new Transaction<List<SField>>("getUserFields") 
		{
			@Override
			protected List<SField> transaction() throws Exception 
			{
				ArrayList<SField> userFields = new ArrayList<SField>();
	      
				ResultSet rs = execQuery("SELECT c_userField.*, fieldDefinition.* "+
	      		"FROM c_userField INNER JOIN fieldDefinition ON (c_userField.fieldDefID = fieldDefinition.ID) "+
	      		"WHERE c_userField.userID = "+userID);
	      		      
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
	          
					// The c_userField columns come first, then the fieldDefinition columns, to
					// match the select list.
					SField userField = readField(rs, offset);
					userField.fieldDefinition = readFromResultSet(rs, new SFieldDefinition(), offset);
	          
					userFields.add(userField);
				}
	      
				rs.close();
	      
				return userFields;
			}
		};
    return tx.execute();
	}
	
	//------------- SGroup -------------------
	
	public synchronized SGroup[] getGroupsForUser(int userID)
	{
		checkEnterprise();
		final int userIDFinal = userID;
		Transaction<SGroup[]> tx = new Transaction<SGroup[]>("getGroupsForUser") {

			@Override
			protected SGroup[] transaction() throws Exception {
		    ArrayList<SGroup> results = new ArrayList<SGroup>();
		    
		    // A negative userID lists every group with no permission filter.
		    final boolean onlyUsersGroups = userIDFinal >= 0;
		    
		    // Get this user's groups:
		    
		    String sql = "SELECT g.* FROM c_group g";
		    if (onlyUsersGroups) {
		      if (useRoles) {
		    	  sql += ",c_roleperm p,c_user u WHERE g.id=p.groupID AND p.roleID=u.roleID AND u.id="+ userIDFinal;
		      }
		      else {
		    	  sql += ",c_permission p WHERE g.id=p.groupID AND p.userID="+ userIDFinal;
		      }
		    }
		    
		    ResultSet rs = execQuery(sql);
	      
		    boolean memberOfGroup0 = false;
		    while (rs.next()) {
	      	SGroup group = readGroup(rs);		      
	      	if (group.ID == 0) {
		        memberOfGroup0 = true;
	      	}		      
	      	results.add( group );
		    }
		    rs.close();

		    // Membership in group 0 grants every group, so the filtered list is thrown away and
		    // all groups are read again.
		    if (onlyUsersGroups && memberOfGroup0) {
		    	// User is a member of Group 0, so they get all groups:
		    	rs = execQuery("SELECT * FROM c_group");
		    	results.clear();
		    	while (rs.next()) {
		    		SGroup group = readGroup(rs);
		    		results.add( group );
		    	}
	        
		    	rs.close();
		    }
	      
		    return results.toArray(new SGroup[results.size()]);
			}
		};
		return tx.execute();
	}

	public synchronized List<SGroup> getGroups()
	{
		checkEnterprise();
		
		Transaction<List<SGroup>> tx = new Transaction<List<SGroup>>("getGroups") {
			@Override
			protected List<SGroup> transaction() throws Exception
			{
				ArrayList<SGroup> results = new ArrayList<SGroup>();
				ResultSet rs = execQuery("SELECT * FROM c_group");
				while (rs.next()) {
					results.add( readGroup(rs) );
				}
				rs.close();
	        
				return results;
			}
		};
		return tx.execute();
	}
	
	public synchronized SGroup getGroup(final int groupID)
	{
		checkEnterprise();
		
		Transaction<SGroup> tx = new Transaction<SGroup>("getGroup") {
			@Override
			protected SGroup transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE id="+groupID);
				// Returns null when no group has this id.
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();
				return group;
			}
		};
    return (SGroup)tx.execute();
	}

	public synchronized SGroup getSystemGroup()
	{		
		Transaction<SGroup> tx = new Transaction<SGroup>("getSystemGroup") {
			@Override
			protected SGroup transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE id=0");
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();				
				return group;
			}
		};
    return (SGroup)tx.execute();
	}
	
	public synchronized SGroup getGroup(final String groupName)
	{
		checkEnterprise();
		Transaction<SGroup> tx = new Transaction<SGroup>("getGroup") {
			@Override
			protected SGroup transaction() throws Exception
			{
				// The name is escaped and inlined as a quoted literal.
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE name='" + sqlEscape(groupName, false) + "'");
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();				
				return group;
			}
		};
    return (SGroup)tx.execute() ;
	}

	//------------- Field Definitions -------------------
	
	public synchronized int getNextUserFieldIndex() {
		Transaction<Integer> tx = new Transaction<Integer>("getAllFieldDefinitions")
		{
			@Override
			protected Integer transaction() throws Exception {
		    // MAX over no rows still gives one row with a NULL value.
		    ResultSet rs = execQuery("SELECT MAX(userFieldIndex) FROM fieldDefinition WHERE userFieldIndex IS NOT NULL");
		    rs.next();
		    // getInt turns NULL into 0, so wasNull is what tells an empty table apart from a
		    // maximum of 0. For example, a maximum of 4 gives 5, and no user fields gives 0.
		    int nextUserFieldIndex = rs.getInt(1) + 1;
		    if (rs.wasNull()) {
		    	nextUserFieldIndex = 0;
		    }
		    rs.close();
	      
		    return nextUserFieldIndex;
			}
		};
		return tx.execute();
	}
	
	public synchronized List<SFieldDefinition> getAllFieldDefinitions() {
		Transaction<List<SFieldDefinition>> tx = new Transaction<List<SFieldDefinition>>("getAllFieldDefinitions")
		{
			@Override
			protected List<SFieldDefinition> transaction() throws Exception {
		    ArrayList<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
		    
		    ResultSet rs = execQuery("SELECT * FROM fieldDefinition");
		    while (rs.next()) {
		    	SFieldDefinition fieldDefinition = readFromResultSet(rs, new SFieldDefinition());
		    	fieldDefinitions.add(fieldDefinition);
		    }
		    rs.close();
	      
		    return fieldDefinitions;
			}
		};
		return tx.execute();
	}
	
	public synchronized List<SFieldDefinition> getAllUserFieldDefinitions() {
		Transaction<List<SFieldDefinition>> tx = new Transaction<List<SFieldDefinition>>("getAllUserFieldDefinitions")
		{
			@Override
			protected List<SFieldDefinition> transaction() throws Exception {
		    ArrayList<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
		    
		    // The inner join drops definitions that have no matching field group. Results follow
		    // userFieldIndex order.
		    ResultSet rs = execQuery(
		    		"SELECT fieldDefinition.*, fieldGroup.* "+
		    	  "  FROM fieldDefinition INNER JOIN fieldGroup ON (fieldDefinition.fieldGroupID = fieldGroup.ID) "+
		    	  "WHERE userFieldIndex IS NOT NULL "+
		    	  "ORDER BY userFieldIndex ASC");
	      
		    while (rs.next()) {
		    	ByRef<Integer> offset = new ByRef<Integer>(0);
	      	
		    	// The field definition columns come first, then the field group columns.
		    	SFieldDefinition fieldDefinition = readFromResultSet(rs, new SFieldDefinition(), offset);
		    	fieldDefinition.fieldGroup = readFromResultSet(rs, new SFieldGroup(), offset);
	      	
		    	fieldDefinitions.add(fieldDefinition);
		    }
		    rs.close();
	      
		    return fieldDefinitions;
			}
		};
		return tx.execute();		
	}
	
	/** Gets field definitions for the given field group and member-of-class,
	 * sorted by field name. A null fieldGroupID will return all field 
	 * definitions of the given memberOfClassIDs.<br/><br/>
	 * 
	 * Optionally, the field group can be included with each field definition (if
	 * includeFieldGroup is true).<br/><br/>
	 * 
	 * Optionally, the picklist (if any) can be included with each field definition
	 * (as part of the returned SFieldDefinition) if the includePicklist argument
	 * is set to true. The picklist can be included with or without its values.
	 */
	public synchronized List<SFieldDefinition> queryFieldDefinitions(
			final Integer fieldGroupID,
			final String filter,
			final int[] memberOfClassIDs, 
			final boolean includeFieldGroup, 
			final boolean includePicklists, 
			final boolean includePicklistValues)
	{
		Transaction<List<SFieldDefinition>> tx = new Transaction<List<SFieldDefinition>>("queryFieldDefinitions")
		{
			@Override
			protected List<SFieldDefinition> transaction() throws Exception {
				List<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
			    
				// Asking only for picklist values still joins the picklist table.
				String sql = "SELECT fieldDefinition.*"+(includeFieldGroup ? ", fieldGroup.*" : "" )+(includePicklists || includePicklistValues ? ", picklist.*" : "" )+" FROM fieldDefinition";
				if (includeFieldGroup) {
					sql += " INNER JOIN fieldGroup ON (fieldDefinition.fieldGroupID = fieldGroup.id) ";
				}
				if (includePicklists || includePicklistValues)
				{
					// LEFT JOIN, because a definition may have no picklist. Its picklist columns
					// are then null and the picklist is read as null.
					sql += " LEFT JOIN picklist ON (picklist.fieldDefID = fieldDefinition.id) ";
				}
								
				// A null fieldGroupID, an empty filter, or null or empty memberOfClassIDs each
				// leave out their condition.
				List<String> whereTerms = new ArrayList<String>();
				if (fieldGroupID != null) {
					whereTerms.add(" fieldGroupID = ? ");
				}
				
				boolean applyFilter = !StringUtils.isNullOrEmpty(filter);
				if (applyFilter)
				{
					whereTerms.add(" (fieldDefinition.identifier LIKE ? OR fieldDefinition.origin LIKE ? OR fieldDefinition.name LIKE ?)");			
				}
				
				if (memberOfClassIDs != null && memberOfClassIDs.length > 0) 
				{					
					// Class ids are ints inlined into the SQL, so they add no parameters.
					String memberOfTerm = " memberOfClassID IN (";
					for (int i = 0; i < memberOfClassIDs.length; i++) 
					{
						memberOfTerm += (i > 0 ? "," : "") + Integer.toString(memberOfClassIDs[i]);
					}
					memberOfTerm += ")";
					whereTerms.add(memberOfTerm);
				}
				sql += buildWhereClause(whereTerms);
				// Sorting by fieldGroup.name is only possible when that table is joined.
				sql += " ORDER BY " + (includeFieldGroup ? " fieldGroup.name," : "") + " fieldDefinition.name";
	      
				PreparedStatement stmt = prepareStatement(sql);
	      
				// Parameters are bound in the same order the where terms were added: group id
				// first, then the three filter values.
				int param = 0;
				if (fieldGroupID != null) {
					stmt.setInt(++param, fieldGroupID);
				}				
				if (applyFilter)
				{
					// Wrapping in % makes this a substring match on identifier, origin or name.
					// Any % or _ inside filter also acts as a wildcard.
					stmt.setString(++param, "%"+filter+"%");
					stmt.setString(++param, "%"+filter+"%");
					stmt.setString(++param, "%"+filter+"%");
				}
				
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					      
					// Columns are read in select order: definition, then field group, then
					// picklist.
					SFieldDefinition fieldDefinition = readFromResultSet(rs, new SFieldDefinition(), offset);
					      
					if (includeFieldGroup) {
						fieldDefinition.fieldGroup = readFromResultSet(rs, new SFieldGroup(), offset);
					}
					if (includePicklists || includePicklistValues)
					{
						fieldDefinition.picklist = readFromResultSetOrNull(rs, new SPicklist(), offset);
						if (fieldDefinition.picklist != null && includePicklistValues) {
							// Values are stored as one newline-separated string. Once split, the
							// packed form is cleared, so only values is filled in. Without
							// includePicklistValues the packed form is kept as read.
							fieldDefinition.picklist.values = fieldDefinition.picklist.packedValues != null ? fieldDefinition.picklist.packedValues.split("\n") : null;
							fieldDefinition.picklist.packedValues = null;
						}
					}
					fieldDefinitions.add(fieldDefinition);
				}
				rs.close();
				stmt.close();
				return fieldDefinitions;
			}
		};
		return tx.execute();
	}
	
	public synchronized SFieldDefinition getFieldDefinition(final int fieldDefinitionID)
	{
		Transaction<SFieldDefinition> tx = new Transaction<SFieldDefinition>("getFieldDefinition(fieldDefinitionID)") {
			@Override
			protected SFieldDefinition transaction() throws Exception {				
				PreparedStatement stmt = prepareStatement("SELECT fieldDefinition.* FROM fieldDefinition WHERE id = ?");
				stmt.setInt(1, fieldDefinitionID);
	      
				SFieldDefinition fieldDefinition = null;
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					fieldDefinition = readFromResultSet(rs, new SFieldDefinition());
				}
				
				stmt.close();
				return fieldDefinition;
			}
		};
		return tx.execute();
	}
	
	public synchronized SFieldDefinition getFieldDefinition(final int memberOfClassID, final String identifier)
	{
		Transaction<SFieldDefinition> tx = new Transaction<SFieldDefinition>("getFieldDefinition(memberOfClassID,identifier)") {
			@Override
			protected SFieldDefinition transaction() throws Exception {				
				PreparedStatement stmt = prepareStatement("SELECT fieldDefinition.* "+
		    								" FROM fieldDefinition "+
		    								" WHERE memberOfClassID = ? "+
		    								" AND identifier = " + sqlStringOperand("?", false));
				stmt.setInt(1, memberOfClassID);
				stmt.setString(2, identifier);
	      
				SFieldDefinition fieldDefinition = null;
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					fieldDefinition = readFromResultSet(rs, new SFieldDefinition());
				}
				
				stmt.close();
				return fieldDefinition;
			}
		};
		return tx.execute();
	}

	public synchronized void insertFieldDefinition(final SFieldDefinition fieldDefinition)
	{
		UpdateTransaction tx = new UpdateTransaction("insertFieldDefinition") {
			@Override
			protected int updateTransaction() throws Exception {
			  return insertObject(fieldDefinition);
			}
		};
		tx.execute();		
	}

	/** Update field definition. Returns number of fields updated. */
	public synchronized int updateFieldDefinition(final SFieldDefinition fieldDefinition)
	{
		UpdateTransaction tx = new UpdateTransaction("updateFieldDefinition") {
			@Override
			protected int updateTransaction() throws Exception {
			  return updateObject(fieldDefinition);
			}
		};
		return tx.execute();		
	}

	/** Update user field definition index. Returns number of fields updated. */
	public synchronized int updateUserFieldIndex(final int fieldDefID, final int userFieldIndex)
	{
		UpdateTransaction tx = new UpdateTransaction("updateUserFieldIndex") {
			@Override
			protected int updateTransaction() throws Exception {
			  // Returns the number of rows updated, so 0 when no definition has this id.
			  return execUpdate("UPDATE fieldDefinition SET userFieldIndex = " + userFieldIndex + " WHERE id = " + fieldDefID);
			}
		};
		return tx.execute();
	}

	public synchronized int[] getMergeConflicts(final String fieldTable, final String parentIDColumn, final int keepFieldDefinitionID, final int mergeFieldDefinitionID) {
		Transaction<int[]> tx = new Transaction<int[]>("getMergeConflicts()") {
			@Override
			protected int[] transaction() throws Exception {
				// find all the parents that already have the 'merge' field definition AND the 'keep' field definition:
				PreparedStatement stmt = prepareStatement(
										"SELECT clipID " + 
										" FROM " + fieldTable +
									  " WHERE fieldDefID = ? " +
										" AND clipID IN (SELECT clipID FROM  " + fieldTable + " WHERE fieldDefID = ?)");
				stmt.setInt(1, keepFieldDefinitionID);
				stmt.setInt(2, mergeFieldDefinitionID);
				ResultSet rs = stmt.executeQuery();
				
				List<Integer> conflictClipIDs = new ArrayList<Integer>();
				while (rs.next()) {
					conflictClipIDs.add(rs.getInt(1));
				}

				stmt.close();
				return ArrayUtils.toIntArray(conflictClipIDs);
			}
		};
		return tx.execute();
	}

	public synchronized int mergeFieldDefinitions(
			final String fieldTable, 
			final String parentIDColumn, 
			final int keepFieldDefinitionID, 
			final int mergeFieldDefinitionID)
	{
		// Runs before the update transaction starts, outside it.
		createTmpIDsTable(); 
		UpdateTransaction tx = new UpdateTransaction("updateFieldDefinition") {
			@Override
			protected int updateTransaction() throws Exception {
				int numRows = 0;
				try {
					// All values of the merged definition are moved to the kept one first, so the
					// delete below no longer finds it in use in this table.
					PreparedStatement mergeStmt = prepareStatement("UPDATE " + fieldTable + " SET fieldDefID = ? WHERE fieldDefID = ?");
					mergeStmt.setInt(1, keepFieldDefinitionID);
					mergeStmt.setInt(2, mergeFieldDefinitionID);
					numRows += mergeStmt.executeUpdate();
					mergeStmt.close();
				}
				catch(SQLException ex) {
					ex.printStackTrace();
					return -1;
				}
				// The result is the moved rows plus whatever deleteFieldDefinition returns.
				numRows += deleteFieldDefinition(fieldTable, mergeFieldDefinitionID, false /*forceDeleteIfInUse*/);
				return numRows;
			}
		};
		return tx.execute();		
	} 

	public synchronized int demergeFieldDefinitions(
			final int fieldDefinitionID, 
			final int demergeToFieldDefinitionID, 
			final int[] forGroupIDs)
	{
		UpdateTransaction tx = new UpdateTransaction("demergeFieldDefinitions") {
			@Override
			protected int updateTransaction() throws Exception {			
				// Only values on clips whose catalog belongs to one of forGroupIDs are moved back.
				// The ids are inlined, so at least one group id is needed for a valid IN list.
				return execUpdate("UPDATE clipField "+
	      		" SET fieldDefID = "+ demergeToFieldDefinitionID +
	      		" WHERE fieldDefID = "+ fieldDefinitionID +
	      		" AND clipID IN "+
	      		" (SELECT clip.id "+
	      		"  FROM clip "+
	      		"  INNER JOIN catalog ON (clip.catalogID = catalog.id)"+
	      		"  WHERE catalog.groupID IN ("+ Util.join(forGroupIDs, ",") +"))");
			}
		};
		return tx.execute();
	}
}
