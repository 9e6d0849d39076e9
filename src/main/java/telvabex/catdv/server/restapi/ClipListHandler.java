/*
 * Serves the clip list REST resource. GET returns every list or one list chosen by a numeric
 * selector, POST creates a list or appends clip IDs to one, PUT updates a list from a JSON body,
 * and DELETE removes clip IDs or the whole list. Each path that names a list reads the first
 * selector as its ID and loads the SClipList through ClipListData. A missing list is rejected with
 * NotFoundException. Any change is written back with saveClipList, and its result becomes the
 * response.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.data.ClipListData;
import telvabex.catdv.server.restapi.dto.assets.ClipList;
import telvabex.catdv.shared.SClipList;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ArrayUtils;

public class ClipListHandler extends SerializedRequestHandler<CatDVRestRequestContext>
  {
  protected Object processGet(CatDVRestRequestContext context)
    throws Exception
    {
    String firstSelector = context.getFirstSelector();

    // GET /cliplists
    if (firstSelector == null)
      {
      // Get all clip lists
      SClipList[] sClipLists = ClipListData.getClipLists(context, true);
      // Each stored list is wrapped in a ClipList DTO in the order ClipListData returns them, so
      // an empty array gives an empty JSON list.
      List<ClipList> clipLists = new ArrayList<ClipList>();
      
      for (SClipList sClipList : sClipLists)
        {
        clipLists.add(new ClipList(sClipList));
        }

      return clipLists;
      }

    // GET /cliplists/id
    else
      {
      int clipListID = context.getFirstSelectorAsInteger();
      SClipList sClipList = ClipListData.getClipList(context, clipListID);

      // A selector that matches no stored list becomes a not-found error rather than a null body.
      if (sClipList == null)
        {
        throw new NotFoundException(context);
        }

      return new ClipList(sClipList);
      }

    } // end processGet

  protected Object processPut(CatDVRestRequestContext context, PostData postData)
    throws Exception
    {
    int clipListID;

    // The selector is read as a nullable Integer and checked before unboxing, so a request without
    // an ID fails with IllegalArgumentException instead of a NullPointerException.
    Integer clipListID2 = context.getFirstSelectorAsInteger();
    if (clipListID2 == null)
      throw new IllegalArgumentException("Missing 'clipListID' selector");

    clipListID = clipListID2;

    // Get clip list
    SClipList sClipList = ClipListData.getClipList(context, clipListID);
    if (sClipList == null)
      throw new NotFoundException(context);

    // Update clip list
    JSONObject jsonClipList = postData.getJSONObject();
    // applyUpdate takes the loaded SClipList and returns nothing, so the same object saved below
    // carries whatever the JSON changed.
    ClipList.applyUpdate(context, jsonClipList, sClipList);

    // Save clip list
    return ClipListData.saveClipList(context, sClipList);
    } // end processPut

  protected Object processPost(CatDVRestRequestContext context, PostData postData)
    throws Exception
    {
    String firstSelector = context.getFirstSelector();

    // POST /cliplists
    if (firstSelector == null)
      {
      JSONObject jsonClipList = postData.getJSONObject();
      // With no selector, the body describes a new list, which ClipList.toSClipList converts and
      // which is then saved as it is.
      SClipList sClipList = ClipList.toSClipList(context, jsonClipList);
      return ClipListData.saveClipList(context, sClipList);
      }

    // POST /cliplists/{id}/clips
    else
      {
      int clipListID = context.getFirstSelectorAsInteger();
      SClipList sClipList = ClipListData.getClipList(context, clipListID);
      if (sClipList == null)
        throw new NotFoundException(context);

      JSONArray jsonClipIDs = postData.getJSONArray();
      if (jsonClipIDs == null)
        throw new IllegalArgumentException("Missing clipID array in post data");

      int[] newClipIDs = jsonClipIDs.toIntArray();

      // Add clip IDs to list
      Set<Integer> existingClipIDs = new HashSet<Integer>();
      List<Integer> clipIDs = new ArrayList<Integer>();

      for (int clipID : sClipList.clipIDs)
        {
        clipIDs.add(clipID);
        existingClipIDs.add(clipID);
        }

      for (int newClipID : newClipIDs)
        {
        if (!existingClipIDs.contains(newClipID))
          clipIDs.add(newClipID);
        }
      
      // Existing clips first, then new clips in the order sent
      sClipList.clipIDs = ArrayUtils.toIntArray(clipIDs);

      return ClipListData.saveClipList(context, sClipList);
      }

    } // end processPost

  protected Object processDelete(CatDVRestRequestContext context, PostData postData)
    throws Exception
    {
    // Path elements are read first because the branch below tells /cliplists/{id} from
    // /cliplists/{id}/clips by a third element equal to "clips".
    String[] pathElements = context.getPathElements();

    // DELETE /cliplists/{id}
    Integer clipListID2 = context.getFirstSelectorAsInteger();
    if (clipListID2 == null)
      throw new IllegalArgumentException("Missing 'clipListID' selector");

    int clipListID = clipListID2;

    // Both delete forms require the list to exist, so an unknown ID fails here before any clip IDs
    // are read or anything is removed.
    SClipList sClipList = ClipListData.getClipList(context, clipListID);
    if (sClipList == null)
      {
      throw new NotFoundException(context);
      }

    // DELETE /cliplists/{id}/clips
    if (pathElements.length == 3 && pathElements[2].equals("clips"))
      {
      JSONArray jsonClipIDsToRemove = postData.getJSONArray();
      if (jsonClipIDsToRemove == null)
        throw new IllegalArgumentException("Missing clipID array in post data");

      // IDs to remove go into a set, IDs not in the list are ignored, and the surviving IDs keep
      // their order; for example, [3, 5, 7] minus [5, 9] leaves [3, 7].
      Set<Integer> clipIDsToRemove = new HashSet<Integer>();
      for (int clipIDToRemove : jsonClipIDsToRemove.toIntArray())
        {
        clipIDsToRemove.add(clipIDToRemove);
        }

      // Remove clip IDs from list
      List<Integer> remainingClipIDs = new ArrayList<Integer>();

      for (int clipID : sClipList.clipIDs)
        {
        if (!clipIDsToRemove.contains(clipID))
          remainingClipIDs.add(clipID);
        }

      sClipList.clipIDs = ArrayUtils.toIntArray(remainingClipIDs);
      return ClipListData.saveClipList(context, sClipList);
      }
    else
      {
      // DELETE /cliplists/{id}
      ClipListData.deleteClipList(context, clipListID);
      // Deleting the whole list reports 1, while the clip-removal branch returns what saveClipList
      // gives.
      return 1;
      }

    } // end processDelete
  } // end ClipListHandler
