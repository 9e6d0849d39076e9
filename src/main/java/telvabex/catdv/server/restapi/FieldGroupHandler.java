/*
 * Serves field groups over REST. GET lists every group or returns one by numeric selector, POST
 * creates a group from JSON, PUT merges JSON into a stored group, and DELETE removes one. Reads go
 * through FieldData, and each result is wrapped in a FieldGroup DTO together with the class
 * identifier that ObjectClassData looks up from the group's objectClassID. Writes convert JSON
 * with FieldGroup and save through FieldData, whose result is returned.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.metadata.FieldGroup;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;

public class FieldGroupHandler extends SerializedRequestHandler<CatDVRestRequestContext>
  {
  protected Object processGet(CatDVRestRequestContext context)
    throws Exception
    {
    String firstSelector = context.getFirstSelector();

    // GET /fieldGroups
    if (firstSelector == null)
      {
      List<SFieldGroup> sFieldGroups = FieldData.getFieldGroups(context);
      List<FieldGroup> fieldGroups = new ArrayList<FieldGroup>();

      // Convert to fieldGroups
      for (SFieldGroup sFieldGroup : sFieldGroups)
        {
        // The group stores its object class only as a numeric ID, so the identifier is looked up
        // separately for each group in the list.
        String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, sFieldGroup.objectClassID);
        fieldGroups.add(new FieldGroup(sFieldGroup, objectClass));
        }

      return fieldGroups;
      }

    // GET /fieldGroups/fieldGroupID
    else
      {
      int fieldGroupID = context.getFirstSelectorAsInteger();
      SFieldGroup sFieldGroup = FieldData.getFieldGroup(context, fieldGroupID);

      if (sFieldGroup == null)
        throw new NotFoundException(context);

      String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, sFieldGroup.objectClassID);
      return new FieldGroup(sFieldGroup, objectClass);
      }

    } // end processGet
  
  protected Object processPut(CatDVRestRequestContext context, PostData postData)
    throws Exception
    {
    // Get ID
    Integer fieldGroupId = context.getFirstSelectorAsInteger();
    // The nullable Integer is checked before use, so a missing ID becomes IllegalArgumentException
    // rather than a failed unboxing.
    if (fieldGroupId == null)
      throw new IllegalArgumentException("Missing 'fieldGroupId' selector");

    // Get field group
    SFieldGroup sFieldGroup = FieldData.getFieldGroup(context, fieldGroupId);

    if (sFieldGroup == null)
      throw new NotFoundException(context);

    // Update field group
    JSONObject jsonFieldGroup = postData.getJSONObject();
    // applyUpdate writes the JSON fields into the loaded SFieldGroup, which is then saved as a
    // whole.
    FieldGroup.applyUpdate(context, jsonFieldGroup, sFieldGroup);

    // Save field group
    return FieldData.saveFieldGroup(context, sFieldGroup);
    } // end processPut
  
  protected Object processPost(CatDVRestRequestContext context, PostData postData)
    throws Exception
    {
    // Create field group
    JSONObject jsonFieldGroup = postData.getJSONObject();
    // POST reads no selector and always builds a new group from the request body.
    SFieldGroup sFieldGroup = FieldGroup.toSFieldGroup(context, jsonFieldGroup);

    return FieldData.saveFieldGroup(context, sFieldGroup);
    } // end processPost
  
  protected Object processDelete(CatDVRestRequestContext context)
    throws Exception
    {
    // DELETE /fieldGroups/fieldGroupID
    Integer fieldGroupId = context.getFirstSelectorAsInteger();
    if (fieldGroupId == null)
      throw new IllegalArgumentException("Missing 'fieldGroupId' selector");

    // Get field group
    SFieldGroup sFieldGroup = FieldData.getFieldGroup(context, fieldGroupId);

    // Checking existence first turns an unknown ID into not-found, so a negative delete result
    // below can only mean the group is in use.
    if (sFieldGroup == null)
      throw new NotFoundException(context);

    // deleteFieldGroup reports a group that is still referenced with a negative result, which
    // becomes an INUSE ServiceException; any other result is returned as it is.
    int result = FieldData.deleteFieldGroup(context, fieldGroupId);
    if (result < 0)
      throw new ServiceException("INUSE", "Cannot delete field definition - it is in use", null);
    else
      return result; 
    } // end processDelete
  } // end FieldGroupHandler
