package telvabex.catdv.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.restapi.dto.SourceMedia;
import telvabex.catdv.restapi.dto.Thumbnail;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.SerializedRequestHandler;

/**
 * REST handler for the "sourceMedia" service. This handler processes GET requests for sourceMedia/:id and sourceMedia/:id/thumbnails.
 */
public class SourceMediaHandler extends SerializedRequestHandler<CatDVRequestContext> {

	/**
	 * Process HTTP GET request. Returns a single source media object or the list of its thumbnails.
	 * @param context CatDVRequestContext
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processGet(CatDVRequestContext context) throws Exception {
		SQLRepository rep = context.getRepository();
		String[] path = context.getPathElements();
		String selector = context.getFirstSelector();
		if (selector == null) { // return all source media
			throw new UnsupportedOperationException("Not implemented");
		}
		Integer sourceMediaID = context.getFirstSelectorAsInteger();
		if (path.length == 2) { // return source media details
			SSourceMedia media = rep.getSourceMedia(sourceMediaID, true);
			return new SourceMedia(media, false, context.getApiVersion());
		}
		if (path.length == 3 && path[2].equalsIgnoreCase("thumbnails")) {
			List<SThumbnail> thumbnails = rep.getAllThumbnails(null, sourceMediaID, -1, -1, -1);
			List<Thumbnail> result = new ArrayList<Thumbnail>();
			for (SThumbnail t : thumbnails) {
				result.add(new Thumbnail(t));
			}
			return result;
		}

		throw new IllegalArgumentException();
	}

}
