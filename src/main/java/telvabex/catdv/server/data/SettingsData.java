/*
 * Stores settings records through the repository. Type 0 records hold a group's preferences and
 * type 2 records hold field sets, with ID 0 reserved for the primary field set. Before saving a
 * record with a negative ID, the save helpers look for an existing record for the same group or
 * field set and reuse its ID instead of creating a duplicate. saveSettings then inserts or
 * replaces with a conflict check. Saves, deletes and field set touches invalidate the legacy field
 * set cache afterwards, so later reads rebuild it.
 */
package telvabex.catdv.server.data;

import java.io.UnsupportedEncodingException;
import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SSettings;
import telvabex.util.StringUtils;

public class SettingsData
{
    // XML for new, empty metadata Settings record
    private static final String EMPTY_PREFS_XML = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><PREFERENCES>" +
            " <CATDV VERSION='11.0.0' CREATEDBY='10.0.0' CREATEDON='1374659605596' SAVEDBY='catdv' SAVEDON='1415120483008'/>" +
            " <GENERAL FIELDSET='All Fields'/> <DETAILDEFS/><VIEWS/></PREFERENCES>";
    /**
     * Template stored as the value of a new group's '*' field set record; createGroupSettings
     * writes it as UTF-8 bytes.
     */
    private static final String EMPTY_FIELDSET_XML = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><COLUMNSET>" +
            " <USERCOLUMNS/> <ATTRIBUTES/> <PICKLISTS/> <FCPFIELDS/> <MARKERCATEGORIES/> </COLUMNSET>";

    /**
     * Example: saving new preferences (ID -1) for group 12, which already has a type 0 record with
     * ID 40, takes ID 40 and replaces that record rather than inserting a second one.
     */
    public static int savePreferenceSettings(DataContext context, SSettings settings)
    {
        if (settings.ID < 0)
        {
            // Don't create multiple preferences records for each group
            SSettings existingSettings = getGroupSettings(context, settings.groupID);
            if (existingSettings != null)
                settings.ID = existingSettings.ID;
        }
        return saveSettings(context, settings);
    }
    /**
     * Mutates the passed object: its ID becomes 0, its name 'All Fields' and its group -1, so the
     * caller's object no longer refers to its previous record. It inserts when no record 0 exists;
     * otherwise it replaces without looking at the conflict result.
     */
    public static void saveAsPrimaryFieldSetSettings(DataContext context, SSettings settings)
    {
        SQLRepository repository = context.getRepository();

        settings.ID = 0; // primary field set is always settingsID 0
        settings.name = "All Fields";
        settings.groupID = -1;

        SSettings existingPrimaryFieldSetSettings = getSettings(context, 0);
        if (existingPrimaryFieldSetSettings == null)
        {
            repository.insertSettings(settings);
        }
        else
        {
            repository.replaceSettings(settings);
        }
        CacheManager.invalidate(context, CacheManager.CACHE_SET_LEGACY_FIELDSETS);
    }
    /**
     * For a named field set the existing-record lookup ignores groupID, because
     * getFieldSetSettings searches named sets with group -1. Only an empty or '*' name is matched
     * per group.
     */
    public static int saveFieldSetSettings(DataContext context, SSettings settings)
    {
        if (settings.ID < 0)
        {
            // Don't create multiple preferences records for the same field set and groupID
            SSettings fieldSetSettings = getFieldSetSettings(context, settings.name, settings.groupID);
            if (fieldSetSettings != null)
                settings.ID = fieldSetSettings.ID;
        }
        return saveSettings(context, settings);
    }
    /**
     * Returns the record ID. The cache is invalidated after every save, preference records
     * included.
     */
    public static int saveSettings(DataContext context, SSettings settings)
    {
        SQLRepository repository = context.getRepository();

        if (settings.ID < 0)
        {
            settings.ID = repository.getNextID();
            repository.insertSettings(settings);
        }
        else
        {
            SSettings failed = repository.replaceSettings(settings);
            if (failed != null) throw new RuntimeException("Failed to update settings '"+settings.name+"' due to a save conflict");
        }
        CacheManager.invalidate(context, CacheManager.CACHE_SET_LEGACY_FIELDSETS);
        return settings.ID;
    }
    public static void touchFieldSetSettings(DataContext context)
    {
        SQLRepository repository = context.getRepository();

        // Update the modified date for all field set settings
        repository.touchSettings((short) 2);
        CacheManager.invalidate(context, CacheManager.CACHE_SET_LEGACY_FIELDSETS);
    }
    public static void touchPreferenceSettings(DataContext context)
    {
        SQLRepository repository = context.getRepository();

        // Update the modified date for preference settings
        repository.touchSettings((short) 0);
    }
    public static List<SSettings> findSettings(DataContext context, short type, String key, int groupID)
    {
        SQLRepository repository = context.getRepository();
        return repository.findSettings(type, key, groupID);
    }
    /**
     * Returns the first type 0 record for the group, or null. If several exist, which one comes
     * first depends on the repository's ordering.
     */
    public static SSettings getGroupSettings(DataContext context, int groupID)
    {
        SQLRepository repository = context.getRepository();

        // Load group preferences, if any
        List<SSettings> preferenceSettings = repository.findSettings((short) 0, null, groupID);
        return preferenceSettings.size() > 0 ? preferenceSettings.get(0) : null;
    }
    public static SSettings getFieldSetSettings(DataContext context, String fieldSetName, int groupID)
    {
        SQLRepository repository = context.getRepository();

        // Load named field set, or the group's "*" field set if no name given
        List<SSettings> fieldSetSettings;
        // Example: a null name or '*' with group 12 finds group 12's '*' record, while the name
        // 'Logging' searches with group -1 whatever groupID is passed.
        if (StringUtils.isNullOrEmpty(fieldSetName) || fieldSetName.equals("*"))
        {
            fieldSetSettings = repository.findSettings((short) 2, "*", groupID);
        }
        else
        {
            fieldSetSettings = repository.findSettings((short) 2, fieldSetName, -1);
        }
        return fieldSetSettings.size() > 0 ? fieldSetSettings.get(0) : null;
    }
    public static SSettings getSettings(DataContext context, int id)
    {
        SQLRepository repository = context.getRepository();
        return repository.getSettings(id);
    }
    public static SSettings getSettingsBrief(DataContext context, int settingsId)
    {
        SQLRepository repository = context.getRepository();
        return repository.getSettingsBrief(settingsId);
    }
    public static void deleteSettings(DataContext context, int id)
    {
        SQLRepository repository = context.getRepository();
        repository.deleteSettings(id);
        CacheManager.invalidate(context, CacheManager.CACHE_SET_LEGACY_FIELDSETS);
    }
    /**
     * Each new record takes its own next ID and the current time as its modified time. If no
     * primary field set exists yet, the group's new '*' record is also saved as record 0, which
     * changes the fieldSetSettings object as described in saveAsPrimaryFieldSetSettings.
     */
    public static void createGroupSettings(DataContext context, SGroup group)
    {
        try
        {
            SQLRepository repository = context.getRepository();

            // Create an empty preference and field set record for the group
            SSettings groupSettings = new SSettings(repository.getNextID());
            groupSettings.type = 0;
            groupSettings.groupID = group.ID;
            groupSettings.name = group.name;
            groupSettings.value = EMPTY_PREFS_XML.getBytes("UTF-8");
            groupSettings.modified = System.currentTimeMillis();
            repository.insertSettings(groupSettings);

            SSettings fieldSetSettings = new SSettings(repository.getNextID());
            fieldSetSettings.type = 2;
            fieldSetSettings.groupID = group.ID;
            fieldSetSettings.name = "*";
            fieldSetSettings.value = EMPTY_FIELDSET_XML.getBytes("UTF-8");
            fieldSetSettings.modified = System.currentTimeMillis();
            repository.insertSettings(fieldSetSettings);

            SSettings primaryFieldSet = repository.getSettings(0);
            if (primaryFieldSet == null)
                saveAsPrimaryFieldSetSettings(context, fieldSetSettings);
        }
        catch (UnsupportedEncodingException e)
        {
            // Java requires every platform to support UTF-8, so this path is not expected to run;
            // if it does, the error is rethrown as an unchecked exception.
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
