/*
 * Turns one flat clip query result into linked model objects. doClipQuery runs the query once and
 * indexes the related rows (catalogs, source media, import sources, tapes, metaclip membership,
 * clip usages) by key. It then builds a Clip, Sequence or MetaClip for each clip row. Two later
 * passes attach usages to sequences and members to metaclips, and both rely on every clip already
 * being in clipLookup. Because the method is static synchronized, concurrent calls run one at a
 * time on the class lock.
 */
package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipUsage;
import telvabex.catdv.server.model.ImportSource;
import telvabex.catdv.server.model.MetaClip;
import telvabex.catdv.server.model.Sequence;
import telvabex.catdv.server.model.SourceMedia;
import telvabex.catdv.server.model.Tape;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;

public class ClipManager {
	/** Perform a clip query. Clips are returned in the order they are read. */
	public synchronized static  List<Clip> doClipQuery(DataContext context, QueryDefinition query, String sortBy, String sortDir) throws Exception {
		SResultSet queryResults = ClipData.performQuery(context, query, false, true, 0L);
		
		// create lookup maps for all related data
		Map<Integer, SSourceMedia> sSourceMediaLookup = new HashMap<Integer, SSourceMedia>();
		for (SSourceMedia sSourceMedia : queryResults.sourceMedias) {
			sSourceMediaLookup.put(sSourceMedia.ID, sSourceMedia);
		}
		Map<Integer, SImportSource> sImportSourceLookup = new HashMap<Integer, SImportSource>();
		for (SImportSource sImportSource : queryResults.importSources) {
			sImportSourceLookup.put(sImportSource.ID, sImportSource);
		}
		Map<Integer, SCatalog> sCatalogLookup = new Hashtable<Integer, SCatalog>();
		for (SCatalog sCatalog : queryResults.catalogs) {
			sCatalogLookup.put(sCatalog.ID, sCatalog);
		}
		Map<Integer, Integer> metaclipMap = new HashMap<Integer, Integer>();
		for (SMetaclipMember sMetaclipMember : queryResults.metaclipMembers) {
			// Each subclip maps to one metaclip; if the same subclip appears in two member rows,
			// the later row wins.
			metaclipMap.put(sMetaclipMember.subclipID, sMetaclipMember.metaclipID);
		}
		Map<Integer, List<SClipUsage>> clipUsageMap = new HashMap<Integer, List<SClipUsage>>(); // key is seqID, list is clip usages
		for (SClipUsage sClipUsage : queryResults.clipUsages) {
			// Usages are grouped per sequence ID, keeping the order in which the result returned
			// them within each sequence.
			List<SClipUsage> clipUsages = clipUsageMap.get(sClipUsage.seqID);
			if (clipUsages == null) {
				clipUsages = new ArrayList<SClipUsage>();
				clipUsageMap.put(sClipUsage.seqID, clipUsages);
			}
			clipUsages.add(sClipUsage);
		}
		
		Map<String, STapeInfo> sTapeInfoLookup = new HashMap<String, STapeInfo>();
		for (STapeInfo sTapeInfo : queryResults.tapeInfos) {
			sTapeInfoLookup.put(sTapeInfo.tapeName, sTapeInfo);
		}
		
		// build the clip objects
		Map<Integer, Clip> clipLookup = new HashMap<Integer, Clip>();
		Map<Integer, List<Clip>> metaclipMemberMap = new HashMap<Integer, List<Clip>>();
		List<Sequence> sequences = new ArrayList<Sequence>();
		List<Clip> clips = new ArrayList<Clip>(); // the list of non-metaclip members - the returned clip list
		for (SClip sClip : queryResults.clips) {
			// An ID of zero or below means no related row, giving null; a positive ID with no
			// matching lookup entry also gives null.
			SCatalog sCatalog = sClip.catalogID > 0 ? sCatalogLookup.get(sClip.catalogID) : null;
			SSourceMedia sSourceMedia = sClip.sourceMediaID > 0 ? sSourceMediaLookup.get(sClip.sourceMediaID) : null;
			SImportSource sImportSource = sClip.importSourceID > 0 ? sImportSourceLookup.get(sClip.importSourceID) : null;
			// Tapes are matched by name rather than ID, so a null or empty tapeInfo yields no
			// tape.
			STapeInfo sTapeInfo = sClip.tapeInfo != null && sClip.tapeInfo.length() > 0 ? sTapeInfoLookup.get(sClip.tapeInfo) : null;
			
			Clip clip;
			
			Clip.Type clipType = Clip.typeForID(sClip.typeID);
			// Sequences receive only the catalog, while metaclips and normal clips also get source
			// media, import source and tape.
			if (clipType == Clip.SEQUENCE) {
				clip = new Sequence(sClip, sCatalog);
				sequences.add((Sequence) clip);
			} else if (clipType.isMetaclip()) {
				// SourceMedia and ImportSource are constructed even when the lookup above returned
				// null.
				SourceMedia sourceMedia = new SourceMedia(sSourceMedia);
				ImportSource importSource = new ImportSource(sImportSource);
				Tape tape = sTapeInfo !=  null ? new Tape(sTapeInfo.tapeName) : null;  
				clip = new MetaClip(sClip, sCatalog, sourceMedia, importSource, tape);
			} else { // normal clip
				SourceMedia sourceMedia = new SourceMedia(sSourceMedia);
				ImportSource importSource = new ImportSource(sImportSource);
				Tape tape = sTapeInfo !=  null ? new Tape(sTapeInfo.tapeName) : null;
				clip = new Clip(sClip, sCatalog, sourceMedia, importSource, tape);
			}
			// A clip listed as a metaclip member is held back from the returned list and grouped
			// under its metaclip ID. For example, subclips 5 and 6 of metaclip 9 end up as
			// metaclipMemberMap[9] = [5, 6].
			if (metaclipMap.containsKey(sClip.ID)) {
				Integer metaclipID = metaclipMap.get(sClip.ID);
				List<Clip> metaclipMembers = metaclipMemberMap.get(metaclipID);
				if (metaclipMembers == null) {
					metaclipMembers = new ArrayList<Clip>();
					metaclipMemberMap.put(metaclipID, metaclipMembers);
				}
				metaclipMembers.add(clip);
			} else {
				clips.add(clip);
			}
			// Every clip, members included, is registered here so the later passes can find
			// sequences, source clips and metaclips by ID.
			clipLookup.put(clip.getId(), clip);
		}
		
		// now loop through the list of clip usages and associate them with sequences
		if (clipUsageMap.size() > 0) {
			for (Integer sequenceID : clipUsageMap.keySet()) {
				// The cast assumes the usage's seqID names a Sequence. A usage is dropped when its
				// sequence or its source clip was not in the query result.
				Sequence sequence = (Sequence) clipLookup.get(sequenceID);
				if (sequence != null) {
					List<SClipUsage> sClipusages = clipUsageMap.get(sequenceID);
					for (SClipUsage sClipusage : sClipusages) {
						Clip srcClip = clipLookup.get(sClipusage.srcClipID);
						if (srcClip != null) {
							// Each usage takes the source clip's media and the owning sequence's
							// timecode format.
							sequence.add(new ClipUsage(sClipusage, srcClip, srcClip.getSourceMedia(), sequence.getTcFormat()));
						}
					}
				}
			}
		}
		
		// now loop through the members of the metaclip and associate them
		if (metaclipMemberMap.size() > 0) {
			for (Integer metaclipID : metaclipMemberMap.keySet()) {
				MetaClip metaclip = (MetaClip) clipLookup.get(metaclipID);
				if (metaclip != null) { // if we don't have the metaclip, it wasn't in the query list
					metaclip.addAllMembers(metaclipMemberMap.get(metaclipID));
				}
			}
		}

		// Holds only top-level clips in the order the query returned them.
		return clips;
	}

}
