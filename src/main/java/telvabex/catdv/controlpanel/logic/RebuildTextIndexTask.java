/*
 * Rebuilds the full-text index: clears the index tables, fetches all clip ids, and indexes them in
 * batches of 100, reporting progress after each batch. Each batch is either indexed clip by clip,
 * or turned into index entries that are inserted in bulk. The data context opened by the
 * constructor is disposed when perform ends, so each instance is good for one run.
 */
package telvabex.catdv.controlpanel.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.TextIndexData;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SIndexedClip;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SUser;
import telvabex.util.Task;

public class RebuildTextIndexTask extends Task
{
	/**
	 * Passed unchanged to performQueryByClipID for every batch.
	 */
	private final static int fetchFlags = 166;
	
	private ServerDataContext context;
	private boolean slowAndSafe = false;
	
	public RebuildTextIndexTask(
		String databaseUrl, 
		boolean slowAndSafe)
	{
		super("Building Index", "Building Index", true, false);
		// The context runs as the system user for every data call made by perform.
		context = new ServerDataContext(databaseUrl, "ControlPanel", "localhost", true, 3);
		context.getRepository().setCurrentUser(SUser.SYSTEM_USER, false);
		this.slowAndSafe = slowAndSafe;
	}
	
	@Override
	public String perform() throws Exception
	{
		try
		{
			updateProgress(0, "Clearing old indexes");

			TextIndexData.clearIndexTables( context );
			
			updateProgress(0, "Calculating index size (this may take a while)...");

			// Query all clip ids, so we can get in batches for indexing
			int[] clipIds = ClipData.getAllClipIDs( context );
			int numClips = clipIds.length;
			
			updateProgress(0, "Indexing " + numClips + " clips...");

			long start = System.currentTimeMillis();
			long batchStart = start;
			int batchSize = 100;
			
			int[] batchClipIDs = new int[batchSize];
			// Batches close at indices 99, 199, and so on, plus the last clip; e.g. 250 clips give
			// batches of 100, 100 and 50.
			for (int clipIndex = 0; clipIndex < numClips; clipIndex++)
			{
				batchClipIDs[clipIndex % batchSize ] = clipIds[clipIndex];

				if (clipIndex % batchSize == batchSize-1 || clipIndex == numClips-1)
				{
					
					// Shrink the final, partial batch to the ids actually filled in
					if ( clipIndex % batchSize != batchSize-1 )
						batchClipIDs = Arrays.copyOf( batchClipIDs, clipIndex % batchSize + 1 );
					
					SResultSet resultSet = ClipData.performQueryByClipID( context, batchClipIDs, fetchFlags );
					
					// The slow path calls indexClip for each clip; the fast path looks up each
					// clip's source media by ID, collects all entries for the batch and inserts
					// them in one bulk call.
					if (slowAndSafe)
					{
						// Index in slow way
						for (int i = 0; i < resultSet.clips.length; i++)
						{
							SClip clip = resultSet.clips[i];
							TextIndexData.indexClip(context, clip, true);
						}
					}
					else
					{
						// Fast way: build the index entries and bulk insert them
						
						Map<Integer,SSourceMedia> sourceMediaLookup = new HashMap<Integer,SSourceMedia>();
						for (SSourceMedia sourceMedia : resultSet.sourceMedias)
						{
							sourceMediaLookup.put(sourceMedia.ID, sourceMedia);
						}
						
						List<SIndexedClip> indexEntries = new ArrayList<SIndexedClip>();
						for (int i = 0; i < resultSet.clips.length; i++)
						{
							SClip clip = resultSet.clips[i];
							indexEntries.addAll(
								TextIndexData.buildClipIndex(
									context, 
									clip, 
									sourceMediaLookup.get(clip.sourceMediaID), 
									false));
						}
						TextIndexData.bulkInsertIndexEntries(context, indexEntries);
					}
					
					int totalMs = (int)(System.currentTimeMillis() - start);
					int batchMs = (int)(System.currentTimeMillis() - batchStart);
					
					// Computed from a fixed 100 clips per batch, e.g. a batch taking 2000 ms shows
					// 50 clips/sec.
					int clipsPerSec = (int)(100.0f / (batchMs / 1000.0f));
					
					updateProgress(
						clipIndex * 100 / numClips, 
						"Indexing clip " + (clipIndex+1) + " of " + numClips + 
						" in " + totalMs / 1000 + "s (" + clipsPerSec + " clips/sec)");
					batchStart = System.currentTimeMillis();
				}
			}
			
			return "Done";
		}
		finally
		{
			// Disposing in finally releases the context even when indexing throws.
			context.dispose();
		}
	}
}
