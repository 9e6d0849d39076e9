/*
 * Copies one stored audit log record, member for member, into the shape sent to REST clients, with
 * no lookups or conversion.
 */
package telvabex.catdv.server.restapi.dto.misc;

import telvabex.catdv.shared.SAuditLog;

/**
 * One entry of the audit log.
 */
public class LogEntry
{
	public long								timestamp;
	public int								userID;
	public String							logUser;
	public String							logHost;
	public short							type;
	public String							action;
	public String							details;
	public int								numClips;
	public int								objectType;
	public int								objectID;
	public String							data;

	public LogEntry(SAuditLog entry)
	{
		this.timestamp = entry.timestamp;
		this.userID = entry.userID;
		this.logUser = entry.logUser;
		this.logHost = entry.logHost;
		// Kept as the short the record stores, without widening or mapping to a name.
		this.type = entry.type;
		this.action = entry.action;
		this.details = entry.details;
		this.numClips = entry.numClips;
		this.objectType = entry.objectType;
		this.objectID = entry.objectID;
		this.data = entry.data;
	}
}
