/*
 * Handles source-media REST requests. GET returns one source media record or its thumbnails,
 * chosen by the number of path elements. PUT either updates every record that shares a file path
 * or moves the media location of all records from one directory to another. Reads go directly to
 * SQLRepository and writes go through MediaData. A GET without a selector is rejected as
 * unsupported.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.dto.assets.SourceMedia;
import telvabex.catdv.server.restapi.dto.assets.Thumbnail;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;

public class SourceMediaHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	public SourceMediaHandler() {
	}
		
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		SQLRepository repository = context.getRepository();
		String[] pathElements = context.getPathElements();
						
		if (context.getFirstSelector() == null) {
			throw new UnsupportedOperationException("Not implemented");
		}
		else {
			Integer sourceMediaID = context.getFirstSelectorAsInteger();
			
			// Two path elements mean the ID alone; three, with "thumbnails" (any case) as the
			// third, ask for that media's thumbnails; any other shape is rejected below.
			if (pathElements.length == 2) {
				SSourceMedia sSourceMedia = repository.getSourceMedia(sourceMediaID, true);
				return new SourceMedia(sSourceMedia, false);
			}
			else if (pathElements.length == 3 && pathElements[2].equalsIgnoreCase("thumbnails")) {
				// Each thumbnail is converted into a DTO in the order the repository returns them.
				List<SThumbnail> sThumbnails = repository.getAllThumbnails(null, sourceMediaID, -1, -1, -1);
				
				List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
				for (SThumbnail sThumbnail: sThumbnails) {
					thumbnails.add(new Thumbnail(sThumbnail));
				}
				
				return thumbnails;
			}
			else {
				throw new IllegalArgumentException();
			}
		}
	}
		
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postObject) throws Exception {
		if (context.getFirstSelector() != null) {
			// "matching-mediapaths" is the only selector accepted; any other selector throws.
			if (context.getFirstSelector().equals("matching-mediapaths")) {
				//get json values
				JSONObject jsonSourceMedia = postObject.getJSONObject();
				
				//update all source media items which have a matching path
				if (jsonSourceMedia != null && jsonSourceMedia.getString("filePath") != null) {
					String mediaPath = jsonSourceMedia.getString("filePath");
					// All records matching filePath are fetched, and the same JSON updates are
					// applied to each one.
					List<SSourceMedia> sSourceMediaList = MediaData.getSourceMediaByPath(context, mediaPath, true, true);
					for (SSourceMedia sSourceMedia: sSourceMediaList) {
						//apply updates to sSourceMedia
						SourceMedia.applyJsonUpdatesToSourceMedia(context, sSourceMedia, jsonSourceMedia);
						
						//save updates
						MediaData.replaceSourceMedia(context, sSourceMedia);
					}
					// A filePath that matches nothing gives a count of zero.
					return sSourceMediaList.size(); //return the number of source media updated
				}
				else {
					throw new IllegalArgumentException();
				}
			}
			else {
				throw new UnsupportedOperationException("Not implemented");
			}
		}
		else {
			//move the media location of all source media from one directory to another
			
			JSONObject jsonUpdateDescriptor = postObject.getJSONObject();
			String fromDirectory = jsonUpdateDescriptor.getString("fromDirectory");
			String toDirectory = jsonUpdateDescriptor.getString("toDirectory");
			
			// Both directories must be non-null and non-empty, and the request is rejected before
			// any bulk update runs.
			if (StringUtils.isNullOrEmpty(fromDirectory) || StringUtils.isNullOrEmpty(toDirectory)) {
				throw new IllegalArgumentException();
			}
			
			// The bulk update's result is returned as the response body.
			return MediaData.bulkUpdateMediaLocation(context, fromDirectory, toDirectory);
		}
	}

}
