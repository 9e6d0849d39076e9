/*
 * Serves GET requests for audit log entries, filtered by time range, user, event type, text,
 * object type and object ID taken from request parameters. Converted results are kept in a static
 * cache shared by all requests. Repeated queries with the same parameters reuse the cached list
 * unless a refresh is forced.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.restapi.dto.misc.LogEntry;
import telvabex.catdv.shared.SAuditLog;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.ResultCache;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;

public class AuditLogHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	
	/**
	 * Static, so cached lists outlive a single request and are shared by every handler instance.
	 */
	private static ResultCache<LogEntry> resultCache = new ResultCache<LogEntry>();
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		StdQueryParams params = new StdQueryParams(context);
		
		String selector = context.getFirstSelector();
		
		if (selector == null) {
			
			// Look in results cache...
			
			String key = ResultCache.createKey(params, new Object[] {
				context.getParameter("minTime"), context.getParameter("maxTime"), context.getParameter("logUser"),
				context.getParameter("type"), context.getParameter("filter"), context.getParameter("objectType"), context.getParameter("objectID")
			});
			
			// The key is built from the standard query params plus the filters of the query below.
			List<LogEntry> results = resultCache.fetch(key);
			
			// The database is read when the key has no cached list or the client forces a refresh;
			// either way the new list replaces the cached one.
			if (results == null || params.forceRefesh()) {
				
				// Absent numeric filters default to -1, and absent text filters stay null when
				// passed to getLogEntries.
				long minTime = context.getLongParameter("minTime", -1L);
				long maxTime = context.getLongParameter("maxTime", -1L);
				String logUser = context.getParameter("logUser");
				int eventType = context.getIntegerParameter("type", -1);
				String containing = context.getParameter("filter");
				int objectType = context.getIntegerParameter("objectType", -1);
				int objectID = context.getIntegerParameter("objectID", -1);
				
				List<SAuditLog> logEntries = AuditLog.getLogEntries(context, minTime, maxTime, logUser, eventType, containing, objectType, objectID, params.sortBy, params.sortDir);
				
				results = new ArrayList<LogEntry>();
				for (SAuditLog logEntry : logEntries) {
					LogEntry logInfo = new LogEntry(logEntry);
					results.add(logInfo);
				}
				
				
				resultCache.store(key, results);
			}
			
			// Sort order is applied in getLogEntries, so the cached list is already sorted; the
			// full list goes to PartialResultSet together with the params.
			return new PartialResultSet<LogEntry>(params, results);
		}
		
		// Any sub-path selector is rejected with NotFoundException.
		throw new NotFoundException(context);

	}
		
}
