/*
 * Holds the clips, catalogs and source media from one or more searches, plus a row cursor for
 * walking the clips in order. The query constructor fills the lists from a single search. The
 * empty constructor starts with null lists that add fills, and later batches merge by equals so
 * that repeats replace earlier entries. The lookup methods search linearly by ID and return null
 * when nothing matches.
 */
package telvabex.catdv.servlet;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;

public class ResultSet {

	private List clips;
	private List catalogs;
	private List medias;
	private int row;
	
	public ResultSet(DataContext context, QueryDefinition query) throws Exception {
		// Clips and source media are copied from the result arrays into ArrayLists, which remove
		// and addOrReplace later modify in place.
		SResultSet queryResults = ClipData.performQuery(context, query, false, false, -1L);
		this.clips = new ArrayList();
        for (SClip clip : queryResults.clips)
        	clips.add(clip);
        this.catalogs = CatalogData.getQuerySummary(context);
        this.medias = new ArrayList();
        for (SSourceMedia sourceMedia : queryResults.sourceMedias)
        	medias.add(sourceMedia);
	}
	
	public int getCurrentRow() {
		return row;
	}
	
	public void nextRow() {
		// Callers must compare row with getNumClips() before calling getCurrentClip, which indexes
		// the list directly.
		row++;
	}
	
	public void resetRow() {
		row = 0;
	}

	public ResultSet() {
	}
	
	public void add(DataContext context, int[] clipIds) throws Exception {
		SResultSet queryResults = ClipData.performQueryByClipID(context, clipIds, false, false);
		List _clips = new ArrayList();
        for (SClip clip : queryResults.clips)
        	_clips.add(clip);
        List _catalogs = CatalogData.getQuerySummary(context);
        List _medias = new ArrayList();
        for (SSourceMedia sourceMedia : queryResults.sourceMedias)
        	_medias.add(sourceMedia);
        
        clips = addOrReplace(clips, _clips);
        catalogs = addOrReplace(catalogs, _catalogs);
        medias = addOrReplace(medias, _medias);
	}

	private static List addOrReplace(List list, List toAdd) {
        // When the list is still null, such as on the first add after the empty constructor, the
        // new list is adopted as it is.
        if (list == null)
        	return toAdd;
        for (int i=0; i<toAdd.size(); i++) {
        	Object o = toAdd.get(i);
        	// indexOf matches by equals, so an element equal to an existing one replaces it at the
        	// same position; other elements are appended.
        	int existing = list.indexOf(o);
        	if (existing >= 0)
        		list.set(existing, o);
        	else
        		list.add(o);
        }
        return list;
	}
	
	public void remove (int[] clipIdList) {
		for (int i=0; i<clipIdList.length; i++) {
			// Only the first clip with each id is removed, because of the break.
			for (int j=0; j<clips.size(); j++) {
				SClip clip = (SClip)clips.get(j);
				if (clip.ID == clipIdList[i]) {
					clips.remove(j);
					break;
				}
			}
		}
	}
	
	public int getNumClips() {
		return clips == null ? 0 : clips.size();
	}
	
	public int getNumCatalogs() {
		return catalogs == null ? 0 : catalogs.size();
	}
	
	public SClip getClip (int i) {
		return (SClip)clips.get(i);
	}
	
	public SClip getCurrentClip() {
		return (SClip)clips.get(row);
	}
	
	public SCatalog getCatalog (int i) {
		return (SCatalog)catalogs.get(i);
	}
	
	public SSourceMedia lookupSourceMedia (int id) {
		// A negative id returns null at once, without scanning.
		if (medias == null || id < 0)
			return null;
		for (int i=0; i<medias.size(); i++) {
			SSourceMedia media = (SSourceMedia)medias.get(i);
			if (media.ID == id)
				return media;
		}
		return null;
	}
	
	public SCatalog lookupCatalog (int id) {
		if (catalogs == null || id < 0)
			return null;
		for (int i=0; i<catalogs.size(); i++) {
			SCatalog catalog = (SCatalog)catalogs.get(i);
			if (catalog.ID == id)
				return catalog;
		}
		return null;
	}
}
