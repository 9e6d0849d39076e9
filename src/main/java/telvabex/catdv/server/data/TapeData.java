/*
 * Permission-checked management of tape records, along with plain lookups, all through the
 * context's repository. saveTapeInfo and saveTapeInfos insert records whose ID is not positive
 * after assigning a new ID, and replace the rest. A non-null result from replaceTapeInfo is
 * treated as a save conflict. Delete and rename look tapes up by name, and rename also moves the
 * clips that refer to the old name.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.TapeQuery;

public class TapeData
{
	public static List<STapeInfo> getTapeInfos(DataContext context)
	{
		SQLRepository repository = context.getRepository();
		return repository.getTapeInfos();
	}
	
	public static List<STapeInfo> findTapeInfos(DataContext context, TapeQuery query)
	{
		SQLRepository repository = context.getRepository();
		return repository.findTapeInfos(query);
	}
	
	public static STapeInfo getTapeInfo(DataContext context, int id, String tapeName)
	{
		// A negative ID means "no ID", so 0 counts as a given ID. For example, id 5 with a null
		// name looks up by ID, while id -1 with a name looks up by name.
		if ((id < 0 && tapeName == null) || (id >= 0 && tapeName != null)) {
			throw new RuntimeException("You must specify exactly one of tape name and id");
		}
		SQLRepository repository = context.getRepository();
		return tapeName != null ? repository.getTapeInfo(tapeName) : repository.getTapeInfo(id);
	}
	
	public static void insertTapeInfo(DataContext context, STapeInfo sTapeInfo)
	{
		SQLRepository repository = context.getRepository();
		repository.insertTapeInfo(sTapeInfo);
	}
	
	public static void replaceTapeInfo(DataContext context, STapeInfo sTapeInfo)
	{
		SQLRepository repository = context.getRepository();
		repository.replaceTapeInfo(sTapeInfo);
	}
	
	public static void saveTapeInfo(DataContext context, STapeInfo tapeInfo, int groupID)
	{
		SQLRepository repository = context.getRepository();
		// Writes require permission 128 for the given group, checked before any ID is assigned.
		if (!PermissionsData.hasPermission(context, 128, groupID)) {
			throw new RuntimeException("You don't have permission to save tape infos");
		}
		if (tapeInfo.ID <= 0) {
			tapeInfo.ID = repository.getNextID();
			repository.insertTapeInfo(tapeInfo);
		}
		else {
			// A non-null result means the replace did not apply and is reported as a save
			// conflict; a null result means success.
			STapeInfo failed = repository.replaceTapeInfo(tapeInfo);
			if (failed != null) {
				throw new RuntimeException("Failed to update tape '" + tapeInfo.tapeName + "' due to a save conflict");
			}
		}
	}
	
	public static String saveTapeInfos(DataContext context, STapeInfo[] tapeInfos, int groupID)
	{
		SQLRepository repository = context.getRepository();
		// The permission check is skipped for an empty array, which returns "Inserted 0, updated 0
		// tapes".
		if (tapeInfos.length > 0 && !PermissionsData.hasPermission(context, 128, groupID)) {
			throw new RuntimeException("You don't have permission to save tape infos");
		}
		int numInserted = 0;
		int numUpdated = 0;
		int numFailed = 0;
		for (int i = 0; i < tapeInfos.length; i++) {
			if (tapeInfos[i].ID <= 0) {
				tapeInfos[i].ID = repository.getNextID();
				repository.insertTapeInfo(tapeInfos[i]);
				numInserted++;
			}
			else {
				STapeInfo failed = repository.replaceTapeInfo(tapeInfos[i]);
				if (failed == null) {
					numUpdated++;
				}
				else {
					// A conflict does not stop the loop, so earlier inserts and updates stay saved
					// even when failures are reported.
					numFailed++;
				}
			}
		}
		if (numFailed > 0) {
			// Once any save fails, the message gives only the failure count and omits the insert
			// and update counts.
			return "Failed to update " + numFailed + " tape(s) due a save conflict.\nPlease Refresh and try again.";
		}
		return "Inserted " + numInserted + ", updated " + numUpdated + " tapes";
	}

	public static void deleteTapeInfo(DataContext context, String tapeName, int groupID, boolean force)
	{
		SQLRepository repository = context.getRepository();
		if (!PermissionsData.hasPermission(context, 128, groupID)) {
			throw new RuntimeException("You don't have permission to delete tape infos");
		}

		STapeInfo existing = repository.getTapeInfo(tapeName);
		if (existing == null) {
			throw new RuntimeException("No such tape '" + tapeName + "'");
		}
	
		// The force flag allows a tape still used by clips to be deleted; without it, deletion is
		// refused when any clip refers to the tape.
		if (existing.numClips > 0 && !force) {
			throw new RuntimeException("Failed to delete tape, in use by " + existing.numClips + " clip(s)");
		}
		
		repository.deleteTapeInfo(existing.ID);
	}

	public static String renameTapeInfo(DataContext context, String oldName, String newName, int groupID)
	{
		SQLRepository repository = context.getRepository();
		if (!PermissionsData.hasPermission(context, 128, groupID)) {
			throw new RuntimeException("You don't have permission to modify tape infos");
		}
		
		STapeInfo existing = repository.getTapeInfo(oldName);
		if (existing != null) {
			existing.tapeName = newName;
			// The result of replaceTapeInfo is not checked here, so a save conflict on the tape
			// record goes unreported.
			repository.replaceTapeInfo(existing);
		}

		// Clips are reassigned even when no tape record exists under the old name. For example, a
		// found tape and 3 moved clips give "Updated tape and 3 clip(s)".
		int count = repository.assignClipsToTape(null, oldName, newName);
		return "Updated " + (existing != null ? "tape and " : "") + count + " clip(s)";
	}
}
