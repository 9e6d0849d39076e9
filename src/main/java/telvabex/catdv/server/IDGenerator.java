/*
 * Declares a single method that supplies the next int ID.
 */
package telvabex.catdv.server;

public interface IDGenerator
{
	int					getNextID();
}
