/*
 * Defines the query operations and lets callers find one by numeric ID or by operation name and
 * column type. Each operation lists the QueryColumn type codes it applies to, and a static block
 * indexes the fixed table by ID and by "lowercase name.type" for each of those types. get(String,
 * int) also reads an optional "_date" suffix on the name.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.Hashtable;
import java.util.Map;

public class QueryOperation
{
    public int operationID;
    public String op;
    public int[] types;

    /**
     * A string operation also applies to text and char columns, and an int operation to float
     * columns; any other type applies to that type alone.
     */
    public QueryOperation(int id, String op, int type)
    {
        this.operationID = id;
        this.op = op;
        if (type == QueryColumn.TYPE_STRING)
        {
            this.types = new int[] { QueryColumn.TYPE_STRING, QueryColumn.TYPE_TEXT, QueryColumn.TYPE_CHAR };
        }
        else if (type == QueryColumn.TYPE_INT)
        {
            this.types = new int[] {  QueryColumn.TYPE_INT, QueryColumn.TYPE_FLOAT };
        }
        else
        {
            this.types = new int[] { type };
        }
    }


    /**
     * IDs are not contiguous. "isBlank" for int columns appears as both 66 and 59; both are
     * reachable by ID, but the later entry, 59, holds the "isblank.0" signature. "sql" is
     * registered only for TYPE_ANY, so a name lookup finds it only when columnType is 8.
     */
    private static final QueryOperation[] queryOps =
        new QueryOperation[]
        {
            new QueryOperation(0, "has", QueryColumn.TYPE_STRING),
            new QueryOperation(1, "eq", QueryColumn.TYPE_STRING),
            new QueryOperation(2, "startsWith", QueryColumn.TYPE_STRING),
            new QueryOperation(3, "endsWith", QueryColumn.TYPE_STRING),
            new QueryOperation(4, "isBlank", QueryColumn.TYPE_STRING),
            new QueryOperation(5, "isOneOf", QueryColumn.TYPE_STRING),
            new QueryOperation(6, "hasOneOf", QueryColumn.TYPE_STRING),
            new QueryOperation(7, "regex", QueryColumn.TYPE_STRING),
            new QueryOperation(8, "hasAll", QueryColumn.TYPE_STRING),
            new QueryOperation(9, "like", QueryColumn.TYPE_STRING),
            new QueryOperation(10, "word", QueryColumn.TYPE_STRING),
            new QueryOperation(11, "multi", QueryColumn.TYPE_STRING),
            new QueryOperation(16, "eq", QueryColumn.TYPE_DATETIME),
            new QueryOperation(17, "le", QueryColumn.TYPE_DATETIME),
            new QueryOperation(18, "ge", QueryColumn.TYPE_DATETIME),
            new QueryOperation(19, "between", QueryColumn.TYPE_DATETIME),
            new QueryOperation(20, "near", QueryColumn.TYPE_DATETIME),
            new QueryOperation(21, "isBlank", QueryColumn.TYPE_DATETIME),
            new QueryOperation(22, "older", QueryColumn.TYPE_DATETIME),
            new QueryOperation(23, "newer", QueryColumn.TYPE_DATETIME),
            new QueryOperation(32, "eq", QueryColumn.TYPE_INT_FRAMES),
            new QueryOperation(33, "le", QueryColumn.TYPE_INT_FRAMES),
            new QueryOperation(34, "ge", QueryColumn.TYPE_INT_FRAMES),
            new QueryOperation(35, "between", QueryColumn.TYPE_INT_FRAMES),
            new QueryOperation(36, "isBlank", QueryColumn.TYPE_INT_FRAMES),
            new QueryOperation(48, "isTrue", QueryColumn.TYPE_BOOL),
            new QueryOperation(49, "isFalse", QueryColumn.TYPE_BOOL),
            new QueryOperation(64, "eq", QueryColumn.TYPE_INT),
            new QueryOperation(65, "isOneOf", QueryColumn.TYPE_INT),
            new QueryOperation(66, "isBlank", QueryColumn.TYPE_INT),
            new QueryOperation(56, "ge", QueryColumn.TYPE_INT),
            new QueryOperation(57, "le", QueryColumn.TYPE_INT),
            new QueryOperation(58, "between", QueryColumn.TYPE_INT),
            new QueryOperation(59, "isBlank", QueryColumn.TYPE_INT),
            new QueryOperation(152, "sql", QueryColumn.TYPE_ANY),
            new QueryOperation(153, "sig", QueryColumn.TYPE_STRING)
        }
    ;

    private static final Map<Integer,QueryOperation> operationIDMap = new Hashtable<Integer,QueryOperation>();
    private static final Map<String,QueryOperation> opSignatureMap = new Hashtable<String,QueryOperation>();

    static
    {
        for(int i=0; i<queryOps.length; i++)
        {
            QueryOperation queryOp = queryOps[i];
            operationIDMap.put(queryOp.operationID, queryOp);
            for(int type : queryOp.types)
            {
                // Names are lowercased here and in get(String, int), so name lookups ignore case.
                opSignatureMap.put(queryOp.op.toLowerCase()+"."+Integer.toString(type), queryOp);
            }
        }
    }

    public static QueryOperation get(int operationID)
    {
        // Null for an unknown ID.
        return (QueryOperation)operationIDMap.get(operationID);
    }

    public static QueryOperation get(String op, int columnType)
    {
        // An "_date" suffix on the operation forces the datetime column type
        int underscore = op.indexOf("_");
        // Everything from the first underscore on is dropped from the name, and only "date"
        // changes the type. Example: "le_date" on an int column looks up "le.5" and finds
        // operation 17, while "eq_x" is looked up as plain "eq".
        if (underscore != -1)
        {
            String type_hint = op.substring(underscore+1);
            if (type_hint.equals("date"))
                columnType = QueryColumn.TYPE_DATETIME;

            op = op.substring(0, underscore);
        }

        // Null when the name has no operation for that column type, e.g. "regex" on a datetime
        // column.
        return (QueryOperation)opSignatureMap.get(op.toLowerCase()+"."+Integer.toString(columnType));
    }
}
