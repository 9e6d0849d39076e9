/*
 * Passes event queries and new event records straight to the repository obtained from the data
 * context, adding no logic of its own.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.SEvent;

public class EventData
{	
	/**
	 * Find events matching the query.
	 */
	public static List<SEvent> findEvents(DataContext context, EventQuery query)
	{
		SQLRepository repository = context.getRepository();
		return repository.findEvents(query);
	}
	
	/**
	 * Create a new event record.
	 */
	public static void insertEvent(DataContext context, SEvent event)
	{
		SQLRepository repository = context.getRepository();
		repository.insertEvent(event);
	}
}
