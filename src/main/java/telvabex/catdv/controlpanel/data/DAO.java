/*
 * Plain record classes that mirror database rows. Annotations give each class its table and each
 * field its column, and fields without @DbColumn are extra data held alongside a row. LMarker and
 * LSettings can be built from the matching shared objects in telvabex.catdv.shared, and LSettings
 * can also convert back to SSettings. The rest carry no logic beyond field defaults, and
 * GroupSettings also decodes its stored bytes as text.
 */
package telvabex.catdv.controlpanel.data;

import java.io.UnsupportedEncodingException;
import java.util.List;

import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

public class DAO {
	
	/**
	 * Row of the c_group table; ID starts at -1 until a value is assigned.
	 */
	@DbTable(name="c_group")
	public static class LGroup {
		 @DbColumn(name="id",id=true)
		 public int ID = -1;
		 @DbColumn
		 public String name;
		 @DbColumn
		 public String notes;
		 @DbColumn
		 public int defaultPerms;
		 @DbColumn
		 public String acl;
	}

	/**
	 * Row of the fieldGroup table; originType is an Integer, so it may be null, and the
	 * ORIGIN_TYPE_ constants give its numeric codes.
	 */
	@DbTable(name="fieldGroup")
	public static class LFieldGroup {
		 public static final int  ORIGIN_TYPE_USER_DEFINED		=1;
		 public static final int  ORIGIN_TYPE_FILE_METADATA		=2;
		 public static final int  ORIGIN_TYPE_PLUGIN			=3;
		 public static final int  ORIGIN_TYPE_LEGACY_FIELDSET	=4;
		 public static final String  ORIGIN_INFO_MISC = "Misc";
		 
		 @DbColumn(name="id",id=true)
		 public int ID = -1;
		 @DbColumn
		 public String name;
		 @DbColumn
		 public String description;
		 @DbColumn
		 public int objectClassID;
		 @DbColumn
		 public String identifierPrefix;
		 @DbColumn
		 public Integer originType;
		 @DbColumn
		 public String originInfo;
		 @DbColumn
		 public String visibility;
	}
	
	/**
	 * Row of the fieldDefinition table; valueClassID and userFieldIndex are Integers and may be
	 * null, unlike the int columns.
	 */
	@DbTable(name="fieldDefinition")
	public static class LFieldDefinition {
		 public static final int CLASS_ID_CATALOG			=1;
		 public static final int CLASS_ID_CLIP				=2;
		 public static final int CLASS_ID_MARKER			=3;
		 public static final int CLASS_ID_SOURCEMEDIA		=4;
		 public static final int CLASS_ID_IMPORTSOURCE		=5;
		 public static final int CLASS_ID_USER				=6;

		 @DbColumn(name="id",id=true)
		 public int ID = -1;
		 @DbColumn
		 public int fieldType;					// FieldType
		 @DbColumn
		 public int fieldGroupID;				// Field Group ID
		 @DbColumn
		 public int memberOfClassID;			// FieldClass ID
		 @DbColumn
		 public Integer valueClassID;
		 @DbColumn
		 public String identifier;				// Attribute ID
		 @DbColumn
		 public String name;					// Field Name
		 @DbColumn
		 public String description;				// Field Description
		 @DbColumn
		 public boolean isMultivalue;
		 @DbColumn
		 public boolean isEditable;
		 @DbColumn
		 public boolean isMandatory;
		 @DbColumn
		 public boolean isList;
		 @DbColumn
		 public String origin;
		 @DbColumn
		 public Integer userFieldIndex;
	}
	
	
	
	@DbTable(name="picklist")
	public static class LPicklist {
		
		@DbColumn(name="id",id=true)
		public int ID = -1;	
		@DbColumn
		public Integer fieldDefID;
		@DbColumn
		public String attributeID;
		@DbColumn
		public boolean isExtensible;
		@DbColumn
		public boolean isKeptSorted;
		@DbColumn
		public boolean isLocked;
		@DbColumn
		public boolean savesValues;
		@DbColumn
		public String linkedField;
		@DbColumn
		public String packedValues;
		
		public String[] values;
	}
	
	
	
	@DbTable(name="marker")
	public static class LMarker {
		
		@DbColumn(name="id",id=true)
		public int ID = -1;
		public LMarker() { }
		
		/**
		 * Copies the seven column fields from the shared marker; fields is left null.
		 */
		public LMarker(SMarker into) 
		{
			ID = into.ID;
			clipID = into.clipID;
			name = into.name;
			category = into.category;
			inFrame = into.inFrame;
			outFrame = into.outFrame;
			description = into.description;
		}
		
		@DbColumn
		public int clipID;	
		@DbColumn
		public String name;	
		@DbColumn
		public String category;	
		@DbColumn
		public int inFrame;
		/**
		 * Integer rather than int, so a marker can have no out frame while inFrame always has a
		 * value.
		 */
		@DbColumn
		public Integer outFrame;
		@DbColumn
		public String description;
		
		public LField fields[];
	}
		
	@DbTable(name="smartFolder")
	public static class LSmartFolder {
		
		@DbColumn(name="id",id=true)
		public int ID = -1;
		@DbColumn
		public int seq;
		@DbColumn
		public String name;
		@DbColumn
		public String notes;
		/**
		 * userID and groupID are Integers, so either can be null.
		 */
		@DbColumn
		public Integer userID;
		@DbColumn
		public Integer groupID;
		@DbColumn
		public long modified;
		@DbColumn
		public String query;
		/**
		 * Not annotated, so it is not a column of smartFolder.
		 */
		public String groupName;
	}
	
	@DbTable(name="viewDefinition")
	public static class LViewDefinition {
		
		/**
		 * PANEL_DEF and VIEW_DEF are distinct single bits, 0x0001 and 0x0002.
		 */
		public static final int PANEL_DEF		= 0x0001;
		public static final int VIEW_DEF		= 0x0002;
		
		public static final int PANELTYPE_NORMAL = 100;
		public static final int PANELTYPE_HTML = 101;
						
		@DbColumn(name="id",id=true)
		public int ID = -1;	
		@DbColumn
		public int viewSetID;
		@DbColumn
		public String name;
		@DbColumn
		public String description;
		@DbColumn
		public int viewDefType;
		@DbColumn
		public int viewType;
		@DbColumn
		public boolean isPredefined;
		@DbColumn
		public String visibility;
		@DbColumn
		public int viewDefOrder;
		
		// convenience only:
	    public SVisibilityRules visibilityRules;
	    public List<LViewField> fields;
	}

	@DbTable(name="viewField")
	public static class LViewField {
		
		/**
		 * The flag values are separate bits that can be OR-ed into flags; for example, read-only
		 * plus multiline gives 0x0010 | 0x0080 = 0x0090.
		 */
		public static final int FLAGS_PANELFIELD_READONLY 		= 0x0010;
		public static final int FLAGS_PANELFIELD_HIDEIFBLANK 	= 0x0020;
		public static final int FLAGS_PANELFIELD_SPANTWOCOLUMNS = 0x0040;
		public static final int FLAGS_PANELFIELD_MULTILINE		= 0x0080;

		
		@DbColumn(name="id",id=true)
		public int ID = -1;	
		@DbColumn
		public int viewDefID;
		@DbColumn
		public Integer fieldDefID;
		@DbColumn
		public String attributeID;
		@DbColumn
		public int flags;
		@DbColumn
		public String options;
		@DbColumn
		public int fieldOrder;
		
		// convenience only:
		public LFieldDefinition fieldDefinition;
		public LPicklist builtinFieldPicklist;
	}
	
	@DbTable(name="viewSet")
	public static class LViewSet {

		@DbColumn(name="id",id=true)
		public int ID = -1;
		@DbColumn
		public String name;
		@DbColumn
		public String description;
		/**
		 * The Java field is viewDefType, but its column is named viewSetType.
		 */
		@DbColumn(name="viewSetType")
		public int viewDefType;
		@DbColumn
		public String visibility;
		@DbColumn
		public int viewSetOrder;
		
		// convenience only
		public SVisibilityRules visibilityRules;
        public List<LViewDefinition> viewDefinitions;
	}
	
	@DbTable(name="settings")
	public static class LSettings {

		/**
		 * Codes for the short type column.
		 */
		public static final short TYPE_PREFERENCES  = 0;
		public static final short TYPE_DOCUMENT     = 1;
	    public static final short TYPE_FIELDSET     = 2; 
		public static final short TYPE_CUSTNUM      = 3;
	    public static final short TYPE_THEME        = 10;


		// Special settings
	    public static final int    PRIMARY_FIELDSET_ID   = 0;
	    public static final String PRIMARY_FIELDSET_NAME = "All Fields";


		@DbColumn(name="id",id=true)
		public int ID = -1;
		@DbColumn
		public int seq;
		@DbColumn
		public short type;
		@DbColumn
		public String name;
		@DbColumn
		public byte[] value;
		@DbColumn
		public Integer userID;
		@DbColumn
		public Integer groupID;
		@DbColumn
		public long modified;

		public LSettings() { 
		}
		
		/**
		 * Negative user and group IDs become null, so -1 is stored as null and 5 stays 5. value is
		 * assigned by reference, so both objects share one byte array.
		 */
		public LSettings(SSettings from) 
		{
			ID = from.ID;
			seq = from.seqNo;
			type = from.type;
			name = from.name;
			value = from.value;
			userID = (from.userID >= 0 ? from.userID : null);
			groupID = ( from.groupID >= 0 ? from.groupID : null);
			modified = from.modified;
		}
		
		/**
		 * Reverses the constructor: null IDs become -1. A negative ID other than -1, such as -7,
		 * comes back as -1 after a round trip.
		 */
		public SSettings toSSettings()
		{
			SSettings o = new SSettings(ID);
			o.seqNo = seq;
			o.type = type;
			o.name = name;
			o.value = value;
			o.userID = (userID != null ? userID.intValue() : -1);
			o.groupID = (groupID != null ? groupID.intValue() : -1);
			o.modified = modified;
			return o;
		}
	}
	
	@DbTable(name="clip")
	public static class ClipInfo {
		/**
		 * The id field has no explicit column name, unlike the ID fields of the other classes.
		 */
		@DbColumn(id=true)
		public int id;
		@DbColumn
		public int catalogID;
		@DbColumn
		public double fps;
		@DbColumn
		public int inFrame;
		@DbColumn
		public int outFrame;
		@DbColumn
		public String events;
				
		/**
		 * Not a column of the clip table.
		 */
		public String[] userFields;
	}

	
	public static class GroupSettings {
	    @DbColumn
	    public int groupId;
	    @DbColumn
	    public String groupName;
	    @DbColumn
	    public Integer settingsID;
	    @DbColumn
	    public String settingsName;
	    @DbColumn
	    public byte[] settings;
	    
		/**
		 * Decodes the stored bytes as UTF-8, and null bytes give null. The charset is named by a
		 * string, which is why the checked exception is declared.
		 */
		public String getSettingsText() throws UnsupportedEncodingException
		{
			return settings != null ? new String(settings, "utf-8") : null;
		}
	}
	
	public static class FieldSetField {
	    @DbColumn
	    public int fieldSetID;
	    @DbColumn
	    public int userFieldIdx;
	    @DbColumn
	    public int fieldDefID;
	    
	    /**
	     * Not annotated, so it is not one of the columns.
	     */
	    public LFieldDefinition fieldDefinition;
	}
	
	public static class FieldSetAndGroup {
	    @DbColumn
	    public Integer fieldSetID;
	    @DbColumn
	    public String fieldSetName;
	    @DbColumn
	    public String groupName;
	}

	/**
	 * Has no annotations at all, so none of its fields is bound to a column.
	 */
	public static class LField {

		public static final int PARTIAL_INDEX_LENGTH = 12;
		public int fieldDefID;
		public String value;
		public LFieldDefinition fieldDefinition;
	}
	
	
}
