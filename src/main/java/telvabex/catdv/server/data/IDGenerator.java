package telvabex.catdv.server.data;

/**
 * Source of IDs for newly created records.
 */
public interface IDGenerator
{
	/*
	 * Get the next available ID.
	 */
	public int getNextID();
}
