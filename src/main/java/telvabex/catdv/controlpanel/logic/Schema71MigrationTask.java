/*
 * Converts field-set based fields into single user field indices on the database, reporting
 * percent progress through the abstract onProgressUpdate. The static readiness check picks a
 * primary field set, asking the user when there are two or more, and fills activeFieldSets; the
 * chosen ID and that set are the values the constructor takes. run() first maps fields of the
 * primary set, then fields of other sets, then definitions with no index. It then cleans picklists
 * and field sets and sets the schema version last.
 */
package telvabex.catdv.controlpanel.logic;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.controlpanel.PrimaryFieldSetDialog;
import telvabex.catdv.controlpanel.data.DAL;
import telvabex.catdv.controlpanel.data.DAO;
import telvabex.catdv.controlpanel.data.DbConnectionInfo;
import telvabex.util.ByRef;
import telvabex.util.MessageBox;
import telvabex.util.StringUtils;
import telvabex.util.Util;

public abstract class Schema71MigrationTask implements Runnable {
    /**
     * dbInfo must be non-null; the DAL created here is used by run() and closed when run() ends.
     */
    public Schema71MigrationTask(DbConnectionInfo dbInfo, Integer primaryFieldSetID, Set<String> activeFieldSets) {
        this.primaryFieldSetID = primaryFieldSetID;
        this.activeFieldSets = activeFieldSets;
        this.databaseUrl = dbInfo.getUrl();
        this.dal = new DAL(databaseUrl);
    }
    
    /**
     * Returns true when migration may proceed. With two or more field sets it asks the user
     * through PrimaryFieldSetDialog, and returns false if no choice is made or any exception
     * occurs. primaryFieldSetID is left unchanged when no field sets exist. Each named field set
     * it lists is also added to the caller's activeFieldSets.
     */
    public static boolean checkServer71Readiness(Frame parent, String databaseURL, ByRef<Integer> primaryFieldSetID, Set<String> activeFieldSets) {
        // Check whether there is more than one field set defined.
        // If so, show a dialog to query the user which one is preferred.
        DAL dal = null;
        try {
            dal = new DAL(databaseURL);
            Map<String, Integer> fieldSetLookup = new HashMap<String, Integer>();
            List<String> fieldSetNames = new ArrayList<String>();
            DAO.FieldSetAndGroup[] fieldSets = dal.getFieldSetsAndGroups(); 
            if (fieldSets.length == 0) {
                // no field sets defined - can just proceed.
                return true;
            } else if (fieldSets.length == 1) {
                // only one field set defined - can just proceed.
                primaryFieldSetID.value = fieldSets[0].fieldSetID;
                return true;
            }
            
            for (DAO.FieldSetAndGroup fieldSet : fieldSets) {
                // Group default sets have no name or the name "*", and are listed as the group
                // name plus " (Group)". A named set already in activeFieldSets is not listed, so a
                // repeated name appears once.
                if (StringUtils.isNullOrEmpty(fieldSet.fieldSetName) || fieldSet.fieldSetName.equals("*")) {
                    // Group default field set
                    String fieldSetName = fieldSet.groupName + " (Group)";
                    fieldSetNames.add(fieldSetName);
                    fieldSetLookup.put(fieldSetName, fieldSet.fieldSetID);
                } else if (!activeFieldSets.contains(fieldSet.fieldSetName)) {
                    fieldSetNames.add(fieldSet.fieldSetName);
                    fieldSetLookup.put(fieldSet.fieldSetName, fieldSet.fieldSetID);
                    activeFieldSets.add(fieldSet.fieldSetName);
                }
            }
            
            PrimaryFieldSetDialog primaryFieldSetDialog = new PrimaryFieldSetDialog(parent, fieldSetNames.toArray(new String[fieldSetNames.size()]));
            Util.showDialog(parent, primaryFieldSetDialog);
            
            String primaryFieldSetName = primaryFieldSetDialog.getPrimaryFieldSet();
            if (primaryFieldSetName != null) {
                // Maps the chosen display label back to its field set ID.
                primaryFieldSetID.value = fieldSetLookup.get(primaryFieldSetName);
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            MessageBox.reportError(parent, "Unexpected Error", ex);
            return false;
        } finally {
            // Runs on every exit, including the early returns above.
            if (dal  != null)
                dal.close(); 
        }
    }
    @Override
    public void run() {
        try {
            onProgressUpdate(0, "Analysing Database..");
    
            // first perform complex conversion of field sets -> user field indices
            DAO.FieldSetField[] fieldSetFields = dal.getFieldSetFields();
            System.out.println("Starting data migration...");
            int i = 0;
            int nextUserFieldIndex = 0;
            Set<Integer> mappedFieldDefinitions = new HashSet<Integer>();
            for (DAO.FieldSetField fieldSetField : fieldSetFields) {
                // First pass: fields of the primary set keep their existing userFieldIdx.
                // mappedFieldDefinitions ensures each definition is mapped only once, by its first
                // occurrence.
                if (primaryFieldSetID != null && fieldSetField.fieldSetID == primaryFieldSetID.intValue() && !mappedFieldDefinitions.contains(fieldSetField.fieldDefID)) {
                    if (fieldSetField.fieldDefinition != null) {
                        // The origin uses the 1-based index, so userFieldIdx 4 on identifier X
                        // gives "X.U5".
                        String origin = fieldSetField.fieldDefinition.identifier + ".U" + (fieldSetField.userFieldIdx + 1); 
                        dal.setFieldOriginAndUserFieldIndex(
                                        fieldSetField.fieldDefID,
                                        origin,
                                        fieldSetField.userFieldIdx);            
                        // Ends as one past the index of the last primary field mapped, and later
                        // passes allocate from here.
                        nextUserFieldIndex = fieldSetField.userFieldIdx + 1;
                        mappedFieldDefinitions.add(fieldSetField.fieldDefID);
                        // Integer percent within 0 to 75, with i running on across both passes.
                        // With 8 set fields, i=2 reports 2*75/8 = 18.
                        onProgressUpdate(i++ * 75 / fieldSetFields.length, "Merging Field Sets");
                    }
                }
            }
            
            for (DAO.FieldSetField fieldSetField : fieldSetFields) {
                // Second pass: fields of every other set, or of all sets when no primary was
                // chosen, get new sequential indices. A definition already mapped is skipped.
                if ((primaryFieldSetID == null || fieldSetField.fieldSetID != primaryFieldSetID.intValue()) && !mappedFieldDefinitions.contains(fieldSetField.fieldDefID)) {
                    if (fieldSetField.fieldDefinition != null) {
                        // The origin still records the field's old index in its own set, while the
                        // stored index is newly allocated.
                        String origin = fieldSetField.fieldDefinition.identifier + ".U" + (fieldSetField.userFieldIdx + 1); 
                        dal.setFieldOriginAndUserFieldIndex(
                                        fieldSetField.fieldDefID,
                                        origin,
                                        nextUserFieldIndex++);
                        mappedFieldDefinitions.add(fieldSetField.fieldDefID);
                        onProgressUpdate(i++ * 75 / fieldSetFields.length, "Merging Field Sets");
                    }
                }
            }
            
            // generate user field indices for all field definitions not yet mapped.
            // These are allocated sequentially, continuing after the last index used above.
            i = 0;
            // Definitions still without an index get the next indices and their plain identifier
            // as origin.
            DAO.LFieldDefinition[] unmappedFieldDefinitions = dal.getFieldDefinitionsWithNoUserFieldIndex();
            for (DAO.LFieldDefinition unmappedFieldDefinition : unmappedFieldDefinitions) {
                dal.setFieldOriginAndUserFieldIndex(unmappedFieldDefinition.ID, unmappedFieldDefinition.identifier, nextUserFieldIndex++);
                // Fills 75 to 95: with 4 definitions, i=2 gives 75 + 40/4 = 85. Reported values
                // never exceed 94. The division runs only inside the loop, so an empty array is
                // never divided by.
                onProgressUpdate(75 + i++ * 20 / unmappedFieldDefinitions.length, "Mapping Field Definitions");
            }

            // Also called with null when no primary set was chosen; the field-set cleanup below
            // runs only with a primary ID.
            dal.cleanupPicklistEntries(primaryFieldSetID);
            
            if (primaryFieldSetID != null) {
                Schema7MigrationTask.cleanupFieldSets(dal, primaryFieldSetID, activeFieldSets);
            }
            System.out.println("Data migration complete");

            // The schema version is set last, so a failure in any earlier step leaves it
            // unchanged.
            dal.updateSchema("4.18");
        }  catch (Exception ex) {            
            ex.printStackTrace();
            // Failures reach the thread running this task as an unchecked exception.
            throw new RuntimeException(ex);
        } finally {
            dal.close();
        }        
    }
    
    /**
     * Receives a percent and the current phase text.
     */
    protected abstract void onProgressUpdate(int progress, String message);

    private String databaseUrl;
    private DAL dal;
    /**
     * A null value means no primary set, and then every field-set field is renumbered
     * sequentially.
     */
    private Integer primaryFieldSetID;
    /**
     * The same set filled by checkServer71Readiness, handed on to the field-set cleanup.
     */
    private Set<String> activeFieldSets;    
}
