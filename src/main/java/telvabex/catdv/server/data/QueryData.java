/*
 * Reads, saves and deletes smart folders through the context's SQL repository, and translates
 * their stored query definitions between two encodings of user-defined fields. In the new encoding
 * a user field is attribute ID 501 plus a field definition ID; in sameAttributes, any value from
 * 500 to 550 takes two consecutive entries. In the legacy encoding a user field is a single
 * attribute ID of 1000 plus the user field index. Conversion runs only when the context reports a
 * client without the new metadata model: folders going out are converted to legacy form, and
 * folders coming in are converted from it. The XML query is parsed, the definition is rewritten in
 * place and the result is serialized back.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.util.ArrayUtils;
import telvabex.util.Log;

public class QueryData
{
    /**
     * Returns every smart folder when accessibleOnly is false, passing user -1 and no groups to
     * the repository. Otherwise it loads the current user's groups so the repository can filter by
     * them. On an enterprise server, each folder with a positive group ID gets its group name
     * filled in, and every other folder gets null.
     */
    public static SSmartFolder[] getSmartFolders(DataContext context, boolean accessibleOnly)
    {
        SQLRepository repository = context.getRepository();
        int userID = -1;
        SGroup[] groups = null;
        if (accessibleOnly)
        {
            userID = context.getCurrentUserID();
            groups = PermissionsData.getGroupsForUser(context, userID);
        }
        SSmartFolder[] smartFolders = repository.getSmartFolders(accessibleOnly, userID, groups);

        if (ServerSettings.isEnterpriseServer())
        {
            for (SSmartFolder smartFolder : smartFolders)
                smartFolder.groupName = smartFolder.groupID > 0 ? PermissionsData.getGroupName(context, smartFolder.groupID) : null;
        }

        if (!context.clientSupportsNewMetadataModel() && smartFolders != null)
        {
            // Return version of folder queries compatible with older APIs
            for (SSmartFolder smartFolder : smartFolders)
                smartFolder.query = QueryManager.toXML(convertToLegacyQuery(context, QueryManager.parse(smartFolder.query), null, smartFolder.groupID));
        }
        return smartFolders;
    }
    /**
     * Returns null when no folder has that ID. The legacy rewrite runs only when the client lacks
     * the new metadata model and the caller also passes true, so a caller passing false gets the
     * query exactly as stored.
     */
    public static SSmartFolder getSmartFolder(DataContext context, int folderID, boolean convertToLegacyQueryIfRequired)
    {
        SQLRepository repository = context.getRepository();
        SSmartFolder smartFolder = repository.getSmartFolder(folderID);
        if (smartFolder != null)
        {
            if (ServerSettings.isEnterpriseServer())
                smartFolder.groupName = smartFolder.groupID > 0 ? PermissionsData.getGroupName(context, smartFolder.groupID) : null;

            if (!context.clientSupportsNewMetadataModel() && convertToLegacyQueryIfRequired)
            {
                // Return version of folder query compatible with older APIs
                smartFolder.query = QueryManager.toXML(convertToLegacyQuery(context, QueryManager.parse(smartFolder.query), null, smartFolder.groupID));
            }
        }
        return smartFolder;
    }
    /**
     * Saves a folder and returns its ID, taking a new ID from the repository when the ID is
     * negative. A query from a legacy client is upgraded with failOnMissingUserFieldDefinition set
     * to false, so an undefined user field in sameAttributes is dropped rather than rejected.
     */
    public static int saveSmartFolder(DataContext context, SSmartFolder smartFolder)
    {
        SQLRepository repository = context.getRepository();
        if (smartFolder.groupID == -1)
        {
            // Store group ID -1 as 0
            smartFolder.groupID = 0;
        }
        if (!context.clientSupportsNewMetadataModel())
        {
            // Upgrade version of folder query passed from older client APIs
            smartFolder.query = QueryManager.toXML(convertLegacyQuery(context, QueryManager.parse(smartFolder.query), false));
        }
        if (smartFolder.ID < 0)
        {
            smartFolder.ID = repository.getNextID();
            repository.insertSmartFolder(smartFolder);
        }
        else
        {
            // Check version of folder to see if it has been modified since loaded.
            SSmartFolder failed = repository.replaceSmartFolder(smartFolder);
            // A non-null result from replaceSmartFolder is treated as a conflict, and the save is
            // aborted with an exception instead of being retried.
            if (failed != null) throw new RuntimeException("Failed to update folder '"+smartFolder.name+"' due to a save conflict");
        }
        return smartFolder.ID;
    }
    public static void deleteSmartFolder(DataContext context, int folderID)
    {
        SQLRepository repository = context.getRepository();
        repository.deleteSmartFolder(folderID);
    }
    /**
     * Editing is denied only when all three hold: the folder's group ID is 0 or more, the user
     * lacks sysadmin permission for that group, and the user does not own the folder. A folder
     * with a negative group ID is editable by anyone, but saveSmartFolder stores -1 as 0, so a
     * folder saved through it always goes through the group check.
     */
    public static boolean canEditSmartFolder(CatDVRestRequestContext context, SSmartFolder folder) throws Exception
    {
        // Check smart folder admin permission
        if (folder.groupID >= 0 && !PermissionsData.hasSysAdminPermission(context, folder.groupID) && folder.userID != context.getCurrentUserID()) return false;
        return true;
    }
    /**
     * Rewrites a legacy query into the new field encoding in place and returns the same object.
     * Terms are walked as the flat terms array, or, when that is null, as the tree under rootTerm.
     * The fail flag affects only sameAttributes; a term naming an undefined user field never
     * throws and is replaced as described in convertLegacyQueryTerm.
     */
    public static QueryDefinition convertLegacyQuery(DataContext context, QueryDefinition query, boolean failOnMissingUserFieldDefinition)
    {
        // Terms
        if (query.terms != null)
        {
            for (int i = 0; i < query.terms.length; i++)
            {
                convertLegacyQueryTerm(context, query.terms[i]);
            }
        }
        else if (query.rootTerm != null)
        {
            convertLegacyQueryTerm(context, query.rootTerm);
        }

        // Same attributes
        if (query.sameAttributes != null)
        {
            List<Integer> attributeList = new ArrayList<Integer>();
            for (int i = 0; i < query.sameAttributes.length; i++)
            {
                // Example: 1003 is user field index 3, reported as U4 in the error. If its
                // definition has ID 77, the entries 501, 77 replace it, so the list grows by one
                // entry.
                if (query.sameAttributes[i] >= 1000)
                {
                    int userFieldIndex = query.sameAttributes[i] - 1000;
                    SFieldDefinition userFieldDef = FieldData.getFieldDefinitionForUserFieldIndex(context, userFieldIndex);
                    if (userFieldDef != null)
                    {
                        attributeList.add(501);
                        attributeList.add(userFieldDef.ID);
                    }
                    else if (failOnMissingUserFieldDefinition) throw new RuntimeException("UserField U"+(userFieldIndex+1)+" not defined");
                }
                else if (query.sameAttributes[i] >= 500 && query.sameAttributes[i] <= 550)
                {
                    // A user data field - query with new field identifier that requires 2 consecutive IDs
                    attributeList.add(query.sameAttributes[i]);
                    // The pre-increment consumes the following entry, the field definition ID, so
                    // it is copied as is and is not examined as an attribute on the next pass.
                    attributeList.add(query.sameAttributes[++i]);
                }
                else
                {
                    attributeList.add(query.sameAttributes[i]);
                }
            }
            query.sameAttributes = ArrayUtils.toIntArray(attributeList);
        }
        return query;
    }
    /**
     * Converts one term, then recurses into lhs and rhs, so a whole expression tree is handled
     * from its root. Only two cases change a term: an attribute ID of 1000 or more, and an
     * attribute 100 or 300 term with op 0 whose params contain '='.
     */
    private static void convertLegacyQueryTerm(DataContext context, QueryTerm term)
    {
        if (term.attributeID >= 1000)
        {
            int userFieldIndex = term.attributeID - 1000;
            SFieldDefinition userFieldDef = FieldData.getFieldDefinitionForUserFieldIndex(context, userFieldIndex);
            if (userFieldDef != null)
            {
                term.attributeID = 501;
                term.fieldDefinitionID = userFieldDef.ID;
            }
            else
            {
                // Missing metadata column - replace with term that will always return false
                System.out.println("UserField U"+(userFieldIndex+1)+" not defined");
                term.attributeID = -1;
                // In the replacement term, ops 4, 21, 36 and 66 keep their NOT flag. For any other
                // op, logicalNOT is flipped before the op becomes 154 with empty params.
                boolean isBlank = term.op == 4 ||
                        term.op == 21 ||
                        term.op == 36 ||
                        term.op == 66;
                term.logicalNOT ^= (!isBlank);
                term.op = 154;
                term.params = "";
            }
        }
        else if ((term.attributeID == 100 || term.attributeID == 300) &&
                 term.op == 0 && term.params.contains("="))
        {
            // Clip property keyname=value - look up field id for keyname, see if we can promote to new style
            int equalsIndex = term.params.indexOf('=');
            // Example: params 'Camera = A7' on attribute 100 give identifier 'Camera' and value
            // 'A7', looked up in member class 4 (class 5 for attribute 300). Only the first '='
            // splits the text, so the value may contain further '='.
            String fieldIdentifier = term.params.substring(0, equalsIndex).trim();
            String value = term.params.substring(equalsIndex+1).trim();
            int memberOfClassID = term.attributeID == 100 ? 4 : 5;
            SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, memberOfClassID, fieldIdentifier);
            // If a definition is found, the term becomes attribute 502 (503 for 300) with op 2 and
            // params 'A7'. Without a matching definition, the term stays in its legacy form.
            if (fieldDefinition != null)
            {
                term.attributeID = term.attributeID == 100 ? 502 :
                        503;
                term.fieldDefinitionID = fieldDefinition.ID;
                term.op = 2;
                term.params = value;
            }
        }

        // Sub-terms
        if (term.lhs != null) convertLegacyQueryTerm(context, term.lhs);
        if (term.rhs != null) convertLegacyQueryTerm(context, term.rhs);
    }
    /**
     * Reverse, in-place rewrite for legacy clients. Only the flat terms array is converted;
     * rootTerm is not visited. A 501 term becomes 1000 plus its definition's user field index,
     * with fieldDefinitionID cleared. A 501 term whose definition is missing is kept unchanged,
     * and terms with any other attribute ID from 500 to 550 are left out of the result.
     */
    private static QueryDefinition convertToLegacyQuery(DataContext context, QueryDefinition query, String fieldSetName, int groupID)
    {
        // Terms
        if (query.terms != null)
        {
            List<QueryTerm> updatedTerms = new ArrayList<QueryTerm>();
            for (int i = 0; i < query.terms.length; i++)
            {
                QueryTerm term = query.terms[i];
                if (term.attributeID >= 500 && term.attributeID <= 550)
                {
                    // A user data field - query with new field identifier that requires 2 consecutive IDs
                    if (term.attributeID == 501)
                    {
                        SFieldDefinition userFieldDef = FieldData.getFieldDefinition(context, term.fieldDefinitionID);
                        if (userFieldDef != null)
                        {
                            term.attributeID = 1000 + userFieldDef.userFieldIndex.intValue();
                            term.fieldDefinitionID = 0;
                            updatedTerms.add(term);
                        }
                        else
                        {
                            Log.debug("WARNING: convertToLegacyQuery() - field definition not found - ID: "+term.fieldDefinitionID);
                            updatedTerms.add(term);
                        }
                    }
                }
                else
                {
                    updatedTerms.add(term);
                }
            }
            query.terms = updatedTerms.toArray(new QueryTerm[updatedTerms.size()]);
        }

        // Same attributes
        if (query.sameAttributes != null)
        {
            List<Integer> attributeList = new ArrayList<Integer>();
            for (int i = 0; i < query.sameAttributes.length; i++)
            {
                // Example: the pair 501, 77, where definition 77 has user field index 3, becomes
                // the single entry 1003; if definition 77 is not found, the pair is dropped. Any
                // value from 500 to 550, not only 501, consumes the next entry.
                if (query.sameAttributes[i] >= 500 && query.sameAttributes[i] <= 550)
                {
                    // A user data field - query should be with new field identifier that requires 2 consecutive IDs
                    int fieldDefID = query.sameAttributes[++i];
                    SFieldDefinition userFieldDef = FieldData.getFieldDefinition(context, fieldDefID);
                    if (userFieldDef != null)
                        attributeList.add(1000 + userFieldDef.userFieldIndex.intValue());
                }
                else if (query.sameAttributes[i] >= 1000)
                {
                    // User field by index - already in the legacy form
                    attributeList.add(query.sameAttributes[i]);
                }
                else
                {
                    attributeList.add(query.sameAttributes[i]);
                }
            }
            query.sameAttributes = new int[attributeList.size()];
            for (int i = 0; i < query.sameAttributes.length; i++)
                query.sameAttributes[i] = attributeList.get(i);
        }
        return query;
    }
}
