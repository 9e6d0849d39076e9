package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.IDNamePair;
import telvabex.catdv.shared.SAuditLog;

public class AuditLog
{		
	public static IDNamePair[] getCategories()
	{
		// Listed in display order, not numeric order: Error (2) and Other (0) follow the specific
		// categories, and -1 Any comes last.
		return new IDNamePair[] {
				new IDNamePair(1, "System"),
				new IDNamePair(3, "Catalog"),
				new IDNamePair(4, "Tape"),
				new IDNamePair(5, "Permission"),
				new IDNamePair(6, "Login"),
				new IDNamePair(7, "Login Failed"),
				new IDNamePair(8, "Clip Edit"),
				new IDNamePair(9, "Clip View"),
				new IDNamePair(10, "Clip Playback"),
				new IDNamePair(11, "Search"),
				new IDNamePair(2, "Error"),
				new IDNamePair(0, "Other"),
				new IDNamePair(-1, "Any")
		};
	}	
	
	/*
	 * Log a user action.
	 */
	public static boolean log(DataContext context, int type, String action, String details)
	{
    	// -1 is passed for numClips, objectType and objectID, and null for data, when an overload
    	// doesn't take them.
    	return log(context, type, action, details, -1, -1, -1, null);
	}	
	
	/*
	 * Log a user action that affected one or more clips.
	 */
	public static boolean log(DataContext context, int type, String action, String details, int numClips)
	{
    	return log(context, type, action, details, numClips, -1, -1, null);
	}	
	
	/*
	 * Log a user action that affected an object of a certain type.
	 */
	public static boolean log(DataContext context, int type, String action, String details, int objectType, int objectID)
	{
    	return log(context, type, action, details, -1, objectType, objectID, null);
	}	
	
	/*
	 * Log a user action that affected an object of a certain type.
	 */
	public static boolean log(DataContext context, int type, String action, String details, int numClips, int objectType, int objectID)
	{
    	return log(context, type, action, details, numClips, objectType, objectID, null);
	}	
	
	/*
	 * Log a user action that affected one or more clips and involved changing
	 * the data in some way.
	 */
	public static boolean log(DataContext context, int type, String action, String details, int numClips, int objectType, int objectID, String data)
	{
        // Logging never throws. Any failure, including getting the repository, is printed and
        // returned as false, so the logged action itself goes on.
        try
        {
        	SQLRepository repository = context.getRepository();
        	return repository.logAction(type, context.getCurrentUserID(), action, details, numClips, objectType, objectID, data);
        }
        catch (Exception ex)
        {
        	System.out.println("addLogEntry: " + ex.toString());
        }
        return false;	
	}
	
	/*
	 * Get log entries matching the filter.
	 */
	public static List<SAuditLog> getLogEntries(DataContext context, long minTime, long maxTime, String logUser, int type, String filter, int objectType, int objectID, String sortBy, String sortDir)
	{
		// Unlike log, errors here propagate to the caller.
		SQLRepository repository = context.getRepository();
		return repository.getLogEntries(minTime, maxTime, logUser, type, filter, objectType, objectID, sortBy, sortDir);
	}
}
