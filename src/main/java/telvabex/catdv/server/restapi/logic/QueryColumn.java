/*
 * Maps the column selectors used in REST queries to descriptors holding a table, column name,
 * value type and numeric attribute ID. A fixed table of built-in columns is indexed at class load
 * both by "table.column" and by attribute ID. get(DataContext, String) normalises a selector, then
 * tries user field indexes, the built-in table, explicit class fields and finally a search of
 * field definitions. get(SFieldDefinition) and get(int) build or look up descriptors from a field
 * definition or an attribute ID, and getTypeName turns type codes into names.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.shared.SFieldDefinition;

public class QueryColumn
{

    /**
     * Value type codes kept in type; QueryOperation compares them to decide which operations apply
     * to a column.
     */
    public static final int TYPE_INT = 0;
    public static final int TYPE_BOOL = 1;
    public static final int TYPE_CHAR = 2;
    public static final int TYPE_FLOAT = 3;
    public static final int TYPE_STRING = 4;
    public static final int TYPE_DATETIME = 5;
    public static final int TYPE_TEXT = 6;
    public static final int TYPE_INT_FRAMES = 7;

    /**
     * No column in the table has this code; QueryOperation registers an operation under it.
     */
    public static final int TYPE_ANY = 8;


    public String table;
    public String columnName;
    /**
     * Numeric ID of the column: get(int) finds a column by it, 1000 and above stand for user
     * fields by index, and 501 to 505 and 510 for field-definition columns.
     */
    public int attributeID;
    public int type;
    /** The field definition a field column queries, else -1 */
    public int fieldDefinitionID = -1;

    public QueryColumn(String table, String column, int type, int attributeID)
    {
        this.table = table;
        this.columnName = column;
        this.type = type;
        this.attributeID = attributeID;
    }


    /**
     * Entries need not be in attribute ID order. clip.tapeName and tape.name share attribute ID
     * 25; since indexing runs in array order, the tape entry is the one get(25) returns.
     */
    private static final QueryColumn[] columns =
        {
            new QueryColumn("clip", "id", TYPE_INT, 26),

            new QueryColumn("clip", "name", TYPE_STRING, 1),
            new QueryColumn("clip", "tape", TYPE_STRING, 2),
            new QueryColumn("clip", "notes", TYPE_TEXT, 3),

            new QueryColumn("clip", "inFrame", TYPE_INT_FRAMES, 4),
            new QueryColumn("clip", "outFrame", TYPE_INT_FRAMES, 5),
            new QueryColumn("clip", "durationFrames", TYPE_INT_FRAMES, 6),

            new QueryColumn("clip", "in2Frame", TYPE_INT_FRAMES, 7),
            new QueryColumn("clip", "out2Frame", TYPE_INT_FRAMES, 8),
            new QueryColumn("clip", "duration2Frames", TYPE_INT_FRAMES, 9),

            new QueryColumn("clip", "bin", TYPE_STRING, 10),
            new QueryColumn("clip", "good", TYPE_CHAR, 11),
            new QueryColumn("clip", "recordedDate", TYPE_DATETIME, 12),
            new QueryColumn("clip", "importNotes", TYPE_TEXT, 13),
            new QueryColumn("clip", "type", TYPE_INT, 14),
            new QueryColumn("clip", "seq", TYPE_INT, 15),
            new QueryColumn("clip", "transition", TYPE_STRING, 16),
            new QueryColumn("clip", "modifiedDate", TYPE_DATETIME, 17),
            new QueryColumn("clip", "gmtDate", TYPE_DATETIME, 18),
            new QueryColumn("clip", "marked", TYPE_BOOL, 19),
            new QueryColumn("clip", "hidden", TYPE_BOOL, 20),
            new QueryColumn("clip", "format", TYPE_STRING, 21),
            new QueryColumn("clip", "tcFmt", TYPE_INT, 22),

            new QueryColumn("clip", "text", TYPE_TEXT, 23),
            new QueryColumn("clip", "logtext", TYPE_TEXT, 998),
            new QueryColumn("clip", "anytext", TYPE_TEXT, 999),


            new QueryColumn("clip", "clockAdjust", TYPE_STRING, 24),
            new QueryColumn("clip", "tapeName", TYPE_STRING, 25),
            new QueryColumn("clip", "clipref", TYPE_STRING, 27),
            new QueryColumn("clip", "status", TYPE_STRING, 29),
            new QueryColumn("clip", "history", TYPE_TEXT, 30),
            new QueryColumn("clip", "events", TYPE_TEXT, 32),
            new QueryColumn("clip", "bigNotes", TYPE_TEXT, 33),
            new QueryColumn("clip", "userID", TYPE_INT, 34),
            new QueryColumn("clip", "rating", TYPE_INT, 35),

            new QueryColumn("cliplist", "id", TYPE_INT, 31),

            new QueryColumn("media", "id", TYPE_INT, 109),

            new QueryColumn("media", "metadata", TYPE_TEXT, 100),
            new QueryColumn("media", "mediaDate", TYPE_INT, 101),
            new QueryColumn("media", "audioFormat", TYPE_STRING, 102),
            new QueryColumn("media", "videoFormat", TYPE_STRING, 103),
            new QueryColumn("media", "importer", TYPE_STRING, 104),
            new QueryColumn("media", "technical", TYPE_STRING, 105),
            new QueryColumn("media", "fileDir", TYPE_STRING, 108),
            new QueryColumn("media", "fileName", TYPE_STRING, 106),
            new QueryColumn("media", "filePath", TYPE_STRING, 107),
            new QueryColumn("media", "archiveStatus", TYPE_STRING, 110),
            new QueryColumn("media", "aspectRatio", TYPE_FLOAT, 111),
            new QueryColumn("media", "fileSize", TYPE_INT, 112),

            // CATALOG:

            new QueryColumn("catalog", "id", TYPE_INT, 208),
            new QueryColumn("catalog", "userID", TYPE_INT, 202),
            new QueryColumn("catalog", "groupID", TYPE_INT, 203),
            new QueryColumn("catalog", "name", TYPE_STRING, 200),
            new QueryColumn("catalog", "notes", TYPE_TEXT, 201),
            new QueryColumn("catalog", "createdDate", TYPE_DATETIME, 204),
            new QueryColumn("catalog", "extendedDate", TYPE_DATETIME, 205),
            new QueryColumn("catalog", "savedDate", TYPE_DATETIME, 206),
            new QueryColumn("catalog", "publishedDate", TYPE_DATETIME, 207),

            new QueryColumn("tape", "name", TYPE_STRING, 25),
            new QueryColumn("tape", "description", TYPE_TEXT, 250),
            new QueryColumn("tape", "notes", TYPE_TEXT, 251),
            new QueryColumn("tape", "location", TYPE_STRING, 252),
            new QueryColumn("tape", "format", TYPE_STRING, 253),
            new QueryColumn("tape", "history", TYPE_TEXT, 254),
            new QueryColumn("tape", "reel", TYPE_STRING, 255),
            new QueryColumn("tape", "videographer", TYPE_STRING, 256),
            new QueryColumn("tape", "project", TYPE_STRING, 257),
            new QueryColumn("tape", "status", TYPE_STRING, 258),
            new QueryColumn("tape", "subject", TYPE_STRING, 259),
            new QueryColumn("tape", "media", TYPE_STRING, 260),
            new QueryColumn("tape", "createdDate", TYPE_DATETIME, 261),
            new QueryColumn("tape", "loggedDate", TYPE_DATETIME, 262),
            new QueryColumn("tape", "modifiedDate", TYPE_DATETIME, 263),

            new QueryColumn("importSrc", "id", TYPE_INT, 303),
            new QueryColumn("importSrc", "metadata", TYPE_TEXT, 300),
            new QueryColumn("importSrc", "filename", TYPE_STRING, 301),
            new QueryColumn("importSrc", "importDate", TYPE_DATETIME, 302),

            new QueryColumn("event", "name", TYPE_STRING, 350),
            new QueryColumn("event", "description", TYPE_TEXT, 351),
            new QueryColumn("event", "metadata", TYPE_TEXT, 352),
            new QueryColumn("event", "history", TYPE_TEXT, 353),
            new QueryColumn("event", "startDate", TYPE_DATETIME, 354),
            new QueryColumn("event", "endDate", TYPE_DATETIME, 355)

        };


    /**
     * Filled once by the static block below, which has to follow these declarations because static
     * initialisers run in textual order and the array and maps would otherwise still be null
     * there.
     */
    private static final Map<String,QueryColumn> columnMap = new Hashtable<String,QueryColumn>();
    private static final Map<Integer,QueryColumn> attributeIDMap = new Hashtable<Integer,QueryColumn>();

    static
    {
        for(int i=0; i<columns.length; i++)
        {
            QueryColumn column = columns[i];
            columnMap.put(column.table+"."+column.columnName, column);
            attributeIDMap.put(column.attributeID, column);
        }
    }

    public String getFullyQualifiedName()
    {
        return table+"."+columnName;
    }

    /**
     * Matches only clip user fields given by a U-prefixed number; "media.userFields[U3]" falls
     * through to CLASS_FIELD and is treated as field identifier "U3".
     */
    private static final Pattern USER_FIELD_INDEX = Pattern.compile("clip\\.userFields\\[U([0-9]+)\\]");
    /**
     * Group 1 is the class identifier (word characters only) and group 2 everything between the
     * first "[" and the final "]", used as the field identifier.
     */
    private static final Pattern CLASS_FIELD = Pattern.compile("(\\w+)\\.userFields\\[(.*)\\]");

    /** Object class IDs of the built-in classes (clip, media, import source, marker, catalog) and the attribute IDs that query their fields */
    private static final int[] FIELD_CLASS_IDS = { 2, 4, 5, 3, 1 };
    /**
     * Parallel to FIELD_CLASS_IDS: the attribute ID at each index belongs to the class ID at the
     * same index, so class 2 maps to 501 and class 1 to 504. The class order also sets the search
     * order for unqualified identifiers.
     */
    private static final int[] FIELD_ATTRIBUTE_IDS = { 501, 502, 503, 505, 504 };

    /**
     * Finds a built-in column ("clip.name", or "name" for a clip column), a user field by index
     * ("clip[U3]" or "clip.userFields[U3]"), or a field definition by its identifier, either as
     * "class.userFields[identifier]" (or "clip[identifier]") or on its own, looked up among clip,
     * media, import source, marker and catalog fields in that order. Null when nothing matches.
     */
    public static QueryColumn get(DataContext context, String columnSelector)
    {
        // The selector as given is kept so the final search uses the bare identifier, not the
        // rewritten "clip." form.
        String fieldIdentifier = columnSelector;
        // "clip[x]" is shorthand for "clip.userFields[x]"; the rewrite adds a dot, so the next
        // step leaves it alone.
        if (columnSelector.startsWith("clip["))
        {
            columnSelector = "clip.userFields["+columnSelector.substring("clip[".length());
        }
        // Unqualified names default to the clip table, e.g. "name" becomes "clip.name" and is
        // found in columnMap.
        if (!columnSelector.contains("."))
        {
            columnSelector = "clip." + columnSelector;
        }

        // User fields U1, U2, ... map to attribute IDs 1000, 1001, ..., or to their field
        // definitions for clients that use the newer metadata model
        Matcher userField = USER_FIELD_INDEX.matcher(columnSelector);
        if (userField.matches())
        {
            // Example: "clip[U3]" gives index 3. Old-model clients get a synthesized text column
            // with attribute ID 1000+3-1 = 1002, which get(int) maps back to "userFields[U3]";
            // newer clients get the field definition at zero-based index 2, and null if none comes
            // back.
            int userFieldIndex = Integer.parseInt(userField.group(1));
            if (!context.clientSupportsNewMetadataModel())
                return new QueryColumn("clip", "userFields[U"+userFieldIndex+"]", TYPE_TEXT, 1000+userFieldIndex-1);
            return get(FieldData.getFieldDefinitionForUserFieldIndex(context, userFieldIndex-1));
        }

        // Built-in columns are the shared instances from the static table, so changing a returned
        // column's public fields changes it for every later lookup.
        QueryColumn column = (QueryColumn)columnMap.get(columnSelector);
        if (column != null)
            return column;

        Matcher classField = CLASS_FIELD.matcher(columnSelector);
        if (classField.matches())
        {
            // Example: "media.userFields[foo]" looks up field "foo" in the class found for
            // "media"; a miss returns null without trying other classes.
            return get(FieldData.getFieldDefinition(context, ObjectClassData.getClassIDFromClassIdentifier(context, classField.group(1)), classField.group(2)));
        }
        // Last resort for a bare identifier such as "foo": the first class in FIELD_CLASS_IDS
        // order that defines it wins.
        for (int classID : FIELD_CLASS_IDS)
        {
            SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, classID, fieldIdentifier);
            if (fieldDefinition != null)
                return get(fieldDefinition);
        }
        return null;
    }

    public static QueryColumn get(SFieldDefinition fieldDefinition)
    {
        // Null in gives null out, so callers can pass a lookup result straight through.
        if (fieldDefinition == null)
            return null;
        // 510 stays for a field whose class is not among the listed ones; otherwise the matching
        // class's attribute ID replaces it.
        int attributeID = 510;
        for (int i = 0; i < FIELD_CLASS_IDS.length; i++)
        {
            if (FIELD_CLASS_IDS[i] == fieldDefinition.memberOfClassID)
                attributeID = FIELD_ATTRIBUTE_IDS[i];
        }
        // Each field column is a new "field" descriptor typed as string, whatever the field's own
        // data type, and carries the definition's ID.
        QueryColumn column = new QueryColumn("field", fieldDefinition.identifier, TYPE_STRING, attributeID);
        column.fieldDefinitionID = fieldDefinition.ID;
        return column;
    }

    public static QueryColumn get(int attributeID)
    {
        // Inverse of the old-model user field mapping: 1002 gives "userFields[U3]". IDs below 1000
        // that are not in the table give null.
        if (attributeID >= 1000)
        {
            return new QueryColumn("clip", "userFields[U"+(attributeID-1000+1)+"]", TYPE_TEXT, attributeID);
        }
        return (QueryColumn)attributeIDMap.get(attributeID);
    }

    public static String getTypeName(int type)
    {
        // TYPE_ANY and any other code without a case give "unknown"; TYPE_INT_FRAMES is reported
        // as "timecode".
        switch(type)
        {
        case TYPE_BOOL:
            return "bool";
        case TYPE_CHAR:
            return "char";
        case TYPE_INT:
            return "int";
        case TYPE_FLOAT:
            return "float";
        case TYPE_STRING:
            return "string";
        case TYPE_DATETIME:
            return "datetime";
        case TYPE_TEXT:
            return "text";
        case TYPE_INT_FRAMES:
            return "timecode";
        default:
            return "unknown";
        }
    }
}
