/*
 * Implements the REST resource for media stores and their paths, mapping GET, POST, PUT and DELETE
 * onto MediaStoreData calls. Each method dispatches on the first selector and the number of path
 * elements. Two elements address one store, and four elements whose third is "paths" address one
 * path of that store, with the numeric path id fourth. Every request that names a store looks it
 * up first and answers NotFoundException when it is missing. Path updates and deletes also check
 * that the path belongs to that store.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.MediaStoreData;
import telvabex.catdv.server.restapi.dto.settings.MediaStore;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class MediaStoreHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
    // GET media-stores - get a list of all MediaStores
    // GET media-stores/{id} - get details of a particular MediaStore with a given ID

    @Override
    protected Object processGet(CatDVRestRequestContext context) throws Exception
    {
        String[] pathElements = context.getPathElements();

        String selector = context.getFirstSelector();

        // With no selector the whole list is returned, each store wrapped in its MediaStore
        // transfer object.
        if (selector == null)
        {
            // get all media stores
            List<SMediaStore> sMediaStores = MediaStoreData.getMediaStores(context);

            List<MediaStore> mediaStores = new ArrayList<MediaStore>();
            for (SMediaStore sMediaStore : sMediaStores)
            {
                mediaStores.add(new MediaStore(sMediaStore));
            }

            return mediaStores;

        }
        else if (pathElements.length == 2)
        {
            // Only the two-element form is served once a selector is present. A GET ending in
            // "paths", or any other longer path, falls to the final 404.
            Integer mediaStoreID = context.getFirstSelectorAsInteger();

            if (pathElements.length == 2)
            {
                SMediaStore sMediaStore = MediaStoreData.getMediaStore(context, mediaStoreID);
                if (sMediaStore == null) throw new NotFoundException(context);

                return new MediaStore(sMediaStore);
            }
            else
            {
                throw new NotFoundException(context);
            }
        }
        else // bad path
        {
            throw new NotFoundException(context);
        }
    }

    @Override
    protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
    {
        String[] pathElements = context.getPathElements();

        String firstSelector = context.getFirstSelector();
        // Without a selector a new store is created with id -1 and only its name from the body.
        // The response is whatever insertMediaStore returns.
        if (firstSelector == null)
        {
            // Create a new media store from specified properties and return it
            JSONObject jsonMediaStore = postData.getJSONObject();
            SMediaStore sMediaStore = new SMediaStore(-1);

            sMediaStore.name = jsonMediaStore.getString("name");

            return MediaStoreData.insertMediaStore(context, sMediaStore);
        }
        else if (pathElements.length == 3 && pathElements[2].equalsIgnoreCase("paths"))
        {
            // Create a new path for the specified media store
            Integer mediaStoreId = context.getFirstSelectorAsInteger();
            // Creating a path uses exactly three elements: store id, then "paths". The store must
            // exist before the body is read, so an unknown id gives 404 whatever the body holds.
            if (mediaStoreId == null)
                throw new IllegalArgumentException("Missing 'mediaStoreId' selector");

            // Get the parent media store
            SMediaStore sMediaStore = MediaStoreData.getMediaStore(context, mediaStoreId);
            if (sMediaStore == null) throw new NotFoundException(context);

            // Create a new path from specified properties and return it
            JSONObject jsonMediaPath = postData.getJSONObject();
            SMediaStorePath sMediaPath = new SMediaStorePath();

            // The owning store always comes from the URL, never from the body; pathOrder defaults
            // to 0 when the body omits it.
            sMediaPath.mediaStoreID = mediaStoreId;
            sMediaPath.path = jsonMediaPath.getString("path");
            sMediaPath.extensions = jsonMediaPath.getString("extensions");
            sMediaPath.mediaType = jsonMediaPath.getString("mediaType");
            sMediaPath.target = jsonMediaPath.getString("target");
            sMediaPath.pathOrder = jsonMediaPath.getInt("pathOrder", 0);

            return MediaStoreData.insertMediaStorePath(context, sMediaPath);
        }
        else // bad path
        {
            throw new NotFoundException(context);
        }

    }

    @Override
    protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
    {
        String[] pathElements = context.getPathElements();

        // Every PUT needs an existing store in the URL, even one that updates a path, so an
        // unknown store gives 404 before the path is examined.
        Integer mediaStoreId = context.getFirstSelectorAsInteger();
        if (mediaStoreId == null)
            throw new IllegalArgumentException("Missing 'mediaStoreId' selector");

        // Get the parent media store
        SMediaStore sMediaStore = MediaStoreData.getMediaStore(context, mediaStoreId);
        if (sMediaStore == null) throw new NotFoundException(context);

        if (pathElements.length == 2)
        {
            JSONObject jsonMediaStore = postData.getJSONObject();

            // Fields absent from the body keep their stored values, so a body without "name" saves
            // the store unchanged.
            sMediaStore.name = jsonMediaStore.getString("name", sMediaStore.name);

            return MediaStoreData.updateMediaStore(context, sMediaStore);
        }
        else if (pathElements.length == 4 && pathElements[2].equalsIgnoreCase("paths"))
        {
            // Update an existing path of the specified media store
            int mediaPathID = Integer.parseInt(pathElements[3]);
            // pathElements[3] must parse as an integer, or Integer.parseInt throws
            // NumberFormatException.
            SMediaStorePath sMediaPath = MediaStoreData.getMediaStorePath(context, mediaPathID);
            if (sMediaPath == null) throw new NotFoundException("MediaPath (id:" + mediaPathID + ")");

            // A path reached through another store's URL is refused, like the matching check in
            // processDelete.
            if (sMediaPath.mediaStoreID != mediaStoreId.intValue())
                throw new IllegalArgumentException("MediaPath (id:" + mediaPathID + ") does not belong to MediaStore (id:" + mediaStoreId + ")");

            JSONObject jsonMediaPath = postData.getJSONObject();

            sMediaPath.mediaStoreID = mediaStoreId;
            // Each field falls back to its stored value, so a body of {"pathOrder": 2} changes
            // only the order.
            sMediaPath.path = jsonMediaPath.getString("path", sMediaPath.path);
            sMediaPath.extensions = jsonMediaPath.getString("extensions", sMediaPath.extensions);
            sMediaPath.mediaType = jsonMediaPath.getString("mediaType", sMediaPath.mediaType);
            sMediaPath.target = jsonMediaPath.getString("target", sMediaPath.target);
            sMediaPath.pathOrder = jsonMediaPath.getInt("pathOrder", sMediaPath.pathOrder);

            return MediaStoreData.updateMediaStorePath(context, sMediaPath);
        }
        else
        {
            throw new NotFoundException(context);
        }
    }

    @Override
    protected Object processDelete(CatDVRestRequestContext context) throws Exception
    {
        String[] pathElements = context.getPathElements();

        // The store is looked up even for a path delete, so an unknown store gives 404 before the
        // path id is parsed.
        Integer mediaStoreID = context.getFirstSelectorAsInteger();
        if (mediaStoreID == null)
            throw new IllegalArgumentException("Missing 'mediaStoreId' selector");

        SMediaStore sMediaStore = MediaStoreData.getMediaStore(context, mediaStoreID);
        if (sMediaStore == null) throw new NotFoundException(context);

        if (pathElements.length == 2)
        {
            // Two elements delete the store itself; the response is whatever deleteMediaStore
            // reports.
            return MediaStoreData.deleteMediaStore(context, mediaStoreID);
        }
        else if (pathElements.length == 4 && pathElements[2].equalsIgnoreCase("paths"))
        {
            int mediaPathID = Integer.parseInt(pathElements[3]);
            SMediaStorePath sMediaPath = MediaStoreData.getMediaStorePath(context, mediaPathID);
            if (sMediaPath == null) throw new NotFoundException("MediaPath (id:" + mediaPathID + ")");

            // This stops a path from being deleted through the URL of another store.
            if (sMediaPath.mediaStoreID != mediaStoreID.intValue())
                throw new IllegalArgumentException("MediaPath (id:" + mediaPathID + ") does not belong to MediaStore (id:" + mediaStoreID + ")");

            return MediaStoreData.deleteMediaStorePath(context, mediaPathID);
        }
        else
        {
            throw new NotFoundException(context);
        }
    }
}
